/*
 * Passes the current thread's user to each audit revision through a ThreadLocal. setUserId stores
 * the user, and Envers calls newRevision for each new revision, which copies that user into the
 * AuditRevision, or 0 when none was stored.
 */
package com.dortevia.fbdata;

import org.hibernate.envers.RevisionListener;

/**
 * Stamps each new audit revision with the user the current request is handled for. The request
 * thread names its user with {@link #setUserId(int)} before it runs the request; a thread that
 * never did (scheduled tasks, start-up work) writes user id 0.
 */
public class AuditRevisionListener implements RevisionListener {

    /**
     * Each thread sees only its own value, and the value stays until that thread sets another.
     */
    private static final ThreadLocal<Integer> USER_ID = new ThreadLocal<>();

    /**
     * Names the user whose changes the current thread writes from now on.
     */
    public static void setUserId(int userId) {
        USER_ID.set(userId);
    }

    @Override
    public void newRevision(Object revisionEntity) {
        Integer userId = USER_ID.get();
        ((AuditRevision) revisionEntity).setUserId(userId == null ? 0 : userId);
    }
}
