/*
 * Persistent user, stored in the users table, that belongs to one tenant and holds a set of
 * authorities linked through the user_authorities join table. The constructor sets only the
 * username, e-mail and tenant. E-mail verification and title change through setters, while locale
 * has none.
 */
package com.vmops.model;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A user of a tenant, with the authorities it holds.
 */
@Entity
@Table(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String uuid = UUID.randomUUID().toString();

    private String username;

    private String email;

    private boolean emailVerified;

    private String title;

    private Locale locale;

    @ManyToOne
    private Tenant tenant;

    /**
     * getAuthorities returns this live set, so adding or removing authorities there changes the
     * links saved with the user.
     */
    @ManyToMany
    @JoinTable(name = "user_authorities", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "authority_id"))
    private Set<Authority> authorities = new HashSet<Authority>();

    public User() {
    }

    /**
     * Subscription copies this tenant when it is constructed, so set the tenant before creating
     * subscriptions for the user.
     */
    public User(String username, String email, Tenant tenant) {
        this.username = username;
        this.email = email;
        this.tenant = tenant;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Locale getLocale() {
        return locale;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public Set<Authority> getAuthorities() {
        return authorities;
    }
}
