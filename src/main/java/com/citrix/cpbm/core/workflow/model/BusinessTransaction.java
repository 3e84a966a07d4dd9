/*
 * Persists a requested change as one row of the business_transactions table, with each subclass
 * told apart by a discriminator column of at most 64 characters. A transaction begins in NEW. The
 * services then record the uuid of the workflow that runs it, move it through its states, and
 * stamp an end date when it finishes. Two tenant links are kept: the tenant the change concerns,
 * and the discriminator tenant used to pick the workflow.
 */
package com.citrix.cpbm.core.workflow.model;

import com.vmops.model.Tenant;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A change asked of the portal that a workflow carries out; the transaction-workflow map picks the workflow from
 * the transaction and its discriminator tenant.
 */
@Entity
@Table(name = "business_transactions")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(length = 64)
public abstract class BusinessTransaction {

    /**
     * The states of a transaction.
     */
    public enum State {
        /**
         * NEW is the field default below. BusinessTransactionServiceImpl.complete sets SUCCESS,
         * and the other states are left to the workflow code.
         */
        NEW, RUNNING, SUCCESS, FAILURE, ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable, while
     * reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private State state = State.NEW;

    /**
     * The key that BusinessTransactionService.getBusinessTransaction searches by. It is null until
     * a workflow is attached.
     */
    private String workflowId;

    @ManyToOne
    private Tenant tenant;

    /**
     * Separate from tenant, although the TenantStateChangeTransaction constructor sets both to the
     * same tenant.
     */
    @ManyToOne
    private Tenant discriminatorTenant;

    /**
     * Null until BusinessTransactionServiceImpl.complete sets it to the current date from
     * DateTimeService.
     */
    private Date endDate;

    /**
     * Free text, capped by the column at 4000 characters.
     */
    @Column(length = 4000)
    private String memo;

    public Long getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * @return the uuid of the workflow that carries out this transaction
     */
    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public Tenant getDiscriminatorTenant() {
        return discriminatorTenant;
    }

    public void setDiscriminatorTenant(Tenant discriminatorTenant) {
        this.discriminatorTenant = discriminatorTenant;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
