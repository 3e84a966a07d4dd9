/*
 * Drives the tenant owner approval activity through start and repeated run calls inside a Spring
 * test context, checking the status each run returns and the retry count kept as JSON in the
 * activity record's data. Each test builds a running workflow and wraps the shared subscription in
 * an activation transaction. Most tests attach a pending approval task to the first activity's
 * record, call start, save the task, then call run. Between runs a shared Calendar is moved
 * forward and pushed into the mocked date service, which sets how much time the activity sees as
 * elapsed.
 */
package activity;

import com.citrix.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.workflow.activity.AbstractRetriableActivity;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.citrix.cpbm.workflow.activity.impl.TenantOwnerApprovalActivity;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.vmops.internal.service.EmailService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.TaskDAO;
import com.vmops.service.AuthorityService;
import com.vmops.service.TenantService;
import com.vmops.service.exceptions.EmailDeliveryException;
import com.vmops.utils.JSONUtils;

import common.MockDateTimeServiceSetter;

import java.util.Calendar;
import java.util.HashMap;

import javax.annotation.Resource;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.annotation.ExpectedException;
import org.springframework.test.util.ReflectionTestUtils;

import workflow.common.WorkflowServiceTestsBase;

/**
 * Inherits createWorkflow, createSubscriptionActivationTransaction and setupMail from the workflow
 * test base; init rebuilds the tenant, bundle and subscription before every test method.
 */
public class TenantOwnerApprovalActivityTest extends
      WorkflowServiceTestsBase {

   @Autowired
   private TenantService tenantService;

   @Autowired
   private TaskDAO dao;

   /**
    * Injected by bean name as a shared context bean; some tests cast it to
    * TenantOwnerApprovalActivity to change its retry limit or overwrite its emailService field, so
    * those changes outlive the test unless the context is marked dirty.
    */
   @Resource
   private Activity tenantOwnerApprovalActivity;

   /**
    * Only its class is needed at first, as the target type for JSONUtils.fromJSONString; tests
    * then replace it with the parsed record data to read the retry count.
    */
   private AbstractRetriableActivity.ActivityRecordData arData = new AbstractRetriableActivity.ActivityRecordData();

   @Autowired
   private MockDateTimeServiceSetter mockDateTimeServiceSetter;

   @Autowired
   private ProductBundleDAO productBundleDAO;

   @Autowired
   private SubscriptionService subscriptionService;

   @Autowired
   private AuthorityService authorityService;

   /**
    * Source of the mocked current time: tests call cal.add and then setCurrentDate(cal.getTime()),
    * because getTime returns a new Date and advancing the Calendar alone leaves the mocked clock
    * unchanged.
    */
   private Calendar cal;

   ProductBundle pb;

   Subscription sub;

   Tenant tenant;

   @Before
   public void init() {
      // Pins the mocked clock to the real current time, so later cal.add calls give exact offsets
      // from when the activity starts.
      cal = Calendar.getInstance();
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      // Loads bundle 2 and a fixed tenant from the test data; the subscription below is created
      // for that tenant's owner.
      pb = productBundleDAO.find(2l);
      tenant = tenantService.get("3a56f9ce-9d09-4525-92b7-89a4dec04ec4");
      sub = subscriptionService.createSubscription(tenant.getOwner(),
            pb, "003fa8ee-fba3-467f-a517-fd806dae8a80",
            "VirtualMachine", false, true, null,
            new HashMap<String, String>());
      // Passes the new subscription to updateSubscription before any test wraps it in a
      // transaction.
      subscriptionService.updateSubscription(sub);
      // Called last, after the subscription exists, using the base class helper.
      setupMail();

   }

   /**
    * Passes only if run throws NullPointerException once the transaction's tenant has been set to
    * null after start.
    */
   @Test(expected = NullPointerException.class)
   public void testActivityError() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);

      Activity.Record record = act.getActivityRecord();

      // Attaches a pending approval task for the tenant and its owner, with the account admin
      // authority and popup display, so start and run have a task to track.
      record.setTask(new Task("TENANT_ADMIN_APPROVAL", subActTran
            .getTenant(), subActTran.getTenant().getOwner(), subActTran,
            Task.State.PENDING, authorityService
                  .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP));

      tenantOwnerApprovalActivity.start(subActTran, record);
      act.setActivityRecord(record);

      // Start alone is not counted as an execution, so the counter is still zero here.
      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      // Saves the record's task through TaskDAO so it is persisted before run is called.
      dao.save(act.getActivityRecord().getTask());

      // Cleared only after start and the save, so that run is the first call to meet the missing
      // tenant.
      subActTran.setTenant(null);

      tenantOwnerApprovalActivity.run(subActTran, record);

   }

   /**
    * Overwrites emailService on the shared activity bean, so the context is dirtied to keep the
    * mock out of later tests.
    */
   @Test
   @DirtiesContext
   public void testActivityEmailFailed() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);

      Activity.Record record = act.getActivityRecord();

      // Start the activity

      record.setTask(new Task("TENANT_ADMIN_APPROVAL", subActTran
            .getTenant(), subActTran.getTenant().getOwner(), subActTran,
            Task.State.PENDING, authorityService
                  .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP));

      tenantOwnerApprovalActivity.start(subActTran, record);
      act.setActivityRecord(record);

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      dao.save(act.getActivityRecord().getTask());

      // A nice mock returns default values for calls that were not recorded; only sendSupportEmail
      // is set to throw EmailDeliveryException.
      EmailService mockEmailService = EasyMock
            .createNiceMock(EmailService.class);

      mockEmailService.sendSupportEmail(EasyMock.anyObject(), EasyMock.anyObject(),
            EasyMock.anyObject());

      EasyMock.expectLastCall().andThrow(
            new EmailDeliveryException("unable to send email"));
      EasyMock.replay(mockEmailService);

      // Puts the mock into the activity bean by field name; ReflectionTestUtils fails at run time
      // if no field of that name exists.
      ReflectionTestUtils.setField(tenantOwnerApprovalActivity,
            "emailService", mockEmailService);

      // The delivery failure does not escape run: it still returns WAITING and records the first
      // retry.
      Activity.Status activityStatus = tenantOwnerApprovalActivity.run(subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());

      act.setActivityRecord(record);

      Assert.assertEquals(1, arData.getNoOfRetries());

      Assert.assertEquals("activity should be in WAITING status",
            Activity.Status.WAITING, activityStatus);

      // Checks that run really called sendSupportEmail, since the expectation recorded above is
      // for exactly one call.
      EasyMock.verify(mockEmailService);

   }

   /**
    * Uses the bean's own retry limit with a task that is never approved: three runs a day apart
    * return WAITING, with counts 1 and 2 checked after the first two, and the fourth run throws.
    */
   @Test
   public void testActivityFailure() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);

      Activity.Record record = act.getActivityRecord();

      // Start the activity

      record.setTask(new Task("TENANT_ADMIN_APPROVAL", subActTran
            .getTenant(), subActTran.getTenant().getOwner(), subActTran,
            Task.State.PENDING, authorityService
                  .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP));

      tenantOwnerApprovalActivity.start(subActTran, record);
      act.setActivityRecord(record);

      // Start writes record data whose retry count begins at zero.
      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      Assert.assertEquals(0, arData.getNoOfRetries());

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      dao.save(act.getActivityRecord().getTask());

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      // First 24 hours after activity start

      Activity.Status activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      // The record data is parsed again after each run, because run rewrites the JSON string in
      // place.
      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtFirstRun);
      Assert.assertEquals(1, arData.getNoOfRetries());

      // Moves the mocked clock a full day past start; the second run then raises the count from 1
      // to 2.
      cal.add(Calendar.HOUR, 24);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      // Second 24 hours after activity start

      Activity.Status activityStatusAtSecondRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtSecondRun);
      Assert.assertEquals(2, arData.getNoOfRetries());

      cal.add(Calendar.HOUR, 24);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      // Third 24 hours after activity start

      Activity.Status activityStatusAtThirdRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      // The retry count is not checked after the third run, only the returned status.
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtThirdRun);

      cal.add(Calendar.HOUR, 24);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      // Stays null unless run returns normally.
      Activity.Status activityStatusAtFourthRun = null;

      // Fourth time - mark as failed

      try {

         activityStatusAtFourthRun = tenantOwnerApprovalActivity.run(
               subActTran, record);

         // If run returns, Assert.fail raises AssertionFailedError, which the catch below does not
         // match, so the test fails.
         Assert.fail();

      } catch (WorkflowActivityExecutionException e) {

      }

      // Confirms no status was assigned, so the fourth run ended only by the expected exception.
      Assert.assertNull(activityStatusAtFourthRun);

   }

   /**
    * Same timeline as the failure case, but the task is approved before the third run.
    */
   @Test
   public void testActivitySuccess() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);

      Activity.Record record = act.getActivityRecord();

      // Start the activity

      record.setTask(new Task("TENANT_ADMIN_APPROVAL", subActTran
            .getTenant(), subActTran.getTenant().getOwner(), subActTran,
            Task.State.PENDING, authorityService
                  .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP));

      tenantOwnerApprovalActivity.start(subActTran, record);
      act.setActivityRecord(record);

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      dao.save(act.getActivityRecord().getTask());

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      // First 24 hours after activity start

      Activity.Status activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtFirstRun);
      Assert.assertEquals(1, arData.getNoOfRetries());

      cal.add(Calendar.HOUR, 24);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      // Second 24 hours after activity start

      Activity.Status activityStatusAtSecondRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtSecondRun);
      Assert.assertEquals(2, arData.getNoOfRetries());

      cal.add(Calendar.HOUR, 24);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      // Approve the task before the next run
      act.getActivityRecord().getTask().setState(Task.State.SUCCESS);


      // Third 24 hours after activity start

      Activity.Status activityStatusAtThirdRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      act.setActivityRecord(record);

      // The state was changed only on the task object held by the record, without saving it, and
      // that is enough for the third run to return SUCCESS instead of WAITING.
      Assert.assertEquals(Activity.Status.SUCCESS, activityStatusAtThirdRun);

   }

   @Test
   public void testActivitySuccessAutoApproval() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      // Marks the tenant owner as the subscription's creator; in this case no task is attached or
      // saved, yet the first run returns SUCCESS.
      sub.setCreatedBy(tenant.getOwner());

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);


      Activity.Record record = act.getActivityRecord();

      // Start the activity

      tenantOwnerApprovalActivity.start(subActTran, record);

      Activity.Status activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      Assert.assertEquals(Activity.Status.SUCCESS, activityStatusAtFirstRun);

   }

   /**
    * Lowers the bean's retry limit to 0, so the first run after start throws; the context is
    * dirtied because the limit is changed on the shared bean.
    */
   @Test
   @DirtiesContext
   @ExpectedException(value = WorkflowActivityExecutionException.class)
   public void testActivityOneTry() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      ((TenantOwnerApprovalActivity) tenantOwnerApprovalActivity)
            .setNoOfRetries(new Integer(0));

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);

      Activity.Record record = act.getActivityRecord();

      // Start the activity

      record.setTask(new Task("TENANT_ADMIN_APPROVAL", subActTran
            .getTenant(), subActTran.getTenant().getOwner(), subActTran,
            Task.State.PENDING, authorityService
                  .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP));

      tenantOwnerApprovalActivity.start(subActTran, record);
      act.setActivityRecord(record);

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      dao.save(act.getActivityRecord().getTask());

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      // With a limit of 0 this run is expected to throw WorkflowActivityExecutionException, which
      // the annotation on the method checks.
      tenantOwnerApprovalActivity.run(subActTran, record);

   }

   /**
    * Retry limit 1: the first run returns WAITING with a count of 1, and the run a day later
    * throws.
    */
   @Test
   @DirtiesContext
   @ExpectedException(value = WorkflowActivityExecutionException.class)
   public void testActivityTwoTry() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      ((TenantOwnerApprovalActivity) tenantOwnerApprovalActivity)
            .setNoOfRetries(new Integer(1));

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);

      Activity.Record record = act.getActivityRecord();

      // Start the activity

      record.setTask(new Task("TENANT_ADMIN_APPROVAL", subActTran
            .getTenant(), subActTran.getTenant().getOwner(), subActTran,
            Task.State.PENDING, authorityService
                  .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP));

      tenantOwnerApprovalActivity.start(subActTran, record);
      act.setActivityRecord(record);

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      dao.save(act.getActivityRecord().getTask());

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      Activity.Status activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtFirstRun);
      Assert.assertEquals(1, arData.getNoOfRetries());

      cal.add(Calendar.HOUR, 24);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      // Expected to throw: the count already equals the limit of 1 and 24 hours have passed.
      tenantOwnerApprovalActivity.run(subActTran, record);

   }

   /**
    * Retry limit 1 with runs at 1, 12 and 23 hours after the first run: none of them raises the
    * count above 1, and the run at 24 hours throws.
    */
   @Test
   @DirtiesContext
   @ExpectedException(value = WorkflowActivityExecutionException.class)
   public void testActivityRunAfterFirstAndSecond() throws Exception {

      Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);

      ((TenantOwnerApprovalActivity) tenantOwnerApprovalActivity)
            .setNoOfRetries(new Integer(1));

      SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
            workflowRunning, sub);

      WorkflowActivity act = workflowRunning.getWorkflowActivities()
            .get(0);

      Activity.Record record = act.getActivityRecord();

      // Start the activity

      record.setTask(new Task("TENANT_ADMIN_APPROVAL", subActTran
            .getTenant(), subActTran.getTenant().getOwner(), subActTran,
            Task.State.PENDING, authorityService
                  .findByAuthority("ROLE_ACCOUNT_ADMIN"), Task.DisplayMode.POPUP));

      tenantOwnerApprovalActivity.start(subActTran, record);
      act.setActivityRecord(record);

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      dao.save(act.getActivityRecord().getTask());

      Assert.assertEquals(0l, act.getActivityRecord().getNumberOfexecutions()
            .longValue());

      Activity.Status activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtFirstRun);
      Assert.assertEquals(1, arData.getNoOfRetries());

      // Clock is now 1 hour past the first run; the count must stay 1.
      cal.add(Calendar.HOUR, 1);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtFirstRun);
      Assert.assertEquals(1, arData.getNoOfRetries());

      // Clock is now 1 plus 11, so 12 hours past the first run.
      cal.add(Calendar.HOUR, 11);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtFirstRun);
      Assert.assertEquals(1, arData.getNoOfRetries());

      // Clock is now 12 plus 11, so 23 hours past the first run; still WAITING with a count of 1.
      cal.add(Calendar.HOUR, 11);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      activityStatusAtFirstRun = tenantOwnerApprovalActivity.run(
            subActTran, record);

      arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
      act.setActivityRecord(record);

      Assert.assertEquals(Activity.Status.WAITING, activityStatusAtFirstRun);
      Assert.assertEquals(1, arData.getNoOfRetries());

      // One more hour brings the total to 24, so the final run throws the expected exception.
      cal.add(Calendar.HOUR, 1);
      mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

      tenantOwnerApprovalActivity.run(subActTran, record);

   }

}
