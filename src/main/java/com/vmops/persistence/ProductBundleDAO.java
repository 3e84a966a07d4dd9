/*
 * Persists product bundles using only the generic save and lookup operations.
 */
package com.vmops.persistence;

import com.vmops.model.ProductBundle;

/**
 * Persistence of {@link ProductBundle}.
 */
public class ProductBundleDAO extends GenericDAO<ProductBundle> {

    public ProductBundleDAO() {
        super(ProductBundle.class);
    }
}
