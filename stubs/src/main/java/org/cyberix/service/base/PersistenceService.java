// Stand-in for the platform class org.cyberix.service.base.PersistenceService.
package org.cyberix.service.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.cyberix.boot.Platform;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data access for one entity class, the type argument E given by the concrete service, through
 * the thread's EntityManager (the one of the current transaction).
 */
public abstract class PersistenceService<E> {

    protected Logger log = LoggerFactory.getLogger(getClass().getName().split("\\$")[0]);

    protected PersistenceService() {
    }

    public EntityManager getEntityManager() {
        return Platform.entityManager();
    }

    /** The entity with that id, or null. */
    public E findById(Long id) {
        return id == null ? null : getEntityManager().find(entityClass(), id);
    }

    /** The entity with that id, read again from the database when refresh is set; null when absent. */
    public E findById(Long id, boolean refresh) {
        E entity = findById(id);
        if (entity != null && refresh) {
            getEntityManager().refresh(entity);
        }
        return entity;
    }

    /** The entities with those ids, the named associations fetched with them. */
    @SuppressWarnings("unchecked")
    public List<E> findByIds(List<Long> ids, List<String> fetchFields) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder jpql = new StringBuilder("select distinct e from ").append(entityName()).append(" e");
        if (fetchFields != null) {
            for (String field : fetchFields) {
                jpql.append(" left join fetch e.").append(field);
            }
        }
        jpql.append(" where e.id in (:ids)");
        return getEntityManager().createQuery(jpql.toString()).setParameter("ids", ids).getResultList();
    }

    /** The entity with that code (the first by id if several), or null. */
    @SuppressWarnings("unchecked")
    public E findByCode(String code) {
        if (code == null) {
            return null;
        }
        List<E> found = getEntityManager().createQuery("select e from " + entityName() + " e where e.code = :code order by e.id")
                .setParameter("code", code).setMaxResults(1).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Persists the entity and writes it at once, so its id is set. */
    public void create(E entity) {
        getEntityManager().persist(entity);
        getEntityManager().flush();
    }

    /** Merges the entity into the current transaction and gives the managed copy. */
    public E update(E entity) {
        return getEntityManager().merge(entity);
    }

    /** Writes the pending changes to the database (the transaction itself ends with the call that opened it). */
    public void commit() {
        getEntityManager().flush();
    }

    /** Removes the entity with that id, if there is one. */
    public void remove(Long id) {
        E entity = findById(id);
        if (entity != null) {
            getEntityManager().remove(entity);
        }
    }

    /** Runs a JPQL select with named parameters. */
    @SuppressWarnings("rawtypes")
    public List executeSelectQuery(String query, Map<String, Object> params) {
        Query select = getEntityManager().createQuery(query);
        if (params != null) {
            params.forEach(select::setParameter);
        }
        return select.getResultList();
    }

    /** Runs a native select with named parameters; each row is a map from column label to value. */
    @SuppressWarnings({ "rawtypes", "deprecation" })
    public List executeNativeSelectQuery(String query, Map<String, Object> params) {
        Query select = getEntityManager().createNativeQuery(query);
        if (params != null) {
            params.forEach(select::setParameter);
        }
        select.unwrap(NativeQuery.class).setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        return select.getResultList();
    }

    @SuppressWarnings("unchecked")
    private Class<E> entityClass() {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType && ((ParameterizedType) superType).getRawType() == PersistenceService.class) {
                return (Class<E>) ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
        }
        throw new IllegalStateException(getClass() + " does not give the entity class of PersistenceService");
    }

    private String entityName() {
        return getEntityManager().getMetamodel().entity(entityClass()).getName();
    }
}
