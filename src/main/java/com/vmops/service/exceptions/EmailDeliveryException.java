package com.vmops.service.exceptions;

/**
 * An e-mail could not be delivered.
 */
public class EmailDeliveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmailDeliveryException(String message) {
        super(message);
    }
}
