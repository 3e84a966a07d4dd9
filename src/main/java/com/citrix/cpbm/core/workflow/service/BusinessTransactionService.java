package com.citrix.cpbm.core.workflow.service;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;

import java.util.Map;

/**
 * Operations on business transactions.
 */
public interface BusinessTransactionService {

    BusinessTransaction locate(Long id) throws NoSuchBusinessTransactionException;

    BusinessTransaction save(BusinessTransaction businessTransaction);

    /**
     * @param workflowUuid the uuid of a workflow
     * @return the transaction the workflow carries out, or null
     */
    BusinessTransaction getBusinessTransaction(String workflowUuid);

    /**
     * Carries out the change the transaction asks for and ends it in SUCCESS.
     * 
     * @param businessTransaction the transaction
     */
    void complete(BusinessTransaction businessTransaction);

    /**
     * @param businessTransaction the transaction
     * @return the attributes that only this kind of transaction has, by the message key of their label
     */
    Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction);
}
