/*
 * Reads two XML customizations and turns them into workflow definitions and transaction-workflow
 * rules. Each workflow element becomes a definition whose buckets and activities keep the
 * document's order. The definition is saved before the next workflow is read, which lets a later
 * workflow reuse an earlier one's activity by its qualified name. The rule elements, each with its
 * properties, are gathered into a new list that replaces the orchestrator's rules in a single
 * call. An unreadable document throws IllegalArgumentException.
 */
package com.citrix.cpbm.workflow.service.impl;

import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.citrix.cpbm.workflow.model.ActivityDefinition;
import com.citrix.cpbm.workflow.model.BucketDefinition;
import com.citrix.cpbm.workflow.model.WorkflowDefinition;
import com.citrix.cpbm.workflow.orchestrator.TransactionWorkflowRule;
import com.citrix.cpbm.workflow.orchestrator.WorkflowOrchestrator;
import com.citrix.cpbm.workflow.persistence.WorkflowDefinitionDAO;
import com.vmops.internal.service.CustomizationInitializerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Puts the workflow customizations in force: the workflow definitions, stored for
 * {@link WorkflowDefinitionDAO#findByName}, and the rules of the transaction-workflow map, handed to the
 * orchestrator.
 * <p>
 * A workflow is {@code <workflow name>} of {@code <bucket order>} elements of {@code <activity name bean>}
 * elements, or of {@code <activity ref="workflow.activity">} taking an activity of a workflow defined before. A rule
 * is {@code <rule transaction workflow>} of {@code <property name value>} elements.
 */
public class WorkflowInitializerServiceImpl implements CustomizationInitializerService {

    @Autowired
    private CustomizationResourceService customizationResourceService;

    @Autowired
    private WorkflowDefinitionDAO workflowDefinitionDAO;

    @Autowired
    private WorkflowOrchestrator workflowOrchestrator;

    @Override
    public void initialize() {
        for (Element workflow : children(parse(customizationResourceService.getWorkflows()), "workflow")) {
            WorkflowDefinition definition = new WorkflowDefinition(workflow.getAttribute("name"));
            for (Element bucket : children(workflow, "bucket")) {
                // The order attribute is stored as given; buckets are not sorted by it and stay in
                // document order. A non-numeric value throws NumberFormatException.
                BucketDefinition bucketDefinition = new BucketDefinition(Integer.parseInt(bucket.getAttribute("order")));
                for (Element activity : children(bucket, "activity")) {
                    // A ref reuses the earlier workflow's ActivityDefinition object itself, so its
                    // name keeps that workflow's prefix. Otherwise the name gets this workflow's
                    // prefix: workflow "signup" with activity "pay" gives "signup.pay".
                    bucketDefinition.getActivityDefinitions().add(
                            activity.hasAttribute("ref") ? findActivity(activity.getAttribute("ref"))
                                    : new ActivityDefinition(definition.getName() + "." + activity.getAttribute("name"),
                                            activity.getAttribute("bean")));
                }
                definition.getBucketDefinitions().add(bucketDefinition);
            }
            // Saving here, before the next workflow is parsed, is what lets later workflows ref
            // this one's activities; a ref to a workflow defined further down finds no definition.
            workflowDefinitionDAO.save(definition);
        }
        List<TransactionWorkflowRule> rules = new ArrayList<TransactionWorkflowRule>();
        for (Element rule : children(parse(customizationResourceService.getTransactionWorkflowMap()), "rule")) {
            TransactionWorkflowRule workflowRule = new TransactionWorkflowRule(rule.getAttribute("transaction"),
                    rule.getAttribute("workflow"));
            for (Element property : children(rule, "property")) {
                workflowRule.getProperties().put(property.getAttribute("name"), property.getAttribute("value"));
            }
            rules.add(workflowRule);
        }
        // The rules keep document order, and the orchestrator starts the first one that matches,
        // so their order in the XML sets precedence.
        workflowOrchestrator.setRules(rules);
    }

    private ActivityDefinition findActivity(String qualifiedName) {
        // Everything before the last dot is taken as the workflow name, so "signup.pay" looks up
        // workflow "signup"; an activity name containing a dot would split in the wrong place.
        WorkflowDefinition workflow = workflowDefinitionDAO.findByName(qualifiedName.substring(0,
                qualifiedName.lastIndexOf('.')));
        for (BucketDefinition bucket : workflow.getBucketDefinitions()) {
            for (ActivityDefinition activity : bucket.getActivityDefinitions()) {
                if (activity.getName().equals(qualifiedName)) {
                    return activity;
                }
            }
        }
        // Reached when the workflow exists but none of its buckets holds an activity with this
        // qualified name.
        throw new IllegalArgumentException("No workflow activity " + qualifiedName);
    }

    private static Element parse(InputStream xml) {
        try {
            // Any parser or I/O failure is wrapped, so callers see a single unchecked exception
            // type with the cause kept.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable customization", e);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        // getElementsByTagName walks all descendants in document order, not only direct children,
        // so nested elements with the same tag are collected too.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            children.add((Element) nodes.item(i));
        }
        return children;
    }
}
