package com.vmops.internal.service.impl;

import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.model.Subscription;
import com.vmops.service.exceptions.PaymentGatewayServiceException;

/**
 * STAND-IN for the payment gateway, a billing service that is not rebuilt here: it refuses every
 * pre-authorisation, as a gateway does that has no card on file.
 */
public class StubPaymentGatewayService implements PaymentGatewayService {

    @Override
    public void preAuthorize(Subscription subscription) {
        throw new PaymentGatewayServiceException("No payment gateway: pre-authorisation of subscription "
                + subscription.getUuid() + " refused");
    }
}
