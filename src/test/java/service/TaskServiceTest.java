/*
 * Integration tests for the task service. They run in a Spring context with security configuration
 * loaded, on a base class that supplies fixture tenants, users and helpers such as asUser and
 * asRoot. Before each test, setUp builds a fresh tenant, its owner and a business transaction,
 * then saves one pending task, so the tenant starts each test with exactly one pending task. Tests
 * add tasks with different types and required authorities, then check pending lists, task-to-link
 * maps, counts, completion, termination and details. Some tests read seeded tasks by id and depend
 * on the counts that seeded data yields.
 */
package service;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.core.workflow.service.NoSuchBusinessTransactionException;
import com.citrix.cpbm.core.workflow.service.TaskService;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AuthorityDAO;
import com.vmops.persistence.TaskDAO;
import com.vmops.service.TenantService;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.util.ReflectionTestUtils;

import workflow.common.WorkflowServiceTestsBase;

/**
 * The two security context files are added on top of the inherited locations, so the service's
 * access checks are active; both tests that expect AccessDeniedException depend on this.
 */
@ContextConfiguration(inheritLocations = true, locations = { "classpath:/applicationContext-security.xml", "classpath:/applicationContext-global-security.xml" })
public class TaskServiceTest extends WorkflowServiceTestsBase {

    @Autowired
    private TenantService              tenantService;

    @Autowired
    private TaskService                taskService;

    // Used to persist a task directly, without going through the service's permission check.
    @Autowired
    private TaskDAO                    taskDAO;

    // Fresh tenant created in setUp; it shares no tasks with seeded data, which is why pending
    // counts for it start at one.
    private Tenant                     tenant;

    private BusinessTransaction        businessTransaction;

    private User                       user;

    // The task saved in setUp; it has no required authority and POPUP display mode.
    private Task                       action;

    // Resolves role names such as ROLE_FINANCE_CRUD to the authority a task requires for action.
    @Autowired
    private AuthorityDAO               authorityDAO;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    // Builds the per-test fixtures in dependency order: the tenant first, then its user, then
    // ownership, then a transaction tied to the tenant, and finally the task that references all
    // of them.
    @Before
    public void setUp() throws ConnectorManagementServiceException {
        tenant = createTestTenant(accountTypeDAO.getAccountTypeByName("Corporate"));
        user = createTestUserInTenant(tenant);
        // Later tests query as tenant.getOwner(), so the new user must be made owner before any
        // task is saved or read.
        tenantService.setOwner(tenant, user);
        businessTransaction = createAccountStateChangeTrigger(tenant);
        // The authority argument is null here, which is why testSave expects a null actor role.
        action = new Task("TEST", tenant, user, businessTransaction, Task.State.PENDING, null,
                Task.DisplayMode.POPUP);
        // save returns the persisted task, and the field is reassigned so later assertions compare
        // against the stored entity rather than the unsaved one.
        action = taskService.save(action);
    }

    @Test
    public void testSave() {
        Assert.assertEquals(Task.State.PENDING, action.getState());
        Assert.assertEquals(tenant, action.getTenant());
        Assert.assertEquals(user, action.getUser());
        Assert.assertEquals(businessTransaction, action.getBusinessTransaction());
        // Creation time is set on save, so it must fall strictly before a Date taken after setUp
        // ran.
        Assert.assertTrue(action.getCreatedAt().before(new Date()));
        Assert.assertNull(action.getUpdatedAt());
        Assert.assertNull(action.getUpdatedBy());
        Assert.assertNull(action.getMemo());
        Assert.assertNotNull(action.getType());
        Assert.assertNull(action.getActorRole());
        // With page arguments 0 and 0, the tests expect every pending task for the tenant,
        // unpaged.
        List<Task> pendingActions = taskService.getPendingTasks(tenant, 0, 0);
        Assert.assertEquals(1, pendingActions.size());
        Assert.assertEquals(action, pendingActions.get(0));
    }

    @Test(expected = AccessDeniedException.class)
    public void testSaveNoPermission() {
        // The task is checked for non-null before the user switch, so the expected exception can
        // only come from save and not from a missing fixture.
        Task task = taskService.get("C323649A-4368-4617-BE3F-BC0FE4403965");
        Assert.assertNotNull(task);

        Tenant tenant = tenantDAO.find(10l);
        // Acting as the owner of a seeded tenant that does not own this task is what makes the
        // following save throw AccessDeniedException.
        asUser(tenant.getOwner());

        taskService.save(task);
    }

    @Test
    public void testUpdate() {
        action.setState(Task.State.SUCCESS);
        action.setUpdatedBy(getRootUser());
        // Moving the state from PENDING to SUCCESS is enough to drop the task from the pending
        // list checked below.
        action = taskService.update(action);

        Assert.assertEquals(Task.State.SUCCESS, action.getState());
        Assert.assertEquals(tenant, action.getTenant());
        Assert.assertEquals(user, action.getUser());
        Assert.assertEquals(businessTransaction, action.getBusinessTransaction());
        Assert.assertTrue(action.getCreatedAt().before(new Date()));
        Assert.assertEquals(getRootUser(), action.getUpdatedBy());
        Assert.assertNull(action.getMemo());
        Assert.assertNotNull(action.getType());
        Assert.assertNull(action.getActorRole());
        List<Task> pendingActions = taskService.getPendingTasks(tenant, 0, 0);
        Assert.assertEquals(0, pendingActions.size());
    }

    // Pending lists are filtered by tenant and state only, not by required authority. Tasks
    // requiring billing-admin and finance roles both appear, each added alongside the setUp task.
    @Test
    public void testGetPendingActions() {
        Task taskForThisTenant = new Task("CC_INFO", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.NAVIGATE);
        taskService.save(taskForThisTenant);
        List<Task> pendingTasks = taskService.getPendingTasks(tenant, 0, 0);
        Assert.assertEquals(2, pendingTasks.size());

        // No save or update follows this change, yet the count below is expected to drop from 2 to
        // 1. The test relies on the in-memory state change being visible to the next query.
        taskForThisTenant.setState(Task.State.SUCCESS);
        pendingTasks = taskService.getPendingTasks(tenant, 0, 0);
        Assert.assertEquals(1, pendingTasks.size());

        Task taskForRoot = new Task("FINANCE_APPROVAL", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP);
        taskService.save(taskForRoot);
        pendingTasks = taskService.getPendingTasks(tenant, 0, 0);
        Assert.assertEquals(2, pendingTasks.size());

    }
    
    // Unlike getPendingTasks, the map form also filters by the querying user's authorities, and
    // maps each task to a link string or null.
    @Test
    public void testGetPendingActionableTasks() {
        // create a pending state change action for this tenant
        Task taskOne = new Task("CC_INFO", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.NAVIGATE);
        taskService.save(taskOne);
        // The owner holds the billing-admin role the new task requires. Only that task counts, and
        // the setUp task, which has no authority, is not expected in this map.
        Map<Task, String> pendingTasks = taskService.getPendingTasksMap(tenant, tenant.getOwner(),0,0);
        Assert.assertEquals(1, pendingTasks.size());

        // try to fetch actionable pending actions for root
        pendingTasks = taskService.getPendingTasksMap(tenant, getRootUser(),0,0);
        Assert.assertEquals(0, pendingTasks.size());

        // create a pending state change action for this tenant for custom authority
        Task actionTwo = new Task("CC_INFO", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_USER_CRUD"), Task.DisplayMode.NAVIGATE);
        taskService.save(actionTwo);
        
        
        // The ROLE_USER_CRUD task is the reverse case: the owner's count stays at 1 while root's
        // count rises from 0 to 1.
        pendingTasks = taskService.getPendingTasksMap(tenant, tenant.getOwner(),0,0);
        Assert.assertEquals(1, pendingTasks.size());

        pendingTasks = taskService.getPendingTasksMap(tenant, getRootUser(),0,0);
        Assert.assertEquals(1, pendingTasks.size());

        // create a pending finance approval task for this tenant
        Task financeApprovalTask = new Task("FINANCE_APPROVAL", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(financeApprovalTask);
        
        // create a pending test task for this tenant
        Task testApprovalTask = new Task("TEST_TYPE_1", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(testApprovalTask);

        // Three tasks for the owner: taskOne, the finance approval and the test-type task. The
        // ROLE_USER_CRUD task stays excluded.
        pendingTasks = taskService.getPendingTasksMap(tenant, tenant.getOwner(),0,0);
        Assert.assertEquals(3, pendingTasks.size());
        Assert.assertEquals("http://CC_INFO", pendingTasks.get(taskOne));
        Assert.assertEquals(null, pendingTasks.get(financeApprovalTask));
        Assert.assertEquals("http://TEST_TYPE_1", pendingTasks.get(testApprovalTask));
    }

    @Test
    public void testMarkPendingTaskCompleteForTenant() {
        String taskType = "CC_INFO";
        Task taskOne = new Task(taskType, tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.NAVIGATE);
        taskOne = taskService.save(taskOne);
        Map<Task, String> pendingTasks = taskService.getPendingTasksMap(tenant, tenant.getOwner(),0,0);
        Assert.assertEquals(1, pendingTasks.size());
        Assert.assertEquals("http://CC_INFO", pendingTasks.get(taskOne));

        // Completes by tenant, acting user and task type rather than by task object. The pending
        // CC_INFO task is expected to become SUCCESS with no memo and the owner recorded as
        // completer.
        taskService.completeTask(tenant, tenant.getOwner(), taskType);
        pendingTasks = taskService.getPendingTasksMap(tenant, tenant.getOwner(),0,0);
        Assert.assertEquals(0, pendingTasks.size());
        // Re-reading by uuid confirms that the completion was stored, not just applied to the
        // local object.
        Task task = taskService.get(taskOne.getUuid());
        Assert.assertEquals(Task.State.SUCCESS, task.getState());
        Assert.assertNull(task.getMemo());
        Assert.assertNotNull(task.getCompletedBy());
        Assert.assertEquals(tenant.getOwner(), task.getCompletedBy());        
    }

    @Test
    public void testCompleteTask() {
        String actionType = "FINANCE_APPROVAL";
        Task actionOne = new Task(actionType, tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP);
        taskService.save(actionOne);

        List<Task> pendingTasks = taskService.getPendingTasks(tenant, 0, 0);
        Assert.assertTrue(pendingTasks.contains(actionOne));

        String memo = "Approved";

        // The returned task carries the given state, memo and completer, and the task is no longer
        // in the pending list.
        Task returnedTask = taskService.completeTask(actionOne, Task.State.SUCCESS, getRootUser(), memo);
        pendingTasks = taskService.getPendingTasks(tenant, 0, 0);
        Assert.assertFalse(pendingTasks.contains(actionOne));

        Assert.assertEquals(memo, returnedTask.getMemo());
        Assert.assertEquals(Task.State.SUCCESS, returnedTask.getState());
        Assert.assertNotNull(returnedTask.getCompletedBy());
        Assert.assertEquals(getRootUser(), returnedTask.getCompletedBy());
    }

    // Root querying the system tenant is expected to see pending finance-role tasks from other
    // tenants too. Both new tasks are counted, even though one belongs to a separate tenant
    // created inline.
    @Test
    public void testGetAllPendingTasksOpsUser() {

        // A baseline is taken first because seeded data already has pending tasks, so only the
        // difference is asserted.
        Map<Task, String> taskMapBase = taskService.getPendingTasksMap(getSystemTenant(), getRootUser(),0,0);

        Task financeApprovalTask = new Task("FINANCE_APPROVAL", createTestTenant(accountTypeDAO.find(3L)), user,
                businessTransaction, Task.State.PENDING, authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"),
                Task.DisplayMode.POPUP);
        taskService.save(financeApprovalTask);

        Task testApprovalTask = new Task("TEST_TYPE_1", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP);
        taskService.save(testApprovalTask);

        Map<Task, String> taskMapNew = taskService.getPendingTasksMap(getSystemTenant(), getRootUser(),0,0);
        Assert.assertEquals(taskMapBase.size() + 2, taskMapNew.size());

    }

    // The owner sees only tasks of his own tenant. Of the two new billing-admin tasks, only the
    // one under this tenant raises the count, giving baseline plus 1.
    @Test
    public void testGetAllPendingTasksCMU() {

        Map<Task, String> taskMapBase = taskService.getPendingTasksMap(tenant, tenant.getOwner(),0,0);

        Task financeApprovalTask = new Task("FINANCE_APPROVAL",createTestTenant(accountTypeDAO.find(3L)), user, businessTransaction, Task.State.PENDING,
    									authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(financeApprovalTask);

        Task testApprovalTask = new Task("TEST_TYPE_1", tenant, user, businessTransaction, Task.State.PENDING,
                                    	authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(testApprovalTask);

        Map<Task, String> taskMapNew = taskService.getPendingTasksMap(tenant, tenant.getOwner(),0,0);
        Assert.assertEquals(taskMapBase.size() + 1, taskMapNew.size());

    }

    @Test
    public void testPaginationGetPendingTasks() {
    	
    	// Existing pending tasks, here the one from setUp, are marked SUCCESS first, so the nine
    	// new tasks are the only pending ones and page boundaries are predictable.
    	List<Task> tasks = taskService.getPendingTasks(tenant, 0, 0);    	
    	for (Task task: tasks) {
    		task.setState(Task.State.SUCCESS);
        	taskService.save(task);
    	}
    	taskService.save(new Task("TEST_TYPE_1", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_2", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_3", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_4", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_5", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_6", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_7", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_8", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	taskService.save(new Task("TEST_TYPE_9", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_FINANCE_CRUD"), Task.DisplayMode.POPUP));
    	
    	// Pages are 1-based with the page size as the last argument. With page 1 and size 3 the
    	// result is the first three tasks in save order, TEST_TYPE_1 to TEST_TYPE_3. Page 2 starts
    	// at the 4th task and page 3 at the 7th.
    	List<Task> list = taskService.getPendingTasks(tenant, 1, 3);
    	Assert.assertTrue(list.get(0).getType().equals("TEST_TYPE_1"));
    	Assert.assertTrue(list.get(1).getType().equals("TEST_TYPE_2"));
    	Assert.assertTrue(list.get(2).getType().equals("TEST_TYPE_3"));
    	
    	list = taskService.getPendingTasks(tenant, 2, 3);
    	Assert.assertTrue(list.get(0).getType().equals("TEST_TYPE_4"));
    	Assert.assertTrue(list.get(1).getType().equals("TEST_TYPE_5"));
    	Assert.assertTrue(list.get(2).getType().equals("TEST_TYPE_6"));

    	list = taskService.getPendingTasks(tenant, 3, 3);
    	Assert.assertTrue(list.get(0).getType().equals("TEST_TYPE_7"));
    	Assert.assertTrue(list.get(1).getType().equals("TEST_TYPE_8"));
    	Assert.assertTrue(list.get(2).getType().equals("TEST_TYPE_9"));
    	
    }
    
    // Same role filtering as testGetPendingActionableTasks, but through getTasksMap with an
    // explicit array of states. A null array is also tested.
    @Test
    public void testGetTasksMap() {
        // create a pending state change action for this tenant
        Task taskOne = new Task("CC_INFO", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.NAVIGATE);
        taskService.save(taskOne);
        Map<Task, String> pendingTasks = taskService.getTasksMap(tenant, tenant.getOwner(), new Task.State[]{Task.State.PENDING},0,0);
        Assert.assertEquals(1, pendingTasks.size());

        //try to fetch actionable pending actions for root
        pendingTasks = taskService.getTasksMap(tenant, getRootUser(), new Task.State[]{Task.State.PENDING},0,0);
        Assert.assertEquals(0, pendingTasks.size());

        //create a pending state change action for this tenant for custom authority
        Task actionTwo = new Task("CC_INFO", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_USER_CRUD"), Task.DisplayMode.NAVIGATE);
        taskService.save(actionTwo);
        
        pendingTasks = taskService.getTasksMap(tenant, tenant.getOwner(), new Task.State[]{Task.State.PENDING},0,0);
        Assert.assertEquals(1, pendingTasks.size());

        pendingTasks = taskService.getTasksMap(tenant, getRootUser(), new Task.State[]{Task.State.PENDING},0,0);
        Assert.assertEquals(1, pendingTasks.size());
        
        // With a null state array, every state is counted. Root's tenant is expected to hold 7
        // such tasks in the seeded data at this point.
        int systemPendingTaskCount = taskService.getTasksMap(getRootUser().getTenant(), getRootUser(),null,0,0).size();
        Assert.assertEquals(7, systemPendingTaskCount);
        //create a pending finance approval task for this tenant
        Task financeApprovalTask = new Task("FINANCE_APPROVAL", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(financeApprovalTask);
        
        // create a pending test task for this tenant
        Task testApprovalTask = new Task("TEST_TYPE_1", tenant, user, businessTransaction, Task.State.PENDING,
                        authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(testApprovalTask);
        
        pendingTasks = taskService.getTasksMap(tenant, tenant.getOwner(), new Task.State[]{Task.State.PENDING},0,0);
        Assert.assertEquals(3, pendingTasks.size());
        Assert.assertEquals("http://CC_INFO", pendingTasks.get(taskOne));
        Assert.assertEquals(null, pendingTasks.get(financeApprovalTask));
        Assert.assertEquals("http://TEST_TYPE_1", pendingTasks.get(testApprovalTask));
        
     // mark finance approval task as failed
        taskService.completeTask(financeApprovalTask, Task.State.FAILURE, null, "failure");
        // mark test task as success
        taskService.completeTask(testApprovalTask, Task.State.SUCCESS, null, "success");
                
        // A null state array returns all three of the owner's tasks, the same result as listing
        // PENDING, FAILURE and SUCCESS explicitly below.
        Assert.assertEquals(3, taskService.getTasksMap(tenant, tenant.getOwner(), null,0,0).size());

        Map<Task, String> taskMap = taskService.getTasksMap(tenant, tenant.getOwner(), new Task.State[]{Task.State.PENDING,Task.State.FAILURE,Task.State.SUCCESS},0,0);
        Assert.assertEquals(3, taskMap.size());
        // After completion, each state holds one task: taskOne PENDING, testApprovalTask SUCCESS
        // and financeApprovalTask FAILURE.
        Assert.assertEquals(1, taskService.getTasksMap(tenant, tenant.getOwner(), new Task.State[]{Task.State.PENDING},0,0).size());
        Assert.assertEquals(1, taskService.getTasksMap(tenant, tenant.getOwner(), new Task.State[]{Task.State.SUCCESS},0,0).size());
        Assert.assertEquals(1, taskService.getTasksMap(tenant, tenant.getOwner(), new Task.State[]{Task.State.FAILURE},0,0).size());
    }
    
    @Test
    public void testGetTaskMapOrder(){
    	Tenant tenant = getSystemTenant();
    	// The seeded system tenant is expected to hold 6 tasks across the three states listed.
    	Map<Task, String> taskMap = taskService.getTasksMap(tenant, tenant.getOwner(),new Task.State[]{Task.State.PENDING,Task.State.FAILURE,Task.State.SUCCESS},0,0);
        Assert.assertEquals(6, taskMap.size());
        
        Iterator<Map.Entry<Task,String>> iterator = taskMap.entrySet().iterator();
        // The first entry of the map is checked, so the test passes only if the returned map keeps
        // the service's result order rather than hash order.
        Map.Entry<Task,String> value = iterator.next();
        Task returnedFirstTask = value.getKey();
        
        Task expectedTask = taskService.get("A4644A95-51D4-4B30-A0CE-D567A06B9AA7");
        Assert.assertEquals(expectedTask,returnedFirstTask);
    }
    
    @Test
    public void testGetTaskCount(){
    	Tenant tenant = getSystemTenant();
    	// Expected to agree with the size of the unpaged map in testGetTaskMapOrder for the same
    	// tenant, user and states.
    	long count = taskService.getTasksCount(tenant,tenant.getOwner(), new Task.State[]{Task.State.PENDING,Task.State.FAILURE,Task.State.SUCCESS});
    	Assert.assertEquals(6,count);
    }
    
    @Test
    public void testGetTaskMap() {
        Task testApprovalTask = new Task("TEST_TYPE_1", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(testApprovalTask);
        
        // Looks up one task by uuid within a tenant and returns it as a single-entry map, keyed by
        // the task with its link string as the value.
        Map<Task, String> taskMap = taskService.getTaskMap(tenant, testApprovalTask.getUuid());
        Assert.assertNotNull(taskMap);
        Assert.assertEquals("http://TEST_TYPE_1", taskMap.get(testApprovalTask));
        
        Task financeApprovalTask = new Task("FINANCE_APPROVAL", tenant, user, businessTransaction, Task.State.PENDING,
                authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        taskService.save(financeApprovalTask);
        
        taskMap = taskService.getTaskMap(tenant, financeApprovalTask.getUuid());
        Assert.assertNotNull(taskMap);
        // The map is not null, but the finance approval task maps to null, matching the null link
        // seen in the list-based maps.
        Assert.assertNull(taskMap.get(financeApprovalTask));
    }
    
    @Test(expected = AccessDeniedException.class)
    public void testGetTaskMapPermissionError() {
        User user = userService.get("633a56d4-aeeb-49d4-a97c-c13bdb596dd5");
        // The user is switched before the task is built, so this seeded user also becomes the
        // task's user.
        asUser(user);
        
        Task financeApprovalTask = new Task("FINANCE_APPROVAL", tenant, user, businessTransaction, Task.State.PENDING,
        									authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"), Task.DisplayMode.POPUP);
        // Saved through the DAO so the task exists without passing the service's own permission
        // check; only the read below is under test.
        financeApprovalTask = taskDAO.save(financeApprovalTask);
        
        // this user must not be able to read the task through another tenant
        taskService.getTaskMap(tenantDAO.find("2"), financeApprovalTask.getUuid());
    }
    
    // Drops references to per-test fixtures; setUp rebuilds all of them before the next test.
    @After
    public void tearDown() {
        tenant = null;
        user = null;
        businessTransaction = null;
        action = null;
    }

    @Test
    public void testTerminate() throws NoSuchBusinessTransactionException{
        // The seeded transaction and seeded task are assumed to be linked, since terminating the
        // transaction is expected to change this task's state.
        BusinessTransaction businessTransaction = businessTransactionService.locate(41815l);
        Task task = taskService.get("6866D6BB-46BB-41DA-B2FD-F721FE7B00D9");
        Assert.assertNotNull(task);
        Assert.assertEquals(Task.State.PENDING, task.getState());
        // terminate is called as root; the task must still be PENDING beforehand, otherwise a
        // TERMINATED result would prove nothing.
        asRoot();
        taskService.terminate(businessTransaction);
        task = taskService.get("6866D6BB-46BB-41DA-B2FD-F721FE7B00D9");
        Assert.assertNotNull(task);
        Assert.assertEquals(Task.State.TERMINATED, task.getState());
    }
    
    @Test
    public void testGetDetails() throws Exception{
        // The field is read from the unwrapped target, not the Spring proxy, because the proxy
        // does not carry the service's fields. The original is kept so it can be put back
        // afterwards.
        BusinessTransactionService orignalBusinessTransactionService = (BusinessTransactionService)ReflectionTestUtils.getField(unwrapProxy(taskService), "businessTransactionService");
        Task task = taskService.get("6866D6BB-46BB-41DA-B2FD-F721FE7B00D9");
        Assert.assertNotNull(task);
        BusinessTransactionService businessTransactionService = EasyMock.createMock(BusinessTransactionService.class);
        // The mock allows exactly one call, with this task's transaction, and returns an empty
        // attribute map; verify at the end fails if the call is missing or repeated.
        EasyMock.expect(businessTransactionService.getModelAttributesForDetails(task.getBusinessTransaction())).andReturn(new HashMap<String, Object>()).once();
        EasyMock.replay(businessTransactionService);
        // Replacing the field on the shared singleton bean affects every later test in the
        // context, which is why the original is restored at the end.
        ReflectionTestUtils.setField(unwrapProxy(taskService), "businessTransactionService", businessTransactionService);
        String details = taskService.getDetails(task, task.getTenant().getOwner().getLocale());
        Assert.assertNotNull(details);
        // The expected strings come from the seeded tenant and task data rendered in the owner's
        // locale, not from the mocked attribute map, which is empty.
        Assert.assertTrue(details.contains("2_corporate2"));
        Assert.assertTrue(details.contains("Initial State"));
        Assert.assertTrue(details.contains("New Account"));
        Assert.assertTrue(details.contains("Target State"));
        Assert.assertTrue(details.contains("Active"));
        EasyMock.verify(businessTransactionService);
        // Restores the real service so later tests using the shared bean are not left calling the
        // mock.
        ReflectionTestUtils.setField(unwrapProxy(taskService), "businessTransactionService",   orignalBusinessTransactionService);
    }
}
