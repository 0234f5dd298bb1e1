/*
 * Persistent session row holding an id, a principal and the last request time. The setters serve
 * the mapping, and getSessionInformation turns a row into the object the registry hands out.
 */
package org.prinevik.session.model;

import java.util.Date;

/**
 * A login session as stored in the shared ClusterSession table.
 */
public class ClusterSession {

    protected String sessionId;
    protected String principal;
    protected Date lastRequest;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setLastRequest(Date lastRequest) {
        this.lastRequest = lastRequest;
    }

    /**
     * Builds a new object on every call and passes along this row together with its current
     * fields.
     */
    public ClusterSessionInformation getSessionInformation() {
        return new ClusterSessionInformation(this, principal, sessionId, lastRequest);
    }
}
