/*
 * Persists and reads ClusterSession rows, each call running inside a transaction from the
 * "transactionTemplate" bean looked up in the application context at call time. The inherited
 * find, saveOrUpdate and delete helpers do the work, always with the entity name "ClusterSession".
 * Any exception is logged and swallowed: reads then return null and writes simply return, so
 * callers cannot tell a failure from an absent row. delete uses get in one transaction to load the
 * row, then removes it in a second.
 */
package org.prinevik.session.dao;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.spring.model.AbstractSpringDao;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.session.model.ClusterSession;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class ClusterSessionDao extends AbstractSpringDao {

    public Collection<ClusterSession> findByPrincipal(final String principal) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            return (Collection<ClusterSession>) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // The ? placeholder is bound to the principal string from the array passed to
                    // find, so the query keeps only rows stored under that exact principal text.
                    String condition = "where e.principal = ?";
                    return find("ClusterSession", condition, new String[]{principal}, null, null, null, null);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ClusterSessionDao.class.getName(), e, "");
            // Null here signals a failed query, unlike an empty collection, which means the
            // principal simply has no rows; the registry treats both the same.
            return null;
        }
    }

    public ClusterSession get(final String sessionId) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            return (ClusterSession) transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    // Looks the row up by its id, the session id; the cast outside expects a
                    // ClusterSession or null.
                    return find("ClusterSession", sessionId);
                }
            });
        } catch (Exception e) {
            LogUtil.error(ClusterSessionDao.class.getName(), e, "");
            return null;
        }
    }

    public void save(final ClusterSession clusterSession) {
        try {
            TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
            transactionTemplate.execute(new TransactionCallback() {

                public Object doInTransaction(TransactionStatus ts) {
                    saveOrUpdate("ClusterSession", clusterSession);
                    // The callback's return value is ignored by save, which returns nothing.
                    return true;
                }
            });
        } catch (Exception e) {
            LogUtil.error(ClusterSessionDao.class.getName(), e, "");
        }
    }

    public void delete(final String sessionId) {
        try {
            // get runs in its own transaction and yields null both when no row exists and when the
            // lookup failed, so deleting an unknown id does nothing.
            final ClusterSession clusterSession = get(sessionId);

            if (clusterSession != null) {
                TransactionTemplate transactionTemplate = (TransactionTemplate) AppUtil.getApplicationContext().getBean("transactionTemplate");
                transactionTemplate.execute(new TransactionCallback() {

                    public Object doInTransaction(TransactionStatus ts) {
                        // The ClusterSessionDao.this prefix makes plain that this is the enclosing
                        // DAO's inherited two-argument delete, not this one-argument method.
                        ClusterSessionDao.this.delete("ClusterSession", clusterSession);
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error(ClusterSessionDao.class.getName(), e, "");
        }
    }
}
