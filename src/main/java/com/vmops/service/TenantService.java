package com.vmops.service;

import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.TenantDAO;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Operations on tenants.
 */
public class TenantService {

    /** The id of the tenant that runs the portal. */
    private static final Long SYSTEM_TENANT_ID = 1L;

    @Autowired
    private TenantDAO tenantDAO;

    public Tenant get(String uuid) {
        return tenantDAO.findByParam(uuid);
    }

    /**
     * @return the tenant that runs the portal; its users act for every tenant
     */
    public Tenant getSystemTenant() {
        return tenantDAO.find(SYSTEM_TENANT_ID);
    }

    public Tenant save(Tenant tenant) {
        return tenantDAO.save(tenant);
    }

    public Tenant setOwner(Tenant tenant, User owner) {
        tenant.setOwner(owner);
        return save(tenant);
    }
}
