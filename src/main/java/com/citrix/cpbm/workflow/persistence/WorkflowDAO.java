package com.citrix.cpbm.workflow.persistence;

import com.citrix.cpbm.workflow.model.Workflow;
import com.vmops.persistence.GenericDAO;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Persistence of {@link Workflow}.
 */
public class WorkflowDAO extends GenericDAO<Workflow> {

    public WorkflowDAO() {
        super(Workflow.class);
    }

    /**
     * @param states the states
     * @return the workflows in one of the states, oldest first
     */
    @SuppressWarnings("unchecked")
    public List<Workflow> getWorkflows(Workflow.State[] states) {
        return createCriteria().add(Restrictions.in("state", states)).addOrder(Order.asc("id")).list();
    }
}
