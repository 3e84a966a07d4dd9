package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A kind of tenant account; one is given to self-registered tenants and one to trial tenants.
 */
@Entity
public class AccountType {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private boolean defaultRegistration;

    private boolean trial;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultRegistration() {
        return defaultRegistration;
    }

    public boolean isTrial() {
        return trial;
    }
}
