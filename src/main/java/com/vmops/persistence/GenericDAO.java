package com.vmops.persistence;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The persistence operations every entity shares, in the current Hibernate session.
 * 
 * @param <T> the entity type
 */
public abstract class GenericDAO<T> {

    @Autowired
    private SessionFactory sessionFactory;

    private final Class<T> type;

    protected GenericDAO(Class<T> type) {
        this.type = type;
    }

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    protected Criteria createCriteria() {
        return getSession().createCriteria(type);
    }

    /**
     * Saves a new entity or the changes of a known one.
     * 
     * @param entity the entity
     * @return the saved entity
     */
    public T save(T entity) {
        getSession().saveOrUpdate(entity);
        return entity;
    }

    @SuppressWarnings("unchecked")
    public T find(Long id) {
        return (T) getSession().get(type, id);
    }

    /**
     * Finds the entity by its uuid.
     * 
     * @param uuid the uuid
     * @return the entity, or null
     */
    @SuppressWarnings("unchecked")
    public T findByParam(String uuid) {
        return (T) createCriteria().add(Restrictions.eq("uuid", uuid)).uniqueResult();
    }

    /**
     * Finds the one entity whose property has the value.
     * 
     * @param property the property
     * @param value the value
     * @return the entity, or null
     */
    @SuppressWarnings("unchecked")
    protected T findUnique(String property, Object value) {
        return (T) createCriteria().add(Restrictions.eq(property, value)).uniqueResult();
    }
}
