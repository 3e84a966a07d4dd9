package com.citrix.cpbm.workflow.activity;

/**
 * An activity has failed for good.
 */
public class WorkflowActivityExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkflowActivityExecutionException(String message) {
        super(message);
    }
}
