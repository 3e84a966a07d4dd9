/*
 * Reads users by uuid and saves them through the user DAO. Saving inserts a new user or updates a
 * known one.
 */
package com.vmops.service;

import com.vmops.model.User;
import com.vmops.persistence.UserDAO;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Operations on users.
 */
public class UserService {

    @Autowired
    private UserDAO userDAO;

    public User get(String uuid) {
        return userDAO.findByParam(uuid);
    }

    public User save(User user) {
        return userDAO.save(user);
    }
}
