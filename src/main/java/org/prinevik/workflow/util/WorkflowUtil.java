/*
 * Reads the request that Spring's RequestContextHolder has bound to the current thread, without
 * throwing when there is none.
 */
package org.prinevik.workflow.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Static helpers for the current web request.
 */
public class WorkflowUtil {

    /**
     * The request bound to the current thread, or null outside a request.
     */
    public static HttpServletRequest getHttpServletRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // The instanceof test also rejects null and non-servlet request attributes, so callers get
        // null instead of an exception.
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest();
        }
        return null;
    }
}
