/*
 * At application start, before any screen, sets up Joda-Time's Android time-zone data, the Iconify
 * Material Community icon font, and Fabric with Crashlytics, which Helpers.reportError uses.
 */
package io.pelveria.linki;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;

import io.fabric.sdk.android.Fabric;

import net.danlew.android.joda.JodaTimeAndroid;

public final class LinkiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Joda Time
        JodaTimeAndroid.init(this);

        // Iconify
        Iconify.with(new MaterialCommunityModule());

        // Fabric (Crashlytics)
        Fabric.with(this, new Crashlytics());

    }

}
