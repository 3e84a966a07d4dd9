package com.citrix.cpbm.workflow.orchestrator;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.workflow.engine.WorkflowEngine;
import com.citrix.cpbm.workflow.persistence.WorkflowDefinitionDAO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starts the workflow that carries out a business transaction, picked by the first rule of the
 * transaction-workflow map that matches it.
 */
public class WorkflowOrchestrator {

    @Autowired
    private WorkflowEngine workflowEngine;

    @Autowired
    private WorkflowDefinitionDAO workflowDefinitionDAO;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    private List<TransactionWorkflowRule> rules = new ArrayList<TransactionWorkflowRule>();

    public void setRules(List<TransactionWorkflowRule> rules) {
        this.rules = rules;
    }

    /**
     * Starts the transaction's workflow and stores its uuid on the transaction. A transaction that no rule matches
     * needs no workflow and is completed at once; one whose workflow has no definition ends in ERROR.
     * 
     * @param transaction the transaction
     */
    public void start(BusinessTransaction transaction) {
        String workflowName = null;
        for (TransactionWorkflowRule rule : rules) {
            if (rule.matches(transaction)) {
                workflowName = rule.getWorkflowName();
                break;
            }
        }
        if (workflowName == null) {
            businessTransactionService.complete(transaction);
            return;
        }
        if (workflowDefinitionDAO.findByName(workflowName) == null) {
            transaction.setState(BusinessTransaction.State.ERROR);
            transaction.setMemo("No workflow definition named " + workflowName);
        } else {
            transaction.setWorkflowId(workflowEngine.startWorkflow(workflowName).getUuid());
        }
        businessTransactionService.save(transaction);
    }
}
