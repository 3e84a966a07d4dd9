package com.vmops.internal.service;

import com.vmops.model.Subscription;
import com.vmops.service.exceptions.PaymentGatewayServiceException;

/**
 * The payment gateway that charges tenants.
 */
public interface PaymentGatewayService {

    /**
     * Reserves the first charge of a subscription.
     * 
     * @param subscription the subscription
     * @throws PaymentGatewayServiceException when the gateway refuses
     */
    void preAuthorize(Subscription subscription);
}
