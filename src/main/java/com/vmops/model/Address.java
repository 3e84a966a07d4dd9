/*
 * An embeddable postal address with no setters; JPA uses the no-argument constructor, and the
 * three-argument one sets every field.
 */
package com.vmops.model;

import javax.persistence.Embeddable;

/**
 * A postal address.
 */
@Embeddable
public class Address {

    private String street;

    private String city;

    private String country;

    public Address() {
    }

    public Address(String street, String city, String country) {
        this.street = street;
        this.city = city;
        this.country = country;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
