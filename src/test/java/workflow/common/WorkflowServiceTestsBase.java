/*
 * Provides an abstract Spring JUnit base for workflow service tests, built from the workflow,
 * customization and test application contexts. Before each test it hands the test workflow
 * definitions and the transaction-to-workflow map to the customization resource service, then runs
 * the workflow initializer so those definitions are loaded before any test starts a workflow. The
 * helpers build and persist workflows and the tenant or subscription transactions tied to a
 * workflow through its UUID. createAccountStateChangeWorkflow is the only helper that starts a
 * workflow through the orchestrator; the others save records straight through the DAOs.
 */
package workflow.common;

import com.citrix.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.citrix.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.citrix.cpbm.core.workflow.service.NoSuchBusinessTransactionException;
import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.citrix.cpbm.workflow.orchestrator.WorkflowOrchestrator;
import com.citrix.cpbm.workflow.persistence.SubscriptionActivationTransactionDAO;
import com.citrix.cpbm.workflow.persistence.TenantStateChangeTransactionDAO;
import com.citrix.cpbm.workflow.persistence.WorkflowDAO;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;

import common.ServiceTestsBase;

import java.io.InputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * With Spring XML contexts, a bean defined again in a later file overrides the earlier one, so the
 * test context listed last can replace production beans.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:/applicationContext-workflow.xml", "classpath:/applicationContext-workflow-customizations.xml",
        "classpath:/applicationContext-workflow-test.xml" })
public abstract class WorkflowServiceTestsBase extends ServiceTestsBase {
    
    @Autowired
    private WorkflowDAO                    workflowDAO;
    
    @Autowired
    private TenantStateChangeTransactionDAO     tenantStateChangeTransactionDAO;
    
    @Autowired
    private SubscriptionActivationTransactionDAO subscriptionActivationTransactionDAO;
    
    @Autowired
    protected WorkflowOrchestrator         workflowOrchestrator;
    
    @Autowired
    private CustomizationResourceService   customizationResourceService;
    
    // The qualifier selects the bean named workflowInitializerService among the
    // CustomizationInitializerService beans.
    @Autowired @Qualifier("workflowInitializerService")
    private CustomizationInitializerService   workflowInitializerService;
    
    @Before
    public void beforeTests() {
        // Both resources are read from the test classpath.
        InputStream workflowInputStream = this.getClass().getClassLoader().getResourceAsStream("workflowsTest.xml");
        InputStream transactionWorkflowMapInputStream = this.getClass().getClassLoader().getResourceAsStream("transactionWorkflowMapTest.xml");
        customizationResourceService.setTransactionWorkflowMap(transactionWorkflowMapInputStream);
        customizationResourceService.setWorkflows(workflowInputStream);
        // Runs only after both inputs are set, so it initializes from the test definitions.
        workflowInitializerService.initialize();
    }
    
    // The trigger is saved with the tenant's current state, then its in-memory states are set to
    // NEW and ACTIVE before start. The workflow is then found by the workflow id the trigger
    // carries once start returns.
    protected Workflow createAccountStateChangeWorkflow() throws NoSuchBusinessTransactionException {
        TenantStateChangeTransaction trigger = createAccountStateChangeTrigger();
        trigger.setTenantInitialState(Tenant.State.NEW);
        trigger.setTenantTargetState(Tenant.State.ACTIVE);
        workflowOrchestrator.start(trigger);
        return workflowDAO.findByParam(trigger.getWorkflowId());
    }
    
    // Builds a workflow in the given state named "subscription-activation-test", with
    // currentBucket 1 and one activity in bucket order 1. createdAt and lastRun share one
    // timestamp, and the saved entity from the DAO is returned.
    protected Workflow createWorkflow(Workflow.State state) {
        Workflow workflow = new Workflow();
        Date now = new Date();
        workflow.setCreatedAt(now);
        workflow.setCurrentBucket(1L);
        workflow.setLastRun(now);
        workflow.setState(state);
        workflow.setWorkflowName("subscription-activation-test");
        WorkflowActivity wfact = new WorkflowActivity();
        wfact.setWorkflow(workflow);
        wfact.setActivityId("verifyMasterUserEmailActivity");
        // Relies on a new WorkflowActivity already holding a bucket object.
        wfact.getBucket().setOrder(1);
        workflow.addWorkflowActivity(wfact);
        return workflowDAO.save(workflow);
    }
    
    protected TenantStateChangeTransaction createAccountStateChangeTrigger() {
        // Creates a fresh test tenant of the default registration account type.
        return createAccountStateChangeTrigger(createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType()));
    }
    
    protected TenantStateChangeTransaction createAccountStateChangeTrigger(Tenant tenant) {
        TenantStateChangeTransaction accTrigger = new TenantStateChangeTransaction();
        accTrigger.setTenant(tenant);  
        accTrigger.setDiscriminatorTenant(tenant);
        // The initial state comes from the tenant as it is, and the target is always ACTIVE.
        accTrigger.setTenantInitialState(tenant.getState());
        accTrigger.setTenantTargetState(Tenant.State.ACTIVE);
        return tenantStateChangeTransactionDAO.save(accTrigger);
    }
    
    // Links a trigger for the default tenant to an existing workflow by UUID; no states are set.
    protected TenantStateChangeTransaction createTrigger(Workflow workflowRunning) {
        TenantStateChangeTransaction accTrigger = new TenantStateChangeTransaction();
        accTrigger.setTenant(getDefaultTenant());
        accTrigger.setDiscriminatorTenant(getDefaultTenant());
        accTrigger.setWorkflowId(workflowRunning.getUuid());
        return tenantStateChangeTransactionDAO.save(accTrigger);
    }
    
    // Same link as above, but for a caller-supplied tenant.
    protected TenantStateChangeTransaction createTrigger(Workflow workflowRunning, Tenant tenant) {
        TenantStateChangeTransaction accTrigger = new TenantStateChangeTransaction();
        accTrigger.setWorkflowId(workflowRunning.getUuid());
        accTrigger.setTenant(tenant);
        accTrigger.setDiscriminatorTenant(tenant);
        return tenantStateChangeTransactionDAO.save(accTrigger);
    }
    
    // The tenant is taken from the subscription, so sub must not be null.
    protected SubscriptionActivationTransaction createSubscriptionActivationTransaction(Workflow workflowRunning,Subscription sub) {
        SubscriptionActivationTransaction subscriptionActivationTransaction = new SubscriptionActivationTransaction();
        subscriptionActivationTransaction.setWorkflowId(workflowRunning.getUuid());
        subscriptionActivationTransaction.setSubscription(sub);
        subscriptionActivationTransaction.setTenant(sub.getTenant());
        return subscriptionActivationTransactionDAO.save(subscriptionActivationTransaction);
    }
}
