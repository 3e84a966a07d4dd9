package com.vmops.internal.service;

import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.User;

import java.util.Date;
import java.util.Map;

/**
 * Operations on subscriptions.
 */
public interface SubscriptionService {

    /**
     * Makes a NEW subscription of the user's tenant, created by the logged-in user.
     * 
     * @param user the user who subscribes
     * @param productBundle the bundle subscribed to
     * @param serviceInstanceUuid the service instance it runs on
     * @param resourceType the type of the resource subscribed to
     * @param trial whether it is a trial
     * @param autoRenew whether it renews itself
     * @param activationDate when it starts, null for when it is activated
     * @param configuration the resource's configuration
     * @return the subscription
     */
    Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceType, boolean trial, boolean autoRenew, Date activationDate, Map<String, String> configuration);

    Subscription updateSubscription(Subscription subscription);

    /**
     * Asks the payment gateway to reserve the subscription's first charge.
     * 
     * @param subscription the subscription
     * @throws com.vmops.service.exceptions.PaymentGatewayServiceException when the gateway refuses
     */
    void preAuthSubscription(Subscription subscription);

    Subscription activateSubscription(Subscription subscription);

    void cancelSubscription(Subscription subscription);

    /**
     * Activates the subscription unless it is active already.
     * 
     * @param subscription the subscription
     */
    void handleSubscriptionActivation(Subscription subscription);
}
