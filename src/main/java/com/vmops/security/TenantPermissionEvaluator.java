package com.vmops.security;

import com.citrix.cpbm.core.workflow.model.Task;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.TenantService;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

/**
 * Lets a user act on a tenant, or on a task of a tenant, when the user belongs to that tenant or to the system
 * tenant.
 */
public class TenantPermissionEvaluator implements PermissionEvaluator {

    @Autowired
    private TenantService tenantService;

    @Override
    public boolean hasPermission(Authentication authentication, Object target, Object permission) {
        Tenant tenant = target instanceof Task ? ((Task) target).getTenant() : (Tenant) target;
        Long userTenantId = ((User) authentication.getPrincipal()).getTenant().getId();
        return userTenantId.equals(tenant.getId()) || userTenantId.equals(tenantService.getSystemTenant().getId());
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType,
            Object permission) {
        return false;
    }
}
