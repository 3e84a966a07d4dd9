package com.citrix.cpbm.workflow.activity;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.vmops.service.DateTimeService;
import com.vmops.utils.JSONUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An activity that makes an attempt at once and then at most one every 24 hours, and fails once it has made all
 * its attempts. Its {@link ActivityRecordData} is kept in the record as JSON.
 */
public abstract class AbstractRetriableActivity implements Activity {

    private static final long RETRY_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * What a retriable activity keeps between its runs.
     */
    public static class ActivityRecordData {

        private int noOfRetries;

        private Date lastRetryAt;

        /**
         * @return the attempts made so far
         */
        public int getNoOfRetries() {
            return noOfRetries;
        }

        public void setNoOfRetries(int noOfRetries) {
            this.noOfRetries = noOfRetries;
        }

        public Date getLastRetryAt() {
            return lastRetryAt;
        }

        public void setLastRetryAt(Date lastRetryAt) {
            this.lastRetryAt = lastRetryAt;
        }
    }

    @Autowired
    private DateTimeService dateTimeService;

    private Integer noOfRetries = 3;

    private final Status statusBetweenRetries;

    /**
     * @param statusBetweenRetries the status of the activity while its next attempt is not yet due
     */
    protected AbstractRetriableActivity(Status statusBetweenRetries) {
        this.statusBetweenRetries = statusBetweenRetries;
    }

    /**
     * @param noOfRetries how many attempts the activity makes
     */
    public void setNoOfRetries(Integer noOfRetries) {
        this.noOfRetries = noOfRetries;
    }

    @Override
    public void start(BusinessTransaction transaction, Record record) {
        record.setData(JSONUtils.toJSONString(new ActivityRecordData()));
    }

    @Override
    public Status run(BusinessTransaction transaction, Record record) throws WorkflowActivityExecutionException {
        ActivityRecordData data = JSONUtils.fromJSONString(record.getData(), ActivityRecordData.class);
        Date now = dateTimeService.getCurrentDate();
        if (data.getLastRetryAt() != null && now.getTime() < data.getLastRetryAt().getTime() + RETRY_INTERVAL_MILLIS) {
            return statusBetweenRetries;
        }
        if (data.getNoOfRetries() >= noOfRetries) {
            throw new WorkflowActivityExecutionException(getClass().getSimpleName() + " failed after "
                    + data.getNoOfRetries() + " attempts");
        }
        data.setNoOfRetries(data.getNoOfRetries() + 1);
        data.setLastRetryAt(now);
        record.setData(JSONUtils.toJSONString(data));
        return retry(transaction, record);
    }

    /**
     * Makes one attempt.
     * 
     * @param transaction the transaction the workflow carries out
     * @param record the activity's record
     * @return the activity's status after the attempt
     */
    protected abstract Status retry(BusinessTransaction transaction, Record record);
}
