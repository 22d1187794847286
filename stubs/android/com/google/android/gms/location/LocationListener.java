// Stand-in for Google Play Services' fused location (not served in a form this app can use).
// See README, "Stand-ins".
package com.google.android.gms.location;

public interface LocationListener {
    void onLocationChanged(android.location.Location location);
}
