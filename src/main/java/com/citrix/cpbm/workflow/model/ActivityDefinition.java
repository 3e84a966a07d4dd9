package com.citrix.cpbm.workflow.model;

/**
 * An activity of a workflow definition: its qualified name, workflow.activity, and the bean that runs it.
 */
public class ActivityDefinition {

    private final String name;

    private final String beanName;

    public ActivityDefinition(String name, String beanName) {
        this.name = name;
        this.beanName = beanName;
    }

    public String getName() {
        return name;
    }

    public String getBeanName() {
        return beanName;
    }
}
