// Stand-in for Google Maps (not served in a form this app can use): the smallest box holding a set
// of positions. See README, "Stand-ins".
package com.google.android.gms.maps.model;

import java.math.BigDecimal;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(
                    new LatLng(BigDecimal.valueOf(south), BigDecimal.valueOf(west)),
                    new LatLng(BigDecimal.valueOf(north), BigDecimal.valueOf(east)));
        }
    }
}
