/*
 * Checks the path of a meeting-reminder push. A data-only message posts no notification, while a
 * message with a notification part posts one. Tapping that notification runs the splash screen,
 * which opens the meetings screen and clears shown notifications. Once tracking is bound, the
 * invitee's meeting on the fake server moves from Accepted to Tracking, and no MeetingReminder
 * task is left queued.
 */
package io.pelveria.linki.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.activity.MeetingActivity;
import io.pelveria.linki.activity.SplashActivity;
import io.pelveria.linki.apiserver.ApiServer;

import com.google.firebase.messaging.RemoteMessage;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 11: a reminder pushed to the invitee starts tracking once it is tapped. */
public class NotificationServiceTest extends AppTestCase {

    @Test
    public void tappedReminderMovesTheMeetingToTracking() {
        ApiServer.User me = serverUser("12025550181", "Ada", "Lovelace", "ada@mail.example");
        ApiServer.User owner = serverUser("12025550182", "Grace", "Hopper", "grace@mail.example");
        signIn(me);
        // The meeting starts as Accepted, so the Tracking state checked at the end has to come
        // from handling the tapped reminder.
        ApiServer.Meeting meeting = serverMeeting(owner, me, "Accepted", OffsetDateTime.now().plusMinutes(30), null);

        // Built through Robolectric so the service has a context and onCreate has run before any
        // message is handed to it.
        NotificationService push = Robolectric.buildService(NotificationService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("action", "MeetingReminder");
        data.put("meetingId", Integer.toString(meeting.id));
        // A null notification part leaves only the data map.
        push.onMessageReceived(new RemoteMessage(null, data));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("data alone shows nothing", shadowOf(notifications).getAllNotifications().isEmpty());

        push.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Time to go", "Share your location with Grace"), data));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Time to go", shown.extras.getString(Notification.EXTRA_TITLE));

        // The pending intent is not fired; the intent it wraps is read out and used to launch the
        // splash screen directly.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        SplashActivity splash = launch(SplashActivity.class, tap);
        Intent meetings = waitForStarted(splash, MeetingActivity.class);
        assertTrue("shown notifications are cleared", shadowOf(notifications).getAllNotifications().isEmpty());
        // Bound before the meetings screen launches, in the same order
        // TrackingServiceTest.startApp uses.
        bindTrackingService();
        launch(MeetingActivity.class, meetings);
        // The meeting is the fake server's record, so this waits for the state change on the
        // server side.
        waitFor("tracking", () -> meeting.state.equals("Tracking"));
        assertTrue(TaskQueueService.getTasksByName("MeetingReminder").isEmpty());
    }
}
