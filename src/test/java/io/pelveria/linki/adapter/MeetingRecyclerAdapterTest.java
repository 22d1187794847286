/*
 * Checks the meeting card table for both roles: one server meeting per row, converted to app
 * meetings and handed to a new MeetingRecyclerAdapter. A single holder is created and bound to
 * every row in turn, so each bind has to reset every view an earlier row changed: buttons, label,
 * icon, background and animation. Each row gives the state, the Accept and Reject texts (null
 * means hidden), the state label and icon (null means hidden) and whether the card has a
 * background.
 */
package io.pelveria.linki.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.R;
import io.pelveria.linki.activity.MeetingActivity;
import io.pelveria.linki.apiserver.ApiServer;
import io.pelveria.linki.model.Meeting;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The card's state table for owner and invitee, bound in turn to one recycled holder. */
public class MeetingRecyclerAdapterTest extends AppTestCase {

    // state, Accept, Reject, state label, state icon, highlighted
    private static final Object[][] OWNER = {
            {"Invited", null, "Cancel", "Invited...", R.drawable.ic_wait, false},
            {"Tracking", null, "Cancel", "No updates yet...", R.drawable.ic_tracking, true},
            {"Ignored", null, null, "Expired", R.drawable.ic_expired, false},
            {"Rejected", null, null, "Rejected", R.drawable.ic_cancel, false},
            {"Accepted", null, "Cancel", "Accepted", R.drawable.ic_accept, false},
            {"Canceled", null, null, "Canceled", R.drawable.ic_cancel, false},
            {"Missed", null, null, "Missed", R.drawable.ic_expired, false},
            {"Arrived", null, null, "Arrived", R.drawable.ic_user_map_marker, false},
            {"Unheard", "Accept", "Reject", "Invalid state", R.drawable.ic_cancel, false},
    };
    /**
     * For the invitee, an invitation shows Accept and Reject with no label or icon; Tracking reads
     * "Location Shared." and is highlighted.
     */
    private static final Object[][] INVITEE = {
            {"Tracking", null, "Cancel", "Location Shared.", R.drawable.ic_tracking, true},
            {"Invited", "Accept", "Reject", null, null, true},
            {"Ignored", null, null, "Expired", R.drawable.ic_expired, false},
            {"Canceled", null, null, "Canceled", R.drawable.ic_cancel, false},
            {"Accepted", null, "Cancel", "Reminder Set", R.drawable.ic_notification, false},
            {"Missed", null, null, "Missed", R.drawable.ic_expired, false},
            {"Arrived", null, null, "Arrived", R.drawable.ic_user_map_marker, false},
    };

    @Test
    public void cardsFollowRoleAndState() {
        ApiServer.User me = serverUser("12025550131", "Ada", "Lovelace", "ada@mail.example");
        ApiServer.User other = serverUser("12025550132", "Grace", "Hopper", "grace@mail.example");
        signIn(me);
        MeetingActivity activity = openMeetings();
        check(activity, me, other, OWNER);
        check(activity, other, me, INVITEE);
    }

    /**
     * Meetings are made one day ahead; the adapter gets its own list, so meetings from an earlier
     * call stay on the server but are not bound.
     */
    private void check(MeetingActivity activity, ApiServer.User owner, ApiServer.User invitee, Object[][] table) {
        List<Meeting> meetings = new ArrayList<>();
        for (Object[] row : table) {
            meetings.add(appMeeting(serverMeeting(owner, invitee, (String) row[0], OffsetDateTime.now().plusDays(1), null)));
        }
        MeetingRecyclerAdapter adapter = new MeetingRecyclerAdapter(activity, meetings, activity);
        // Created once, with a bare FrameLayout as parent and view type 0, then reused for every
        // row.
        MeetingRecyclerAdapter.MeetingCardViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        for (int i = 0; i < table.length; i++) {
            Object[] row = table[i];
            adapter.onBindViewHolder(holder, i);
            String state = (String) row[0];
            assertButton(state, row[1], holder.btnAccept);
            assertButton(state, row[2], holder.btnReject);
            assertEquals(state, row[3] != null ? View.VISIBLE : View.GONE, holder.lblState.getVisibility());
            assertEquals(state, row[4] != null ? View.VISIBLE : View.GONE, holder.ivState.getVisibility());
            if (row[3] != null) {
                assertEquals(state, row[3], holder.lblState.getText().toString());
                // The icon is checked by the resource its drawable was created from.
                assertEquals(state, row[4], shadowOf(holder.ivState.getDrawable()).getCreatedFromResId());
            }
            // A highlighted card is one whose container has a background.
            assertEquals(state, row[5], holder.llContainer.getBackground() != null);
            // Only the invitee's Tracking card animates its icon; the table is compared by
            // identity to tell the roles apart.
            assertEquals(state, "Tracking".equals(state) && table == INVITEE, holder.ivState.getAnimation() != null);
        }
    }

    private static void assertButton(String state, Object text, android.widget.Button button) {
        // A null text means the button must be hidden; otherwise it must be visible with exactly
        // that text.
        assertEquals(state, text != null ? View.VISIBLE : View.GONE, button.getVisibility());
        if (text != null) {
            assertEquals(state, text, button.getText().toString());
        }
    }
}
