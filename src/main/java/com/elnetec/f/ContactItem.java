/*
 * Holds one phone number of an address-book contact as an immutable, serializable value with its
 * contact id and display name.
 */
package com.elnetec.f;

import java.io.Serializable;

/**
 * One phone number of a contact in the phone's address book.
 */
public class ContactItem implements Serializable {
    /**
     * All three fields are final and set only by the constructor.
     */
    private final String id;
    private final String name;
    private final String phone;

    public ContactItem(String id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
