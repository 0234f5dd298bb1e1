/*
 * Starts the Spring context from applicationContext.xml and drives its sessionRegistry bean the
 * way a web container would. Arguments are read in pairs, principal first and session id second; a
 * trailing unpaired argument is ignored. At least two pairs are needed, since the second session
 * id is read. With fewer pairs, the list access throws before the second listing is printed.
 */
package org.prinevik.session.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;

/**
 * Plays the servlet container's part: registers the "principal sessionId" pairs given as
 * arguments, refreshes the first session, expires the second, destroys the last, and prints each
 * principal's sessions before and after.
 */
public class ClusterSessionExample {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        SessionRegistry registry = (SessionRegistry) context.getBean("sessionRegistry");
        // An insertion-ordered set prints each principal once, in the order the principals were
        // first given.
        Set<String> principals = new LinkedHashSet<String>();
        List<String> sessionIds = new ArrayList<String>();
        // Example: arguments a s1 a s2 b s3 register s1 and s2 under a and s3 under b. The
        // destroyed session is then s3.
        for (int i = 0; i + 1 < args.length; i += 2) {
            registry.registerNewSession(args[i + 1], args[i]);
            principals.add(args[i]);
            sessionIds.add(args[i + 1]);
        }
        print(registry, principals);

        registry.refreshLastRequest(sessionIds.get(0));
        registry.getSessionInformation(sessionIds.get(1)).expireNow();
        // Destruction is published as an application event, not called on the registry, just as a
        // container's session listener would publish it. The registry sees the event only if it
        // listens for SessionDestroyedEvent.
        context.publishEvent(destroyedEvent(sessionIds.get(sessionIds.size() - 1)));
        print(registry, principals);
        context.close();
    }

    /**
     * The event that the container's session listener publishes when a session ends.
     */
    public static SessionDestroyedEvent destroyedEvent(final String sessionId) {
        // The anonymous subclass returns the same id it was given as the event source, together
        // with an empty list of security contexts.
        return new SessionDestroyedEvent(sessionId) {

            public String getId() {
                return sessionId;
            }

            public List<SecurityContext> getSecurityContexts() {
                return Collections.emptyList();
            }
        };
    }

    /**
     * Passing false asks for non-expired sessions only, so the expired session drops out of the
     * second listing.
     */
    private static void print(SessionRegistry registry, Set<String> principals) {
        for (String principal : principals) {
            System.out.println("Sessions of " + principal + ":");
            for (SessionInformation info : registry.getAllSessions(principal, false)) {
                System.out.println("  " + info.getSessionId() + " " + info.getPrincipal() + " " + info.getLastRequest());
            }
        }
    }
}
