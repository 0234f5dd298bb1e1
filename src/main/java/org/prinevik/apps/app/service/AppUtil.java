/*
 * Stores the context handed to setApplicationContext in a static field that the static getter
 * returns; the getter gives null until the first call.
 */
package org.prinevik.apps.app.service;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Bean that keeps the application context that created it, so code outside the context can look
 * beans up by name.
 */
public class AppUtil implements ApplicationContextAware {

    /**
     * This field is shared by every instance, so each later call to the setter replaces the
     * context for all callers.
     */
    private static ApplicationContext appContext;

    public static ApplicationContext getApplicationContext() {
        return appContext;
    }

    public void setApplicationContext(ApplicationContext context) throws BeansException {
        appContext = context;
    }
}
