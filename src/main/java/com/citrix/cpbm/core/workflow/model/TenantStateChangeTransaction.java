/*
 * Persists a request to move a tenant between two Tenant.State values.
 * BusinessTransactionServiceImpl.complete applies the target state, and TaskServiceImpl.getDetails
 * shows both states in the tenant's locale.
 */
package com.citrix.cpbm.core.workflow.model;

import com.vmops.model.Tenant;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A transaction that moves a tenant from one state to another.
 */
@Entity
public class TenantStateChangeTransaction extends BusinessTransaction {

    /**
     * Stored by name and used here only for display. complete does not compare it with the
     * tenant's current state.
     */
    @Enumerated(EnumType.STRING)
    private Tenant.State tenantInitialState;

    @Enumerated(EnumType.STRING)
    private Tenant.State tenantTargetState;

    public TenantStateChangeTransaction() {
    }

    /**
     * Makes the tenant both the subject and the discriminator tenant, so the workflow is chosen
     * from the tenant that is itself changing.
     */
    public TenantStateChangeTransaction(Tenant tenant, Tenant.State tenantInitialState, Tenant.State tenantTargetState) {
        setTenant(tenant);
        setDiscriminatorTenant(tenant);
        this.tenantInitialState = tenantInitialState;
        this.tenantTargetState = tenantTargetState;
    }

    public Tenant.State getTenantInitialState() {
        return tenantInitialState;
    }

    public void setTenantInitialState(Tenant.State tenantInitialState) {
        this.tenantInitialState = tenantInitialState;
    }

    public Tenant.State getTenantTargetState() {
        return tenantTargetState;
    }

    public void setTenantTargetState(Tenant.State tenantTargetState) {
        this.tenantTargetState = tenantTargetState;
    }
}
