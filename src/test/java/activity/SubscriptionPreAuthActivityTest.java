/*
 * Exercises the retry behaviour of the subscription pre-authorization workflow activity by driving
 * its start and run methods by hand. The activity's subscription service is swapped for an
 * EasyMock mock. In init, a real subscription is built with the autowired services, then the mock
 * is injected so that preAuthSubscription throws a RuntimeException for any argument. Tests that
 * need a different outcome reset the mock to throw PaymentGatewayServiceException, or nothing, for
 * that subscription. Each test reuses one Activity.Record across runs, reads the retry count back
 * from its JSON data, and moves the mocked clock a day forward between runs.
 */
package activity;

import com.citrix.cpbm.core.workflow.model.SubscriptionActivationTransaction;
import com.citrix.cpbm.workflow.activity.AbstractRetriableActivity;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.activity.WorkflowActivityExecutionException;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.service.TenantService;
import com.vmops.service.exceptions.PaymentGatewayServiceException;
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
import org.springframework.test.util.ReflectionTestUtils;

import workflow.common.WorkflowServiceTestsBase;

public class SubscriptionPreAuthActivityTest extends WorkflowServiceTestsBase {
    @Autowired
    private TenantService                tenantService;
    @Resource
    private Activity                     subscriptionPreAuthActivity;
    /**
     * Reused as the target type for parsing each record's JSON data; it is reassigned after each
     * parse, so its initial contents are never asserted.
     */
    private AbstractRetriableActivity.ActivityRecordData arData = new AbstractRetriableActivity.ActivityRecordData();
    @Autowired
    private MockDateTimeServiceSetter    mockDateTimeServiceSetter;
    @Autowired
    private ProductBundleDAO             productBundleDAO;
    @Autowired
    private SubscriptionService          subscriptionService;
    private Calendar                     cal;
    private ProductBundle                pb;

    private Subscription                 sub;
    private Tenant                       tenant;
    /**
     * Mock that replaces the activity's own subscriptionService field; the autowired
     * subscriptionService above stays real and is used only to build the fixture subscription.
     */
    private SubscriptionService          actSubscriptionService;

    @Before
    public void init() {
        cal = Calendar.getInstance();
        // The mocked date service starts at the real current time, and the tests later advance it
        // from this same Calendar, so every run sees a later date than the one before.
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());
        pb = productBundleDAO.find(2L);
        tenant = tenantService.get("3a56f9ce-9d09-4525-92b7-89a4dec04ec4");
        // The subscription is created and saved through the real service before the mock is
        // injected, so fixture setup never reaches the mock.
        sub = subscriptionService.createSubscription(tenant.getOwner(), pb,
                "003fa8ee-fba3-467f-a517-fd806dae8a80", "VirtualMachine", false, true, null,
                new HashMap<String, String>());
        subscriptionService.updateSubscription(sub);

        actSubscriptionService = EasyMock.createMock(SubscriptionService.class);
        // Overwrites the activity bean's subscriptionService field by reflection, so every later
        // start and run call reaches the mock instead of the real service.
        ReflectionTestUtils.setField(subscriptionPreAuthActivity, "subscriptionService",
                actSubscriptionService, SubscriptionService.class);
        EasyMock.reset(actSubscriptionService);
        actSubscriptionService.preAuthSubscription(EasyMock.<Subscription> anyObject());
        // Default behaviour is an unchecked RuntimeException for any subscription, any number of
        // times; testActivityError relies on this, and the other tests replace it with their own
        // expectations.
        EasyMock.expectLastCall().andThrow(new RuntimeException()).anyTimes();
        EasyMock.replay(actSubscriptionService);
    }

    /**
     * Test activity error scenario.
     * 
     * @throws Exception the exception
     */
    @Test(expected = RuntimeException.class)
    public void testActivityError() throws Exception {
        Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);
        SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
                workflowRunning, sub);
        // The activity under test is the first activity of the freshly created running workflow;
        // its record is what start and run read and update.
        WorkflowActivity act = workflowRunning.getWorkflowActivities().get(0);

        Activity.Record record = act.getActivityRecord();
        subscriptionPreAuthActivity.start(subActTran, record);
        act.setActivityRecord(record);

        // After start, the record shows zero executions, so the counts checked later come only
        // from run calls.
        Assert.assertEquals(0, act.getActivityRecord().getNumberOfexecutions().longValue());

        // The mock throws a plain RuntimeException here, and the test passes only if run lets it
        // propagate rather than turning it into a status.
        subscriptionPreAuthActivity.run(subActTran, record);
    }

    /**
     * Test activity failure scenario.
     * 
     * @throws Exception the exception
     */
    @Test
    public void testActivityFailure() throws Exception {
        // The mock is switched to throw PaymentGatewayServiceException for this exact
        // subscription, which matches on equality; run reports this exception as IN_PROGRESS and
        // counts a retry rather than failing.
        EasyMock.reset(actSubscriptionService);
        actSubscriptionService.preAuthSubscription(sub);
        EasyMock.expectLastCall().andThrow(new PaymentGatewayServiceException("Test"))
                .anyTimes();
        EasyMock.replay(actSubscriptionService);
        Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);
        SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
                workflowRunning, sub);
        WorkflowActivity act = workflowRunning.getWorkflowActivities().get(0);

        Activity.Record record = act.getActivityRecord();
        subscriptionPreAuthActivity.start(subActTran, record);
        act.setActivityRecord(record);

        Assert.assertEquals(0, act.getActivityRecord().getNumberOfexecutions().longValue());

        // first execution
        Activity.Status activityStatusAtFirstRun = subscriptionPreAuthActivity.run(subActTran,
                record);
        // Retry state lives in the record's data as JSON, so it is parsed again after every run to
        // read the updated retry count.
        arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
        act.setActivityRecord(record);
        Assert.assertEquals(Activity.Status.IN_PROGRESS, activityStatusAtFirstRun);
        Assert.assertEquals(1, arData.getNoOfRetries());

        // Advancing the mocked clock by 24 hours before the next run makes each attempt happen at
        // a later time than the last.
        cal.add(Calendar.HOUR, 24);
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

        // second execution
        Activity.Status activityStatusAtSecondRun = subscriptionPreAuthActivity.run(subActTran,
                record);
        arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
        act.setActivityRecord(record);
        Assert.assertEquals(Activity.Status.IN_PROGRESS, activityStatusAtSecondRun);
        Assert.assertEquals(2, arData.getNoOfRetries());

        cal.add(Calendar.HOUR, 24);
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

        // third execution

        Activity.Status activityStatusAtThirdRun = subscriptionPreAuthActivity.run(subActTran,
                record);
        act.setActivityRecord(record);
        // The third failing run still returns IN_PROGRESS. Its retry count is not parsed or
        // asserted here.
        Assert.assertEquals(Activity.Status.IN_PROGRESS, activityStatusAtThirdRun);

        cal.add(Calendar.HOUR, 24);
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

        // fourth execution
        try {
            // After three IN_PROGRESS runs, a fourth failing run must throw
            // WorkflowActivityExecutionException; reaching Assert.fail means it returned normally
            // instead.
            subscriptionPreAuthActivity.run(subActTran, record);
            Assert.fail();
        } catch (WorkflowActivityExecutionException e) {
            // do nothing
        }
        // Checks the mock's recorded expectations for the subscription after all four runs.
        EasyMock.verify(actSubscriptionService);
    }

    /**
     * Test activity success scenario after failed attempts.
     * 
     * @throws Exception the exception
     */
    @Test
    public void testActivitySuccess() throws Exception {
        // Same failing setup as testActivityFailure for the first two runs, so the record holds
        // two retries before the gateway starts to succeed.
        EasyMock.reset(actSubscriptionService);
        actSubscriptionService.preAuthSubscription(sub);
        EasyMock.expectLastCall().andThrow(new PaymentGatewayServiceException("Test"))
                .anyTimes();
        EasyMock.replay(actSubscriptionService);
        Workflow workflowRunning = createWorkflow(Workflow.State.RUNNING);
        SubscriptionActivationTransaction subActTran = createSubscriptionActivationTransaction(
                workflowRunning, sub);
        WorkflowActivity act = workflowRunning.getWorkflowActivities().get(0);

        Activity.Record record = act.getActivityRecord();
        subscriptionPreAuthActivity.start(subActTran, record);
        act.setActivityRecord(record);

        Assert.assertEquals(0, act.getActivityRecord().getNumberOfexecutions().longValue());

        // first execution
        Activity.Status activityStatusAtFirstRun = subscriptionPreAuthActivity.run(subActTran,
                record);
        arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
        act.setActivityRecord(record);
        Assert.assertEquals(Activity.Status.IN_PROGRESS, activityStatusAtFirstRun);
        Assert.assertEquals(1, arData.getNoOfRetries());

        cal.add(Calendar.HOUR, 24);
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

        // second execution
        Activity.Status activityStatusAtSecondRun = subscriptionPreAuthActivity.run(subActTran,
                record);
        arData = JSONUtils.fromJSONString(record.getData(), arData.getClass());
        act.setActivityRecord(record);
        Assert.assertEquals(Activity.Status.IN_PROGRESS, activityStatusAtSecondRun);
        Assert.assertEquals(2, arData.getNoOfRetries());

        cal.add(Calendar.HOUR, 24);
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

        // reset the exception -- third execution

        EasyMock.reset(actSubscriptionService);
        // The mock is reset to a void expectation with no exception, simulating a gateway that now
        // accepts the pre-authorization for this subscription.
        actSubscriptionService.preAuthSubscription(sub);
        EasyMock.expectLastCall().anyTimes();
        EasyMock.replay(actSubscriptionService);

        // third execution
        Activity.Status activityStatusAtThirdRun = subscriptionPreAuthActivity.run(subActTran,
                record);
        act.setActivityRecord(record);
        // A successful call after two retries yields SUCCESS on this third run, which shows that
        // the earlier retries do not block a later success.
        Assert.assertEquals(Activity.Status.SUCCESS, activityStatusAtThirdRun);

        // Verification covers only the expectations recorded since the last reset, that is, the
        // successful call setup.
        EasyMock.verify(actSubscriptionService);
    }

}
