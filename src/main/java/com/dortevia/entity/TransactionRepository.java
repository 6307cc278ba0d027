package com.dortevia.entity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Ends the open database transaction part-way through a long job (an import, an accounting export)
 * and goes on in a fresh one, so that each finished record is kept, or each failed one undone, on
 * its own. Without an open transaction both calls do nothing.
 */
@Repository
public class TransactionRepository {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Writes and commits everything done so far in the open transaction, then opens the next one.
     */
    public void commit() {
        Transaction transaction = currentTransaction();
        if (transaction == null) {
            return;
        }
        entityManager.flush();
        transaction.commit();
        transaction.begin();
    }

    /**
     * Undoes everything done since the last commit, forgets the loaded entities, then opens the
     * next transaction.
     */
    public void rollback() {
        Transaction transaction = currentTransaction();
        if (transaction == null) {
            return;
        }
        transaction.rollback();
        entityManager.clear();
        transaction.begin();
    }

    private Transaction currentTransaction() {
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            return null;
        }
        Transaction transaction = entityManager.unwrap(Session.class).getTransaction();
        return transaction.isActive() ? transaction : null;
    }
}
