/*
 * Integration tests run ClusterSessionRegistryImpl against the beans of applicationContext.xml.
 * They register, look up, refresh, remove and expire sessions, and check the stored rows through
 * the registry's static DAO. One test points AppUtil at a context whose DAO query throws and
 * expects registration to still store the row. Another expects a failed lookup to log out a
 * signed-in thread but leave an anonymous one alone. Tear-down clears the thread-bound security,
 * request and thread-user state so nothing leaks into the next test.
 */
package org.prinevik.session.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.session.dao.ClusterSessionDao;
import org.prinevik.session.example.ClusterSessionExample;
import org.prinevik.session.model.ClusterSessionInformation;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring's runner builds the context and injects the fields below. There is no transactional
 * rollback, so each test uses its own session ids to stay apart from rows left by others.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class ClusterSessionRegistryImplTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ClusterSessionRegistryImpl registry;

    @Autowired
    private WorkflowUserManager workflowUserManager;

    /**
     * The security context, request attributes and thread user are all thread-bound. Without this
     * reset, a later test on the same thread would see them.
     */
    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
        workflowUserManager.setCurrentThreadUser(null);
    }

    /**
     * Collects the ids of non-expired sessions as a set, so the order the registry returns them in
     * does not matter.
     */
    private Set<String> sessionIds(String principal) {
        Set<String> ids = new HashSet<String>();
        for (SessionInformation info : registry.getAllSessions(principal, false)) {
            ids.add(info.getSessionId());
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }

    @Test
    public void registerAndListSessionsOfEachPrincipal() {
        registry.registerNewSession("reg1", "carl");
        registry.registerNewSession("reg2", "carl");
        registry.registerNewSession("reg3", "dora");
        assertEquals(set("reg1", "reg2"), sessionIds("carl"));
        assertEquals(set("reg3"), sessionIds("dora"));
        // An unknown principal is expected to give an empty list, even when expired sessions are
        // included.
        assertTrue(registry.getAllSessions("nobody", true).isEmpty());

        // Registering an existing id under another principal is expected to move that id rather
        // than duplicate it. The first principal then keeps only reg1.
        registry.registerNewSession("reg2", "dora");
        assertEquals(set("reg1"), sessionIds("carl"));
        assertEquals(set("reg2", "reg3"), sessionIds("dora"));
    }

    @Test
    public void registerKeepsTheRowWhenThePrincipalQueryFails() {
        // Only the paged query is overridden, so the by-id find still works while every query
        // throws.
        ClusterSessionDao failingDao = new ClusterSessionDao() {
            protected List find(String entityName, String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
                throw new IllegalStateException("query failed");
            }
        };
        // It uses the real session factory, so any row written lands in the same database the
        // other checks read.
        failingDao.setSessionFactory(context.getBean(SessionFactory.class));
        StaticApplicationContext failingContext = new StaticApplicationContext(context);
        failingContext.getBeanFactory().registerSingleton("clusterSessionDao", failingDao);
        // Fails early unless info logging is enabled for the registry's class name.
        assertTrue(LogUtil.isInfoEnabled(ClusterSessionRegistryImpl.class.getName()));
        // AppUtil's context is static, so this swap affects every caller. The finally block
        // restores the test context even if registration throws.
        new AppUtil().setApplicationContext(failingContext);
        try {
            registry.registerNewSession("fail1", "eve");
        } finally {
            new AppUtil().setApplicationContext(context);
        }
        // The row is expected to exist with its principal even though the principal query failed.
        assertEquals("eve", registry.getSessionInformation("fail1").getPrincipal());
    }

    @Test
    public void lookUpGivesStoredSession() {
        registry.registerNewSession("look1", "ann");
        SessionInformation info = registry.getSessionInformation("look1");
        assertTrue(info instanceof ClusterSessionInformation);
        assertEquals("ann", info.getPrincipal());
        assertEquals("look1", info.getSessionId());
    }

    @Test
    public void lookUpOfUnknownIdResetsOnlyLoggedInThread() {
        Authentication anonymous = new AnonymousAuthenticationToken("key", "guest", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));
        SecurityContextHolder.getContext().setAuthentication(anonymous);
        // With an anonymous token, a miss returns null and must leave that same authentication
        // object in place.
        assertNull(registry.getSessionInformation("unknown"));
        assertSame(anonymous, SecurityContextHolder.getContext().getAuthentication());

        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("ann", "pw", AuthorityUtils.createAuthorityList("ROLE_USER")));
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // This is a precondition: with no thread user set, the logged-in token makes the user
        // non-anonymous.
        assertFalse(workflowUserManager.isCurrentUserAnonymous());

        // With a logged-in user and a bound request, a miss is expected to clear the
        // authentication and make the thread count as anonymous. It is also expected to create an
        // HTTP session on the mock request.
        assertNull(registry.getSessionInformation("unknown"));
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        assertTrue(workflowUserManager.isCurrentUserAnonymous());
        assertNotNull(request.getSession(false));
    }

    @Test(expected = IllegalArgumentException.class)
    public void lookUpRefusesEmptyId() {
        // An empty id is expected to be rejected with IllegalArgumentException rather than looked
        // up.
        registry.getSessionInformation("");
    }

    @Test
    public void refreshMovesLastRequestOn() throws InterruptedException {
        registry.registerNewSession("ref1", "ann");
        Date before = registry.getSessionInformation("ref1").getLastRequest();
        // The pause gives the clock time to move on, so that after() can hold strictly.
        Thread.sleep(20);
        registry.refreshLastRequest("ref1");
        assertTrue(registry.getSessionInformation("ref1").getLastRequest().after(before));

        // Refreshing an unknown id must not create a row for it.
        registry.refreshLastRequest("ref-unknown");
        assertNull(ClusterSessionRegistryImpl.getDao().get("ref-unknown"));
    }

    @Test
    public void removeAndContainerDestroyDeleteTheRow() {
        registry.registerNewSession("rem1", "ann");
        registry.registerNewSession("rem2", "ann");
        registry.removeSessionInformation("rem1");
        assertNull(ClusterSessionRegistryImpl.getDao().get("rem1"));

        // Publishing the destroyed event, as the container would, is expected to delete the row
        // just as removeSessionInformation does.
        context.publishEvent(ClusterSessionExample.destroyedEvent("rem2"));
        assertNull(ClusterSessionRegistryImpl.getDao().get("rem2"));
    }

    @Test
    public void expireNowDeletesTheRow() {
        registry.registerNewSession("exp1", "ann");
        // Calling expireNow on the returned information is expected to delete the row, so a later
        // lookup gives null.
        registry.getSessionInformation("exp1").expireNow();
        assertNull(registry.getSessionInformation("exp1"));
    }
}
