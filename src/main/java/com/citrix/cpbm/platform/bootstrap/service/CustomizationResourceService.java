package com.citrix.cpbm.platform.bootstrap.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.FileCopyUtils;

/**
 * Holds the customization files the portal's bootstrap hands in, for the initializers to read.
 */
public class CustomizationResourceService {

    private byte[] workflows;

    private byte[] transactionWorkflowMap;

    public InputStream getWorkflows() {
        return new ByteArrayInputStream(workflows);
    }

    /**
     * @param workflows the workflow definitions, XML
     */
    public void setWorkflows(InputStream workflows) {
        this.workflows = read(workflows);
    }

    public InputStream getTransactionWorkflowMap() {
        return new ByteArrayInputStream(transactionWorkflowMap);
    }

    /**
     * @param transactionWorkflowMap the rules that pick a transaction's workflow, XML
     */
    public void setTransactionWorkflowMap(InputStream transactionWorkflowMap) {
        this.transactionWorkflowMap = read(transactionWorkflowMap);
    }

    private static byte[] read(InputStream in) {
        try {
            return FileCopyUtils.copyToByteArray(in);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
