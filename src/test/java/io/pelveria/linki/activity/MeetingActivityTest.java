/*
 * Tests MeetingActivity's list as user "me": which meetings become cards, and in what order under
 * the New/Old switch. It also covers distance labels on owned tracking cards, the options menu and
 * sending the push token. Meetings are created on the test server before the activity opens, or
 * before a Refresh, so the list shows what the server returned.
 */
package io.pelveria.linki.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.R;
import io.pelveria.linki.apiserver.ApiServer;
import io.pelveria.linki.service.UserService;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Job 4: the meetings list, its filter, cards and menu. */
public class MeetingActivityTest extends AppTestCase {

    private ApiServer.User me;
    private ApiServer.User other;

    @Before
    public void signInUsers() {
        me = serverUser("12025550121", "Ada", "Lovelace", "ada@mail.example");
        other = serverUser("12025550122", "Grace", "Hopper", "grace@mail.example");
        signIn(me);
    }

    /**
     * Local midnight today plus the given minutes; today(60 * 24 + 600) is 10:00 tomorrow.
     */
    private static OffsetDateTime today(int plusMinutes) {
        return ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).plusMinutes(plusMinutes).toOffsetDateTime();
    }

    @Test
    public void showsOwnedAndInvitedMeetingsButNotRejectedInvitations() {
        // Tomorrow at 10:00, 11:00 and 11:40; the rejected invitation must not become a card, so
        // only two cards appear, earliest first.
        serverMeeting(me, other, "Invited", today(60 * 24 + 600), null);
        serverMeeting(other, me, "Invited", today(60 * 24 + 660), null);
        serverMeeting(other, me, "Rejected", today(60 * 24 + 700), null);
        MeetingActivity meetings = openMeetings();
        List<View> cards = cards(meetings);
        assertEquals(2, cards.size());
        assertEquals("You invited", text(cards.get(0), R.id.meetingCell_lblOwnerOrInvitee));
        assertEquals("Grace Hopper", text(cards.get(0), R.id.meetingCard_userName));
        assertEquals("Invited by", text(cards.get(1), R.id.meetingCell_lblOwnerOrInvitee));
        assertEquals(View.GONE, meetings.findViewById(R.id.meeting_txtEmptyList).getVisibility());
    }

    @Test
    public void withoutMeetingsTheEmptyTextShows() {
        MeetingActivity meetings = openMeetings();
        assertEquals(View.VISIBLE, meetings.findViewById(R.id.meeting_txtEmptyList).getVisibility());
        assertEquals(View.GONE, meetings.findViewById(R.id.meetingRecyclerView).getVisibility());
    }

    @Test
    public void newShowsTodayOnAscendingAndOldShowsEarlierDescending() {
        String[] messages = {"last week", "yesterday", "today", "tomorrow", "next week"};
        // Days at 10:00 relative to today, except "today", which is 00:01 and may already be past;
        // it still counts as New.
        int[] minutes = {-7 * 1440 + 600, -1440 + 600, 1, 1440 + 600, 7 * 1440 + 600};
        // Created in a shuffled order, so the displayed order can only come from the activity's
        // own sorting.
        for (int i : new int[]{2, 0, 4, 1, 3}) {
            serverMeeting(me, other, "Canceled", today(minutes[i]), null).message = messages[i];
        }
        MeetingActivity meetings = openMeetings();
        // New lists today onward in ascending time.
        assertArrayEquals(new String[]{"today", "tomorrow", "next week"}, messages(meetings));

        ((Switch) meetings.findViewById(R.id.meeting_switchOldNew)).setChecked(false);
        assertEquals("Old", ((Switch) meetings.findViewById(R.id.meeting_switchOldNew)).getText().toString());
        assertArrayEquals(new String[]{"yesterday", "last week"}, messages(meetings));
    }

    private static String[] messages(MeetingActivity meetings) {
        List<String> messages = new ArrayList<>();
        for (View card : cards(meetings)) {
            messages.add(text(card, R.id.meetingCard_message));
        }
        return messages.toArray(new String[0]);
    }

    @Test
    public void ownedTrackingCardsShowTheLatestDistance() {
        ApiServer.Meeting one = serverMeeting(me, other, "Tracking", today(1440), null);
        // The older point, 5 minutes old at +0.003 degree, is passed over in favour of the newer
        // one at +0.01 degree, about 1.1 km, shown as "1km away".
        serverLocation(one, MEETING_LAT + 0.003, MEETING_LNG, OffsetDateTime.now().minusMinutes(5));
        serverLocation(one, MEETING_LAT + 0.01, MEETING_LNG, OffsetDateTime.now().minusMinutes(1));
        MeetingActivity meetings = openMeetings();
        waitFor("distance", () -> text(cards(meetings).get(0), R.id.meetingCard_state).equals("1km away"));

        // With several tracked meetings the latest of each is fetched at once.
        ApiServer.Meeting two = serverMeeting(me, other, "Tracking", today(1500), null);
        // 0.002 degree of latitude shows as "223m away"; the third meeting has no locations and
        // shows "No updates yet...".
        serverLocation(two, MEETING_LAT + 0.002, MEETING_LNG, OffsetDateTime.now());
        serverMeeting(me, other, "Tracking", today(1560), null);
        // Refresh reloads all three tracking meetings; the first card must keep its distance after
        // the batch fetch.
        shadowOf(meetings).clickMenuItem(R.id.meetingMenu_Refresh);
        waitFor("distances", () -> cards(meetings).size() == 3
                && text(cards(meetings).get(1), R.id.meetingCard_state).equals("223m away"));
        assertEquals("1km away", text(cards(meetings).get(0), R.id.meetingCard_state));
        assertEquals("No updates yet...", text(cards(meetings).get(2), R.id.meetingCard_state));
    }

    @Test
    public void menuSendsFeedbackEditsProfileAndLogsOut() {
        MeetingActivity meetings = openMeetings();
        // Feedback goes out as an ACTION_SEND intent addressed to the feedback address.
        shadowOf(meetings).clickMenuItem(R.id.meetingMenu_SendFeedback);
        Intent email = shadowOf(meetings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"feedback@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(meetings).clickMenuItem(R.id.meetingMenu_EditProfile);
        started(meetings, AccountActivity.class);

        // Logout removes the stored user and returns to SplashActivity.
        shadowOf(meetings).clickMenuItem(R.id.meetingMenu_Logout);
        started(meetings, SplashActivity.class);
        assertNull(UserService.getUser(meetings));
    }

    @Test
    public void pushTokenIsSentWhenItChanged() {
        MeetingActivity meetings = openMeetings();
        // Opening the list sends the device token to the server and then stores it on the local
        // user; the waits cover both.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("token on the server", () -> token.equals(me.androidDeviceToken));
        waitFor("token stored", () -> token.equals(UserService.getUser(meetings).getAndroidNotificationToken()));
    }
}
