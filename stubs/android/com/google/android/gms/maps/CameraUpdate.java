// Stand-in for Google Maps (not served in a form this app can use): where the camera goes.
// See README, "Stand-ins".
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }

    @Override
    public String toString() {
        return "Camera on " + bounds.southwest + " to " + bounds.northeast;
    }
}
