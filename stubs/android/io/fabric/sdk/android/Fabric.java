// Stand-in for Fabric (not served here), which starts the Crashlytics kit. See README, "Stand-ins".
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "Started with " + Arrays.toString(kits));
    }
}
