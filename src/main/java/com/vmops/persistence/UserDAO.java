package com.vmops.persistence;

import com.vmops.model.User;

/**
 * Persistence of {@link User}.
 */
public class UserDAO extends GenericDAO<User> {

    public UserDAO() {
        super(User.class);
    }
}
