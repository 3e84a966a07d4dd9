package com.citrix.cpbm.workflow.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A bucket of a workflow definition: the activities that run side by side.
 */
public class BucketDefinition {

    private final int order;

    private final List<ActivityDefinition> activityDefinitions = new ArrayList<ActivityDefinition>();

    public BucketDefinition(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public List<ActivityDefinition> getActivityDefinitions() {
        return activityDefinitions;
    }
}
