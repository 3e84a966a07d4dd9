/*
 * Persistent record linking a user, and through it that user's tenant, to a product bundle, with
 * the service instance, resource type, trial and auto-renew flags, activation date and
 * configuration text. The full constructor sets most fields once. Afterwards only the state, the
 * creator and the activation date can change through setters. A new subscription starts in NEW
 * with a random uuid, and the database assigns its id when the row is stored.
 */
package com.vmops.model;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A tenant's subscription to a product bundle.
 */
@Entity
public class Subscription {

    /**
     * The states of a subscription.
     */
    public enum State {
        NEW, ACTIVE, CANCELED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Hibernate sets this again when it loads a row, so only a subscription that has not been
     * saved yet keeps this fresh value.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Stored as the constant's name, so renaming a constant breaks loading rows saved under the
     * old name.
     */
    @Enumerated(EnumType.STRING)
    private State state = State.NEW;

    @ManyToOne
    private Tenant tenant;

    @ManyToOne
    private User user;

    @ManyToOne
    private User createdBy;

    @ManyToOne
    private ProductBundle productBundle;

    private String serviceInstanceUuid;

    private String resourceType;

    private boolean trial;

    private boolean autoRenew;

    private Date activationDate;

    @Column(length = 4000)
    private String configuration;

    public Subscription() {
    }

    public Subscription(User user, ProductBundle productBundle, String serviceInstanceUuid, String resourceType,
            boolean trial, boolean autoRenew, Date activationDate, String configuration) {
        // Copies the user's tenant at construction. A null user throws NullPointerException, and a
        // later move of the user to another tenant does not change this field.
        this.tenant = user.getTenant();
        this.user = user;
        this.productBundle = productBundle;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.resourceType = resourceType;
        this.trial = trial;
        this.autoRenew = autoRenew;
        this.activationDate = activationDate;
        this.configuration = configuration;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }
}
