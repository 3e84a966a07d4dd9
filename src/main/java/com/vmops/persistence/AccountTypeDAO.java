package com.vmops.persistence;

import com.vmops.model.AccountType;

/**
 * Persistence of {@link AccountType}.
 */
public class AccountTypeDAO extends GenericDAO<AccountType> {

    public AccountTypeDAO() {
        super(AccountType.class);
    }

    /**
     * @return the account type given to self-registered tenants
     */
    public AccountType getDefaultRegistrationAccountType() {
        return findUnique("defaultRegistration", true);
    }

    /**
     * @return the account type given to trial tenants
     */
    public AccountType getTrialAccountType() {
        return findUnique("trial", true);
    }

    public AccountType getAccountTypeByName(String name) {
        return findUnique("name", name);
    }
}
