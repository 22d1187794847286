/*
 * Tests the buttons on a meeting card as the signed-in user "me", against a test server whose
 * meeting state is read back after each click. Accept asks for the fine-location permission with
 * request code 152; a denial leads to an alert whose positive button asks again with code 432.
 * Accept also checks that location services are on and whether the meeting's reminder lies in the
 * future. Reject confirms and then deletes, rejects or cancels depending on role and state. The
 * More popup and the invitee's map button start external intents.
 */
package io.pelveria.linki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.R;
import io.pelveria.linki.apiserver.ApiServer;

import java.time.OffsetDateTime;

import org.junit.Before;
import org.junit.Test;

/** Jobs 5, 6, 7 and the invitee's map: what the buttons on a card do. */
public class MeetingActionsTest extends AppTestCase {

    /**
     * Permissions passed back to onRequestPermissionsResult, the same one the card requests.
     */
    private static final String[] LOCATION = {android.Manifest.permission.ACCESS_FINE_LOCATION};

    private ApiServer.User me;
    private ApiServer.User other;

    /**
     * Runs before each test; "me" is signed in and "other" is the counterpart, owner or invitee
     * depending on the test.
     */
    @Before
    public void signInUsers() {
        me = serverUser("12025550141", "Ada", "Lovelace", "ada@mail.example");
        other = serverUser("12025550142", "Grace", "Hopper", "grace@mail.example");
        signIn(me);
    }

    /**
     * Always acts on the first card, so each test keeps the meeting it cares about in that
     * position.
     */
    private static void click(MeetingActivity meetings, int button) {
        cards(meetings).get(0).findViewById(button).performClick();
    }

    @Test
    public void acceptAsksForPermissionThenStartsTracking() {
        ApiServer.Meeting meeting = serverMeeting(other, me, "Invited", OffsetDateTime.now().plusHours(1), null);
        MeetingActivity meetings = openMeetings();
        click(meetings, R.id.meetingCard_btnAccept);
        assertEquals(152, shadowOf(meetings).getLastRequestedPermission().requestCode);

        enableLocation();
        // The permission result is fed in directly as the answer to request 152, with location
        // already on so the accept can go through.
        meetings.onRequestPermissionsResult(152, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("tracking", () -> meeting.state.equals("Tracking"));
    }

    @Test
    public void deniedPermissionOffersToAskAgain() {
        serverMeeting(other, me, "Invited", OffsetDateTime.now().plusHours(1), null);
        MeetingActivity meetings = openMeetings();
        click(meetings, R.id.meetingCard_btnAccept);
        meetings.onRequestPermissionsResult(152, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Location Permission Needed", alertTitle());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the denial alert asks again, this time with request code 432.
        assertEquals(432, shadowOf(meetings).getLastRequestedPermission().requestCode);
    }

    @Test
    public void futureReminderOnlyAcceptsAndSaysWhenSharingStarts() {
        OffsetDateTime at = OffsetDateTime.now().plusHours(3);
        // The meeting is in 3 hours with a reminder 90 minutes before it, which is still ahead.
        // Accept only sets "Accepted", and the snackbar reports 3h minus 90min as "1 hour 30
        // minutes".
        ApiServer.Meeting meeting = serverMeeting(other, me, "Invited", at, at.minusMinutes(90));
        enableLocation();
        MeetingActivity meetings = openMeetings();
        click(meetings, R.id.meetingCard_btnAccept);
        waitFor("the snackbar", () -> meetings.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Accepted", meeting.state);
        TextView snackbar = meetings.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Accepted! Your location will be shared 1 hour 30 minutes before the meeting.", snackbar.getText().toString());
    }

    @Test
    public void locationServicesOffSendsToSettings() {
        ApiServer.Meeting meeting = serverMeeting(other, me, "Invited", OffsetDateTime.now().plusHours(1), null);
        enableLocation();
        // The location mode setting and the GPS provider are both turned off, so services count as
        // off whichever of the two the app checks.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MeetingActivity meetings = openMeetings();
        click(meetings, R.id.meetingCard_btnAccept);
        assertEquals("Location Services Off", alertTitle());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(meetings).getNextStartedActivity().getAction());
        // Going to settings leaves the invitation untouched.
        assertEquals("Invited", meeting.state);
    }

    @Test
    public void rejectCancelAndDeleteAfterConfirming() {
        // A null "state after" means the meeting is deleted. The owner deletes an invitation; the
        // invitee rejects one; either side cancels an accepted or tracking meeting.
        Object[][] cases = {
                // owner, state, state after
                {me, "Invited", null}, {other, "Invited", "Rejected"},
                {me, "Accepted", "Canceled"}, {other, "Tracking", "Canceled"}};
        for (Object[] c : cases) {
            // Compared by identity against the same object the setup created.
            boolean mine = c[0] == me;
            ApiServer.Meeting meeting = serverMeeting(mine ? me : other, mine ? other : me, (String) c[1],
                    OffsetDateTime.now().plusHours(1), null);
            MeetingActivity meetings = openMeetings();
            click(meetings, R.id.meetingCard_btnReject);
            clickAlertButton(DialogInterface.BUTTON_POSITIVE);
            if (c[2] == null) {
                waitFor("deleted", () -> !server.meetings.containsKey(meeting.id));
            } else {
                waitFor(c[1] + " to " + c[2], () -> meeting.state.equals(c[2]));
                // Each finished meeting is removed so that the next case's meeting is the only
                // card and therefore the first one.
                server.meetings.remove(meeting.id);
            }
        }

        // The owner cancels an invitation that the server no longer holds.
        ApiServer.Meeting lost = serverMeeting(me, other, "Invited", OffsetDateTime.now().plusHours(1), null);
        MeetingActivity meetings = openMeetings();
        // Removed after the list has loaded, so the card is still shown but the server no longer
        // knows the meeting.
        server.meetings.remove(lost.id);
        click(meetings, R.id.meetingCard_btnReject);
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        waitForAlert("Meeting Not Found");
    }

    @Test
    public void moreMenuTextsOrCallsTheOtherSide() {
        serverMeeting(me, other, "Accepted", OffsetDateTime.now().plusHours(1), null);
        MeetingActivity meetings = openMeetings();
        String[] actions = {"Send SMS", "Call"};
        String[] uris = {"smsto:12025550142", "tel:12025550142"};
        for (int i = 0; i < actions.length; i++) {
            // The menu is opened again for each action.
            click(meetings, R.id.meetingCard_btnMore);
            ListView menu = popupList();
            int item = 0;
            // Finds the item by its label, so the test does not depend on where the item sits in
            // the menu.
            while (!menu.getAdapter().getItem(item).toString().equals(actions[i])) {
                item++;
            }
            menu.performItemClick(null, item, menu.getAdapter().getItemId(item));
            // Both intents address the other side's number, as an SMS target and as a phone call.
            assertEquals(uris[i], shadowOf(meetings).getNextStartedActivity().getData().toString());
        }
    }

    private static ListView popupList() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The popup is taken to be the root under the last of the window manager's view root
        // names.
        ListView list = findList(windows.getRootView(names[names.length - 1]));
        return list;
    }

    /**
     * Depth-first search in child order; returns the first ListView found, or null if the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void inviteesMapOpensAMapsAppOrSaysThereIsNone() {
        serverMeeting(other, me, "Accepted", OffsetDateTime.now().plusHours(1), null);
        MeetingActivity meetings = openMeetings();
        click(meetings, R.id.meetingCard_btnMap);
        // With nothing able to handle a geo link, the button shows an alert instead of starting
        // anything.
        assertEquals("No Maps App", alertTitle());

        // Registers an activity with a VIEW, DEFAULT and "geo" filter, so the geo intent now
        // resolves to it.
        ComponentName maps = new ComponentName("org.maps.example", "org.maps.example.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        click(meetings, R.id.meetingCard_btnMap);
        Intent geo = shadowOf(meetings).getNextStartedActivity();
        assertEquals("geo:0,0?q=" + MEETING_LAT + "," + MEETING_LNG + "(Parliament Square, London)", geo.getData().toString());
        // The invitee's map goes to the external maps app, never to the app's own MapActivity.
        assertFalse(geo.getComponent() != null && geo.getComponent().getClassName().contains("MapActivity"));
    }
}
