/*
 * A persisted role whose name Spring Security reads through GrantedAuthority; the id is generated
 * by the database and the name has no setter.
 */
package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.springframework.security.core.GrantedAuthority;

/**
 * A role a user may hold, such as ROLE_ACCOUNT_ADMIN.
 */
@Entity
public class Authority implements GrantedAuthority {

    /**
     * Needed because GrantedAuthority extends Serializable.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String authority;

    public Long getId() {
        return id;
    }

    @Override
    public String getAuthority() {
        return authority;
    }
}
