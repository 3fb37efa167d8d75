/*
 * Holds one chosen place as immutable, serializable values: a display name, an address and its
 * coordinates, all set once in the constructor.
 */
package com.elnetec.model;

import java.io.Serializable;

/** A picked place: its name, address and coordinates. */
public class PlaceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String address;
    /**
     * The coordinates are stored exactly as given, with no range check.
     */
    private final double latitude;
    private final double longitude;

    public PlaceInfo(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
