/*
 * Integration tests that run WorkflowService inside a Spring test context and check the results
 * through WorkflowDAO and BusinessTransactionService. Before each test, init builds one workflow
 * in each of the RUNNING, COMPLETED and NEW states, plus a trigger for the running one, so the
 * state-count tests see these alongside the workflows already stored. The reset tests load stored
 * ERROR workflows by id. They check that reset appends one NEW activity per failed first-bucket
 * activity, marks the originals nullified, and returns both the workflow and its business
 * transaction to RUNNING. The terminate test checks which activity statuses turn into TERMINATED
 * and which are kept.
 */
package service;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.citrix.cpbm.workflow.persistence.WorkflowDAO;
import com.citrix.cpbm.workflow.service.WorkflowService;
import com.vmops.model.Tenant;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

import workflow.common.WorkflowServiceTestsBase;

@RunWith(SpringJUnit4ClassRunner.class)
public class WorkflowServiceTest extends WorkflowServiceTestsBase{

    @Autowired
    private WorkflowService workflowService;

    @Autowired
    private WorkflowDAO workflowDAO;

    /**
     * These fields are reassigned before every test by init, so no test sees another test's
     * instances; the reset tests also overwrite workflowNew with a workflow they locate by id.
     */
    Workflow workflowRunning;
    Workflow workflowCompleted;
    Workflow workflowNew;
    /**
     * Trigger that init creates for workflowRunning; the tests that read a business transaction
     * declare a local variable of the same name, which hides this field inside those methods.
     */
    BusinessTransaction businessTransaction;
    
    @Autowired
    private BusinessTransactionService businessTransactionService;

    /**
     * Runs before every test, and the expected counts in the state-query tests include whatever
     * these helper calls add to the stored data.
     */
    @Before
    @Transactional
    public void init() {
    	workflowRunning = createWorkflow(Workflow.State.RUNNING);
    	workflowCompleted = createWorkflow(Workflow.State.COMPLETED);
    	workflowNew = createWorkflow(Workflow.State.NEW);
    	businessTransaction = createTrigger(workflowRunning);
    }

    @Test
    public void testgetRunningWorkflows(){
        // Expects exactly 5 RUNNING workflows; the number covers both the stored data and the
        // running workflow built in init, so adding a RUNNING fixture or changing init changes it.
        List<Workflow> workflows = workflowService.getRunningWorkflows();
        Assert.assertNotNull(workflows);
        Assert.assertEquals(5, workflows.size());
    }

    @Test
    public void testgetNewAndRunningWorkflows(){
        // Asking for two states widens the query: the result is 6, one more than the RUNNING-only
        // count of 5, so exactly one visible workflow is in state NEW.
        List<Workflow> workflows = workflowService.getWorkflows(
                new Workflow.State[]{Workflow.State.RUNNING, Workflow.State.NEW});
        Assert.assertNotNull(workflows);
        Assert.assertEquals(6, workflows.size());
    }

    @Test
    public void testGetMaxBucketOrder() {
        // For the running workflow built in init, the highest bucket order among its activities is
        // expected to be 1.
        Long maxBucketNumber = workflowService.getMaxBucketOrder(workflowRunning);
        Assert.assertEquals(1l, maxBucketNumber.longValue());
    }

    @Test
    public void testGetMaxBucketOrderDE4946() {
        // create a new workflow
        Workflow workflow = new Workflow();
        // Builds a workflow by hand with no activities; its current bucket is 1, but that value is
        // separate from the bucket orders the service inspects below.
        Date now = new Date();
        workflow.setCreatedAt(now);
        workflow.setCurrentBucket(1L);
        workflow.setLastRun(now);
        workflow.setState(Workflow.State.NEW);
        workflow.setWorkflowName("test-workflow");

        // save returns the persisted instance, and it is reassigned each time so that later calls
        // work on the stored entity rather than the detached one.
        workflow = workflowDAO.save(workflow);

        // With no activities the result is 0, not null, so callers get a usable number even for an
        // empty workflow.
        Assert.assertEquals(new Long(0l), workflowService.getMaxBucketOrder(workflow));

        WorkflowActivity wfact = new WorkflowActivity();
        wfact.setWorkflow(workflow);
        wfact.setActivityId("verifyMasterUserEmailActivity1");
        // The bucket order is set on each activity before it is attached and saved, so the next
        // query sees it.
        wfact.getBucket().setOrder(1);

        workflow.addWorkflowActivity(wfact);

        workflow = workflowDAO.save(workflow);

        // One activity with order 1 gives a maximum of 1.
        Assert.assertEquals(new Long(1l), workflowService.getMaxBucketOrder(workflow));

        wfact = new WorkflowActivity();
        wfact.setWorkflow(workflow);
        wfact.setActivityId("verifyMasterUserEmailActivity2");
        wfact.getBucket().setOrder(2);

        workflow.addWorkflowActivity(wfact);

        workflow = workflowDAO.save(workflow);

        // Orders 1 and 2 give 2.
        Assert.assertEquals(new Long(2l), workflowService.getMaxBucketOrder(workflow));

        wfact = new WorkflowActivity();
        wfact.setWorkflow(workflow);
        wfact.setActivityId("verifyMasterUserEmailActivity3");
        // Order 21 after orders 1 and 2 shows the result is the highest order, not the number of
        // activities: three activities yield 21, not 3.
        wfact.getBucket().setOrder(21);

        workflow.addWorkflowActivity(wfact);
        workflow = workflowDAO.save(workflow);

        Assert.assertEquals(new Long(21l), workflowService.getMaxBucketOrder(workflow));
    }

    @Test
    public void testSave() {
    	// The state change is made on the in-memory object before saving, so the save has to carry
    	// the COMPLETED state through to the stored row.
    	workflowRunning.setState(Workflow.State.COMPLETED);
    	Workflow wf = workflowService.save(workflowRunning);
        Assert.assertNotNull(wf);
        // The returned workflow must equal what the DAO reads back by the same id, which ties the
        // service save to the DAO lookup.
        Assert.assertEquals(wf, workflowDAO.find(workflowRunning.getId()));
    }
    
    @Test
    public void testCreateWorkflow() {
        // create a new workflow
        Workflow workflow = new Workflow();
        Date now = new Date();
        workflow.setCreatedAt(now);
        workflow.setCurrentBucket(1L);
        workflow.setLastRun(now);
        workflow.setState(Workflow.State.NEW);
        workflow.setWorkflowName("test-workflow-creation-wf");

        // Saving a workflow that has no id inserts it and assigns an id, which the next assertion
        // relies on.
        Workflow wf = workflowService.save(workflow);
        Assert.assertNotNull(wf);
        Assert.assertNotNull(wf.getId());
        Assert.assertEquals("test-workflow-creation-wf",wf.getWorkflowName());
    }
    
    @Test
    public void testLocate() {
        // create a new workflow
        Workflow workflow = new Workflow();
        Date now = new Date();
        workflow.setCreatedAt(now);
        workflow.setCurrentBucket(1L);
        workflow.setLastRun(now);
        workflow.setState(Workflow.State.NEW);
        workflow.setWorkflowName("test-workflow-creation-wf");

        // The same setup as the creation test, but created through createWorkflow; locate is then
        // called with the numeric id it assigned.
        Workflow wf = workflowService.createWorkflow(workflow);
        Assert.assertNotNull(wf);
        Assert.assertNotNull(wf.getId());
        Assert.assertEquals("test-workflow-creation-wf",wf.getWorkflowName());
        
        Long wfId = wf.getId();
        // The Long overload of locate returns the workflow with the same id and name as the one
        // just created.
        wf = workflowService.locate(wfId);
        Assert.assertNotNull(wf);
        Assert.assertNotNull(wf.getId());
        Assert.assertEquals(wfId, wf.getId());
        Assert.assertEquals("test-workflow-creation-wf",wf.getWorkflowName());
    }

    /**
     * Test Reset when the workflow has error/failure as the last bucket activites.
     */
    @Test
    public void testResetErrorActivity(){
        // Loads stored workflow 1, which the assertions below expect to be in ERROR with its first
        // activity in ERROR; this replaces the workflow that init put in workflowNew.
        workflowNew = workflowService.locate(1l);
        // A trigger moving the default tenant from NEW to ACTIVE is saved in ERROR state and
        // linked to the workflow by UUID, so reset has a business transaction to move back to
        // RUNNING.
        TenantStateChangeTransaction trigger = new TenantStateChangeTransaction(getDefaultTenant(), Tenant.State.NEW, Tenant.State.ACTIVE);


        trigger.setWorkflowId(workflowNew.getUuid());
        trigger.setState(BusinessTransaction.State.ERROR);
        trigger = (TenantStateChangeTransaction) businessTransactionService.save(trigger);
        Assert.assertEquals(BusinessTransaction.State.ERROR,trigger.getState());

        // Collects the ERROR or FAILURE activities of bucket 1, with the flag false as it is
        // before every reset in these tests.
        List<WorkflowActivity> firstBucketActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1L,false);
        Assert.assertNotNull(firstBucketActivites);
        Assert.assertTrue(firstBucketActivites.size()>0);


        // Both sizes are captured before reset because reset grows the activity list and the
        // assertions compare against these counts.
        int oldActivitiesSize = workflowNew.getWorkflowActivities().size();
        int oldFailedAcitivitiesSize = firstBucketActivites.size();

        Assert.assertEquals(Workflow.State.ERROR, workflowNew.getState());
        Assert.assertEquals(Activity.Status.ERROR, workflowNew.getWorkflowActivities().get(0).getStatus());

        // Reset is addressed by UUID, and the workflow is then located again by UUID so the
        // assertions read the state after the reset rather than the stale object.
        workflowService.reset(workflowNew.getUuid());
        workflowNew = workflowService.locate(workflowNew.getUuid());

        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.RUNNING, workflowNew.getState());

        // Looking up the business transaction by workflow UUID returns the trigger saved above,
        // now expected in RUNNING.
        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        int newActivitiesSize = workflowNew.getWorkflowActivities().size();
        // Reset adds one activity per failed one and removes none: a workflow with 3 activities, 1
        // of them failed in bucket 1, ends with 4, and the added activity is last and NEW.
        Assert.assertEquals(oldFailedAcitivitiesSize + oldActivitiesSize, newActivitiesSize);
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());

        // Called with true after reset, the query still finds the original failed activities,
        // equal in number to before, and the loop requires every one to be nullified.
        List<WorkflowActivity> firstBucketFailedActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1l,true);
        Assert.assertNotNull(firstBucketFailedActivites);
        int newFailedActivitiesSize = firstBucketFailedActivites.size();
        Assert.assertEquals(oldFailedAcitivitiesSize, newFailedActivitiesSize);
        for(WorkflowActivity activity : firstBucketFailedActivites) {
            Assert.assertTrue(activity.isNullified());
        }

    }

    /**
     * Test Reset when the workflow has failure as the last activites.
     */
    @Test
    public void testResetFailureActivity(){
        // Stored workflow 2 differs from workflow 1 in that its first activity is FAILURE rather
        // than ERROR.
        workflowNew = workflowService.locate(2l);

        TenantStateChangeTransaction trigger = new TenantStateChangeTransaction(getDefaultTenant(), Tenant.State.NEW, Tenant.State.ACTIVE);

        trigger.setWorkflowId(workflowNew.getUuid());
        trigger.setState(BusinessTransaction.State.ERROR);
        trigger = (TenantStateChangeTransaction) businessTransactionService.save(trigger);
        Assert.assertEquals(BusinessTransaction.State.ERROR,trigger.getState());


        // The status array lists FAILURE first here; the same two statuses are queried as in the
        // other tests.
        List<WorkflowActivity> firstBucketActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.FAILURE, Activity.Status.ERROR},1L,false);
        Assert.assertNotNull(firstBucketActivites);
        Assert.assertTrue(firstBucketActivites.size()>0);


        int oldActivitiesSize = workflowNew.getWorkflowActivities().size();
        int oldFailedAcitivitiesSize = firstBucketActivites.size();

        Assert.assertEquals(Workflow.State.ERROR, workflowNew.getState());
        Assert.assertEquals(Activity.Status.FAILURE, workflowNew.getWorkflowActivities().get(0).getStatus());

        workflowService.reset(workflowNew.getUuid());
        // Here the workflow is located again by numeric id rather than by UUID; both overloads are
        // expected to return the reset state.
        workflowNew = workflowService.locate(workflowNew.getId());

        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.RUNNING, workflowNew.getState());

        int newActivitiesSize = workflowNew.getWorkflowActivities().size();
        Assert.assertEquals(oldFailedAcitivitiesSize + oldActivitiesSize, newActivitiesSize);
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());

        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());
        // After reset the business transaction is open again, so it has no end date.
        Assert.assertNull(businessTransaction.getEndDate());
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());


        List<WorkflowActivity> firstBucketFailedActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1l, true);
        Assert.assertNotNull(firstBucketFailedActivites);
        int newFailedActivitiesSize = firstBucketFailedActivites.size();
        Assert.assertEquals(oldFailedAcitivitiesSize, newFailedActivitiesSize);
        for(WorkflowActivity activity : firstBucketFailedActivites) {
            Assert.assertTrue(activity.isNullified());
        }
    }

    /**
     * Test Reset when the workflow has both failure and error as the last activites.
     */
    @Test
    public void testResetMultipleErrors(){
        // Stored workflow 3 has both an ERROR and a FAILURE activity in bucket 1.
        workflowNew = workflowService.locate(3l);


        TenantStateChangeTransaction trigger = new TenantStateChangeTransaction(getDefaultTenant(), Tenant.State.NEW, Tenant.State.ACTIVE);

        trigger.setWorkflowId(workflowNew.getUuid());
        trigger.setState(BusinessTransaction.State.ERROR);
        trigger = (TenantStateChangeTransaction) businessTransactionService.save(trigger);
        Assert.assertEquals(BusinessTransaction.State.ERROR, trigger.getState());


        List<WorkflowActivity> firstBucketActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.FAILURE, Activity.Status.ERROR},1L,false);
        Assert.assertNotNull(firstBucketActivites);
        // The exact count of 2 fixes the expected growth: with n activities before reset, there
        // are n + 2 after it.
        Assert.assertEquals(2, firstBucketActivites.size());


        int oldActivitiesSize = workflowNew.getWorkflowActivities().size();
        int oldFailedAcitivitiesSize = firstBucketActivites.size();

        Assert.assertEquals(Workflow.State.ERROR, workflowNew.getState());
        Assert.assertEquals(Activity.Status.ERROR, workflowNew.getWorkflowActivities().get(0).getStatus());
        // The two failed activities sit at positions 0 and 1 of the activity list.
        Assert.assertEquals(Activity.Status.FAILURE, workflowNew.getWorkflowActivities().get(1).getStatus());


        workflowService.reset(workflowNew.getUuid());
        workflowNew = workflowService.locate(workflowNew.getId());

        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.RUNNING, workflowNew.getState());

        int newActivitiesSize = workflowNew.getWorkflowActivities().size();
        Assert.assertEquals(oldFailedAcitivitiesSize + oldActivitiesSize, newActivitiesSize);
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());

        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());
        // The two activities added by reset take the last two positions and are both NEW.
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 2).getStatus());

        List<WorkflowActivity> firstBucketFailedActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1l,true);
        Assert.assertNotNull(firstBucketFailedActivites);
        int newFailedActivitiesSize = firstBucketFailedActivites.size();
        Assert.assertEquals(oldFailedAcitivitiesSize, newFailedActivitiesSize);
        for(WorkflowActivity activity : firstBucketFailedActivites) {
            Assert.assertTrue(activity.isNullified());
        }

    }

    /**
     * Stored workflow 4 already has its business transaction in ERROR, so this test saves no
     * trigger and reads the existing one.
     */
    @Test
    public void testResetErrorActivityWithActionFailure(){
        workflowNew = workflowService.locate(4l);
        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.ERROR, workflowNew.getState());

        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertNotNull(businessTransaction);
        Assert.assertEquals(BusinessTransaction.State.ERROR, businessTransaction.getState());

        List<WorkflowActivity> firstBucketActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1L,false);
        Assert.assertNotNull(firstBucketActivites);
        Assert.assertTrue(firstBucketActivites.size()>0);
        // The failed activity's record carries a task, and the test name describes that action as
        // failed; reset is expected to leave the new activity without any task.
        Assert.assertNotNull(firstBucketActivites.get(0).getActivityRecord().getTask());
        Assert.assertEquals(Activity.Status.FAILURE,workflowNew.getWorkflowActivities().get(0).getStatus());

        int oldActivitiesSize = workflowNew.getWorkflowActivities().size();
        int oldFailedAcitivitiesSize = firstBucketActivites.size();

        workflowService.reset(workflowNew.getUuid());
        workflowNew = workflowService.locate(workflowNew.getId());

        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.RUNNING, workflowNew.getState());

        businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        int newActivitiesSize = workflowNew.getWorkflowActivities().size();
        Assert.assertEquals(oldFailedAcitivitiesSize + oldActivitiesSize, newActivitiesSize);
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());
        // The added activity starts with no task, so a failed action is not carried over to the
        // retry.
        Assert.assertNull(workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getActivityRecord().getTask());

        List<WorkflowActivity> firstBucketFailedActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1l, true);
        Assert.assertNotNull(firstBucketFailedActivites);
        int newFailedActivitiesSize = firstBucketFailedActivites.size();
        Assert.assertEquals(oldFailedAcitivitiesSize, newFailedActivitiesSize);
        for(WorkflowActivity activity : firstBucketFailedActivites) {
            Assert.assertTrue(activity.isNullified());
        }


    }

    @Test
    public void testResetErrorActivityWithActionPending(){
        // Stored workflow 5 has a failed activity whose record holds a task that, per the test
        // name, is still pending.
        workflowNew = workflowService.locate(5l);
        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.ERROR, workflowNew.getState());

        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertNotNull(businessTransaction);
        Assert.assertEquals(BusinessTransaction.State.ERROR, businessTransaction.getState());

        List<WorkflowActivity> firstBucketActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1L,false);
        Assert.assertNotNull(firstBucketActivites);
        Assert.assertTrue(firstBucketActivites.size()>0);
        Assert.assertNotNull(firstBucketActivites.get(0).getActivityRecord().getTask());
        Assert.assertEquals(Activity.Status.FAILURE,workflowNew.getWorkflowActivities().get(0).getStatus());

        int oldActivitiesSize = workflowNew.getWorkflowActivities().size();
        int oldFailedAcitivitiesSize = firstBucketActivites.size();
        // Keep the task reference from before reset so it can be compared with the task on the
        // added activity.
        Task task = firstBucketActivites.get(0).getActivityRecord().getTask();

        workflowService.reset(workflowNew.getUuid());
        workflowNew = workflowService.locate(workflowNew.getId());

        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.RUNNING, workflowNew.getState());

        businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        int newActivitiesSize = workflowNew.getWorkflowActivities().size();
        Assert.assertEquals(oldFailedAcitivitiesSize + oldActivitiesSize, newActivitiesSize);
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());
        Assert.assertNotNull(workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getActivityRecord().getTask());

        Task newTask = workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getActivityRecord().getTask();
        // Unlike the failed-action case, a pending task is carried over: the added activity points
        // to the same task, which is still PENDING.
        Assert.assertEquals(task, newTask);
        Assert.assertEquals(Task.State.PENDING, newTask.getState());

        List<WorkflowActivity> firstBucketFailedActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1l, true);
        Assert.assertNotNull(firstBucketFailedActivites);
        int newFailedActivitiesSize = firstBucketFailedActivites.size();
        Assert.assertEquals(oldFailedAcitivitiesSize, newFailedActivitiesSize);

        for(WorkflowActivity activity : firstBucketFailedActivites) {
            Assert.assertTrue(activity.isNullified());
        }

    }

    @Test
    public void testResetErrorActivityWithActionSuccess(){
        // Stored workflow 6 repeats the pending case, but with a task that has already succeeded.
        workflowNew = workflowService.locate(6l);
        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.ERROR, workflowNew.getState());

        BusinessTransaction businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertNotNull(businessTransaction);
        Assert.assertEquals(BusinessTransaction.State.ERROR, businessTransaction.getState());

        List<WorkflowActivity> firstBucketActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1L,false);
        Assert.assertNotNull(firstBucketActivites);
        Assert.assertTrue(firstBucketActivites.size()>0);
        Assert.assertNotNull(firstBucketActivites.get(0).getActivityRecord().getTask());
        Assert.assertEquals(Activity.Status.FAILURE,workflowNew.getWorkflowActivities().get(0).getStatus());

        int oldActivitiesSize = workflowNew.getWorkflowActivities().size();
        int oldFailedAcitivitiesSize = firstBucketActivites.size();
        // The original task is kept for comparison after reset, as in the pending case.
        Task task = firstBucketActivites.get(0).getActivityRecord().getTask();

        workflowService.reset(workflowNew.getUuid());
        workflowNew = workflowService.locate(workflowNew.getId());

        Assert.assertNotNull(workflowNew);
        Assert.assertEquals(Workflow.State.RUNNING, workflowNew.getState());

        businessTransaction = businessTransactionService.getBusinessTransaction(workflowNew.getUuid());
        Assert.assertEquals(BusinessTransaction.State.RUNNING, businessTransaction.getState());

        int newActivitiesSize = workflowNew.getWorkflowActivities().size();
        Assert.assertEquals(oldFailedAcitivitiesSize + oldActivitiesSize, newActivitiesSize);
        Assert.assertEquals(Activity.Status.NEW, workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getStatus());
        Assert.assertNotNull(workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getActivityRecord().getTask());

        Task newTask = workflowNew.getWorkflowActivities().get(newActivitiesSize - 1).getActivityRecord().getTask();
        Assert.assertEquals(task, newTask);
        // A succeeded task is also carried over unchanged to the added activity, with its state
        // still SUCCESS.
        Assert.assertEquals(Task.State.SUCCESS, newTask.getState());

        List<WorkflowActivity> firstBucketFailedActivites = workflowNew.getWorkflowActivitiesOfStatus(new Activity.Status[]{Activity.Status.ERROR, Activity.Status.FAILURE},1l, true);
        Assert.assertNotNull(firstBucketFailedActivites);
        int newFailedActivitiesSize = firstBucketFailedActivites.size();
        Assert.assertEquals(oldFailedAcitivitiesSize, newFailedActivitiesSize);

        for(WorkflowActivity activity : firstBucketFailedActivites) {
            Assert.assertTrue(activity.isNullified());
        }


    }
    @Test
    public void testTerminate(){

        // The workflow is fetched through the DAO by the UUID string, which is the same key that
        // terminate is given below.
        Workflow workflow = workflowDAO.findByParam("4CD810BC-8167-4676-8A4E-FD60D84E1736");
        Assert.assertNotNull(workflow);
        Assert.assertNotNull(workflow.getWorkflowActivities());
        // The six activities hold one each of SUCCESS, WAITING, IN_PROGRESS, FAILURE, ERROR and
        // NEW, in that order, so every status is checked against terminate at once.
        Assert.assertEquals(6, workflow.getWorkflowActivities().size());


        List<WorkflowActivity> activities = workflow.getWorkflowActivities();
        Assert.assertEquals(Activity.Status.SUCCESS, activities.get(0).getStatus());
        Assert.assertEquals(Activity.Status.WAITING, activities.get(1).getStatus());
        Assert.assertEquals(Activity.Status.IN_PROGRESS, activities.get(2).getStatus());
        Assert.assertEquals(Activity.Status.FAILURE, activities.get(3).getStatus());
        Assert.assertEquals(Activity.Status.ERROR, activities.get(4).getStatus());
        Assert.assertEquals(Activity.Status.NEW, activities.get(5).getStatus());

        // Terminate is addressed by UUID, and the workflow is read again from the DAO afterwards
        // instead of reusing the loaded object.
        workflowService.terminate("4CD810BC-8167-4676-8A4E-FD60D84E1736");

        workflow = workflowDAO.findByParam("4CD810BC-8167-4676-8A4E-FD60D84E1736");
        Assert.assertNotNull(workflow);
        Assert.assertNotNull(workflow.getWorkflowActivities());
        // Terminate changes statuses in place and neither adds nor removes activities, so the
        // count stays at 6.
        Assert.assertEquals(6, workflow.getWorkflowActivities().size());


        activities = workflow.getWorkflowActivities();
        // Activities that had already finished as SUCCESS, FAILURE or ERROR keep their status,
        // while WAITING, IN_PROGRESS and NEW all become TERMINATED.
        Assert.assertEquals(Activity.Status.SUCCESS, activities.get(0).getStatus());
        Assert.assertEquals(Activity.Status.TERMINATED, activities.get(1).getStatus());
        Assert.assertEquals(Activity.Status.TERMINATED, activities.get(2).getStatus());
        Assert.assertEquals(Activity.Status.FAILURE, activities.get(3).getStatus());
        Assert.assertEquals(Activity.Status.ERROR, activities.get(4).getStatus());
        Assert.assertEquals(Activity.Status.TERMINATED, activities.get(5).getStatus());


    }

}
