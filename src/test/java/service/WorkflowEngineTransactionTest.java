/*
 * Runs the workflow engine in one committed transaction, then reads back, in a second transaction,
 * what the run stored for the seeded pre-authorisation workflow. Before each test, init points the
 * pre-authorisation activity at the autowired subscription service. It also hands the workflow
 * service a mock bundle context holding every Activity bean, so this setup has to be done before
 * the engine runs. The check expects the activity to still be IN_PROGRESS after one execution,
 * with one retry recorded.
 */
package service;

import static org.junit.Assert.assertEquals;

import com.citrix.cpbm.workflow.activity.AbstractRetriableActivity;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.engine.WorkflowEngine;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.citrix.cpbm.workflow.service.WorkflowService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.utils.JSONUtils;

import java.util.Hashtable;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import workflow.common.MockCPBMBundleContext;

/**
 * Runs the engine as the host does, each run in a transaction of its own that commits. The context is discarded
 * after it, as the run changes its database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "classpath:/applicationContext-workflow.xml",
        "classpath:/applicationContext-workflow-customizations.xml", "classpath:/applicationContext-workflow-test.xml" })
@DirtiesContext
public class WorkflowEngineTransactionTest {

    /** The seeded workflow whose activity pre-authorises subscription 1. */
    private static final String PRE_AUTH_WORKFLOW = "4CD810BC-8167-4676-8A4D-FD60D84E1736";

    @Autowired
    private WorkflowEngine workflowEngine;

    @Autowired
    private WorkflowService workflowService;

    @Autowired
    private SubscriptionService subscriptionService;

    // @Resource with no name resolves by field name, so this is the bean called
    // subscriptionPreAuthActivity.
    @Resource
    private Activity subscriptionPreAuthActivity;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Before
    public void init() {
        // the activity tests leave a mock in the shared activity bean; this test wants the product's service
        ReflectionTestUtils.setField(subscriptionPreAuthActivity, "subscriptionService", subscriptionService);
        // Each Activity bean is registered under the Activity interface name with a beanName
        // property equal to its bean id, and the context is then set on the workflow service.
        MockCPBMBundleContext bundleContext = new MockCPBMBundleContext();
        for (Map.Entry<String, Activity> activity : applicationContext.getBeansOfType(Activity.class).entrySet()) {
            Hashtable<String, String> properties = new Hashtable<String, String>();
            properties.put("beanName", activity.getKey());
            bundleContext.registerService(Activity.class.getName(), activity.getValue(), properties);
        }
        ((BundleContextAware) workflowService).setBundleContext(bundleContext);
    }

    /**
     * The gateway refuses the pre-authorisation: the run still commits, and the attempt is stored in the activity's
     * record.
     */
    @Test
    public void testRunCommitsWhenPreAuthIsRefused() {
        // Two separate execute calls are used: the first commits the run's writes when its
        // callback returns, so the second reads them from a fresh transaction.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.execute(status -> {
            workflowEngine.run();
            return null;
        });
        transactionTemplate.execute(status -> {
            // The first activity of the located workflow is taken, so the workflow must have at
            // least one.
            WorkflowActivity activity = workflowService.locate(PRE_AUTH_WORKFLOW).getWorkflowActivities().get(0);
            assertEquals(Activity.Status.IN_PROGRESS, activity.getStatus());
            // The counters live in the activity record: numberOfexecutions is a column read as a
            // long, while noOfRetries comes from the JSON in getData, parsed as
            // ActivityRecordData.
            assertEquals(1L, activity.getActivityRecord().getNumberOfexecutions().longValue());
            assertEquals(1, JSONUtils.fromJSONString(activity.getActivityRecord().getData(),
                    AbstractRetriableActivity.ActivityRecordData.class).getNoOfRetries());
            return null;
        });
    }
}
