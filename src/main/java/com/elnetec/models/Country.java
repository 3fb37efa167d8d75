/*
 * Holds one immutable country entry for the phone-number picker: its code, its name and its dial
 * code.
 */
package com.elnetec.models;

import java.io.Serializable;

/**
 * A country of the phone-number picker: its ISO 3166 code, its name and its international dial
 * code (with the leading '+').
 */
public class Country implements Serializable {

    private final String code;
    private final String name;
    private final String dialCode;

    public Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    @Override
    public String toString() {
        // Shows the name followed by the dial code in parentheses, for example "France (+33)".
        return name + " (" + dialCode + ")";
    }
}
