/*
 * Pre-authorises the transaction's subscription with the payment gateway. The retry rules come
 * from AbstractRetriableActivity: one attempt at once, then at most one every 24 hours, failing
 * for good once the allowed attempts (3 by default) are used. A gateway refusal leaves the
 * activity IN_PROGRESS until its next attempt.
 */
package com.citrix.cpbm.workflow.activity.impl;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.citrix.cpbm.workflow.activity.AbstractRetriableActivity;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.service.exceptions.PaymentGatewayServiceException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Has the payment gateway pre-authorise the subscription of the transaction, retrying while the gateway refuses.
 */
public class SubscriptionPreAuthActivity extends AbstractRetriableActivity {

    @Autowired
    private SubscriptionService subscriptionService;

    public SubscriptionPreAuthActivity() {
        // IN_PROGRESS is also what run returns while the next attempt is not yet due.
        super(Status.IN_PROGRESS);
    }

    @Override
    protected Status retry(BusinessTransaction transaction, Record record) {
        try {
            // The cast means this activity only works in workflows for
            // SubscriptionActivationTransaction.
            subscriptionService.preAuthSubscription(((SubscriptionActivationTransaction) transaction).getSubscription());
            return Status.SUCCESS;
        } catch (PaymentGatewayServiceException e) {
            // A refusal is not an error here. The base class counts it as one attempt.
            return Status.IN_PROGRESS;
        }
    }
}
