/*
 * Stand-in for Google Maps v1 (com.google.android.maps), Google's map renderer and service, which
 * no registry serves. Only the members the app calls; no tiles are drawn.
 */
package com.google.android.maps;

/** Moves the map; without tiles there is nothing to move. */
public class MapController {
    public void animateTo(GeoPoint point) {
    }
}
