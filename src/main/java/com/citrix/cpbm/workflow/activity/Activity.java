package com.citrix.cpbm.workflow.activity;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * One step of a workflow. The engine starts it once and then runs it until it is finished; an activity is found in
 * the service registry under its bean name.
 */
public interface Activity {

    /**
     * The states of a workflow's activity.
     */
    enum Status {
        NEW, IN_PROGRESS, WAITING, SUCCESS, FAILURE, ERROR, TERMINATED
    }

    /**
     * What an activity keeps between its runs.
     */
    @Embeddable
    class Record {

        private Long numberOfexecutions = 0L;

        @Column(length = 4000)
        private String data;

        @ManyToOne
        private Task task;

        private Date startedAt;

        public Long getNumberOfexecutions() {
            return numberOfexecutions;
        }

        public void setNumberOfexecutions(Long numberOfexecutions) {
            this.numberOfexecutions = numberOfexecutions;
        }

        /**
         * @return the activity's own data, as JSON
         */
        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public Task getTask() {
            return task;
        }

        public void setTask(Task task) {
            this.task = task;
        }

        public Date getStartedAt() {
            return startedAt;
        }

        public void setStartedAt(Date startedAt) {
            this.startedAt = startedAt;
        }
    }

    /**
     * Prepares the record before the first run.
     * 
     * @param transaction the transaction the workflow carries out
     * @param record the activity's record
     */
    void start(BusinessTransaction transaction, Record record);

    /**
     * Does the activity's work as far as it can now.
     * 
     * @param transaction the transaction the workflow carries out
     * @param record the activity's record
     * @return the activity's status after the run
     * @throws WorkflowActivityExecutionException when the activity has failed for good
     */
    Status run(BusinessTransaction transaction, Record record) throws WorkflowActivityExecutionException;
}
