package com.citrix.cpbm.workflow.model;

import com.citrix.cpbm.workflow.activity.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/**
 * A running instance of a workflow definition: its activities and the bucket it has reached.
 */
@Entity
public class Workflow {

    /**
     * The states of a workflow.
     */
    public enum State {
        NEW, RUNNING, COMPLETED, FAILURE, ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String uuid = UUID.randomUUID().toString();

    private String workflowName;

    @Enumerated(EnumType.STRING)
    private State state;

    private Long currentBucket;

    private Date createdAt;

    private Date lastRun;

    @Column(length = 4000)
    private String memo;

    @OneToMany(mappedBy = "workflow", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<WorkflowActivity> workflowActivities = new ArrayList<WorkflowActivity>();

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Long getCurrentBucket() {
        return currentBucket;
    }

    public void setCurrentBucket(Long currentBucket) {
        this.currentBucket = currentBucket;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * @return the activities, in the order they were added
     */
    public List<WorkflowActivity> getWorkflowActivities() {
        return workflowActivities;
    }

    public void addWorkflowActivity(WorkflowActivity workflowActivity) {
        workflowActivities.add(workflowActivity);
    }

    /**
     * Finds the activities of a bucket that are in one of the statuses.
     * 
     * @param statuses the statuses
     * @param bucket the bucket's order
     * @param nullified true for the activities a reset has replaced, false for the others
     * @return the activities, in the order they were added
     */
    public List<WorkflowActivity> getWorkflowActivitiesOfStatus(Activity.Status[] statuses, Long bucket,
            boolean nullified) {
        List<WorkflowActivity> found = new ArrayList<WorkflowActivity>();
        for (WorkflowActivity activity : workflowActivities) {
            if (activity.getBucket().getOrder() == bucket && activity.isNullified() == nullified
                    && Arrays.asList(statuses).contains(activity.getStatus())) {
                found.add(activity);
            }
        }
        return found;
    }
}
