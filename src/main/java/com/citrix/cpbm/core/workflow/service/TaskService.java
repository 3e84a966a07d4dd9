package com.citrix.cpbm.core.workflow.service;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Operations on tasks. A user may act on a task when it holds the task's actor role; the tasks of the system tenant
 * are those of every tenant. Pages count from 1, and page 0 of 0 tasks is all of them. A task map holds each task
 * with the URL of its type's page, or null, in the order the tasks were made.
 */
public interface TaskService {

    @PreAuthorize("hasPermission(#task, 'write')")
    Task save(Task task);

    Task get(String uuid);

    /**
     * Saves a changed task, noting when it changed.
     */
    Task update(Task task);

    /**
     * @return the tenant's pending tasks
     */
    List<Task> getPendingTasks(Tenant tenant, int page, int perPage);

    /**
     * @return the tenant's pending tasks the user may act on
     */
    Map<Task, String> getPendingTasksMap(Tenant tenant, User user, int page, int perPage);

    /**
     * @param states the states, null for all
     * @return the tenant's tasks in those states the user may act on
     */
    Map<Task, String> getTasksMap(Tenant tenant, User user, Task.State[] states, int page, int perPage);

    /**
     * @return how many tasks {@link #getTasksMap} gives on all pages
     */
    long getTasksCount(Tenant tenant, User user, Task.State[] states);

    /**
     * @return the tenant's task of that uuid, if any
     */
    @PreAuthorize("hasPermission(#tenant, 'read')")
    Map<Task, String> getTaskMap(Tenant tenant, String uuid);

    /**
     * Completes with success the tenant's pending tasks of that type the user may act on.
     */
    void completeTask(Tenant tenant, User user, String type);

    Task completeTask(Task task, Task.State state, User user, String memo);

    /**
     * Terminates the pending tasks of a transaction.
     */
    void terminate(BusinessTransaction businessTransaction);

    /**
     * @return the details of the task's transaction, in the locale
     */
    String getDetails(Task task, Locale locale);
}
