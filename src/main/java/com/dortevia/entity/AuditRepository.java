/*
 * Reads the change history of any audited entity class through an AuditReader made from the
 * injected entity manager. Both queries return raw rows, which toRecord turns into AuditRecord
 * values. Every method runs in a read-only transaction.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.AuditRecord;
import com.dortevia.fbdata.AuditRevision;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the change history of audited records (entities marked @Audited): each revision that
 * added, changed or deleted the record, with the record as it was then.
 */
@Repository
@Transactional(readOnly = true)
public class AuditRepository {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * @return every change of the record, oldest first
     */
    public <T> List<AuditRecord> findAllById(Class<T> entityClass, int id) {
        // Passing false returns rows of entity, revision and change kind instead of entities
        // alone, and passing true keeps the revisions that deleted the record. Ascending revision
        // numbers put the oldest change first.
        List<?> rows = reader().createQuery()
                .forRevisionsOfEntity(entityClass, false, true)
                .add(AuditEntity.id().eq(id))
                .addOrder(AuditEntity.revisionNumber().asc())
                .getResultList();
        List<AuditRecord> records = new ArrayList<>();
        for (Object row : rows) {
            records.add(toRecord((Object[]) row));
        }
        return records;
    }

    /**
     * @return the change that added the record, or null when its history has none
     */
    public <T> AuditRecord findCreatedAuditRecord(Class<T> entityClass, int id) {
        // This is the same query limited to ADD revisions. Ascending order with a single result
        // keeps the earliest add, so a record that was deleted and added again reports its first
        // creation.
        List<?> rows = reader().createQuery()
                .forRevisionsOfEntity(entityClass, false, true)
                .add(AuditEntity.id().eq(id))
                .add(AuditEntity.revisionType().eq(RevisionType.ADD))
                .addOrder(AuditEntity.revisionNumber().asc())
                .setMaxResults(1)
                .getResultList();
        return rows.isEmpty() ? null : toRecord((Object[]) rows.get(0));
    }

    private AuditReader reader() {
        return AuditReaderFactory.get(entityManager);
    }

    /**
     * @param row the record, its revision and the kind of change, as the revision query gives them
     */
    private static AuditRecord toRecord(Object[] row) {
        // row[1] must be the revision entity mapped as AuditRevision, and any other revision
        // entity class would fail this cast.
        AuditRevision revision = (AuditRevision) row[1];
        RevisionType revisionType = (RevisionType) row[2];
        // The switch covers all three Envers change kinds, so it needs no default.
        AuditRecord.ChangeType changeType = switch (revisionType) {
            case ADD -> AuditRecord.ChangeType.ADDED;
            case MOD -> AuditRecord.ChangeType.MODIFIED;
            case DEL -> AuditRecord.ChangeType.DELETED;
        };
        return new AuditRecord(revision.getId(), revision.getRevisionDate(), revision.getUserId(), changeType,
                (Serializable) row[0]);
    }
}
