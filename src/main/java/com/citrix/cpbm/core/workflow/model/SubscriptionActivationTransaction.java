/*
 * Links a transaction to the subscription it activates. The pre-authorisation and owner-approval
 * activities read that subscription, and BusinessTransactionServiceImpl.complete finally activates
 * it.
 */
package com.citrix.cpbm.core.workflow.model;

import com.vmops.model.Subscription;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * A transaction that activates a subscription.
 */
@Entity
public class SubscriptionActivationTransaction extends BusinessTransaction {

    @ManyToOne
    private Subscription subscription;

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }
}
