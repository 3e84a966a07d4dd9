/*
 * A named holder for bucket definitions; callers build a workflow by appending buckets to the list
 * that the getter returns.
 */
package com.citrix.cpbm.workflow.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named workflow: its buckets of activities, in order.
 */
public class WorkflowDefinition {

    private final String name;

    private final List<BucketDefinition> bucketDefinitions = new ArrayList<BucketDefinition>();

    public WorkflowDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, not a copy, so appends change this definition.
     */
    public List<BucketDefinition> getBucketDefinitions() {
        return bucketDefinitions;
    }
}
