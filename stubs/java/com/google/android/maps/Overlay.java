/*
 * Stand-in for Google Maps v1 (com.google.android.maps), Google's map renderer and service, which
 * no registry serves. Only the members the app calls; no tiles are drawn.
 */
package com.google.android.maps;

/** A layer over the map that is told of taps. */
public abstract class Overlay {
    /** @return true when the tap was handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
