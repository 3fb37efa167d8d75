/*
 * Holds the nearby-people search settings as plain mutable fields with defaults, serializable so
 * the whole configuration can be stored or passed as one value.
 */
package com.elnetec.models;

import java.io.Serializable;

/** The nearby-people search settings: own position, age range, wanted and visible gender. */
public class SearchConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Gender {
        Male, Female, Other
    }

    /**
     * The coordinates are kept as strings and stay empty until a position is set.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * The age range defaults to 18 through 99; the setters do not check that the minimum stays at
     * or below the maximum.
     */
    private int minAge = 18;
    private int maxAge = 99;
    /**
     * Both the wanted gender and the shown gender default to Other.
     */
    private Gender gender = Gender.Other;
    private Gender visibleGender = Gender.Other;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Gender getVisibleGender() {
        return visibleGender;
    }

    public void setVisibleGender(Gender visibleGender) {
        this.visibleGender = visibleGender;
    }
}
