/*
 * Generic JPA base of the repositories. The subclass passes its entity class once, and every query
 * helper builds a query on the injected entity manager, numbers the parameters through bind and
 * returns typed results. save and delete decide whether an entity is new from its id: FbEntity and
 * FbEntityLong ids are read directly, and any other class through the persistence unit.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.FbEntityLong;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Shared calls of the repositories: each repository stores one entity class through the JPA entity
 * manager of the current transaction. Reads run in the caller's transaction, or in a read-only one
 * when none is open; the writing calls join the caller's transaction or open one of their own.
 *
 * @param <T> the entity class
 */
@Transactional(readOnly = true)
public abstract class BaseRepository<T> {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Used both for find calls and to build query text from its simple name, so that simple name
     * must match the JPA entity name.
     */
    private final Class<T> entityClass;

    protected BaseRepository(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    protected EntityManager getEntityManager() {
        return entityManager;
    }

    protected Class<T> getEntityClass() {
        return entityClass;
    }

    /**
     * @return the entity with this id, or null when there is none (or the id is null)
     */
    public T findById(Number id) {
        if (id == null) {
            return null;
        }
        // find needs the exact key type, so the number is converted. For a FbEntityLong class an
        // Integer 5 becomes 5L; otherwise a Long 5L becomes 5. Fractions are cut off.
        Object key = isLongKey() ? (Object) id.longValue() : (Object) id.intValue();
        return entityManager.find(entityClass, key);
    }

    public List<T> findAll() {
        // Rows come back sorted by id, so the entity must have an id attribute named id.
        return entityManager.createQuery("SELECT e FROM " + entityClass.getSimpleName() + " e ORDER BY e.id", entityClass)
                .getResultList();
    }

    /**
     * Inserts an entity that has not been stored yet (id below 1) and updates any other.
     *
     * @return the stored entity
     */
    @Transactional
    public T save(T entity) {
        // An id below 1, such as -1, is set to 0 before persist, so every new FbEntity or
        // FbEntityLong reaches persist with the same id. A stored entity is merged instead, and
        // callers must use the returned copy, since merge does not manage the object passed in.
        if (isNew(entity)) {
            if (entity instanceof FbEntity fbEntity) {
                fbEntity.setId(0);
            } else if (entity instanceof FbEntityLong fbEntityLong) {
                fbEntityLong.setId(0);
            }
            entityManager.persist(entity);
            return entity;
        }
        return entityManager.merge(entity);
    }

    @Transactional
    public void delete(T entity) {
        // Null entities and entities that were never stored are ignored.
        if (entity == null || isNew(entity)) {
            return;
        }
        // remove accepts only a managed entity, so a detached one is merged first and the managed
        // copy is removed.
        entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
    }

    @Transactional
    public void delete(Number id) {
        // An unknown or null id does nothing.
        T entity = findById(id);
        if (entity != null) {
            entityManager.remove(entity);
        }
    }

    @Transactional
    public void deleteAll() {
        // The bulk delete runs in the database and bypasses the entity manager, so entities
        // already loaded in this transaction stay in it.
        entityManager.createQuery("DELETE FROM " + entityClass.getSimpleName()).executeUpdate();
    }

    /**
     * Takes the entity out of the current transaction, so that later changes to it are not stored.
     */
    public void detach(T entity) {
        entityManager.detach(entity);
    }

    /**
     * Runs a JPQL query whose parameters are numbered ?1, ?2, ... in the order given.
     */
    protected List<T> find(String jpql, Object... params) {
        return bind(entityManager.createQuery(jpql, entityClass), params).getResultList();
    }

    /**
     * Runs a JPQL query and returns its first result, or null when it finds nothing.
     */
    protected T findFirst(String jpql, Object... params) {
        List<T> list = bind(entityManager.createQuery(jpql, entityClass), params).setMaxResults(1).getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Runs a JPQL query that selects values of another type than the entity.
     */
    protected <R> List<R> findValues(String jpql, Class<R> resultClass, Object... params) {
        return bind(entityManager.createQuery(jpql, resultClass), params).getResultList();
    }

    /**
     * Runs a JPQL query that selects one number, such as a count, and returns 0 when it is null.
     */
    protected long count(String jpql, Object... params) {
        // A SUM or MAX over no rows gives null, which is returned as 0.
        Number result = (Number) bind(entityManager.createQuery(jpql), params).getSingleResult();
        return result == null ? 0 : result.longValue();
    }

    /**
     * Runs a JPQL update or delete; the caller must be in a writing transaction.
     */
    protected int execute(String jpql, Object... params) {
        return bind(entityManager.createQuery(jpql), params).executeUpdate();
    }

    /**
     * Runs a native SQL query and returns its rows (a single column comes back as plain values).
     */
    @SuppressWarnings("unchecked")
    protected <R> List<R> findNative(String sql, Object... params) {
        return bind(entityManager.createNativeQuery(sql), params).getResultList();
    }

    /**
     * Runs a native SQL query whose rows map onto the entity class.
     */
    @SuppressWarnings("unchecked")
    protected List<T> findNativeEntities(String sql, Object... params) {
        return bind(entityManager.createNativeQuery(sql, entityClass), params).getResultList();
    }

    /**
     * Runs a native SQL update; the caller must be in a writing transaction.
     */
    protected int executeNative(String sql, Object... params) {
        return bind(entityManager.createNativeQuery(sql), params).executeUpdate();
    }

    private boolean isLongKey() {
        return FbEntityLong.class.isAssignableFrom(entityClass);
    }

    /**
     * For other classes the id is read through the persistence unit. A null id or a number below 1
     * counts as new, and any other id type counts as stored.
     */
    private boolean isNew(T entity) {
        if (entity instanceof FbEntity fbEntity) {
            return fbEntity.getId() < 1;
        }
        if (entity instanceof FbEntityLong fbEntityLong) {
            return fbEntityLong.getId() < 1;
        }
        Object id = entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
        return id == null || (id instanceof Number number && number.longValue() < 1);
    }

    /**
     * Positions start at 1, so the first argument binds ?1. An argument without a matching
     * placeholder makes setParameter throw.
     */
    private static <Q extends Query> Q bind(Q query, Object... params) {
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query;
    }

    /**
     * This overload keeps the TypedQuery type, so getResultList stays typed.
     */
    private static <R> TypedQuery<R> bind(TypedQuery<R> query, Object... params) {
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        return query;
    }
}
