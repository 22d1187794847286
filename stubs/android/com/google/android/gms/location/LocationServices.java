// Stand-in for Google Play Services' fused location (not served in a form this app can use).
// See README, "Stand-ins".
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
