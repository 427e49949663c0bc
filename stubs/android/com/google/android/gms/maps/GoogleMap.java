// Stand-in for the Google Maps SDK: keeps the markers, polylines and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new com.google.android.gms.maps.model.LatLng(0, 0), 0);

    // Like the real map, it is to be used on the main thread only
    public static void mainThread() {
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper())
            throw new IllegalStateException("Not on the main thread");
    }

    public Marker addMarker(MarkerOptions options) {
        mainThread();
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        mainThread();
        Polyline polyline = new Polyline(options.getPoints(), polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        mainThread();
        cameraPosition = update.apply(cameraPosition);
    }

    /**
     * Moves at once in this stub, while the SDK animates the camera over time, so a test sees the
     * end position immediately.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void clear() {
        mainThread();
        markers.clear();
        polylines.clear();
    }
}
