/*
 * WorkflowEngine builds workflows from their definitions and drives them bucket by bucket, keeping
 * each workflow's state and the state of the business transaction it carries out in step.
 * startWorkflow copies a definition's activities into a NEW workflow saved through
 * WorkflowService. run() reloads each NEW or RUNNING workflow, runs the unfinished activities of
 * its current bucket through WorkflowService.execute, and moves to the next bucket once all of
 * them are finished. A workflow ends COMPLETED after its last bucket, FAILURE when an activity
 * fails, or ERROR when its current bucket lies past the last one; the transaction found by the
 * workflow's uuid, if any, follows.
 */
package com.citrix.cpbm.workflow.engine;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.model.ActivityDefinition;
import com.citrix.cpbm.workflow.model.BucketDefinition;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.citrix.cpbm.workflow.persistence.WorkflowDefinitionDAO;
import com.citrix.cpbm.workflow.service.WorkflowService;
import com.vmops.service.DateTimeService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starts workflows from their definitions and moves them on: the host calls {@link #run()} again and again, each
 * call in a transaction.
 */
public class WorkflowEngine {

    private static final Log LOG = LogFactory.getLog(WorkflowEngine.class);

    /**
     * These statuses keep a bucket open; SUCCESS, FAILURE, ERROR and TERMINATED count as finished.
     */
    private static final Activity.Status[] UNFINISHED = { Activity.Status.NEW, Activity.Status.IN_PROGRESS,
            Activity.Status.WAITING };

    @Autowired
    private WorkflowService workflowService;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private WorkflowDefinitionDAO workflowDefinitionDAO;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Makes a NEW workflow with one activity for each activity of the named definition.
     * 
     * @param name the definition's name
     * @return the saved workflow
     */
    public Workflow startWorkflow(String name) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowName(name);
        // The definition must exist, since findByName is not checked for null here;
        // WorkflowOrchestrator checks it before calling.
        for (BucketDefinition bucketDefinition : workflowDefinitionDAO.findByName(name).getBucketDefinitions()) {
            for (ActivityDefinition activityDefinition : bucketDefinition.getActivityDefinitions()) {
                WorkflowActivity activity = new WorkflowActivity();
                activity.setWorkflow(workflow);
                activity.setActivityId(activityDefinition.getBeanName());
                activity.setName(activityDefinition.getName());
                // The definition's order is copied so that getWorkflowActivitiesOfStatus can group
                // the activities by bucket.
                activity.getBucket().setOrder(bucketDefinition.getOrder());
                workflow.addWorkflowActivity(activity);
            }
        }
        return workflowService.createWorkflow(workflow);
    }

    /**
     * Moves on every NEW and RUNNING workflow as far as its activities allow; an error in one workflow is noted in
     * its memo and does not stop the others.
     */
    public void run() {
        for (Workflow listed : workflowService.getWorkflows(new Workflow.State[] { Workflow.State.RUNNING,
                Workflow.State.NEW })) {
            Workflow workflow = listed;
            try {
                // The workflow is reloaded by uuid before it runs; if locate throws, the memo goes
                // on the listed copy.
                workflow = workflowService.locate(listed.getUuid());
                run(workflow);
            } catch (Exception e) {
                LOG.error("Workflow " + workflow.getUuid() + " could not run", e);
                workflow.setMemo(e.toString());
            }
            // lastRun is set and the workflow saved whether or not it failed, so an error's memo
            // is stored too.
            workflow.setLastRun(dateTimeService.getCurrentDate());
            workflowService.save(workflow);
        }
    }

    private void run(Workflow workflow) {
        if (workflow.getState() == Workflow.State.NEW) {
            workflow.setState(Workflow.State.RUNNING);
            BusinessTransaction transaction = businessTransactionService.getBusinessTransaction(workflow.getUuid());
            if (transaction != null) {
                transaction.setState(BusinessTransaction.State.RUNNING);
            }
        }
        while (true) {
            // One call can cross several buckets: with lastBucket 2 and bucket 1 all SUCCESS, the
            // loop moves to bucket 2, runs it, and completes the workflow if it finishes then.
            long lastBucket = workflowService.getMaxBucketOrder(workflow);
            long bucket = workflow.getCurrentBucket();
            // A current bucket past the last one cannot be run, so the workflow ends in ERROR.
            if (bucket > lastBucket) {
                end(workflow, Workflow.State.ERROR, BusinessTransaction.State.ERROR);
                return;
            }
            // Passing false leaves out the activities that a reset has replaced.
            List<WorkflowActivity> unfinished = workflow.getWorkflowActivitiesOfStatus(UNFINISHED, bucket, false);
            if (unfinished.isEmpty()) {
                if (bucket == lastBucket) {
                    complete(workflow);
                    return;
                }
                // An empty or finished bucket that is not the last is skipped within the same
                // call.
                workflow.setCurrentBucket(bucket + 1);
                continue;
            }
            boolean failed = false;
            // Every activity of the bucket runs even after one fails, because failed is only
            // collected here.
            for (WorkflowActivity activity : unfinished) {
                activity.setStatus(workflowService.execute(activity));
                failed |= activity.getStatus() == Activity.Status.FAILURE;
            }
            if (failed) {
                fail(workflow, unfinished);
                return;
            }
            // When any activity is still unfinished, the workflow waits for a later call;
            // otherwise the loop moves on to the next bucket.
            if (!workflow.getWorkflowActivitiesOfStatus(UNFINISHED, bucket, false).isEmpty()) {
                return;
            }
        }
    }

    private void complete(Workflow workflow) {
        workflow.setState(Workflow.State.COMPLETED);
        BusinessTransaction transaction = businessTransactionService.getBusinessTransaction(workflow.getUuid());
        if (transaction == null) {
            return;
        }
        try {
            // A failure here leaves the workflow COMPLETED and marks only the transaction ERROR,
            // with the exception as its memo.
            businessTransactionService.complete(transaction);
        } catch (Exception e) {
            LOG.error("Transaction of workflow " + workflow.getUuid() + " could not complete", e);
            transaction.setState(BusinessTransaction.State.ERROR);
            transaction.setMemo(e.toString());
        }
    }

    /**
     * Fails the workflow: the bucket's activities that are not finished end in ERROR and their pending tasks are
     * terminated.
     */
    private void fail(Workflow workflow, List<WorkflowActivity> bucketActivities) {
        for (WorkflowActivity activity : bucketActivities) {
            // Activities that already ended in FAILURE or SUCCESS keep their status; all others
            // become ERROR.
            if (activity.getStatus() == Activity.Status.FAILURE || activity.getStatus() == Activity.Status.SUCCESS) {
                continue;
            }
            activity.setStatus(Activity.Status.ERROR);
            Task task = activity.getActivityRecord().getTask();
            // Only pending tasks are terminated; tasks already done keep their state.
            if (task != null && task.getState() == Task.State.PENDING) {
                task.setState(Task.State.TERMINATED);
            }
        }
        end(workflow, Workflow.State.FAILURE, BusinessTransaction.State.FAILURE);
    }

    private void end(Workflow workflow, Workflow.State state, BusinessTransaction.State transactionState) {
        workflow.setState(state);
        BusinessTransaction transaction = businessTransactionService.getBusinessTransaction(workflow.getUuid());
        if (transaction != null) {
            transaction.setState(transactionState);
            transaction.setEndDate(dateTimeService.getCurrentDate());
        }
    }
}
