package com.citrix.cpbm.workflow.model;

import com.citrix.cpbm.workflow.activity.Activity;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An activity of a workflow: the bean that runs it, its bucket, its status and its record.
 */
@Entity
public class WorkflowActivity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Workflow workflow;

    private String activityId;

    private String name;

    @Embedded
    private Bucket bucket = new Bucket();

    @Enumerated(EnumType.STRING)
    private Activity.Status status = Activity.Status.NEW;

    @Embedded
    private Activity.Record activityRecord = new Activity.Record();

    private boolean nullified;

    public Long getId() {
        return id;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    /**
     * @return the name of the bean that runs the activity
     */
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /**
     * @return the qualified name of the activity's definition, workflow.activity
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bucket getBucket() {
        return bucket;
    }

    public Activity.Status getStatus() {
        return status;
    }

    public void setStatus(Activity.Status status) {
        this.status = status;
    }

    public Activity.Record getActivityRecord() {
        return activityRecord;
    }

    public void setActivityRecord(Activity.Record activityRecord) {
        this.activityRecord = activityRecord;
    }

    /**
     * @return whether a reset has replaced this activity by a new copy
     */
    public boolean isNullified() {
        return nullified;
    }

    public void setNullified(boolean nullified) {
        this.nullified = nullified;
    }
}
