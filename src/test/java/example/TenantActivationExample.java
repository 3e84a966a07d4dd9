/*
 * Runs a tenant activation from a plain Spring context, standing in for the hosting container. It
 * first registers every Activity bean in a mock bundle context and loads test workflow
 * customizations. It then goes through three phases, each in its own transaction: register the
 * tenant and start its workflow, run the engine tick by tick while the owner acts in between, and
 * print the outcome. Only the transaction id crosses between phases, and each phase loads the
 * entities again.
 */
package example;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.core.workflow.service.TaskService;
import com.citrix.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.citrix.cpbm.workflow.activity.Activity;
import com.citrix.cpbm.workflow.engine.WorkflowEngine;
import com.citrix.cpbm.workflow.model.Workflow;
import com.citrix.cpbm.workflow.model.WorkflowActivity;
import com.citrix.cpbm.workflow.orchestrator.WorkflowOrchestrator;
import com.citrix.cpbm.workflow.service.WorkflowService;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.model.Address;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.AuthorityDAO;
import com.vmops.persistence.CurrencyValueDAO;
import com.vmops.service.AccountNumberService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import java.util.Hashtable;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import workflow.common.MockCPBMBundleContext;

/**
 * Runs a tenant activation the way the portal hosts the workflow module: its OSGi container hands the workflow
 * service the Activity services, its bootstrap loads the customizations, and its scheduler calls the engine, each
 * call in a transaction. Between the engine's ticks the tenant's owner verifies the e-mail address and then gives
 * the credit card details the CC_INFO task asks for.
 */
public class TenantActivationExample {

    private final ClassPathXmlApplicationContext context;

    private final TransactionTemplate transactionTemplate;

    private TenantActivationExample(ClassPathXmlApplicationContext context) {
        this.context = context;
        this.transactionTemplate = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
    }

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext-workflow.xml",
                "applicationContext-workflow-customizations.xml", "applicationContext-security.xml",
                "applicationContext-global-security.xml");
        try {
            new TenantActivationExample(context).run();
        } finally {
            context.close();
        }
    }

    private void run() {
        MockCPBMBundleContext bundleContext = new MockCPBMBundleContext();
        // Each Activity bean is registered under its bean name as the beanName property, which is
        // the key WorkflowServiceImpl's lookup filters on; the bundle context is then handed to
        // the workflow service before any activity can run.
        for (Map.Entry<String, Activity> activity : context.getBeansOfType(Activity.class).entrySet()) {
            Hashtable<String, String> properties = new Hashtable<String, String>();
            properties.put("beanName", activity.getKey());
            bundleContext.registerService(Activity.class.getName(), activity.getValue(), properties);
        }
        ((BundleContextAware) context.getBean(WorkflowService.class)).setBundleContext(bundleContext);

        CustomizationResourceService resources = context.getBean(CustomizationResourceService.class);
        // Both streams must be set before the initializer runs, because initialize reads the
        // customizations from this resource service.
        resources.setWorkflows(getClass().getClassLoader().getResourceAsStream("workflowsTest.xml"));
        resources.setTransactionWorkflowMap(getClass().getClassLoader().getResourceAsStream(
                "transactionWorkflowMapTest.xml"));
        context.getBean("workflowInitializerService", CustomizationInitializerService.class).initialize();

        // Only the id leaves this transaction; its entities belong to a session that ends with it,
        // so later phases look the transaction up again.
        Long transactionId = transactionTemplate.execute(status -> startActivation());
        Workflow.State state = Workflow.State.NEW;
        // The loop stops once the workflow leaves NEW and RUNNING, or after 10 ticks, whichever
        // comes first.
        for (int tick = 1; tick <= 10 && (state == Workflow.State.NEW || state == Workflow.State.RUNNING); tick++) {
            // The lambda needs an effectively final copy of the loop counter.
            int thisTick = tick;
            state = transactionTemplate.execute(status -> tick(thisTick, locate(transactionId)));
        }
        // The result is read in a fresh transaction, so the tenant and transaction are loaded anew
        // before printing.
        transactionTemplate.execute(status -> {
            BusinessTransaction transaction = locate(transactionId);
            System.out.println("Tenant " + transaction.getTenant().getName() + ": " + transaction.getTenant().getState()
                    + "; transaction: " + transaction.getState());
            return null;
        });
    }

    /**
     * Registers a tenant whose owner has not verified the e-mail address, and starts its activation.
     */
    private Long startActivation() {
        // The tenant is saved first with no owner, because the owner user refers to the tenant;
        // the owner is saved next and then set on it.
        Tenant tenant = new Tenant("Acme Corp", context.getBean(AccountTypeDAO.class).getDefaultRegistrationAccountType(),
                null, new Address("1 Main Street", "Santa Clara", "US"), true, context.getBean(CurrencyValueDAO.class)
                        .findByCurrencyCode("USD"), null);
        tenant.setAccountId(context.getBean(AccountNumberService.class).next());
        context.getBean(TenantService.class).save(tenant);
        User owner = new User("acme-owner", "owner@acme.example", tenant);
        owner.getAuthorities().add(context.getBean(AuthorityDAO.class).findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"));
        context.getBean(TenantService.class).setOwner(tenant, context.getBean(UserService.class).save(owner));

        TenantStateChangeTransaction transaction = new TenantStateChangeTransaction(tenant, Tenant.State.NEW,
                Tenant.State.ACTIVE);
        // The transaction is saved before the orchestrator starts its workflow, and its workflow
        // id is read only after that start.
        context.getBean(BusinessTransactionService.class).save(transaction);
        context.getBean(WorkflowOrchestrator.class).start(transaction);
        System.out.println("Tenant " + tenant.getName() + " registered: " + tenant.getState() + "; workflow "
                + transaction.getWorkflowId() + " started");
        return transaction.getId();
    }

    /**
     * Runs the engine once, prints the workflow, and then does what the owner does next.
     */
    private Workflow.State tick(int tick, BusinessTransaction transaction) {
        // Each call is one engine pass in this tick's transaction; the workflow is then loaded by
        // the transaction's workflow id to show its bucket and each activity's status.
        context.getBean(WorkflowEngine.class).run();
        Workflow workflow = context.getBean(WorkflowService.class).locate(transaction.getWorkflowId());
        StringBuilder line = new StringBuilder("Tick " + tick + ": workflow " + workflow.getState() + ", bucket "
                + workflow.getCurrentBucket());
        for (WorkflowActivity activity : workflow.getWorkflowActivities()) {
            line.append(", ").append(activity.getName()).append(' ').append(activity.getStatus());
        }
        System.out.println(line);
        Tenant tenant = transaction.getTenant();
        // The owner's steps follow fixed ticks: the e-mail is verified after tick 1, and the
        // CC_INFO task is completed after tick 3. These changes are made inside the tick's
        // transaction, before the next engine pass.
        if (tick == 1) {
            tenant.getOwner().setEmailVerified(true);
            System.out.println("  the owner verifies the e-mail address");
        } else if (tick == 3) {
            context.getBean(TaskService.class).completeTask(tenant, tenant.getOwner(), "CC_INFO");
            System.out.println("  the owner gives the credit card details: CC_INFO task completed");
        }
        return workflow.getState();
    }

    /**
     * locate may throw a checked exception; it is rethrown unchecked so that it can be called from
     * the transaction lambdas.
     */
    private BusinessTransaction locate(Long transactionId) {
        try {
            return context.getBean(BusinessTransactionService.class).locate(transactionId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
