/*
 * Commits or rolls back the current unit of work directly on the JDBC connection behind the JPA
 * session, while the Spring-managed transaction around it stays open so a long job can go on. Both
 * calls first check that a real transaction is bound to the thread. Commit flushes pending entity
 * changes before the connection commit. Rollback clears the persistence context afterwards, so
 * entities carrying the undone changes are not reused.
 */
package com.dortevia.entity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Connection;

import org.hibernate.Session;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Ends the open database transaction part-way through a long job (an import, an accounting export)
 * and goes on in a fresh one, so that each finished record is kept, or each failed one undone, on
 * its own. Without an open transaction both calls do nothing.
 * <p>
 * The work is committed or undone on the transaction's database connection, while the
 * transaction itself stays open: ending it would close the session (the settings close a session
 * when its transaction ends), and the transaction manager still ends it when the job is done.
 */
@Repository
public class TransactionRepository {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Writes and commits everything done so far in the open transaction, then goes on in the next
     * one.
     */
    public void commit() {
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            return;
        }
        // The flush must come first: changes still held only in the persistence context are not in
        // the database yet, and would miss this commit and go out with the next one.
        entityManager.flush();
        entityManager.unwrap(Session.class).doWork(Connection::commit);
    }

    /**
     * Undoes everything done since the last commit, forgets the loaded entities, then goes on in
     * the next transaction.
     */
    public void rollback() {
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            return;
        }
        entityManager.unwrap(Session.class).doWork(Connection::rollback);
        // Clearing after the rollback detaches entities whose in-memory state still holds the
        // undone changes; without it, later reads in the same session would hand those entities
        // back.
        entityManager.clear();
    }
}
