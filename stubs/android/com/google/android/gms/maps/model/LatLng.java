// Stand-in for Google Maps (not served in a form this app can use): a position. It is built from
// the models' BigDecimal coordinates. See README, "Stand-ins".
package com.google.android.gms.maps.model;

import java.math.BigDecimal;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(BigDecimal latitude, BigDecimal longitude) {
        this.latitude = latitude.doubleValue();
        this.longitude = longitude.doubleValue();
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
