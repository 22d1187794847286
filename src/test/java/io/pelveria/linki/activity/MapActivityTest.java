/*
 * Tests MapActivity, the owner's view of where the invitee has been. Each test opens the first
 * meeting card's map button, captures the Intent the card started and launches MapActivity with
 * it. The action bar title reports the newest location's distance or an arrival, and the subtitle
 * says how long ago it was. The map fragment's view is read as a TextView whose text lists the
 * markers and line drawn.
 */
package io.pelveria.linki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.R;
import io.pelveria.linki.apiserver.ApiServer;

import java.time.OffsetDateTime;

import org.junit.Test;

/** Job 8: the owner's map of the invitee's locations. */
public class MapActivityTest extends AppTestCase {

    /**
     * Launching with the captured Intent means MapActivity gets exactly the extras the card puts
     * in.
     */
    private MapActivity openMapFromCard(ApiServer.Meeting meeting) {
        MeetingActivity meetings = openMeetings();
        cards(meetings).get(0).findViewById(R.id.meetingCard_btnMap).performClick();
        Intent intent = started(meetings, MapActivity.class);
        return launch(MapActivity.class, intent);
    }

    private static String mapText(MapActivity map) {
        Fragment fragment = map.getSupportFragmentManager().findFragmentById(R.id.map_Map);
        // Reads the fragment's root view as a TextView and returns its text.
        return ((android.widget.TextView) fragment.getView()).getText().toString();
    }

    @Test
    public void showsTheHistoryAndTheDistance() {
        ApiServer.User me = serverUser("12025550151", "Ada", "Lovelace", "ada@mail.example");
        ApiServer.User other = serverUser("12025550152", "Grace", "Hopper", "grace@mail.example");
        signIn(me);
        ApiServer.Meeting meeting = serverMeeting(me, other, "Tracking", OffsetDateTime.now().plusHours(1), null);
        // The newest point, 3 minutes old, is 0.01 degree of latitude north, about 1.1 km, shown
        // as "1km away" with "3 minutes ago". The older point only adds to the line.
        serverLocation(meeting, MEETING_LAT + 0.01, MEETING_LNG, OffsetDateTime.now().minusMinutes(3));
        serverLocation(meeting, MEETING_LAT + 0.02, MEETING_LNG, OffsetDateTime.now().minusMinutes(12));
        MapActivity map = openMapFromCard(meeting);
        waitFor("the title", () -> "Grace was 1km away".equals(String.valueOf(map.getSupportActionBar().getTitle())));
        assertEquals("3 minutes ago", map.getSupportActionBar().getSubtitle().toString());
        String shown = mapText(map);
        assertTrue(shown, shown.contains("Parliament Square, London"));
        assertTrue(shown, shown.contains("Grace was here at:"));
        assertTrue(shown, shown.contains("Line through 2 points"));
        // The meeting place's marker comes first in the text, ahead of the location markers.
        assertTrue(shown, shown.startsWith("Marker " + MEETING_LAT));
    }

    @Test
    public void arrivalIsShownAndADeletedMeetingGoesBack() {
        ApiServer.User me = serverUser("12025550153", "Ada", "Lovelace", "ada@mail.example");
        ApiServer.User other = serverUser("12025550154", null, null, null);
        signIn(me);
        ApiServer.Meeting meeting = serverMeeting(me, other, "Arrived", OffsetDateTime.now().plusHours(1), null);
        // A location exactly on the meeting place counts as arrived; the invitee has no name, so
        // the title uses the phone number.
        serverLocation(meeting, MEETING_LAT, MEETING_LNG, OffsetDateTime.now().minusMinutes(2));
        MapActivity map = openMapFromCard(meeting);
        waitFor("the title", () -> "12025550154 has arrived".equals(String.valueOf(map.getSupportActionBar().getTitle())));

        // Once the meeting is deleted on the server, a new launch with the same meeting extra gets
        // "Meeting Not Found" and then goes to MeetingActivity.
        server.meetings.remove(meeting.id);
        MapActivity gone = launch(MapActivity.class, new Intent(app, MapActivity.class)
                .putExtra(MapActivity.EXTRA_MEETING, appMeeting(meeting)));
        waitForAlert("Meeting Not Found");
        started(gone, MeetingActivity.class);
    }
}
