package com.citrix.cpbm.workflow.service;

import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;

import java.util.List;

/**
 * Operations on workflows and the running of their activities.
 */
public interface WorkflowService {

    List<Workflow> getRunningWorkflows();

    /**
     * @param states the states
     * @return the workflows in one of the states, oldest first
     */
    List<Workflow> getWorkflows(Workflow.State[] states);

    /**
     * @return the highest bucket order of the workflow's activities, 0 when it has none
     */
    Long getMaxBucketOrder(Workflow workflow);

    Workflow save(Workflow workflow);

    /**
     * Saves a workflow as a NEW one that has not entered its first bucket.
     */
    Workflow createWorkflow(Workflow workflow);

    Workflow locate(Long id);

    Workflow locate(String uuid);

    /**
     * Runs a failed workflow again: the ERROR and FAILURE activities of its current bucket are nullified and a NEW
     * copy of each is added, keeping its task when the task is pending or done; the workflow and its transaction
     * run again.
     * 
     * @param uuid the workflow's uuid
     */
    void reset(String uuid);

    /**
     * Stops a workflow: its unfinished activities and its transaction's pending tasks are terminated.
     * 
     * @param uuid the workflow's uuid
     */
    void terminate(String uuid);

    /**
     * Runs an activity through the Activity service registered under its bean name, starting it first when it is
     * NEW, and records its status.
     * 
     * @param workflowActivity the activity
     * @return its status after the run; FAILURE when it has failed for good
     */
    Activity.Status execute(WorkflowActivity workflowActivity);
}
