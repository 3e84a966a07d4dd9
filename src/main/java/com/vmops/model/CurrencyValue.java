/*
 * A persisted currency with a database-generated id and a currency code that has no setter, so JPA
 * fills the code when a row is loaded.
 */
package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A currency a tenant is billed in.
 */
@Entity
public class CurrencyValue {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String currencyCode;

    public Long getId() {
        return id;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
