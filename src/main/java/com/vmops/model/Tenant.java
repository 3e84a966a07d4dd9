/*
 * Persistent customer account with a name, account type, owner, creator, embedded address, terms
 * flag and currency. The constructor leaves accountId and createdAt null until their setters run.
 * State starts as NEW, and the id exists only once the database stores the row.
 */
package com.vmops.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A customer account of the portal, owned by one of its users.
 */
@Entity
public class Tenant {

    /**
     * The states of a tenant account.
     */
    public enum State {
        NEW, ACTIVE, LOCKED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Replaced by the stored value when Hibernate loads a row. GenericDAO.findByParam finds
     * tenants by this property.
     */
    private String uuid = UUID.randomUUID().toString();

    private String name;

    private String accountId;

    /**
     * Stored as the constant's name, so renaming NEW, ACTIVE or LOCKED breaks loading existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    private State state = State.NEW;

    @ManyToOne
    private AccountType accountType;

    @ManyToOne
    private User owner;

    @ManyToOne
    private User createdBy;

    /**
     * The address fields are columns of the tenant's own table, not a separate entity.
     */
    @Embedded
    private Address address;

    private boolean termsAccepted;

    @ManyToOne
    private CurrencyValue currency;

    private Date createdAt;

    public Tenant() {
    }

    public Tenant(String name, AccountType accountType, User owner, Address address, boolean termsAccepted,
            CurrencyValue currency, User createdBy) {
        this.name = name;
        this.accountType = accountType;
        this.owner = owner;
        this.address = address;
        this.termsAccepted = termsAccepted;
        this.currency = currency;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
