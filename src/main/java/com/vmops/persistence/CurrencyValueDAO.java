/*
 * Looks up the single currency value by currency code. It returns null when none matches, and
 * Hibernate rejects several matches.
 */
package com.vmops.persistence;

import com.vmops.model.CurrencyValue;

/**
 * Persistence of {@link CurrencyValue}.
 */
public class CurrencyValueDAO extends GenericDAO<CurrencyValue> {

    public CurrencyValueDAO() {
        super(CurrencyValue.class);
    }

    public CurrencyValue findByCurrencyCode(String currencyCode) {
        return findUnique("currencyCode", currencyCode);
    }
}
