/*
 * Binds the generic DAO to subscription activation transactions by passing the entity class up; it
 * adds no queries, so every operation is inherited from GenericDAO.
 */
package com.citrix.cpbm.workflow.persistence;

import com.citrix.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.vmops.persistence.GenericDAO;

/**
 * Persistence of {@link SubscriptionActivationTransaction}.
 */
public class SubscriptionActivationTransactionDAO extends GenericDAO<SubscriptionActivationTransaction> {

    public SubscriptionActivationTransactionDAO() {
        super(SubscriptionActivationTransaction.class);
    }
}
