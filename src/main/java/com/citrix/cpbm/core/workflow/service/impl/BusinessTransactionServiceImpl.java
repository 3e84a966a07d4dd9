/*
 * Loads, saves and finishes business transactions through BusinessTransactionDAO. complete applies
 * the subclass-specific change first, either setting a tenant's state or activating a
 * subscription. It then marks the transaction SUCCESS with the current time and saves it.
 * getModelAttributesForDetails supplies the extra detail lines that TaskServiceImpl.getDetails
 * appends. Every method runs in a Spring transaction.
 */
package com.citrix.cpbm.core.workflow.service.impl;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.citrix.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.core.workflow.service.NoSuchBusinessTransactionException;
import com.citrix.cpbm.workflow.persistence.BusinessTransactionDAO;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.service.DateTimeService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operations on business transactions, over {@link BusinessTransactionDAO}.
 */
@Transactional
public class BusinessTransactionServiceImpl implements BusinessTransactionService {

    @Autowired
    private BusinessTransactionDAO businessTransactionDAO;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public BusinessTransaction locate(Long id) throws NoSuchBusinessTransactionException {
        // A missing id is reported as a checked exception instead of a null return.
        BusinessTransaction businessTransaction = businessTransactionDAO.find(id);
        if (businessTransaction == null) {
            throw new NoSuchBusinessTransactionException("No business transaction " + id);
        }
        return businessTransaction;
    }

    @Override
    public BusinessTransaction save(BusinessTransaction businessTransaction) {
        return businessTransactionDAO.save(businessTransaction);
    }

    @Override
    public BusinessTransaction getBusinessTransaction(String workflowUuid) {
        return businessTransactionDAO.findByWorkflowId(workflowUuid);
    }

    @Override
    public void complete(BusinessTransaction businessTransaction) {
        // Only two subclasses carry a change. Any other transaction is just marked SUCCESS.
        if (businessTransaction instanceof TenantStateChangeTransaction) {
            TenantStateChangeTransaction change = (TenantStateChangeTransaction) businessTransaction;
            // Sets the target state on the tenant object and does not save the tenant explicitly
            // here.
            change.getTenant().setState(change.getTenantTargetState());
        } else if (businessTransaction instanceof SubscriptionActivationTransaction) {
            subscriptionService.activateSubscription(((SubscriptionActivationTransaction) businessTransaction)
                    .getSubscription());
        }
        // These steps come after the change, so an exception from activateSubscription leaves the
        // transaction unmarked.
        businessTransaction.setState(BusinessTransaction.State.SUCCESS);
        businessTransaction.setEndDate(dateTimeService.getCurrentDate());
        save(businessTransaction);
    }

    @Override
    public Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Other transaction kinds return an empty map, so getDetails shows only its own lines for
        // them.
        if (businessTransaction instanceof SubscriptionActivationTransaction) {
            attributes.put("task.details.productBundle", ((SubscriptionActivationTransaction) businessTransaction)
                    .getSubscription().getProductBundle().getName());
        }
        return attributes;
    }
}
