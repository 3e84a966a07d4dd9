/*
 * Looks up the single authority by its authority value. It returns null when none matches, and
 * Hibernate fails when several match.
 */
package com.vmops.persistence;

import com.vmops.model.Authority;

/**
 * Persistence of {@link Authority}.
 */
public class AuthorityDAO extends GenericDAO<Authority> {

    public AuthorityDAO() {
        super(Authority.class);
    }

    public Authority findByAuthority(String authority) {
        return findUnique("authority", authority);
    }
}
