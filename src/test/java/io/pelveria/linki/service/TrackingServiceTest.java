/*
 * Checks the location-sharing service against a shadowed LocationManager and the fake API server.
 * It covers when sharing starts, how the update interval follows the distance to the meeting, when
 * sharing stops, and how often the service asks for permission. startApp reproduces a cold start,
 * splash then meetings screen, and binds TrackingService before the meetings screen launches,
 * keeping it in a field the assertions read. fix() places the phone a given distance north of the
 * meeting point, and tracking() reports whether any GPS listener is registered.
 */
package io.pelveria.linki.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Switch;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.R;
import io.pelveria.linki.activity.MeetingActivity;
import io.pelveria.linki.activity.SplashActivity;
import io.pelveria.linki.apiserver.ApiServer;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 10: the invitee's phone shares its location while a meeting is in Tracking. */
public class TrackingServiceTest extends AppTestCase {

    private ApiServer.User me;
    private ApiServer.User owner;
    private ShadowLocationManager gps;
    /**
     * Set by startApp and null until it runs.
     */
    private TrackingService service;

    @Before
    public void signInUsers() {
        me = serverUser("12025550171", "Ada", "Lovelace", "ada@mail.example");
        owner = serverUser("12025550172", "Grace", "Hopper", "grace@mail.example");
        signIn(me);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Starts the app from the splash, as the phone does, and opens the meetings screen. */
    private MeetingActivity startApp() {
        SplashActivity splash = launch(SplashActivity.class);
        android.content.Intent meetings = waitForStarted(splash, MeetingActivity.class);
        service = bindTrackingService();
        MeetingActivity screen = launch(MeetingActivity.class, meetings);
        // field reads the screen's private list reflectively; a non-null value means the meetings
        // have loaded.
        waitFor("meetings", () -> field(screen, "invitedMeetings") != null);
        return screen;
    }

    private void fix(double metersNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111,250 m per degree of latitude, so fix(500) moves roughly 0.0045 degrees north;
        // the longitude stays on the meeting point.
        location.setLatitude(MEETING_LAT + metersNorth / 111_250);
        location.setLongitude(MEETING_LNG);
        location.setTime(System.currentTimeMillis());
        // Both a wall-clock time and an elapsed-realtime stamp are set, so the fix is current by
        // either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
    }

    private long interval() {
        return gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    private boolean tracking() {
        return !gps.getLocationUpdateListeners().isEmpty();
    }

    @Test
    public void sharesFixesRetunesByDistanceAndStopsOnArrival() {
        // Two hours ahead, so the meeting is not dropped as past during the test.
        ApiServer.Meeting meeting = serverMeeting(owner, me, "Tracking", OffsetDateTime.now().plusHours(2), null);
        enableLocation();
        startApp();
        waitFor("tracking", this::tracking);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sharing your location", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Linki is sharing your location with Grace Hopper.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Pairs of distance in metres and expected interval in ms. The order goes far, near,
        // middle, so each fix must retune rather than only tighten: 20 km gives 180 s, 500 m gives
        // 10 s, 8 km gives 60 s and 3 km gives 30 s.
        long[][] tiers = {{20_000, 180_000}, {500, 10_000}, {8_000, 60_000}, {3_000, 30_000}};
        for (long[] tier : tiers) {
            // Captured before each fix, so the wait counts exactly one new upload.
            int before = server.locations.size();
            fix(tier[0]);
            waitFor("the fix on the server", () -> server.locations.size() == before + 1);
            assertEquals(tier[0] + " m", tier[1], interval());
        }
        // The first upload belongs to the meeting whose invitee is the signed-in user.
        assertEquals(me, server.locations.get(0).meeting.invitee);

        // Arriving also retunes to the nearest tier, which must not start tracking again.
        fix(50);
        // A fix 50 m north counts as arrival: the server's meeting becomes Arrived, and the
        // service leaves the foreground and stops listening.
        waitFor("arrived", () -> meeting.state.equals("Arrived"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(!tracking());
    }

    @Test
    public void aScreenGoneUnbindsAndTheDestroyedServiceStopsUntilANewOneTracks() {
        serverMeeting(owner, me, "Tracking", OffsetDateTime.now().plusHours(2), null);
        enableLocation();
        MeetingActivity screen = startApp();
        waitFor("tracking", this::tracking);

        // The screen goes (a rotation, say) and unbinds; with no clients left the service is
        // destroyed, which Robolectric leaves to the test.
        controllerOf(screen).pause().stop().destroy();
        // Exactly one connection was unbound, the meetings screen's.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(!tracking());

        // A fresh cold start binds a new service, which must track again despite the destroyed
        // one.
        startApp();
        waitFor("tracking again", this::tracking);
    }

    @Test
    public void dropsMeetingsAnHourPastOrGone() {
        // 59 minutes past, so the two-minute clock shift below pushes it beyond the hour.
        serverMeeting(owner, me, "Tracking", OffsetDateTime.now().minusMinutes(59), null);
        ApiServer.Meeting gone = serverMeeting(owner, me, "Tracking", OffsetDateTime.now().plusHours(1), null);
        enableLocation();
        startApp();
        waitFor("tracking", this::tracking);
        // Removing the second meeting from the server covers the "gone" case, so both meetings
        // should be dropped once the fix below is handled.
        server.meetings.remove(gone.id);
        // Two minutes pass on the phone: the first meeting is now an hour past.
        DateTimeUtils.setCurrentMillisOffset(2 * 60_000);
        try {
            fix(5000);
            waitFor("tracking to stop", () -> !tracking());
        } finally {
            // Restored in finally so the offset can't leak into later tests if the wait fails.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void anHourPastTheServerHasThemMissedOrExpiredAndNothingIsTracked() {
        // Already 61 minutes past at start, so the fake server should report these meetings as
        // Missed or Expired.
        serverMeeting(owner, me, "Tracking", OffsetDateTime.now().minusMinutes(61), null);
        serverMeeting(owner, me, "Invited", OffsetDateTime.now().minusMinutes(61), null);
        enableLocation();
        MeetingActivity screen = startApp();
        // Checked at once, without waiting.
        assertTrue(!tracking());
        // Before 01:01 they are yesterday's, so both lists are read.
        List<String> states = new ArrayList<>();
        // Each switch position filters which list is shown, so cards are gathered from both
        // positions.
        for (boolean newOnes : new boolean[]{true, false}) {
            ((Switch) screen.findViewById(R.id.meeting_switchOldNew)).setChecked(newOnes);
            for (View card : cards(screen)) {
                states.add(text(card, R.id.meetingCard_state));
            }
        }
        // Sorted so the comparison doesn't depend on which list holds which card.
        Collections.sort(states);
        assertEquals(Arrays.asList("Expired", "Missed"), states);
    }

    @Test
    public void asksForLocationPermissionAtMostTwice() {
        // enableLocation is not called, so the permission stays missing and each start asks again.
        serverMeeting(owner, me, "Tracking", OffsetDateTime.now().plusHours(1), null);
        startApp();
        // The ask made during startApp uses request code 1.
        assertEquals(1, shadowOf(TrackingService.activity).getLastRequestedPermission().requestCode);
        // Two more attempts follow the one made in startApp, yet the counter ends at 2 and nothing
        // tracks, so asking stops after the second time.
        service.startTracking();
        service.startTracking();
        // field returns an Object, so the value is cast to Integer and unboxed before comparing.
        assertEquals(2, (int) (Integer) field(service, "requestPermissionShowCount"));
        assertTrue(!tracking());
    }
}
