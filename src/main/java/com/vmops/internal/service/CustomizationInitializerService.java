package com.vmops.internal.service;

/**
 * Loads one kind of portal customization, such as the workflows, into the running portal.
 */
public interface CustomizationInitializerService {

    /**
     * Reads the customization and puts it in force.
     */
    void initialize();
}
