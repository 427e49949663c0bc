// Stand-in for the Google Maps SDK: a marker on a map, removable and movable.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private LatLng position;
    private String title;
    private final BitmapDescriptor icon;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        com.google.android.gms.maps.GoogleMap.mainThread();
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The real Google Maps Marker has no getIcon; this stub keeps the icon so it can be read back.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        map.remove(this);
    }
}
