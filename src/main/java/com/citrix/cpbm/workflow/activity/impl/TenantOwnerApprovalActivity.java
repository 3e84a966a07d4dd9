/*
 * Obtains the tenant owner's approval for a subscription that someone other than the owner
 * created. start saves a pending TENANT_ADMIN_APPROVAL task, with the account-admin role as actor,
 * and each run follows its state. While the task is pending, the retriable base class has retry
 * e-mail the owner a reminder at most once every 24 hours. Once the attempts run out, the base
 * class throws. If the owner created the subscription, no task is created and every run succeeds
 * at once.
 */
package com.citrix.cpbm.workflow.activity.impl;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.workflow.activity.AbstractRetriableActivity;
import com.citrix.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.vmops.internal.service.EmailService;
import com.vmops.model.User;
import com.vmops.persistence.TaskDAO;
import com.vmops.service.AuthorityService;
import com.vmops.service.exceptions.EmailDeliveryException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Has the tenant's owner approve a subscription through a TENANT_ADMIN_APPROVAL task, reminding the owner by e-mail
 * at each attempt; a subscription the owner made is approved at once.
 */
public class TenantOwnerApprovalActivity extends AbstractRetriableActivity {

    private static final Log LOG = LogFactory.getLog(TenantOwnerApprovalActivity.class);

    @Autowired
    private EmailService emailService;

    @Autowired
    private TaskDAO taskDAO;

    @Autowired
    private AuthorityService authorityService;

    public TenantOwnerApprovalActivity() {
        // WAITING is returned between reminders as well as after each reminder.
        super(Status.WAITING);
    }

    @Override
    public void start(BusinessTransaction transaction, Record record) {
        // Resets the attempt count and last attempt time to a fresh JSON record before anything
        // else.
        super.start(transaction, record);
        // The task-null check keeps an existing task if start runs again on the same record.
        if (!isOwnerSubscription(transaction) && record.getTask() == null) {
            record.setTask(taskDAO.save(new Task("TENANT_ADMIN_APPROVAL", transaction.getTenant(), transaction
                    .getTenant().getOwner(), transaction, Task.State.PENDING, authorityService
                    .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP)));
        }
    }

    @Override
    public Status run(BusinessTransaction transaction, Record record) throws WorkflowActivityExecutionException {
        // Checked before the task is read, because no task exists for an owner's own subscription.
        if (isOwnerSubscription(transaction)) {
            return Status.SUCCESS;
        }
        switch (record.getTask().getState()) {
        case SUCCESS:
            return Status.SUCCESS;
        case PENDING:
            // A pending task delegates to the base run, which either waits, sends a reminder
            // through retry, or throws once the allowed reminders have all been sent.
            return super.run(transaction, record);
        default:
            // FAILURE and TERMINATED tasks end the activity as FAILURE.
            return Status.FAILURE;
        }
    }

    @Override
    protected Status retry(BusinessTransaction transaction, Record record) {
        User owner = transaction.getTenant().getOwner();
        Map<String, Object> model = new HashMap<String, Object>();
        // Template values: the owner's username, the task type such as TENANT_ADMIN_APPROVAL, and
        // the tenant's name.
        model.put("user", owner.getUsername());
        model.put("type", record.getTask().getType());
        model.put("tenant", transaction.getTenant().getName());
        try {
            emailService.sendSupportEmail(EmailService.EmailTemplate.TASK_APPROVAL_REMINDER, model, owner);
        } catch (EmailDeliveryException e) {
            LOG.warn("Approval reminder to " + owner.getEmail() + " not sent: " + e.getMessage());
        }
        return Status.WAITING;
    }

    private static boolean isOwnerSubscription(BusinessTransaction transaction) {
        User owner = transaction.getTenant().getOwner();
        // Compared with equals on the owner. A subscription with no creator therefore counts as
        // not the owner's and gets an approval task.
        return owner.equals(((SubscriptionActivationTransaction) transaction).getSubscription().getCreatedBy());
    }
}
