// Stand-in for the Google Maps SDK, which only proxies to Google Play services (not on this host).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
