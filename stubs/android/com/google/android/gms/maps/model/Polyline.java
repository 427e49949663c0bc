// Stand-in for the Google Maps SDK: a line on a map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> map;

    public Polyline(List<LatLng> points, List<Polyline> map) {
        this.points = points;
        this.map = map;
    }

    /**
     * This stub returns its live list, while the real getPoints gives a copy.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    private Object tag;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }
}
