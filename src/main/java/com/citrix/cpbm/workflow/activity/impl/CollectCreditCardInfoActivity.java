/*
 * Drives a credit-card collection step. start saves a pending CC_INFO task for the tenant's owner,
 * with the billing-admin role as actor, and keeps it in the record. Each run then reads that
 * task's state: SUCCESS finishes the activity, any other finished state fails it, and PENDING
 * keeps it WAITING until 30 days after the record's start time.
 */
package com.citrix.cpbm.workflow.activity.impl;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.workflow.activity.Activity;
import com.vmops.persistence.TaskDAO;
import com.vmops.service.AuthorityService;
import com.vmops.service.DateTimeService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Asks the tenant's billing admin for credit card details through a CC_INFO task and follows that task; the
 * activity fails when the task is not done within 30 days of the start.
 */
public class CollectCreditCardInfoActivity implements Activity {

    /**
     * 30 days is 2,592,000,000 ms. The long literal is needed because this exceeds the int maximum
     * of 2,147,483,647.
     */
    private static final long TIMEOUT_MILLIS = 30L * 24 * 60 * 60 * 1000;

    @Autowired
    private TaskDAO taskDAO;

    @Autowired
    private AuthorityService authorityService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public void start(BusinessTransaction transaction, Record record) {
        record.setTask(taskDAO.save(new Task("CC_INFO", transaction.getTenant(), transaction.getTenant().getOwner(),
                transaction, Task.State.PENDING, authorityService.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"),
                Task.DisplayMode.NAVIGATE)));
    }

    @Override
    public Status run(BusinessTransaction transaction, Record record) {
        // Reads the task held in the record, so start must have run first.
        switch (record.getTask().getState()) {
        case SUCCESS:
            return Status.SUCCESS;
        case PENDING:
            // Depends on the record's startedAt having been set before the run.
            long waited = dateTimeService.getCurrentDate().getTime() - record.getStartedAt().getTime();
            return waited > TIMEOUT_MILLIS ? Status.FAILURE : Status.WAITING;
        default:
            // FAILURE and TERMINATED both end the activity as FAILURE.
            return Status.FAILURE;
        }
    }
}
