package com.citrix.cpbm.workflow.activity.impl;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.workflow.activity.Activity;

/**
 * Waits until the owner of the transaction's tenant has verified the e-mail address.
 */
public class VerifyMasterUserEmailActivity implements Activity {

    @Override
    public void start(BusinessTransaction transaction, Record record) {
    }

    @Override
    public Status run(BusinessTransaction transaction, Record record) {
        return transaction.getTenant().getOwner().isEmailVerified() ? Status.SUCCESS : Status.IN_PROGRESS;
    }
}
