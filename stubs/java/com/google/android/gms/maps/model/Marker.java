// Stand-in for Google Maps (not served here): a marker on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOwner owner;
    private LatLng position;
    private String title;

    /** The map that holds a marker; remove() takes the marker off it. */
    public interface MarkerOwner {
        void removeMarker(Marker marker);
    }

    public Marker(MarkerOwner owner, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.owner = owner;
        this.position = options.getPosition();
        // The options' icon is not kept, so a marker here has no image, unlike Google Maps, which
        // draws it.
        this.title = options.getTitle();
    }

    public void remove() {
        owner.removeMarker(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
