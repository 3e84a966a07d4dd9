/*
 * Persists one unit of work that a workflow activity creates and then polls. Each task gets a
 * random uuid and a creation time when constructed. Activities build it as PENDING through the
 * full constructor, and TaskServiceImpl later moves it to SUCCESS, FAILURE or TERMINATED.
 * TaskServiceImpl also stamps updatedAt and records who completed it. The type string selects the
 * task's page URL in TaskServiceImpl and names the task in reminder e-mails.
 */
package com.citrix.cpbm.core.workflow.model;

import com.vmops.model.Authority;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.apache.commons.lang.time.DateUtils;

/**
 * A piece of work a workflow activity waits for: a user holding the actor role completes it.
 */
@Entity
public class Task {

    /**
     * The states of a task.
     */
    public enum State {
        /**
         * Activities waiting on a task treat SUCCESS as done and PENDING as still waiting, and
         * treat every other state as failure.
         */
        PENDING, SUCCESS, FAILURE, TERMINATED
    }

    /**
     * How the portal shows a task: in a popup, or by navigating to its page.
     */
    public enum DisplayMode {
        POPUP, NAVIGATE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Generated per instance, so a loaded entity keeps its stored value. TaskService.get looks
     * tasks up by it.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Values used in this code are "CC_INFO" and "TENANT_ADMIN_APPROVAL". The type is also the key
     * into TaskServiceImpl's URL map.
     */
    private String type;

    @ManyToOne
    private Tenant tenant;

    @ManyToOne
    private User user;

    @ManyToOne
    private BusinessTransaction businessTransaction;

    @Enumerated(EnumType.STRING)
    private State state;

    /**
     * TaskServiceImpl passes the user's authorities to the DAO alongside this role to decide which
     * tasks a user may act on.
     */
    @ManyToOne
    private Authority actorRole;

    @Enumerated(EnumType.STRING)
    private DisplayMode displayMode;

    /** When the task was made, to the second, as the portal shows and stores it. */
    private Date createdAt = DateUtils.truncate(new Date(), Calendar.SECOND);

    /**
     * Null until TaskServiceImpl.update first saves the task through it.
     */
    private Date updatedAt;

    @ManyToOne
    private User updatedBy;

    /**
     * Set by TaskServiceImpl.completeTask. Terminating a task leaves it untouched.
     */
    @ManyToOne
    private User completedBy;

    @Column(length = 4000)
    private String memo;

    /**
     * Needed by JPA. It leaves state, type and the links null.
     */
    public Task() {
    }

    /**
     * Fills every caller-chosen field. uuid and createdAt come from the field initialisers, so two
     * tasks built in the same second share createdAt.
     */
    public Task(String type, Tenant tenant, User user, BusinessTransaction businessTransaction, State state,
            Authority actorRole, DisplayMode displayMode) {
        this.type = type;
        this.tenant = tenant;
        this.user = user;
        this.businessTransaction = businessTransaction;
        this.state = state;
        this.actorRole = actorRole;
        this.displayMode = displayMode;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getType() {
        return type;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public User getUser() {
        return user;
    }

    public BusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Authority getActorRole() {
        return actorRole;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    public User getCompletedBy() {
        return completedBy;
    }

    public void setCompletedBy(User completedBy) {
        this.completedBy = completedBy;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
