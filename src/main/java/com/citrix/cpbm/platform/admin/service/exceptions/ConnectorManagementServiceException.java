package com.citrix.cpbm.platform.admin.service.exceptions;

/**
 * A service connector could not be managed.
 */
public class ConnectorManagementServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must catch or declare it. Only a message is carried, with no cause.
     */
    public ConnectorManagementServiceException(String message) {
        super(message);
    }
}
