/*
 * Implements Spring Security's session registry over ClusterSessionDao, fetched from the context
 * by getDao on each call, so all state lives in the database rather than in fields.
 * registerNewSession replaces any row for the id, refreshLastRequest updates its timestamp, and
 * removeSessionInformation, also triggered by each SessionDestroyedEvent, deletes it. Lookups turn
 * rows into SessionInformation through the entity's getSessionInformation.
 */
package org.prinevik.session.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.session.dao.ClusterSessionDao;
import org.prinevik.session.model.ClusterSession;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.util.Assert;

/**
 * Session registry backed by the ClusterSession table, so every node sees the same sessions. A
 * row is removed when the container destroys its session.
 */
public class ClusterSessionRegistryImpl implements SessionRegistry, ApplicationListener<SessionDestroyedEvent> {

    public List<Object> getAllPrincipals() {
        return null;
    }

    public List<SessionInformation> getAllSessions(Object principal, boolean includeExpiredSessions) {
        // Rows are keyed by principal.toString(), matching how registerNewSession stores them; a
        // null principal throws NullPointerException here.
        Collection<ClusterSession> clusterSessions = getDao().findByPrincipal(principal.toString());

        // A failed query (null) and a principal with no rows both yield the same immutable empty
        // list.
        if (clusterSessions != null && !clusterSessions.isEmpty()) {
            List<SessionInformation> list = new ArrayList<SessionInformation>();
            for (ClusterSession session : clusterSessions) {
                SessionInformation sessionInformation = session.getSessionInformation();
                // Rows whose getSessionInformation returns null are left out of the result.
                if (sessionInformation != null) {
                    // With includeExpiredSessions false, an expired entry is skipped; with it
                    // true, every non-null entry is kept.
                    if (!includeExpiredSessions && sessionInformation.isExpired()) {
                        continue;
                    } else {
                        list.add(sessionInformation);
                    }
                }
            }
            return list;
        } else {
            return Collections.emptyList();
        }
    }

    public SessionInformation getSessionInformation(String sessionId) {
        Assert.hasText(sessionId, "SessionId required as per interface contract");
        ClusterSession session = getDao().get(sessionId);

        if (session != null) {
            return session.getSessionInformation();
        } else {
            //session is not registered: reset a logged in current user to anonymous
            WorkflowUserManager wum = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
            // A missing row for a signed-in thread resets it: the security context is cleared, the
            // thread user becomes "roleAnonymous", and getSession(true) makes sure the request has
            // a session; null is still returned.
            if (!wum.isCurrentUserAnonymous()) {
                SecurityContextHolder.clearContext();
                wum.setCurrentThreadUser("roleAnonymous");
                HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
                request.getSession(true);
            }
        }
        return null;
    }

    public void onApplicationEvent(SessionDestroyedEvent event) {
        // The destroyed session's id goes through the normal removal path, which first checks that
        // a row exists.
        removeSessionInformation(event.getId());
    }

    public void refreshLastRequest(String sessionId) {
        Assert.hasText(sessionId, "SessionId required as per interface contract");
        ClusterSession session = getDao().get(sessionId);

        // Unknown ids are ignored, so refreshing never creates a row.
        if (session != null) {
            session.setLastRequest(new Date());
            // save uses saveOrUpdate, so the existing row is updated in place.
            getDao().save(session);
        }
    }

    public void registerNewSession(String sessionId, Object principal) {
        Assert.hasText(sessionId, "SessionId required as per interface contract");
        Assert.notNull(principal, "Principal required as per interface contract");

        if (LogUtil.isDebugEnabled(ClusterSessionRegistryImpl.class.getName())) {
            LogUtil.debug(ClusterSessionRegistryImpl.class.getName(), "Registering session " + sessionId + ", for principal " + principal);
        }

        // Deleting first means registering an existing id replaces its row, with the new principal
        // and a fresh timestamp; with no row this is a no-op.
        getDao().delete(sessionId);

        ClusterSession session = new ClusterSession();
        session.setSessionId(sessionId);
        session.setPrincipal(principal.toString());
        session.setLastRequest(new Date());

        getDao().save(session);

        // The extra query across all rows for this principal runs only when info logging is on.
        if (LogUtil.isInfoEnabled(ClusterSessionRegistryImpl.class.getName())) {
            //query throughout cluster and print out all sessions used by the particular user
            Collection<ClusterSession> clusterSessions = getDao().findByPrincipal(principal.toString());
            // A set keeps each session id once in the log line.
            Set<String> sessionIds = new HashSet<String>();
            // A failed query (null) logs no session ids.
            for (ClusterSession s : clusterSessions != null ? clusterSessions : Collections.<ClusterSession>emptyList()) {
                sessionIds.add(s.getSessionId());
            }
            LogUtil.info(ClusterSessionRegistryImpl.class.getName(), "Sessions used by '" + principal + "' : " + sessionIds);
        }
    }

    public void removeSessionInformation(String sessionId) {
        Assert.hasText(sessionId, "SessionId required as per interface contract");
        // Used as an existence check; when no row exists it also runs the anonymous reset in
        // getSessionInformation before returning null.
        SessionInformation info = getSessionInformation(sessionId);

        // Also returns early when a row exists but its getSessionInformation gives null, leaving
        // that row in place.
        if (info == null) {
            return;
        }

        if (LogUtil.isInfoEnabled(ClusterSessionRegistryImpl.class.getName())) {
            LogUtil.info(ClusterSessionRegistryImpl.class.getName(), "Removing session " + sessionId + " from set of registered sessions");
        }
        getDao().delete(sessionId);
    }

    /**
     * Looked up from the context on every call with no caching;
     * ClusterSessionInformation.expireNow reaches the DAO through this static method too.
     */
    public static ClusterSessionDao getDao() {
        return (ClusterSessionDao) AppUtil.getApplicationContext().getBean("clusterSessionDao");
    }
}
