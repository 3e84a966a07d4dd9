package com.vmops.persistence;

import com.vmops.model.Tenant;

/**
 * Persistence of {@link Tenant}.
 */
public class TenantDAO extends GenericDAO<Tenant> {

    public TenantDAO() {
        super(Tenant.class);
    }

    /**
     * Finds a tenant by its id written as text.
     * 
     * @param id the id
     * @return the tenant, or null
     */
    public Tenant find(String id) {
        return find(Long.valueOf(id));
    }
}
