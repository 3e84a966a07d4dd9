/*
 * Persists subscriptions using only the generic save, id and uuid lookups.
 */
package com.vmops.persistence;

import com.vmops.model.Subscription;

/**
 * Persistence of {@link Subscription}.
 */
public class SubscriptionDAO extends GenericDAO<Subscription> {

    public SubscriptionDAO() {
        super(Subscription.class);
    }
}
