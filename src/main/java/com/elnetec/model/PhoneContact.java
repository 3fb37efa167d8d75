/*
 * Holds one immutable phone-book entry, a name and a number, both set once in the constructor
 * exactly as the caller passes them.
 */
package com.elnetec.model;

import java.io.Serializable;

/**
 * A phone-book entry (name and number) as the contact loader reads it. The app keeps the list of
 * them in ElneTecApplication.phoneContacts.
 */
public class PhoneContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String phone;

    public PhoneContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
