package com.vmops.service.exceptions;

/**
 * The payment gateway refused or could not carry out a request.
 */
public class PaymentGatewayServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PaymentGatewayServiceException(String message) {
        super(message);
    }
}
