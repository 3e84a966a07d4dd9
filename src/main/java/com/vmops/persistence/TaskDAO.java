package com.vmops.persistence;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.vmops.model.Authority;
import com.vmops.model.Tenant;

import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Persistence of {@link Task}.
 */
public class TaskDAO extends GenericDAO<Task> {

    public TaskDAO() {
        super(Task.class);
    }

    /**
     * Finds tasks in the order they were made.
     * 
     * @param tenant the tenant of the tasks, null for every tenant
     * @param actorRoles the roles one of which the task's actor role is, null for any
     * @param states the states of the tasks, null for any
     * @param type the type of the tasks, null for any
     * @param page the page, from 1; 0 for all
     * @param perPage the tasks on a page; 0 for all
     * @return the tasks
     */
    @SuppressWarnings("unchecked")
    public List<Task> findTasks(Tenant tenant, Collection<Authority> actorRoles, Task.State[] states, String type,
            int page, int perPage) {
        Criteria criteria = createCriteria(tenant, actorRoles, states).addOrder(Order.asc("id"));
        if (type != null) {
            criteria.add(Restrictions.eq("type", type));
        }
        if (page > 0 && perPage > 0) {
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return criteria.list();
    }

    /**
     * Counts the tasks {@link #findTasks} finds of every type on all pages.
     */
    public long countTasks(Tenant tenant, Collection<Authority> actorRoles, Task.State[] states) {
        return (Long) createCriteria(tenant, actorRoles, states).setProjection(Projections.rowCount()).uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public List<Task> findByBusinessTransaction(BusinessTransaction businessTransaction, Task.State state) {
        return createCriteria().add(Restrictions.eq("businessTransaction", businessTransaction))
                .add(Restrictions.eq("state", state)).list();
    }

    private Criteria createCriteria(Tenant tenant, Collection<Authority> actorRoles, Task.State[] states) {
        Criteria criteria = createCriteria();
        if (tenant != null) {
            criteria.add(Restrictions.eq("tenant", tenant));
        }
        if (actorRoles != null) {
            criteria.add(actorRoles.isEmpty() ? Restrictions.sqlRestriction("1 = 0") : Restrictions.in("actorRole",
                    actorRoles));
        }
        if (states != null) {
            criteria.add(Restrictions.in("state", states));
        }
        return criteria;
    }
}
