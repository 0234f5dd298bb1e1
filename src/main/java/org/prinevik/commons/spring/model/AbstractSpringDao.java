/*
 * Gives subclasses Hibernate access by entity name: a lookup by id, a query builder with ordering
 * and paging, save-or-update and delete. All of these work on currentSession(), so a session
 * factory must be set before any call.
 */
package org.prinevik.commons.spring.model;

import java.io.Serializable;
import java.util.List;

import org.hibernate.query.Query;
import org.springframework.orm.hibernate5.support.HibernateDaoSupport;

/**
 * Hibernate DAO base on the session factory's current session. Its methods run inside the
 * caller's transaction.
 */
public abstract class AbstractSpringDao extends HibernateDaoSupport {

    /**
     * Returns null when no row has the id, as Session.get does.
     */
    protected Object find(String entityName, Serializable id) {
        return currentSession().get(entityName, id);
    }

    /**
     * Rows of "SELECT e FROM entityName e condition" with params bound in order, ordered by e.sort
     * and paged by start and rows where these are given.
     */
    protected List find(String entityName, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        // The condition is appended exactly as given, so it must be empty or begin with WHERE. Its
        // positional parameters are bound by index from 0, in the order of params.
        String query = "SELECT e FROM " + entityName + " e " + condition;
        if (sort != null) {
            // For example, sort "lastRequest" with desc true appends " ORDER BY e.lastRequest
            // DESC". A desc of null or false gives ascending order, and a null sort adds no ORDER
            // BY.
            query += " ORDER BY e." + sort + (Boolean.TRUE.equals(desc) ? " DESC" : "");
        }
        Query q = currentSession().createQuery(query);
        // A null params array binds nothing. It does not throw.
        for (int i = 0; params != null && i < params.length; i++) {
            q.setParameter(i, params[i]);
        }
        // A null start or rows leaves that paging limit unset, so all matching rows come back.
        if (start != null) {
            q.setFirstResult(start);
        }
        if (rows != null) {
            q.setMaxResults(rows);
        }
        return q.list();
    }

    protected void saveOrUpdate(String entityName, Object object) {
        currentSession().saveOrUpdate(entityName, object);
    }

    protected void delete(String entityName, Object object) {
        currentSession().delete(entityName, object);
    }
}
