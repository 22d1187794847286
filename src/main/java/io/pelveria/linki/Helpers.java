/*
 * Static utilities shared by the app's screens: country detection from the SIM or network, JSON
 * parsing through one cached Gson set up for Joda date and time-zone types, Joda date, time and
 * period formatting, URL and map-image URL building, distance text, logging and Crashlytics error
 * reporting, HTML parsing across Android versions, and location permission and settings checks.
 * The only state kept is the cached Gson in _gson, which jsonToMap reaches through getGson. Error
 * reporting writes to the log before sending to Crashlytics. The alert shown when GPS is off comes
 * from DialogService.
 */
package io.pelveria.linki;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import io.pelveria.linki.networking.DateTimeDeserializer;
import io.pelveria.linki.networking.TimeZoneDeserializer;
import io.pelveria.linki.service.DialogService;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public final class Helpers {

    private final static String tag = "Helpers";

    private static transient Gson _gson;



    /**
     * Starts from "US" and replaces it with the SIM's ISO country when that is exactly two
     * letters. Otherwise, on phones that are not CDMA, it uses the network's ISO country under the
     * same two-letter rule. Results are upper-cased, so "gb" becomes "GB". Any exception, such as
     * a missing telephony service, leaves "US".
     */
    public static String getUserCountry(Context context) {
        String country = "US";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = manager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                country = simCountry.toUpperCase(Locale.US);
            } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = manager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return country;
    }

    /**
     * Parses through the shared Gson with Object as the target, and Gson turns a top-level JSON
     * object into a LinkedTreeMap, which this cast relies on. Other JSON, such as an array, is not
     * a map, and the cast throws.
     */
    public static LinkedTreeMap<String, String> jsonToMap(String jsonStr) {
        return (LinkedTreeMap<String, String>) getGson().fromJson(jsonStr, Object.class);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is false before the pattern runs; otherwise the whole text must
        // match Android's email pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Builds a plain-text send intent without starting it. The recipient goes in a one-element
     * array because EXTRA_EMAIL takes a String array.
     */
    public static Intent composeEmail(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Built on the first call and cached in _gson for every later call, so all parsing shares one
     * instance with the two Joda adapters registered.
     */
    public static Gson getGson() {
        if (_gson != null) {
            return _gson;
        }

        // Json Serialisation
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DateTimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        _gson = gsonBuilder.create();
        return _gson;
    }

    public static String dateToDayShort(DateTime dateTime) {
        // Pattern E prints the abbreviated weekday name in the default locale, in the zone carried
        // by the DateTime itself.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("E");
        return formatter.print(dateTime);
    }

    public static String dateToDayAndMonthShort(DateTime dateTime, DateTimeZone timeZone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMM");
        // withZone converts the instant into the given zone first, so the day and month shown are
        // those of that zone, not the zone stored on the DateTime.
        return formatter.withZone(timeZone).print(dateTime);
    }

    public static String dateToTime(DateTime date, DateTimeZone timeZone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a");
        // Uses a 12-hour clock with an AM/PM marker, shown in the given zone. The h field has no
        // leading zero, so nine in the morning prints as 9:00 AM.
        return formatter.withZone(timeZone).print(date);
    }

    public static DateTime dateStartOfToday() {
        // Returns midnight of the current day in the default time zone. When a zone change skips
        // midnight, withTimeAtStartOfDay takes the first valid instant of the day instead.
        return (new DateTime()).withTimeAtStartOfDay();
    }

    public static String encodeForUrl(String urlStr) {
        String encoded = null;
        try {
            // Uses form encoding: spaces become "+" and reserved characters become percent
            // escapes, so "a b&c" gives "a+b%26c". If UTF-8 were unsupported, the error is logged
            // and null is returned.
            encoded = URLEncoder.encode(urlStr, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            Helpers.log(Log.ERROR, Helpers.tag, "Tried to encode url " + urlStr + " as utf-8 but got 'UnsupportedEncodingException");
            ex.printStackTrace();
        }
        return encoded;
    }

    public static String dateHumanReadable(DateTime dateTime) {
        // Unlike the zone-taking variants above, this method and timeHumanReadable print in the
        // zone already on the DateTime.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMMM, y");
        return formatter.print(dateTime);
    }

    public static String timeHumanReadable(DateTime dateTime) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a");
        return formatter.print(dateTime);
    }

    public static String dateToIso8601(DateTime dateTime) {
        DateTimeFormatter formatter = getIso8601Formatter();
        return formatter.print(dateTime);
    }

    public static List<String> intListToStringList(List<Integer> ints) {
        List<String> strings = new ArrayList<>();
        for (Integer i : ints) {
            strings.add(Integer.toString(i));
        }
        return strings;
    }

    /**
     * An empty list gives an empty string; ["a", "b", "c"] joined with ", " gives "a, b, c".
     */
    public static String join(List<String> strings, String glue) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < strings.size(); ++i) {
            sb.append(strings.get(i));
            if (i != strings.size() - 1) { // Don't append the glue if it's the last item
                sb.append(glue);
            }
        }

        return sb.toString();
    }

    public static Location locationFromLatLng(BigDecimal lat, BigDecimal lng) {
        // The provider name is only a label on the Location. The BigDecimal coordinates are
        // converted to double, so digits beyond double precision are lost.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng.doubleValue());
        location.setLatitude(lat.doubleValue());
        return location;
    }

    public static DateTimeFormatter getIso8601Formatter() {
        // A new formatter is built on each call. The output has three millisecond digits, and Z
        // prints the offset as sign, hours and minutes without a colon, such as +0200.
        return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public static Bundle hashMapToBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Every entry becomes a string extra under the same key.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static Period periodFromMinutes(int minutes) {
        int hours = 0;

        // Moves whole hours out of the minutes, so 135 minutes ends as Period(2, 15, 0, 0).
        // Negative input skips the loop and stays as negative minutes.
        while (minutes >= 60) {
            ++hours;
            minutes -= 60;
        }

        return new Period(hours, minutes, 0, 0);
    }

    public static String periodHumanReadable(Period period) {
        // Zero fields are left out, so 90 minutes from periodFromMinutes prints "1 hour 30
        // minutes". The day and hour suffixes end with a space for the next field, so a result
        // ending in hours keeps that trailing space.
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays().appendSuffix(" day ", " days ")
                .appendHours().appendSuffix(" hour ", " hours ")
                .appendMinutes().appendSuffix(" minute", " minutes")
                .printZeroNever()
                .toFormatter();
        return formatter.print(period);
    }

    public static String googleMapsStaticImageUrl(BigDecimal lat, BigDecimal lng,
                                                  double width, double height, int zoom, String apiKey) {
        // The size sent is capped at 640 pixels per side. When the larger side exceeds the cap,
        // that side becomes 640, the other keeps the aspect ratio, and scale 2 is requested.
        int maxSize = 640;
        int scaleSize = 1;
        double imageRatio = height / width;

        // Width 1080 and height 720 take the second branch: ratio 0.667, width 640, height 426
        // after truncation, scale 2. Height 1000 and width 500 give 320x640. Equal sides over 640
        // take this first branch, and sizes with both sides up to 640 pass through with scale 1.
        if (height > maxSize && height >= width) {
            height = maxSize;
            width = maxSize / imageRatio;
            scaleSize = 2; // double the density because we are stretching it
        } else if (width > maxSize && width > height) {
            width = maxSize;
            height = maxSize * imageRatio;
            scaleSize = 2; // double the density because we are stretching it
        }

        String url = "https://maps.googleapis.com/maps/api/staticmap?";
        // The BigDecimal values are inserted in their toString form, and the same point is used as
        // both centre and marker.
        url += String.format("center=%s,%s", lat, lng);
        url += String.format("&zoom=%s", zoom);
        // The int casts truncate fractional pixel sizes.
        url += String.format("&size=%sx%s", (int) width, (int) height);
        url += String.format("&markers=%s,%s", lat, lng);
        url += String.format("&scale=%s", scaleSize);
        url += "&style=feature:all|element:labels|visibility:off"; // hide text labels
        url += String.format("&key=%s", apiKey);
        return url;
    }

    public static String distanceHumanReadable(float distanceMeters) {
        // Values below 1000 print as rounded metres, and 999.6 prints "1000m" because the check
        // uses the unrounded value. From 1000 up, the rounded metres are divided as integers, so
        // 1500 and 1999 both print "1km".
        if (distanceMeters < 1000) {
            return Integer.toString(Math.round(distanceMeters)) + "m";
        }
        return Integer.toString(Math.round(distanceMeters) / 1000) + "km";
    }

    public static String timeAgo(DateTime dateTime) {
        DateTime now = new DateTime();
        // The period runs from the given time to now with the standard field set. Seconds and
        // milliseconds are part of the period but are never printed.
        Period period = new Period(dateTime, now);
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .printZeroNever()
                .appendYears().appendSuffix(" year ", " years ")
                .appendMonths().appendSuffix(" month ", " months ")
                .appendWeeks().appendSuffix(" week ", " weeks ")
                .appendDays().appendSuffix(" day ", " days ")
                .appendHours().appendSuffix(" hour ", " hours ")
                .appendMinutes().appendSuffix(" minute ", " minutes ")
                .toFormatter();

        String result = formatter.print(period);

        if (result == null || result.isEmpty()) {
            return "Just now";
        }

        // Each suffix ends with a space, so the text is trimmed before " ago" is added; 1 hour and
        // 5 minutes gives "1 hour 5 minutes ago".
        return result.trim() + " ago";
    }

    /**
     * A wrapper for Log.println
     * @param logLevel
     * @param tag
     * @param message
     */
    public static void log(int logLevel, String tag, String message) {
        Log.println(logLevel, tag, message);
    }


    public static void reportErrorShowGenericErrorAlert(Context context, Exception exception) {
        // Log it to Crashlytics
        Helpers.reportError(exception);

        // Show the generic error alert
        DialogService.showGenericErrorAlert(context);
    }

    public static void reportError(Exception exception) {
        // Log.println throws on a null message, so one is logged as "null".
        Helpers.log(Log.ERROR, "", String.valueOf(exception.getLocalizedMessage()));
        // Relies on Fabric having been started with Crashlytics in LinkiApplication.onCreate.
        Crashlytics.logException(exception);
    }

    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // We are using this flag to give a consistent behaviour
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static Boolean hasLocationPermission(Activity activity) {
        // Checks only fine location, and the result is boxed into a Boolean.
        int permissionResult = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
        return (permissionResult == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestLocationPermission(Activity activity, int requestId) {
        // The user's answer arrives in the activity's onRequestPermissionsResult, with requestId
        // as the request code.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, requestId);
    }

    public static boolean areLocationServicesEnabled(Activity activity) {
        boolean isEnabled = true;
        // From KitKat on, the single location-mode setting is read. Any mode other than off, such
        // as battery saving, counts as enabled, and a missing setting counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);

                if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                    isEnabled = false;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                isEnabled = false;
            }

        } else {
            // the string is one of the various types of providers parted by a ','
            String locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            // Older versions list the allowed providers instead, and a null or empty list counts
            // as disabled.
            if (TextUtils.isEmpty(locationProviders)) {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    public static void openSettingsAtLocationServices(Activity activity) {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a network-only location mode still shows the
        // dialog. Nothing happens when GPS is on.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            DialogService.showDangerAlert(activity,
                    activity.getResources().getString(R.string.meeting_alert_location_disabled_title),
                    activity.getResources().getString(R.string.meeting_alert_location_disabled_body),
                    R.string.meeting_alert_location_disabled_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The location settings screen opens only when the dialog button is
                            // pressed.
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }
            );
        }
    }

}
