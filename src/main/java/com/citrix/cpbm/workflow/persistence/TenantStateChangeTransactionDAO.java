/*
 * Binds the generic DAO to tenant state change transactions by passing the entity class up; it
 * adds no queries of its own.
 */
package com.citrix.cpbm.workflow.persistence;

import com.citrix.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.vmops.persistence.GenericDAO;

/**
 * Persistence of {@link TenantStateChangeTransaction}.
 */
public class TenantStateChangeTransactionDAO extends GenericDAO<TenantStateChangeTransaction> {

    public TenantStateChangeTransactionDAO() {
        super(TenantStateChangeTransaction.class);
    }
}
