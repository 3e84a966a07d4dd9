/*
 * Creates and saves subscriptions and changes their state through the subscription DAO, and hands
 * pre-authorisation to the payment gateway service. The class-level annotation runs every public
 * method in a transaction. Activation is the only step that fills in a missing activation date,
 * and handleSubscriptionActivation reaches it only for subscriptions that are not yet active.
 */
package com.vmops.internal.service.impl;

import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.User;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.service.DateTimeService;
import com.vmops.utils.JSONUtils;

import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operations on subscriptions, with pre-authorisation by the payment gateway.
 */
@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private PaymentGatewayService paymentGatewayService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceType, boolean trial, boolean autoRenew, Date activationDate, Map<String, String> configuration) {
        Subscription subscription = new Subscription(user, productBundle, serviceInstanceUuid, resourceType, trial,
                autoRenew, activationDate, JSONUtils.toJSONString(configuration));
        // Needs an authenticated security context whose principal is a User; any other principal
        // makes the cast fail.
        subscription.setCreatedBy((User) SecurityContextHolder.getContext().getAuthentication().getPrincipal());
        return subscriptionDAO.save(subscription);
    }

    @Override
    public Subscription updateSubscription(Subscription subscription) {
        return subscriptionDAO.save(subscription);
    }

    @Override
    public void preAuthSubscription(Subscription subscription) {
        paymentGatewayService.preAuthorize(subscription);
    }

    @Override
    public Subscription activateSubscription(Subscription subscription) {
        subscription.setState(Subscription.State.ACTIVE);
        // A date set at creation is kept; only a null one is set to the current time from
        // DateTimeService.
        if (subscription.getActivationDate() == null) {
            subscription.setActivationDate(dateTimeService.getCurrentDate());
        }
        return subscriptionDAO.save(subscription);
    }

    @Override
    public void cancelSubscription(Subscription subscription) {
        subscription.setState(Subscription.State.CANCELED);
        subscriptionDAO.save(subscription);
    }

    @Override
    public void handleSubscriptionActivation(Subscription subscription) {
        // On an already active subscription this does nothing, so repeating the call neither moves
        // the activation date nor saves again.
        if (subscription.getState() != Subscription.State.ACTIVE) {
            activateSubscription(subscription);
        }
    }
}
