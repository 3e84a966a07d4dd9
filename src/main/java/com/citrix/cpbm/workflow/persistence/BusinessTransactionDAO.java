package com.citrix.cpbm.workflow.persistence;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.vmops.persistence.GenericDAO;

/**
 * Persistence of every kind of {@link BusinessTransaction}.
 */
public class BusinessTransactionDAO extends GenericDAO<BusinessTransaction> {

    public BusinessTransactionDAO() {
        super(BusinessTransaction.class);
    }

    /**
     * @param workflowId the uuid of a workflow
     * @return the transaction the workflow carries out, or null
     */
    public BusinessTransaction findByWorkflowId(String workflowId) {
        return findUnique("workflowId", workflowId);
    }
}
