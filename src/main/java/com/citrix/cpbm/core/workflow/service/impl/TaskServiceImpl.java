/*
 * Serves workflow tasks to the portal over TaskDAO, limiting each query to a tenant unless the
 * caller belongs to the system tenant. Most list queries also pass the user's authorities so only
 * tasks the user may act on come back. Results go into insertion-ordered maps that pair each task
 * with its type's URL from taskUrls. Completing or terminating a task changes its state and goes
 * through update, which stamps updatedAt. getDetails builds a localised text from the task's
 * transaction, combining its own lines with those from BusinessTransactionService.
 */
package com.citrix.cpbm.core.workflow.service.impl;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.citrix.cpbm.core.workflow.service.TaskService;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.TaskDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.TenantService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operations on tasks, over {@link TaskDAO}; the URL of each task type's page is a setting.
 */
@Transactional
public class TaskServiceImpl implements TaskService {

    /**
     * One shared single-element filter. The array is mutable, so callers of the DAO must not
     * change it.
     */
    private static final Task.State[] PENDING = { Task.State.PENDING };

    @Autowired
    private TaskDAO taskDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private MessageSource messageSource;

    /**
     * Starts empty, so until setTaskUrls is called every URL in a task map is null.
     */
    private Map<String, String> taskUrls = new HashMap<String, String>();

    /**
     * @param taskUrls the URL of the page of each task type that has one
     */
    public void setTaskUrls(Map<String, String> taskUrls) {
        // Replaces the whole map. Types missing from the new map yield null URLs.
        this.taskUrls = taskUrls;
    }

    @Override
    public Task save(Task task) {
        return taskDAO.save(task);
    }

    @Override
    public Task get(String uuid) {
        return taskDAO.findByParam(uuid);
    }

    @Override
    public Task update(Task task) {
        // Each save through update is stamped, which covers completion and termination as well.
        task.setUpdatedAt(dateTimeService.getCurrentDate());
        return taskDAO.save(task);
    }

    @Override
    public List<Task> getPendingTasks(Tenant tenant, int page, int perPage) {
        // Passes no authorities, unlike getTasksMap, so the user's role is not part of the query.
        return taskDAO.findTasks(scope(tenant), null, PENDING, null, page, perPage);
    }

    @Override
    public Map<Task, String> getPendingTasksMap(Tenant tenant, User user, int page, int perPage) {
        return getTasksMap(tenant, user, PENDING, page, perPage);
    }

    @Override
    public Map<Task, String> getTasksMap(Tenant tenant, User user, Task.State[] states, int page, int perPage) {
        // user must not be null, because its authorities are read before the query.
        return toMap(taskDAO.findTasks(scope(tenant), user.getAuthorities(), states, null, page, perPage));
    }

    @Override
    public long getTasksCount(Tenant tenant, User user, Task.State[] states) {
        // Same filters as getTasksMap, so the count matches the rows across its pages.
        return taskDAO.countTasks(scope(tenant), user.getAuthorities(), states);
    }

    @Override
    public Map<Task, String> getTaskMap(Tenant tenant, String uuid) {
        Task task = get(uuid);
        Map<Task, String> map = new LinkedHashMap<Task, String>();
        // A system-tenant caller sees any task. Otherwise the ids must match, and a mismatch or
        // unknown uuid gives an empty map, never null.
        if (task != null && (scope(tenant) == null || task.getTenant().getId().equals(tenant.getId()))) {
            map.put(task, taskUrls.get(task.getType()));
        }
        return map;
    }

    @Override
    public void completeTask(Tenant tenant, User user, String type) {
        // Page 0 with 0 per page requests every matching task, so all pending tasks of that type
        // are completed in one call.
        for (Task task : taskDAO.findTasks(scope(tenant), user.getAuthorities(), PENDING, type, 0, 0)) {
            completeTask(task, Task.State.SUCCESS, user, null);
        }
    }

    @Override
    public Task completeTask(Task task, Task.State state, User user, String memo) {
        // The memo is overwritten, so a null memo clears any earlier note.
        task.setState(state);
        task.setCompletedBy(user);
        task.setMemo(memo);
        return update(task);
    }

    @Override
    public void terminate(BusinessTransaction businessTransaction) {
        // Only PENDING tasks are fetched, so tasks already finished keep their state. updatedBy
        // and completedBy are not set.
        for (Task task : taskDAO.findByBusinessTransaction(businessTransaction, Task.State.PENDING)) {
            task.setState(Task.State.TERMINATED);
            update(task);
        }
    }

    @Override
    public String getDetails(Task task, Locale locale) {
        BusinessTransaction transaction = task.getBusinessTransaction();
        Map<String, Object> details = new LinkedHashMap<String, Object>();
        // The LinkedHashMap keeps the lines in insertion order: tenant first, then the two states,
        // then the subclass attributes. If the tenant is named T1, the first line reads "<tenant
        // label>: T1".
        details.put("task.details.tenant", transaction.getTenant().getName());
        if (transaction instanceof TenantStateChangeTransaction) {
            TenantStateChangeTransaction change = (TenantStateChangeTransaction) transaction;
            details.put("task.details.initialState", stateLabel(change.getTenantInitialState(), locale));
            details.put("task.details.targetState", stateLabel(change.getTenantTargetState(), locale));
        }
        // putAll would overwrite an earlier line that uses the same message key.
        details.putAll(businessTransactionService.getModelAttributesForDetails(transaction));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> detail : details.entrySet()) {
            // Each key is resolved through MessageSource, so a key with no message for the locale
            // makes getMessage throw.
            text.append(messageSource.getMessage(detail.getKey(), null, locale)).append(": ").append(detail.getValue())
                    .append('\n');
        }
        return text.toString();
    }

    private String stateLabel(Tenant.State state, Locale locale) {
        // Builds keys like "tenant.state.<NAME>" from the enum constant's name.
        return messageSource.getMessage("tenant.state." + state, null, locale);
    }

    /**
     * @return the tenant whose tasks a user of this tenant sees, null for every tenant
     */
    private Tenant scope(Tenant tenant) {
        // Returns null for the system tenant, which the DAO and getTaskMap treat as every tenant.
        // Any other tenant is returned unchanged.
        return tenant.getId().equals(tenantService.getSystemTenant().getId()) ? null : tenant;
    }

    /**
     * Keeps the DAO's order by inserting into a LinkedHashMap.
     */
    private Map<Task, String> toMap(List<Task> tasks) {
        Map<Task, String> map = new LinkedHashMap<Task, String>();
        for (Task task : tasks) {
            map.put(task, taskUrls.get(task.getType()));
        }
        return map;
    }
}
