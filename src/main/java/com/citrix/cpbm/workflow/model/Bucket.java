package com.citrix.cpbm.workflow.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * The place of an activity in its workflow: the activities of a bucket run side by side, and the buckets one after
 * another in their order.
 */
@Embeddable
public class Bucket {

    @Column(name = "bucket_order")
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
