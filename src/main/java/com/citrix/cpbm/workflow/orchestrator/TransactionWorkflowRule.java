package com.citrix.cpbm.workflow.orchestrator;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NullValueInNestedPathException;

/**
 * A rule of the transaction-workflow map: a transaction of its type whose properties have the rule's values is
 * carried out by the rule's workflow.
 */
public class TransactionWorkflowRule {

    private final String transactionType;

    private final String workflowName;

    /**
     * Insertion order is kept, so properties are checked in the order they were added and the
     * first mismatch ends the check.
     */
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    /**
     * @param transactionType the simple class name of the transactions the rule is for
     * @param workflowName the workflow that carries them out
     */
    public TransactionWorkflowRule(String transactionType, String workflowName) {
        this.transactionType = transactionType;
        this.workflowName = workflowName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * @return the values the transaction's properties must have, by property path, such as discriminatorTenant.owner.title
     */
    public Map<String, String> getProperties() {
        // The live map: a rule gets its conditions by adding to it.
        return properties;
    }

    /**
     * The type is compared by simple class name only, so same-named classes in different packages
     * both match. An empty property map matches every transaction of the type.
     */
    public boolean matches(BusinessTransaction transaction) {
        if (!transaction.getClass().getSimpleName().equals(transactionType)) {
            return false;
        }
        BeanWrapper wrapper = new BeanWrapperImpl(transaction);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            try {
                // Values compare as text. A null property matches "null", and 5 matches "5" but
                // not "5.0".
                if (!property.getValue().equals(String.valueOf(wrapper.getPropertyValue(property.getKey())))) {
                    return false;
                }
            } catch (NullValueInNestedPathException e) {
                return false;
            }
        }
        return true;
    }
}
