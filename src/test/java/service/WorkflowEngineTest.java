/*
 * Exercises the workflow engine against the Spring test context by driving tenant state-change
 * workflows one `run()` call at a time. Before each test, `init` builds `workflowOne` and its
 * business transaction, wires a fresh mock bundle context into `workflowService` and registers
 * every Activity bean there. Each test then changes an input, such as the owner's email-verified
 * flag, an activity's status or a task's state, calls `run()` and asserts the workflow's current
 * bucket and state, each activity's status and the business transaction's state. Some tests swap
 * the engine's collaborators for EasyMock mocks by reflection; `destroy` puts `workflowService`
 * back after every test, and tests that replace `businessTransactionService` restore it
 * themselves.
 */
package service;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.core.workflow.service.NoSuchBusinessTransactionException;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.engine.WorkflowEngine;
import com.citrix.cpbm.workflow.model.BucketDefinition;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.citrix.cpbm.workflow.model.WorkflowDefinition;
import com.citrix.cpbm.workflow.orchestrator.WorkflowOrchestrator;
import com.citrix.cpbm.workflow.persistence.WorkflowDAO;
import com.citrix.cpbm.workflow.persistence.WorkflowDefinitionDAO;
import com.citrix.cpbm.workflow.service.WorkflowService;
import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.TenantDAO;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

import workflow.common.MockCPBMBundleContext;
import workflow.common.WorkflowServiceTestsBase;

/**
 * The Spring JUnit runner injects the autowired and resource fields below from the test context
 * before each test. Helpers used without a declaration here, such as `random`, `accountTypeDAO`,
 * `currencyValueDAO`, `accountNumberService`, `getRootUser`, `getPortalUser`, `createWorkflow` and
 * `unwrapProxy`, are inherited from `WorkflowServiceTestsBase`.
 */
@RunWith(SpringJUnit4ClassRunner.class)
public class WorkflowEngineTest extends WorkflowServiceTestsBase {
    /**
     * The object under test. Several tests overwrite its `workflowService` or
     * `businessTransactionService` field by reflection, so its collaborators are only the context
     * beans again once `destroy` or the test itself restores them.
     */
    @Autowired
    private WorkflowEngine                  workflowEngine;

    @Autowired
    private UserService                     userService;

    /**
     * Reassigned in `destroy` from the application context, so this field and the engine both
     * point at the real bean even after a test has replaced the engine's copy with a mock.
     */
    @Autowired
    private WorkflowService                 workflowService;

    @Autowired
    private TenantService                   tenantService;

    @Autowired
    private TenantDAO                       tenantDAO;

    @Autowired
    private WorkflowDefinitionDAO           workflowDefinitionDAO;

    @Autowired
    private WorkflowDAO                     workflowDAO;

    /**
     * Starting a trigger through the orchestrator records a workflow id on that trigger. Tests
     * then resolve the workflow from that id with `workflowDAO.findByParam` or
     * `workflowService.locate`.
     */
    @Autowired
    private WorkflowOrchestrator            workflowOrchestrator;

    /**
     * Rebuilt by `init` before every test. Tests keep a reference to its activity list and read
     * statuses from that same list after each `run()`, relying on the engine updating these
     * objects in place.
     */
    private Workflow                        workflowOne;

    /**
     * Set only when a test calls `initWorkflowTwo`; only the two parallel tests do.
     */
    private Workflow                        workflowTwo;

    /**
     * The business transaction behind `workflowOne`, fetched by the workflow's uuid. Tests reach
     * the tenant and its owner through it.
     */
    private TenantStateChangeTransaction    tscTransactionOne;

    /**
     * Injected by bean name. `testTransactionCompleteError` unwraps the proxy around this bean to
     * read and replace its inner `subscriptionService` field.
     */
    @Resource(name = "businessTransactionService")
    private BusinessTransactionService      businessTransactionService;

    /**
     * Created anew in every `init` call and handed to `workflowService`. It holds one registration
     * per Activity bean.
     */
    private BundleContext                   bundleContext;

    @Autowired
    private List<Activity>                  activities;

    /**
     * Supplies the Activity beans registered in `init` and the real `WorkflowService` bean that
     * `destroy` restores.
     */
    @Autowired
    private ApplicationContext              applicationContext;

    @Autowired
    private EmailService                    emailService;

    /**
     * Runs before every test. `testWorkflowReinstanciate` also calls it directly in the middle of
     * a test to build a second `workflowOne` and a new bundle context. The order matters: the
     * workflow must exist before its transaction is looked up, and the bundle context must be set
     * on the service before activities are registered in it.
     */
    @Before
    @Transactional
    public void init() throws NoSuchBusinessTransactionException, InvalidSyntaxException {
        // The workflow's uuid is the key to its business transaction, which is why the lookup
        // below uses it. The cast assumes the transaction behind the workflow is a tenant state
        // change; any other type would throw `ClassCastException` here.
        workflowOne = createAccountStateChangeWorkflow();
        tscTransactionOne = (TenantStateChangeTransaction) businessTransactionService.getBusinessTransaction(workflowOne.getUuid());

        // A new mock context on each call replaces the previous one on `workflowService`, so a
        // second `init` registers activities on a fresh context rather than adding to the old one.
        bundleContext = new MockCPBMBundleContext();
        ((BundleContextAware) workflowService).setBundleContext(bundleContext);

        {
            // `getBeansOfType` returns a map from Spring bean name to bean instance. Both parts
            // are used: the instance becomes the registered service and the name becomes a
            // property.
            Map<String, Activity> map = applicationContext.getBeansOfType(Activity.class);
            for (Map.Entry<String, Activity> entry : map.entrySet()) {
                // A new property table per bean, so each registration carries only its own
                // `beanName`.
                Dictionary<String, String> props = new Hashtable<String, String>();
                props.put("beanName", entry.getKey());
                // Each Activity is registered under the Activity interface name, with its bean
                // name attached. For example, a bean named `fooActivity` is registered with
                // `beanName=fooActivity`, so registrations of the same interface can be told
                // apart.
                bundleContext.registerService(Activity.class.getName(), entry.getValue(), props);
            }
        }

        // `setupMail` is inherited and runs last, after the workflow and the activities are in
        // place.
        setupMail();
    }

    /**
     * Creates the account state change trigger and orchestrates the workflow.
     * 
     * @return the started workflow
     * @throws NoSuchBusinessTransactionException
     */
    protected Workflow createPortalUserAccountStateChangeWorkflow() throws NoSuchBusinessTransactionException {
        // Sets a NEW to ACTIVE transition on the trigger before starting it. `start` records the
        // workflow id on the trigger, which the returned lookup depends on.
        TenantStateChangeTransaction trigger = createPortalUserAccountStateChangeTrigger();
        trigger.setTenantInitialState(Tenant.State.NEW);
        trigger.setTenantTargetState(Tenant.State.ACTIVE);
        workflowOrchestrator.start(trigger);
        return workflowDAO.findByParam(trigger.getWorkflowId());
    }

    /**
     * Creates and saves a new tenant owned by the portal user and returns an account state change trigger for it.
     * 
     * @return transaction
     */
    protected TenantStateChangeTransaction createPortalUserAccountStateChangeTrigger() {
        // The random suffix keeps tenant names distinct across calls, for example "Acme Corp
        // 12345". The portal user is passed in two constructor positions.
        Tenant tenant = new Tenant("Acme Corp " + this.random.nextInt(), accountTypeDAO.getDefaultRegistrationAccountType(), this
                .getPortalUser(), this.randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), this.getPortalUser());
        // Each tenant gets the next account id from `accountNumberService`, so repeated calls
        // within one test do not share an account id.
        tenant.setAccountId(accountNumberService.next());
        tenant.setCreatedAt(new Date());
        // The tenant is saved before the trigger is built, so the trigger refers to a persisted
        // tenant.
        tenantDAO.save(tenant);
        return createAccountStateChangeTrigger(tenant);
    }

    /**
     * Creates the second workflow.
     * 
     * @throws NoSuchBusinessTransactionException
     */
    @Transactional
    public void initWorkflowTwo() throws NoSuchBusinessTransactionException {
        // Called only by the two parallel tests. It gives them a second workflow, whose first
        // bucket the tests drive through the portal user's email flag instead of the root user's.
        workflowTwo = createPortalUserAccountStateChangeWorkflow();
    }

    @Test
    public void testWorkflowEngine() throws Exception {
        // `workflowOne` must be listed among the NEW and RUNNING workflows and must still be NEW
        // before the engine has run at all.
        List<Workflow> workflows = workflowService.getWorkflows(new Workflow.State[] { Workflow.State.RUNNING, Workflow.State.NEW });
        assertTrue(workflows.contains(workflowOne));
        assertEquals(workflowOne.getState(), Workflow.State.NEW);

        Tenant tenant = tscTransactionOne.getTenant();
        // With the owner unverified, the first run can open bucket 1 but cannot finish it. The
        // asserts expect the workflow and its transaction to become RUNNING with the current
        // bucket at 1.
        tenant.getOwner().setEmailVerified(false);
        workflowEngine.run();
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        BusinessTransaction businessTransaction = businessTransactionService
                .getBusinessTransaction(workflowOne.getUuid());
        assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        // `getCurrentBucket` returns a `Long`, so the comparison uses `Long.equals` on boxed
        // values; a plain int literal would box to `Integer` and never be equal.
        assertEquals(new Long(1), workflowOne.getCurrentBucket());

        tenant = tscTransactionOne.getTenant();
        // Verifying the owner lets bucket 1 finish on the next run, which moves the workflow to
        // bucket 2 while it stays RUNNING.
        tenant.getOwner().setEmailVerified(true);
        workflowEngine.run();

        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(new Long(2), workflowOne.getCurrentBucket());

        // A run with nothing changed leaves the workflow at bucket 2, because bucket 2's activity
        // still has an open task.
        workflowEngine.run();

        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(new Long(2), workflowOne.getCurrentBucket());

        // The second activity's task is the only thing blocking completion. Marking it SUCCESS
        // makes the next run complete the workflow and move the business transaction to SUCCESS.
        Task action = workflowOne.getWorkflowActivities().get(1).getActivityRecord().getTask();
        assertNotNull(action);
        action.setState(Task.State.SUCCESS);
        workflowEngine.run();

        assertEquals(Workflow.State.COMPLETED, workflowOne.getState());

        businessTransaction = businessTransactionService.getBusinessTransaction(workflowOne.getUuid());
        assertEquals(BusinessTransaction.State.SUCCESS, businessTransaction.getState());

        // Running again after completion must leave the workflow COMPLETED, so a finished workflow
        // is not reopened or advanced.
        workflowEngine.run();
        assertEquals(Workflow.State.COMPLETED, workflowOne.getState());
    }

    @Test
    public void testWorkflowEngineFailed() throws Exception {
        List<Workflow> workflows = workflowService.getWorkflows(new Workflow.State[] { Workflow.State.RUNNING, Workflow.State.NEW });
        assertTrue(workflows.contains(workflowOne));
        assertEquals(workflowOne.getState(), Workflow.State.NEW);

        Tenant tenant = tscTransactionOne.getTenant();
        tenant.getOwner().setEmailVerified(false);
        // One run moves `workflowOne` off NEW into bucket 1 before the bucket is forced.
        workflowEngine.run();

        // Forces the current bucket to 10, far past the two buckets `workflowOne` uses in the
        // other tests. The next run must put both the workflow and its business transaction into
        // ERROR.
        workflowOne.setCurrentBucket(10L);

        workflowEngine.run();

        assertEquals(Workflow.State.ERROR, workflowOne.getState());

        BusinessTransaction businessTransaction = businessTransactionService
                .getBusinessTransaction(workflowOne.getUuid());
        assertEquals(BusinessTransaction.State.ERROR, businessTransaction.getState());
    }

    @Test
    public void testWorkflowStart() {
        // test relies on an existing workflow definition in the system
        WorkflowDefinition workflowDefinition = workflowDefinitionDAO.findByName("account-activation-test");
        assertNotNull(workflowDefinition);

        // The workflow is created by definition name alone, without any business transaction. The
        // asserts check that it carries the definition's name and an activity list.
        Workflow workflow = workflowEngine.startWorkflow(workflowDefinition.getName());

        assertNotNull(workflow);
        assertEquals(workflowDefinition.getName(), workflow.getWorkflowName());
        assertNotNull(workflow.getWorkflowActivities());

        // Counts activity definitions across all buckets. For example, two buckets with one
        // activity each give 2, and the workflow must then hold exactly 2 workflow activities, one
        // per definition.
        int totalNoOfActivities = 0;

        for (BucketDefinition bucketDefinition : workflowDefinition.getBucketDefinitions()) {
            totalNoOfActivities += bucketDefinition.getActivityDefinitions().size();
        }

        assertEquals(totalNoOfActivities, workflow.getWorkflowActivities().size());
    }

    @Test
    public void testWorkflowStartEmptyWF() {
        // A definition expected to have no activities, so the workflow starts NEW with an empty
        // list.
        WorkflowDefinition workflowDefinition = workflowDefinitionDAO.findByName("empty-workflow");
        assertNotNull(workflowDefinition);

        Workflow workflow = workflowEngine.startWorkflow(workflowDefinition.getName());

        assertNotNull(workflow);
        assertEquals(workflowDefinition.getName(), workflow.getWorkflowName());
        assertEquals(0, workflow.getWorkflowActivities().size());
        assertEquals(Workflow.State.NEW, workflow.getState());

        // With no activity to wait on, one run takes the empty workflow straight from NEW to
        // COMPLETED.
        workflowEngine.run();

        assertEquals(Workflow.State.COMPLETED, workflow.getState());
    }

    @Test
    public void testWorkflowActivityStartWithAction() {

        // run the engine to get the master user activity going
        workflowEngine.run();
        // Two runs before checking: the first opens bucket 1, and the second lets the email
        // activity act on the still-unverified owner.
        workflowEngine.run();

        // check that the master email activity has no task
        WorkflowActivity activity = workflowOne.getWorkflowActivities().get(0);
        assertNotNull(activity);

        // The email-verification activity works without a Task, so its activity record's task
        // stays null while it waits.
        assertNull(activity.getActivityRecord().getTask());

        Tenant tenant = tscTransactionOne.getTenant();
        // Verifying the owner lets bucket 1 finish. The three runs that follow give the second
        // activity time to start and create its task.
        tenant.getOwner().setEmailVerified(true);
        // run the engine again to complete the master user activity and get the creditCardInfoActivity going
        workflowEngine.run();
        workflowEngine.run();
        workflowEngine.run();

        assertNotNull(workflowOne.getWorkflowActivities());
        // `workflowOne` has exactly two activities: one checks the owner's email, and the other is
        // the task-based one checked below.
        assertEquals(2, workflowOne.getWorkflowActivities().size());

        activity = workflowOne.getWorkflowActivities().get(1);
        assertNotNull(activity);
        assertNotNull(activity.getActivityRecord().getTask());

        // The second activity's task must be of type CC_INFO with NAVIGATE display mode. These are
        // the values a user-facing task would be shown with.
        assertEquals("CC_INFO", activity.getActivityRecord().getTask().getType());
        assertEquals(Task.DisplayMode.NAVIGATE, activity.getActivityRecord().getTask().getDisplayMode());
    }

    @Test
    public void testSuccessfulActivities() throws NoSuchBusinessTransactionException, InterruptedException {

        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        // In the tests that use this pattern, the root user's email flag is what `workflowOne`'s
        // first activity waits on. The change is saved through `userService` so it is persisted
        // and not only set on the in-memory object.
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        // Before any run the workflow sits at bucket 0 in state NEW, and every activity is NEW.
        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        // First run: bucket 1 opens and activity 0 is IN_PROGRESS on the unverified user. Activity
        // 1 stays NEW because it belongs to bucket 2, which has not opened yet.
        workflowEngine.run();
        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());
        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        // activate master user
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        // Second run: activity 0 succeeds, bucket 2 opens and activity 1 becomes WAITING on its
        // task.
        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());

        // Completing the task lets the third run mark activity 1 SUCCESS and complete the
        // workflow. The bucket stays at 2, the last one, rather than moving past it.
        workflowActivitiesList.get(1).getActivityRecord().getTask().setState(Task.State.SUCCESS);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.COMPLETED, workflowOne.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(1).getStatus());
    }

    @Test
    public void testReverseOrderActivitiesCompletion() throws NoSuchBusinessTransactionException,
            InterruptedException {

        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        // set activity 1 to success first before activity 0 to completion
        workflowActivitiesList.get(1).setStatus(Activity.Status.SUCCESS);

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(1).getStatus());

        // set master user now to the active status to complete waiting activity 0
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        // One run now finishes everything: activity 0 succeeds, bucket 2 opens, and because its
        // activity is already SUCCESS the workflow reaches COMPLETED and the transaction SUCCESS
        // without any task being touched.
        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.COMPLETED, workflowOne.getState());
        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowOne
                .getUuid());
        assertEquals(BusinessTransaction.State.SUCCESS, businessTransaction.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(1).getStatus());
    }

    @Test
    @Ignore
    public void testErroredActivity2() throws NoSuchBusinessTransactionException, InterruptedException {
        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        Tenant tenant = getRootUser().getTenant();
        // Removes the tenant's owner and saves the tenant. The asserts that follow expect activity
        // 0, the workflow and the transaction to end in ERROR, with the bucket still at 1.
        tenant.setOwner(null);
        tenantService.save(tenant);

        workflowEngine.run();
        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.ERROR, workflowOne.getState());

        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowOne
                .getUuid());
        assertEquals(BusinessTransaction.State.ERROR, businessTransaction.getState());

        assertEquals(Activity.Status.ERROR, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());
    }

    @Test
    public void testInProgressActivity1() throws NoSuchBusinessTransactionException, InterruptedException {
        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        // set activity 1 to in progress before activity 0 to completion i.e. activity 0 not complete
        workflowActivitiesList.get(1).setStatus(Activity.Status.IN_PROGRESS);

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(1).getStatus());
    }

    @Test
    public void testFailureActivity() throws NoSuchBusinessTransactionException, InterruptedException {
        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        // set master user now to active status
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowOne
                .getUuid());
        assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());

        // Uses the deprecated year-offset `Date` constructor to move the activity's start time far
        // into the past. As the asserts show, this alone makes the next run mark the activity
        // FAILURE, with the workflow and the transaction following.
        workflowActivitiesList.get(1).getActivityRecord().setStartedAt(new Date(100, 1, 1));

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.FAILURE, workflowOne.getState());
        // This reads the transaction instance fetched before the run, not a fresh lookup, and
        // expects it to show FAILURE and an end date.
        assertEquals(BusinessTransaction.State.FAILURE, businessTransaction.getState());
        assertNotNull(businessTransaction.getEndDate());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.FAILURE, workflowActivitiesList.get(1).getStatus());
    }

    /**
     * Runs a complete successful workflow, rebuilds the fixture by calling `init` directly, then
     * runs the same scenario on the new `workflowOne`. The second pass requires the new workflow
     * to start at bucket 0 and NEW even though the first one is already COMPLETED.
     */
    @Test
    public void testWorkflowReinstanciate() throws NoSuchBusinessTransactionException, InterruptedException,
            InvalidSyntaxException {

        // full successful workflow
        testSuccessfulActivities();

        // reinstanciate the bundle
        init();

        // instanciate new workflow again
        testSuccessfulActivities();
    }

    @Test
    public void testPendingAction() throws NoSuchBusinessTransactionException, InterruptedException {
        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        // set master user now to active status
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        workflowEngine.run();
        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());

        // set task status to Pending Completion
        workflowActivitiesList.get(1).getActivityRecord().getTask().setState(Task.State.PENDING);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());
    }

    @Test
    public void testFailureAction() throws NoSuchBusinessTransactionException, InterruptedException {
        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        // set master user now to active status
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        workflowEngine.run();
        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());

        // set task status to failed
        workflowActivitiesList.get(1).getActivityRecord().getTask().setState(Task.State.FAILURE);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.FAILURE, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.FAILURE, workflowActivitiesList.get(1).getStatus());
    }

    @Test
    public void testParallelWorkflowCompletion() throws NoSuchBusinessTransactionException, InterruptedException {

        // Adds a second workflow, which the tests drive through the portal user's email flag.
        initWorkflowTwo();

        List<WorkflowActivity> workflowActivitiesListOne = workflowOne.getWorkflowActivities();
        List<WorkflowActivity> workflowActivitiesListTwo = workflowTwo.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        // Both users start unverified, so each workflow's first activity has something to wait on.
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        // set portal user to be not active
        User portalUser = getPortalUser();
        portalUser.setEmailVerified(false);
        userService.save(portalUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());

        assertEquals(new Long(0), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowTwo.getState());

        for (WorkflowActivity a : workflowActivitiesListOne) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        // A single run advances both workflows to bucket 1 with their first activities
        // IN_PROGRESS.
        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(1), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowTwo.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListTwo.get(1).getStatus());

        // set master user now to the active status
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(1), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowTwo.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListTwo.get(1).getStatus());

        // Completing `workflowOne`'s task finishes it, and `workflowTwo` stays exactly where it
        // was.
        workflowActivitiesListOne.get(1).getActivityRecord().getTask().setState(Task.State.SUCCESS);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.COMPLETED, workflowOne.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(1), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowTwo.getState());
        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListTwo.get(1).getStatus());

        // set portal user now to the active status
        portalUser.setEmailVerified(true);
        userService.save(portalUser);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.COMPLETED, workflowOne.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(2), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowTwo.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesListTwo.get(1).getStatus());

        // Completing `workflowTwo`'s task leaves both workflows COMPLETED with all four activities
        // SUCCESS.
        workflowActivitiesListTwo.get(1).getActivityRecord().getTask().setState(Task.State.SUCCESS);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.COMPLETED, workflowOne.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(2), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.COMPLETED, workflowTwo.getState());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListTwo.get(1).getStatus());
    }

    @Test
    public void testParallelWorkflowFailure() throws NoSuchBusinessTransactionException, InterruptedException {

        initWorkflowTwo();

        List<WorkflowActivity> workflowActivitiesListOne = workflowOne.getWorkflowActivities();
        List<WorkflowActivity> workflowActivitiesListTwo = workflowTwo.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        // set portal user to be not active
        User portalUser = getPortalUser();
        portalUser.setEmailVerified(false);
        userService.save(portalUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());

        assertEquals(new Long(0), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowTwo.getState());

        for (WorkflowActivity a : workflowActivitiesListOne) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(1), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowTwo.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListTwo.get(1).getStatus());

        // set master user now to the active status
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(1), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowTwo.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListTwo.get(1).getStatus());

        // Failing `workflowOne`'s task must fail only `workflowOne`. `workflowTwo` stays RUNNING
        // at bucket 1 with its statuses unchanged, so one workflow's failure does not spread to
        // the other.
        workflowActivitiesListOne.get(1).getActivityRecord().getTask().setState(Task.State.FAILURE);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.FAILURE, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesListOne.get(0).getStatus());
        assertEquals(Activity.Status.FAILURE, workflowActivitiesListOne.get(1).getStatus());

        assertEquals(new Long(1), workflowTwo.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowTwo.getState());
        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesListTwo.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesListTwo.get(1).getStatus());
    }

    @Test
    public void testInProgressActivity2() throws NoSuchBusinessTransactionException, InterruptedException {
        List<WorkflowActivity> workflowActivitiesList = workflowOne.getWorkflowActivities();

        // set master user to be not active
        User rootUser = getRootUser();
        rootUser.setEmailVerified(false);
        userService.save(rootUser);

        assertEquals(new Long(0), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.NEW, workflowOne.getState());
        for (WorkflowActivity a : workflowActivitiesList) {
            assertEquals(Activity.Status.NEW, a.getStatus());
        }

        workflowEngine.run();

        assertEquals(new Long(1), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.IN_PROGRESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.NEW, workflowActivitiesList.get(1).getStatus());

        // set master user now to the active status
        rootUser.setEmailVerified(true);
        userService.save(rootUser);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());

        // Forces the waiting bucket-2 activity to IN_PROGRESS. Its task is still open, and the
        // next run is asserted to return it to WAITING.
        workflowActivitiesList.get(1).setStatus(Activity.Status.IN_PROGRESS);

        workflowEngine.run();

        assertEquals(new Long(2), workflowOne.getCurrentBucket());
        assertEquals(Workflow.State.RUNNING, workflowOne.getState());

        assertEquals(Activity.Status.SUCCESS, workflowActivitiesList.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivitiesList.get(1).getStatus());
    }

    @Test
    public void testTransactionMatchWithNoWorkflowDefinition() throws NoSuchBusinessTransactionException {
        // Builds and saves a tenant by hand, as `createPortalUserAccountStateChangeTrigger` does,
        // so the owner's title can be set first.
        Tenant tenant = new Tenant("Acme Corp " + this.random.nextInt(), accountTypeDAO
                .getDefaultRegistrationAccountType(), this.getPortalUser(), this.randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), this.getPortalUser());
        // The owner's title is the discriminator the transaction rules read. With "no_workflow"
        // and a NEW to ACTIVE transition, `start` must leave the tenant NEW and put the trigger in
        // ERROR, as the asserts check.
        tenant.getOwner().setTitle("no_workflow");
        tenant.setAccountId(accountNumberService.next());
        tenant.setCreatedAt(new Date());
        tenantDAO.save(tenant);
        TenantStateChangeTransaction trigger = createAccountStateChangeTrigger(tenant);
        trigger.setTenantInitialState(Tenant.State.NEW);
        trigger.setTenantTargetState(Tenant.State.ACTIVE);
        workflowOrchestrator.start(trigger);
        assertTrue("Expecting Tenant State to be NEW", Tenant.State.NEW == tenant.getState());
        assertTrue("Expecting Trigger state to be ERROR", BusinessTransaction.State.ERROR == trigger
                .getState());
    }

    @Test
    public void testTransactionWithNoMatch() throws NoSuchBusinessTransactionException {
        Tenant tenant = new Tenant("Acme Corp " + this.random.nextInt(), accountTypeDAO
                .getDefaultRegistrationAccountType(), this.getPortalUser(), this.randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), this.getPortalUser());
        tenant.getOwner().setTitle("no_workflow");
        // The trial account type, the LOCKED state and a trigger without explicit initial or
        // target states together form the case under test. The assert expects `start` alone to
        // leave the tenant ACTIVE and the transaction SUCCESS.
        tenant.setAccountType(accountTypeDAO.getTrialAccountType());
        tenant.setAccountId(accountNumberService.next());
        tenant.setCreatedAt(new Date());
        tenant.setState(Tenant.State.LOCKED);
        // The saved instance is kept, so the later state check reads the object returned by the
        // DAO.
        tenant = tenantDAO.save(tenant);
        TenantStateChangeTransaction trigger = createAccountStateChangeTrigger(tenant);
        workflowOrchestrator.start(trigger);
        assertEquals("Expecting Tenant State to be ACTIVE ", Tenant.State.ACTIVE, tenant.getState());
        assertEquals("Expecting Transaction state to be SUCCESS", BusinessTransaction.State.SUCCESS, trigger
                .getState());
    }

    @Test
    public void testTransactionWithoutDiscriminatorTenant() {
        TenantStateChangeTransaction trigger = new TenantStateChangeTransaction();
        // The tenant comes from `createTestTenant` and is not saved here. Its owner does not match
        // the discriminator rules, so only the plain NEW to ACTIVE transition decides which
        // workflow starts.
        trigger.setTenant(createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType()));
        trigger.setTenantInitialState(Tenant.State.NEW);
        trigger.setTenantTargetState(Tenant.State.ACTIVE);
        // the rules on the discriminator tenant's owner do not match; the plain NEW to ACTIVE rule does
        workflowOrchestrator.start(trigger);
        // The workflow is resolved from the id that `start` recorded on the trigger, and it must
        // be the "account-activation-test" workflow.
        assertEquals("account-activation-test", workflowService.locate(trigger.getWorkflowId()).getWorkflowName());
    }

    @Test
    public void testTransactionCompleteError() throws Exception {

        // Keeps the unproxied service's real `subscriptionService` so it can be put back at the
        // end of the test.
        SubscriptionService orignalSubscriptionService = (SubscriptionService) ReflectionTestUtils.getField(
                unwrapProxy(businessTransactionService), "subscriptionService");
        // Get the TXN and ensure it is running
        BusinessTransaction businessTransaction = businessTransactionService.locate(41814l);
        assertNotNull(businessTransaction);
        assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        // Move other workflows to error, to recreate this specific scenario
        List<Workflow> workflows = workflowService.getWorkflows(new Workflow.State[] { Workflow.State.RUNNING, Workflow.State.NEW });
        // Every NEW or RUNNING workflow except the one with the literal uuid below is moved to
        // ERROR and saved. This leaves that single workflow for the engine to act on.
        for (Workflow workflow : workflows) {
            if (!workflow.getUuid().equals("4CD810BC-8167-4676-8A4D-FD60D84E1736")) {
                workflow.setState(Workflow.State.ERROR);
                workflowService.save(workflow);
            }
        }
        // Get the workflow and mark its first activity successful
        Workflow workflow = workflowService.locate(9l);
        workflow.getWorkflowActivities().get(0).setStatus(Activity.Status.SUCCESS);
        workflowService.save(workflow);

        // Now mock subscriptionService calls
        SubscriptionService subscriptionService = createMock(SubscriptionService.class);
        ReflectionTestUtils.setField(unwrapProxy(businessTransactionService), "subscriptionService",
                subscriptionService);
        // `activateSubscription` returns a value, so it is stubbed with `expect`. The two void
        // methods after it are called once in record mode and then configured with
        // `expectLastCall`.
        expect(subscriptionService.activateSubscription(anyObject(Subscription.class)))
                .andThrow(new RuntimeException("Throwing Exception in Mock"));
        subscriptionService.cancelSubscription(anyObject(Subscription.class));
        expectLastCall().andThrow(new RuntimeException("Throwing Exception in Mock"));
        subscriptionService.handleSubscriptionActivation(anyObject(Subscription.class));
        expectLastCall().andThrow(new RuntimeException("Throwing Exception in Mock"));
        // `replay` switches the mock from recording to answering; calls made before this point
        // would only record expectations.
        replay(subscriptionService);

        // Now run engine and validate results
        workflowEngine.run();
        businessTransaction = businessTransactionService.locate(41814l);
        assertNotNull(businessTransaction);
        assertEquals(BusinessTransaction.State.ERROR, businessTransaction.getState());

        workflow = workflowService.locate(9l);
        assertEquals(Workflow.State.COMPLETED, workflow.getState());

        // Puts the original service back, naming its type so `ReflectionTestUtils` sets the field
        // declared as `SubscriptionService`.
        ReflectionTestUtils.setField(unwrapProxy(businessTransactionService), "subscriptionService",
                orignalSubscriptionService, SubscriptionService.class);

    }

    @Test
    public void testActivityErrorDE5634() {
        // complete other workflows
        List<Workflow> workflows = workflowDAO.getWorkflows(new Workflow.State[] { Workflow.State.NEW, Workflow.State.RUNNING });
        for (Workflow workflow : workflows) {
            workflow.setState(Workflow.State.COMPLETED);
            workflowService.save(workflow);
        }

        Tenant tenant = new Tenant("Acme Corp " + this.random.nextInt(), accountTypeDAO
                .getDefaultRegistrationAccountType(), this.getPortalUser(), this.randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), this.getPortalUser());
        // The title makes the transaction rules pick the "test-activity-error-DE5634" definition,
        // as the next asserts check. The owner is left unverified so the email activity keeps
        // waiting.
        tenant.getOwner().setTitle("test-activity-error-DE5634");
        tenant.setAccountType(accountTypeDAO.getTrialAccountType());
        tenant.setAccountId(accountNumberService.next());
        tenant.setCreatedAt(new Date());
        tenant.getOwner().setEmailVerified(false);
        tenant = tenantDAO.save(tenant);
        TenantStateChangeTransaction transaction = createAccountStateChangeTrigger(tenant);
        workflowOrchestrator.start(transaction);

        // the workflow definition "test-activity-error-DE5634" has three activities
        // Activity 1: account-activation-test.verifyMasterUserEmailActivity
        // Activity 2: subscription-activation.preAuthActivity
        // Activity 3: account-activation-test.collectCreditCardInfoActivity

        Workflow workflow = workflowService.locate(transaction.getWorkflowId());
        assertEquals("test-activity-error-DE5634", workflow.getWorkflowName());
        assertEquals(Workflow.State.NEW, workflow.getState());
        // A maximum bucket order of 1 means all three activities share a single bucket and start
        // together.
        assertEquals(new Long(1), workflowService.getMaxBucketOrder(workflow));
        assertEquals(new Long(0), workflow.getCurrentBucket()); // current bucket starts from 0 before the first run

        List<WorkflowActivity> workflowActivities = workflow.getWorkflowActivities();
        assertEquals(3, workflowActivities.size());
        assertEquals("account-activation-test.verifyMasterUserEmailActivity", workflowActivities.get(0).getName());
        assertEquals("subscription-activation.preAuthActivity", workflowActivities.get(1).getName());
        assertEquals("account-activation-test.collectCreditCardInfoActivity", workflowActivities.get(2).getName());
        for (WorkflowActivity workflowActivity : workflowActivities) {
            assertEquals(Activity.Status.NEW, workflowActivity.getStatus());
        }

        // The first run opens bucket 1. Because the three activities share it, they all start:
        // activity 0 is IN_PROGRESS and the other two are WAITING on their tasks.
        workflowEngine.run();

        assertEquals(new Long(1), workflow.getCurrentBucket());
        assertEquals(Activity.Status.IN_PROGRESS, workflowActivities.get(0).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivities.get(1).getStatus());
        assertEquals(Activity.Status.WAITING, workflowActivities.get(2).getStatus());

        // simulate failure
        workflowActivities.get(1).getActivityRecord().getTask().setState(Task.State.FAILURE);

        // After this run, the failed activity is FAILURE, its two siblings are ERROR, and the
        // third's task is TERMINATED. The bucket stays at 1.
        workflowEngine.run();

        assertEquals(new Long(1), workflow.getCurrentBucket());
        assertEquals(Activity.Status.ERROR, workflowActivities.get(0).getStatus());
        assertEquals(Activity.Status.FAILURE, workflowActivities.get(1).getStatus());
        assertEquals(Task.State.FAILURE, workflowActivities.get(1).getActivityRecord().getTask().getState());
        assertEquals(Activity.Status.ERROR, workflowActivities.get(2).getStatus()); // Because one of the activities in the bucket failed
        assertEquals(Task.State.TERMINATED, workflowActivities.get(2).getActivityRecord().getTask().getState());

    }

    @Test
    @DirtiesContext
    public void testWorkflowMemoOnActivityError() {
        // A nice mock returns default values, such as null, 0 or false, for calls that are not
        // stubbed below, so the engine can make other calls without failing.
        WorkflowService workflowServiceMock = createNiceMock(WorkflowService.class);
        // Every activity execution throws, so the engine meets an exception while processing
        // `workflowOne`.
        expect(workflowServiceMock.execute(anyObject(WorkflowActivity.class))).andThrow(
                new RuntimeException("Exception from mock"));
        // Only `workflowOne` is handed to the engine, so the memo check targets exactly this
        // workflow.
        expect(workflowServiceMock.getWorkflows(anyObject(Workflow.State[].class))).andReturn(
                Arrays.asList(new Workflow[] { workflowOne }));
        // The `times` counts are checked by `verify` at the end: the test fails if the engine
        // calls these stubs fewer times than stated.
        expect(workflowServiceMock.getMaxBucketOrder(anyObject(Workflow.class))).andReturn(1l).times(2);
        expect(workflowServiceMock.locate(anyObject(String.class))).andReturn(workflowOne).times(1);
        replay(workflowServiceMock);
        // `destroy` restores the real `WorkflowService` after the test.
        ReflectionTestUtils.setField(workflowEngine, "workflowService", workflowServiceMock);

        // Ensure that no memo present
        assertNull(workflowOne.getMemo());

        // The test reaches the next assert only if `run` returns normally. The exception from
        // `execute` is expected to be caught and recorded as a memo on `workflowOne`.
        workflowEngine.run();

        // Ensure that workflow has a memo now.
        assertNotNull(workflowOne.getMemo());
        verify(workflowServiceMock);
    }

    @Test
    @DirtiesContext
    public void testTransactionMemoOnTransactionError() {
        // Saves the engine's real transaction service, because `destroy` restores only
        // `workflowService`.
        BusinessTransactionService orignalBusinessTransactionService = (BusinessTransactionService) ReflectionTestUtils
                .getField(workflowEngine, "businessTransactionService");
        Workflow workflow = createWorkflow(Workflow.State.NEW);
        WorkflowService workflowServiceMock = createNiceMock(WorkflowService.class);
        // Every activity reports SUCCESS, and the maximum bucket order is 1, so the workflow's run
        // gets as far as completing its business transaction.
        expect(workflowServiceMock.execute(anyObject(WorkflowActivity.class))).andReturn(Activity.Status.SUCCESS);
        expect(workflowServiceMock.getWorkflows(anyObject(Workflow.State[].class))).andReturn(
                Arrays.asList(new Workflow[] { workflow }));
        expect(workflowServiceMock.getMaxBucketOrder(anyObject(Workflow.class))).andReturn(1l).times(2);
        expect(workflowServiceMock.locate(anyObject(String.class))).andReturn(workflow).times(1);
        replay(workflowServiceMock);

        BusinessTransactionService businessTransactionServiceMock = createNiceMock(BusinessTransactionService.class);
        // Both lookups by the workflow's uuid return `tscTransactionOne`, so the memo the engine
        // writes lands on an object this test can inspect.
        expect(businessTransactionServiceMock.getBusinessTransaction(workflow.getUuid()))
                .andReturn(tscTransactionOne).times(2);
        // `complete` is void, so it is recorded by calling it and then made to throw with
        // `expectLastCall`.
        businessTransactionServiceMock.complete(tscTransactionOne);
        expectLastCall().andThrow(new RuntimeException("Exception from business transaction mock"));
        replay(businessTransactionServiceMock);

        ReflectionTestUtils.setField(workflowEngine, "workflowService", workflowServiceMock);
        ReflectionTestUtils.setField(workflowEngine, "businessTransactionService", businessTransactionServiceMock);

        // Ensure that no memo present
        assertNull(workflow.getMemo());
        assertNull(tscTransactionOne.getMemo());

        // The exception thrown by `complete` must be caught inside `run`. The asserts below expect
        // a memo on the transaction and none on the workflow.
        workflowEngine.run();

        // Ensure that transaction has a memo now.
        assertNotNull(tscTransactionOne.getMemo());
        // But without affecting workflow
        assertNull(workflow.getMemo());

        verify(workflowServiceMock);
        verify(businessTransactionServiceMock);
        // Restores the real transaction service, since `destroy` does not reset this field.
        ReflectionTestUtils.setField(workflowEngine, "businessTransactionService",
                orignalBusinessTransactionService);
    }

    /**
     * Runs after every test. It fetches the real `WorkflowService` from the context and sets it on
     * this class and on the engine, undoing any mock a test injected.
     */
    @After
    public void destroy() {
        workflowService = applicationContext.getBean(WorkflowService.class);
        ReflectionTestUtils.setField(workflowEngine, "workflowService", workflowService);
    }

}
