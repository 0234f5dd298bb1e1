/*
 * Wraps a ClusterSession row as Spring Security session information whose expiry deletes the row
 * through the registry's DAO.
 */
package org.prinevik.session.model;

import java.util.Date;

import org.prinevik.session.service.ClusterSessionRegistryImpl;
import org.springframework.security.core.session.SessionInformation;

public class ClusterSessionInformation extends SessionInformation {

    protected ClusterSession clusterSession;

    public ClusterSessionInformation(ClusterSession clusterSession, Object principal, String sessionId, Date lastRequest) {
        super(principal, sessionId, lastRequest);
        this.clusterSession = clusterSession;
    }

    @Override
    public void expireNow() {
        // The base class's expired flag is never set; expiring removes the row, so later lookups
        // for this id find no session.
        ClusterSessionRegistryImpl.getDao().delete(clusterSession.sessionId);
    }
    
}
