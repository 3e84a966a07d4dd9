/*
 * Keeps workflows and their activities through the DAO and drives single activity runs. Activities
 * are looked up as OSGi services in the bundle context that must be handed in through
 * setBundleContext before execute is called. reset and terminate both load a workflow by uuid,
 * change its activities and state, bring the matching business transaction in line, and save.
 * Every method joins the class-level transaction, so changes to loaded entities and the final save
 * commit together.
 */
package com.citrix.cpbm.workflow.service.impl;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.core.workflow.service.TaskService;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.citrix.cpbm.workflow.persistence.WorkflowDAO;
import com.citrix.cpbm.workflow.service.WorkflowService;
import com.vmops.service.DateTimeService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operations on workflows, over {@link WorkflowDAO}; activities are found in the bundle context the host hands in.
 */
@Transactional
public class WorkflowServiceImpl implements WorkflowService, BundleContextAware {

    private static final Log LOG = LogFactory.getLog(WorkflowServiceImpl.class);

    /**
     * The statuses that reset treats as failed and replaces with fresh copies.
     */
    private static final Activity.Status[] FAILED = { Activity.Status.ERROR, Activity.Status.FAILURE };

    @Autowired
    private WorkflowDAO workflowDAO;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Stays null until the host calls setBundleContext; findActivity reads it on every execute.
     */
    private BundleContext bundleContext;

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public List<Workflow> getRunningWorkflows() {
        return getWorkflows(new Workflow.State[] { Workflow.State.RUNNING });
    }

    @Override
    public List<Workflow> getWorkflows(Workflow.State[] states) {
        return workflowDAO.getWorkflows(states);
    }

    @Override
    public Long getMaxBucketOrder(Workflow workflow) {
        // Starting at 0 means a workflow with no activities yields 0; buckets with orders 1, 3 and
        // 2 yield 3.
        long max = 0;
        for (WorkflowActivity activity : workflow.getWorkflowActivities()) {
            max = Math.max(max, activity.getBucket().getOrder());
        }
        return max;
    }

    @Override
    public Workflow save(Workflow workflow) {
        return workflowDAO.save(workflow);
    }

    @Override
    public Workflow createWorkflow(Workflow workflow) {
        // A new workflow starts at bucket 0 in NEW state, and its creation time comes from
        // DateTimeService, so tests can set it through MockDateTimeServiceSetter.
        workflow.setState(Workflow.State.NEW);
        workflow.setCurrentBucket(0L);
        workflow.setCreatedAt(dateTimeService.getCurrentDate());
        return workflowDAO.save(workflow);
    }

    @Override
    public Workflow locate(Long id) {
        return workflowDAO.find(id);
    }

    @Override
    public Workflow locate(String uuid) {
        return workflowDAO.findByParam(uuid);
    }

    @Override
    public void reset(String uuid) {
        Workflow workflow = locate(uuid);
        // Only ERROR or FAILURE activities of the current bucket are replaced: each is nullified
        // and a copy with the same activity id, name and bucket order is added, so the bucket runs
        // them again.
        for (WorkflowActivity failed : workflow.getWorkflowActivitiesOfStatus(FAILED, workflow.getCurrentBucket(),
                false)) {
            failed.setNullified(true);
            WorkflowActivity copy = new WorkflowActivity();
            copy.setWorkflow(workflow);
            copy.setActivityId(failed.getActivityId());
            copy.setName(failed.getName());
            copy.getBucket().setOrder(failed.getBucket().getOrder());
            Task task = failed.getActivityRecord().getTask();
            // The copy keeps the old task only while that task is PENDING or SUCCESS; with any
            // other task state, or no task, the copy starts without one.
            if (task != null && (task.getState() == Task.State.PENDING || task.getState() == Task.State.SUCCESS)) {
                copy.getActivityRecord().setTask(task);
            }
            workflow.addWorkflowActivity(copy);
        }
        workflow.setState(Workflow.State.RUNNING);
        // The business transaction shares the workflow's uuid; setting it back to RUNNING and
        // clearing its end date reopens it alongside the workflow.
        BusinessTransaction transaction = businessTransactionService.getBusinessTransaction(uuid);
        if (transaction != null) {
            transaction.setState(BusinessTransaction.State.RUNNING);
            transaction.setEndDate(null);
        }
        save(workflow);
    }

    @Override
    public void terminate(String uuid) {
        Workflow workflow = locate(uuid);
        for (WorkflowActivity activity : workflow.getWorkflowActivities()) {
            // Only unfinished activities (NEW, WAITING, IN_PROGRESS) become TERMINATED; activities
            // in any other status keep it.
            switch (activity.getStatus()) {
            case NEW:
            case WAITING:
            case IN_PROGRESS:
                activity.setStatus(Activity.Status.TERMINATED);
                break;
            default:
                break;
            }
        }
        workflow.setState(Workflow.State.FAILURE);
        BusinessTransaction transaction = businessTransactionService.getBusinessTransaction(uuid);
        if (transaction != null) {
            // The transaction's tasks are ended through TaskService; with no transaction for the
            // uuid this step is skipped.
            taskService.terminate(transaction);
        }
        save(workflow);
    }

    @Override
    public Activity.Status execute(WorkflowActivity workflowActivity) {
        // The lookup sits outside the try, so a bad filter surfaces as IllegalArgumentException
        // rather than a FAILURE status.
        Activity activity = findActivity(workflowActivity.getActivityId());
        BusinessTransaction transaction = businessTransactionService.getBusinessTransaction(workflowActivity
                .getWorkflow().getUuid());
        Activity.Record record = workflowActivity.getActivityRecord();
        try {
            // An unregistered activity id is thrown inside the try, so it ends in the catch below
            // and the activity is marked FAILURE.
            if (activity == null) {
                throw new WorkflowActivityExecutionException("No activity is registered as "
                        + workflowActivity.getActivityId());
            }
            // start runs only on the first execution, while the status is still NEW; later calls
            // go straight to run with the same record.
            if (workflowActivity.getStatus() == Activity.Status.NEW) {
                record.setStartedAt(dateTimeService.getCurrentDate());
                activity.start(transaction, record);
            }
            workflowActivity.setStatus(activity.run(transaction, record));
        } catch (WorkflowActivityExecutionException e) {
            LOG.warn("Activity " + workflowActivity.getActivityId() + " failed: " + e.getMessage());
            workflowActivity.setStatus(Activity.Status.FAILURE);
        }
        // The count goes up on every call, including failed ones.
        record.setNumberOfexecutions(record.getNumberOfexecutions() + 1);
        return workflowActivity.getStatus();
    }

    private Activity findActivity(String beanName) {
        try {
            // The filter matches services by their beanName property, which is how
            // TenantActivationExample registers each Activity bean.
            ServiceReference<?>[] references = bundleContext.getServiceReferences((String) null, "(beanName="
                    + beanName + ")");
            // OSGi returns null, not an empty array, when no service matches.
            if (references == null) {
                return null;
            }
            Activity activity = (Activity) bundleContext.getService(references[0]);
            bundleContext.ungetService(references[0]);
            return activity;
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
