/*
 * Answers whether the current user is anonymous. A user name set on this thread takes precedence,
 * and Spring Security's authentication decides only when no name is set.
 */
package org.prinevik.workflow.model.service;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Keeps the user of the current thread. Where none is set, Spring Security's context tells who the
 * user is.
 */
public class WorkflowUserManager {

    /**
     * The value is per thread. Setting null clears the override, which the test tear-down relies
     * on.
     */
    protected ThreadLocal<String> currentThreadUser = new ThreadLocal<String>();

    public void setCurrentThreadUser(String username) {
        currentThreadUser.set(username);
    }

    public boolean isCurrentUserAnonymous() {
        String username = currentThreadUser.get();
        if (username != null) {
            // Only the exact name roleAnonymous counts as anonymous. Any other name that is set
            // means a logged-in user.
            return "roleAnonymous".equals(username);
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication is treated the same as an anonymous token.
        return authentication == null || authentication instanceof AnonymousAuthenticationToken;
    }
}
