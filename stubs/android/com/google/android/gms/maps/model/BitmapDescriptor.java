// Stand-in for Google Maps (not served in a form this app can use): a marker's icon.
// See README, "Stand-ins".
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
