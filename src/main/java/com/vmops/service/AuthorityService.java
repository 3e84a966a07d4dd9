/*
 * Passes authority lookups by name straight to the authority DAO, so the result is null when no
 * authority matches.
 */
package com.vmops.service;

import com.vmops.model.Authority;
import com.vmops.persistence.AuthorityDAO;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Operations on authorities.
 */
public class AuthorityService {

    @Autowired
    private AuthorityDAO authorityDAO;

    public Authority findByAuthority(String authority) {
        return authorityDAO.findByAuthority(authority);
    }
}
