/*
 * Runs as a bound foreground service that follows the device location while meetings are being
 * tracked. Clients bind through TrackingServiceBinder and change the tracked list with addMeeting,
 * removeMeeting or updateMeetingsToTrack. Each change goes through startStopTracking, which
 * requests fused location updates when the list becomes non-empty and removes them when it
 * empties. Every fix is uploaded for each tracked meeting, drops meetings that were reached within
 * 100 m or are more than an hour past their time, and picks an update interval from the distance
 * to the closest meeting. The active flag, the accuracy tier, activity and googleApiClient are
 * static, so all instances share them; activity backs the permission checks and googleApiClient
 * backs the update requests.
 */
package io.pelveria.linki.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArraySet;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Response;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.activity.SplashActivity;
import io.pelveria.linki.model.Meeting;
import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.networking.ResponseStatusCodeHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public final class TrackingService extends Service implements LocationListener {

    /**
     * Handed to bound clients by onBind; getService returns the running instance itself, so
     * clients call its public methods directly.
     */
    public class TrackingServiceBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    // within 100m => arrived
    private static final int MIN_DISTANCE_FOR_ARRIVAL_IN_METERS = 100;

    // 1h after meeting too late stop tracking
    private static final int MIN_HOURS_FOR_MISSED_MEETING = 1;

    /**
     * Request code that the Play Services error dialog reports back, with its result, to the
     * activity that showed it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 2;

    /**
     * Request code for the runtime location permission prompt that startTracking opens.
     */
    private static final int REQUEST_FINE_LOCATION_REQUEST_IDENTIFIER = 1;

    /**
     * Id for startForeground; Android requires it to be non-zero, and reusing it replaces the
     * notification already shown.
     */
    private static final int TRACKING_SERVICE_FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * Static, so it outlives any one service instance; it is the context for permission checks,
     * the location settings screen and every network request the service builds.
     */
    public static Activity activity = null;

    private static final int MILLIS_PER_MINUTE = 60 * 1000;
    private static final int MILLIS_PER_SECOND = 1000;

    private static final int TEN_SECONDS_IN_MILLIS = MILLIS_PER_SECOND * 10;
    private static final int FIVE_SECONDS_IN_MILLIS = MILLIS_PER_SECOND * 5;

    private final IBinder binder = new TrackingServiceBinder();

    private static final String tag = "TrackingService";

    // 1 - max accuracy
    // 2 - medium accuracy
    // 3 - medium accuracy
    // 4 - low accuracy
    private static int currentAccuracySettings = 1;

    /**
     * Static counter: across all instances in the process, the permission prompt is shown at most
     * requestPermissionShowMax times, here twice, and after that startTracking only logs.
     */
    private static int requestPermissionShowCount = 0;
    private static int requestPermissionShowMax = 2;

    /**
     * True only while location updates are requested; startTracking, stopTracking and
     * restartTracking all test it first, so repeated calls have no effect.
     */
    private static Boolean active = false;


    public static GoogleApiClient googleApiClient = null;

    /**
     * Describes the next registration; replacing it does not change running updates until
     * restartTracking registers again.
     */
    LocationRequest locationRequest = null;

    Location latestLocation = null;

    /**
     * Kept free of duplicates by contains checks that rely on Meeting.equals; once it is empty,
     * tracking stops.
     */
    private ArrayList<Meeting> meetingsToTrack = new ArrayList<>();

    public TrackingService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Starts at a 10s interval and 5s fastest with high accuracy, and resets the shared tier
        // to 1.
        locationRequest = createLocationRequest();
    }

    @Override
    public void onDestroy() {
        // Unbound by every client: updates and the notification go, and active is cleared so a
        // new instance registers again.
        stopTracking();
        super.onDestroy();
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the resolution
     * dialog when the error is user-resolvable, or a plain alert when it is not, and returns false
     * in both cases.
     */
    public static boolean isGooglePlayServicesAvailableAndShowDialog(Activity activity) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(activity);

        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                DialogService.showDangerAlert(activity, "Google Play Services Required", "Sorry but Google Play Services is required for Linki to run properly, and it doesn't seem to be available on your device.");
            }
            return false;
        }
        return true;
    }

    /**
     * Adds the meeting once, then starts tracking if it is the first one; adding to a tracker that
     * is already running does not rebuild the notification text.
     */
    public void addMeeting(Meeting meeting) {
        if (!meetingsToTrack.contains(meeting)) {
            meetingsToTrack.add(meeting);
        }

        startStopTracking();
    }

    /**
     * Removing the last meeting stops updates and drops the notification through
     * startStopTracking.
     */
    public void removeMeeting(Meeting meeting) {
        if (meetingsToTrack.contains(meeting)) {
            meetingsToTrack.remove(meetingsToTrack.indexOf(meeting));
        }

        startStopTracking();
    }

    /**
     * Makes the tracked list match newMeetingsToTrack while keeping the objects already held for
     * meetings still present. For example, tracked [A, B] with new [B, C] drops A and adds C; if
     * tracking is active, restartTracking then rebuilds the notification so it names C's owner.
     */
    public void updateMeetingsToTrack(List<Meeting> newMeetingsToTrack) {
        // remove old elements
        Iterator<Meeting> iterator = meetingsToTrack.iterator();
        while (iterator.hasNext()) {
            Meeting meeting = iterator.next();
            if (! newMeetingsToTrack.contains(meeting)) {
                iterator.remove();
            }
        }

        // add new elements
        Boolean newMeetingAdded = false;
        for (Meeting meeting : newMeetingsToTrack) {
            if (! meetingsToTrack.contains(meeting)) {
                meetingsToTrack.add(meeting);
                newMeetingAdded = true;
            }
        }

        // start/restart/stop tracking
        if (newMeetingAdded && active) {
            restartTracking();
        } else {
            startStopTracking();
        }

    }

    /**
     * Acts only on a change of state: a non-empty list while inactive starts tracking, and an
     * empty list while active stops it; every other case leaves updates as they are.
     */
    private void startStopTracking() {
        if (meetingsToTrack.size() > 0 && !active) {
            Helpers.log(Log.INFO, tag, "Starting location tracking...");
            startTracking();
        } else if (meetingsToTrack.size() == 0 && active) {
            Helpers.log(Log.INFO, tag, "Stopping location tracking.");
            stopTracking();
        }
    }

    /**
     * Registers only when the permission is granted and location services are on. In either
     * failure case active stays false, so the next add or update tries again.
     */
    @SuppressWarnings({"MissingPermission"})
    public void startTracking() {
        if (!active) {
            if (!Helpers.hasLocationPermission(activity)) {

                if (requestPermissionShowCount < requestPermissionShowMax) {
                    Helpers.requestLocationPermission(activity, REQUEST_FINE_LOCATION_REQUEST_IDENTIFIER);
                    ++requestPermissionShowCount;
                }

                Helpers.log(Log.ERROR, tag, "Location permission denied.");

            } else if (!Helpers.areLocationServicesEnabled(activity)) {
                Helpers.openSettingsAtLocationServices(activity);
                Helpers.log(Log.ERROR, tag, "Location services are disabled.");
            } else {

                makeServiceForeground();
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                active = true;
            }
        }
    }

    /**
     * This is how a new locationRequest takes effect. Only running tracking is restarted. If
     * startTracking fails, for example when permission is gone, tracking stays off and its
     * notification is removed.
     */
    private void restartTracking() {
        if (active) {
            Helpers.log(Log.INFO, tag, "Restarting location tracking...");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            // Cleared first because startTracking returns at once while active is true.
            active = false;
            startTracking();
            if (!active) {
                stopForeground(true);
            }
        }
    }

    /**
     * Does nothing unless active. The notification is removed first; active is cleared together
     * with removing updates, which happens only while googleApiClient is set.
     */
    private void stopTracking() {
        if (active) {
            stopForeground(true);
            if (googleApiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                active = false;
            }
        }
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground; tapping it opens
     * SplashActivity.
     */
    private void makeServiceForeground() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The set drops repeated owner names, so owners X, Y, X show up as two names joined by a
        // comma.
        ArraySet<String> namesSet = new ArraySet<>();
        for (Meeting meeting : meetingsToTrack) {
            namesSet.add(meeting.getOwner().fullName());
        }
        String names = Helpers.join(new ArrayList<>(namesSet), ", ");

        // The joined names fill the placeholder in the tracking_service_foreground_text resource.
        CharSequence notificationText = getResources().getString(R.string.tracking_service_foreground_text, names);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.tracking_service_foreground_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationText))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string.tracking_service_foreground_ticker))
                .build();

        startForeground(TRACKING_SERVICE_FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * Runs for every fix. For each tracked meeting it builds a location upload and checks arrival
     * or expiry, then retunes the update interval from the remaining meetings.
     */
    @Override
    public void onLocationChanged(Location location) {
        Helpers.log(Log.INFO, tag, "Got new location: " + location.getLongitude() + ":" + location.getLatitude());

        // iterate over a copy, meetings may be removed while checking them
        for (final Meeting meeting : new ArrayList<>(meetingsToTrack)) {
            NetworkRequest req = LocationService.create(activity, meeting, location, new ObjectResponseHandler<io.pelveria.linki.model.Location, String, String>() {
                @Override
                public void onSuccess(io.pelveria.linki.model.Location obj) {
                    Helpers.log(Log.INFO, tag, "Location created for " + meeting);
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.log(Log.ERROR, tag, "Got bad request while trying to create a location for meeting " + meeting);
                }

                @Override
                public void onNotFound(String response) {
                    Helpers.log(Log.ERROR, tag, "Got not found while trying to create a location for meeting " + meeting);

                    // remove the meeting because seems like it's gone
                    removeMeeting(meeting);
                }
            });

            // A 405 reply is handled like a 404 and also drops the meeting, which stops tracking
            // if it was the last one.
            req.on405 = new ResponseStatusCodeHandler() {
                @Override
                public void handle(NetworkRequest request, Response<String> responseBody) {
                    // remove the meeting because seems like it's gone
                    removeMeeting(meeting);
                }
            };

            // With both overlay and alerts off, a failed upload shows nothing to the user and is
            // at most logged by the handlers above.
            req.shouldShowLoadingOverlay = false;
            req.shouldShowAlerts = false;

            // Meetings that were reached or expired are removed here, before
            // updateTrackingIntervalAndAccuracy measures distances.
            checkShouldStopTracking(meeting, location);
        }

        updateTrackingIntervalAndAccuracy(location);

        latestLocation = location;
    }

    /**
     * Picks one of four tiers from the closest tracked meeting. For example, a closest meeting
     * 3,200 m away gives tier 2: a 30 s interval, 10 s fastest and balanced power. With no
     * meetings left, the distance stays -1, which falls into tier 1.
     */
    private void updateTrackingIntervalAndAccuracy(Location location) {
        float metersFromClosestMeeting = -1;
        for (Meeting meeting : meetingsToTrack) {
            float distance = meeting.getLocation().distanceTo(location);
            if (metersFromClosestMeeting == -1 || metersFromClosestMeeting > distance) {
                metersFromClosestMeeting = distance;
            }
        }

        int newAccuracySetting;

        // <1k => every 10s, high accuracy
        if (metersFromClosestMeeting < 1_000) {
            locationRequest = createLocationRequest(
                    MILLIS_PER_SECOND * 10,
                    MILLIS_PER_SECOND * 5,
                    LocationRequest.PRIORITY_HIGH_ACCURACY
            );
            newAccuracySetting = 1;
        // <5k => every 30s, medium accuracy
        } else if (metersFromClosestMeeting < 5_000) {
            locationRequest = createLocationRequest(
                    MILLIS_PER_SECOND * 30,
                    MILLIS_PER_SECOND * 10,
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            );
            newAccuracySetting = 2;
        // <10k => every 1m, medium accuracy
        } else if (metersFromClosestMeeting < 10_000) {
            locationRequest = createLocationRequest(
                    MILLIS_PER_SECOND * 60,
                    MILLIS_PER_SECOND * 20,
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            );
            newAccuracySetting = 3;
        // else => every 3m, medium accuracy
        } else {
            locationRequest = createLocationRequest(
                    MILLIS_PER_SECOND * 180,
                    MILLIS_PER_SECOND * 30,
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            );
            newAccuracySetting = 4;
        }

        // locationRequest is rebuilt on every fix, but it is registered only here, when the tier
        // changes. While inactive, restartTracking does nothing, and the new request waits for the
        // next startTracking.
        if (TrackingService.currentAccuracySettings != newAccuracySetting) {
            Helpers.log(Log.INFO, tag, "Got new accuracy level: " + Integer.toString(newAccuracySetting));
            TrackingService.currentAccuracySettings = newAccuracySetting;
            restartTracking();
        }
    }

    /**
     * Within 100 m, the meeting is marked Arrived on the server and removed from tracking at once,
     * without waiting for the reply. Otherwise it is removed once its time plus one hour lies in
     * the past.
     */
    private void checkShouldStopTracking(final Meeting meeting, final Location location) {
        if (meeting.getLocation().distanceTo(location) < MIN_DISTANCE_FOR_ARRIVAL_IN_METERS) {
            // mark meeting as arrived
            JsonObject data = new JsonObject();
            data.addProperty("state", "Arrived");
            NetworkRequest req = MeetingService.patch(activity, meeting.getId(), data, new ObjectResponseHandler<Meeting, String, String>() {
                @Override
                public void onSuccess(Meeting meetingUpdated) {
                    Helpers.log(Log.INFO, tag, "Marked meeting " + meeting.getId() + " as arrived because within " + MIN_DISTANCE_FOR_ARRIVAL_IN_METERS + " meters");
                    AnalyticsService.logMeetingArrived(meetingUpdated);
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.log(Log.ERROR, tag, "Bad request while trying to mark " + meeting + " as arrived");
                }

                @Override
                public void onNotFound(String response) {
                    // Remove the meeting from local meetings because meeting not found on server.
                    removeMeeting(meeting);
                }
            });

            req.shouldShowLoadingOverlay = false;
            req.shouldShowAlerts = false;

            // removed the meeting from tracking list
            removeMeeting(meeting);

        } else {
            // withDurationAdded multiplies the duration by the scalar 1, adding 1 * 60 * 60,000 =
            // 3,600,000 ms, so a meeting at 14:00 expires at 15:00.
            DateTime expirationDateTime = meeting.getDateTime().withDurationAdded(MIN_HOURS_FOR_MISSED_MEETING * 60 * MILLIS_PER_MINUTE, 1);

            if (expirationDateTime.isBefore(new DateTime())) {
                Helpers.log(Log.INFO, tag, meeting + " has passed by " + MIN_HOURS_FOR_MISSED_MEETING + " hour(s)");
                removeMeeting(meeting);
            }
        }
    }


    /**
     * Also resets the shared tier to 1 because the request it builds uses tier 1's values, so the
     * next fix restarts updates only if it lands in another tier.
     */
    private static LocationRequest createLocationRequest() {
        currentAccuracySettings = 1;
        return createLocationRequest(TEN_SECONDS_IN_MILLIS, FIVE_SECONDS_IN_MILLIS, LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * interval and fastest are in milliseconds; the debug log shows the interval in whole seconds,
     * so 180000 is logged as 180s.
     */
    private static LocationRequest createLocationRequest(int interval, int fastest, int priority) {
        Helpers.log(Log.DEBUG, tag, "Created location request with interval: " + interval / MILLIS_PER_SECOND + "s");
        return new LocationRequest()
                .setInterval(interval)
                .setFastestInterval(fastest)
                .setPriority(priority);
    }

}
