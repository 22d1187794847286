/*
 * Base for the app's Robolectric tests. Before each test it resets the static state the app's
 * services keep, starts a fresh API server replacement on a free port and points the app at it
 * through a system property; after each test it takes every launched screen through its lifecycle
 * and stops the server. Subclasses seed the server with users, meetings and locations, store a
 * signed-in user on the device, and launch screens through launch so they are tracked. waitFor
 * then keeps the main looper running until an asynchronous result shows up.
 */
package io.pelveria.linki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.pelveria.linki.activity.MeetingActivity;
import io.pelveria.linki.model.Meeting;

import io.pelveria.linki.apiserver.ApiServer;
import io.pelveria.linki.model.User;
import io.pelveria.linki.service.MeetingService;
import io.pelveria.linki.service.TaskQueueService;
import io.pelveria.linki.service.TrackingService;
import io.pelveria.linki.service.UserService;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the API server replacement on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** The meeting place the helpers use, and a point about 1.1 km north of it. */
    protected static final double MEETING_LAT = 51.5007, MEETING_LNG = -0.1246;

    /**
     * Replaced in each startServer, so data added in one test never reaches the next.
     */
    protected ApiServer server;
    protected Application app;
    /**
     * Every controller made by launch, kept so controllerOf can find it and stopServer can end its
     * lifecycle.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private ServiceController<TrackingService> trackingController;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the app's classes between tests, so their process-wide state is reset.
        setStatic(UserService.class, "user", null);
        setStatic(MeetingService.class, "selectedPlaceForNewMeeting", null);
        setStatic(TrackingService.class, "activity", null);
        setStatic(TrackingService.class, "googleApiClient", null);
        setStatic(TrackingService.class, "active", false);
        setStatic(TrackingService.class, "currentAccuracySettings", 1);
        // Next, the task queue is emptied in place rather than replaced, because its field is
        // static final and cannot be assigned by reflection.
        setStatic(TrackingService.class, "requestPermissionShowCount", 0);
        ((List<?>) getStatic(TaskQueueService.class, "tasks")).clear();
        // Port 0 lets the server take a free port, which baseUrl reports; the property must be set
        // before any screen makes a request.
        server = ApiServer.start(0);
        System.setProperty("linki.apiBaseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) {
            try {
                // Pause, stop and destroy run in the order Android ends a visible screen; a screen
                // that already finished throws, which is ignored so the others still close and the
                // server still stops.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        server.stop();
    }

    // region App

    protected <T extends Activity> T launch(Class<T> type) {
        // The default intent names only the screen and carries no extras.
        return launch(type, new Intent(app, type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        // setup takes the screen through create, start and resume until it is visible, before it
        // is returned.
        return controller.setup().get();
    }

    /** The controller that launched the screen, to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : controllers) {
            // Matched by identity, since two launches of one class give distinct instances.
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not launched: " + activity);
    }

    /** Waits for the screen to start another, and checks which. */
    protected Intent waitForStarted(Activity from, Class<? extends Activity> expected) {
        // Peeking leaves the intent queued, so started can then take it and check its class.
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return started(from, expected);
    }

    /** The activity that the screen started last, checked for its class. */
    protected Intent started(Activity from, Class<? extends Activity> expected) {
        // This call removes the intent it returns, so each started screen is checked once and a
        // later call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets the main thread run until the condition holds, while the server answers. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The wait gives up after 30 seconds; the 10 ms sleep between checks leaves time for the
        // server's replies to arrive between idles.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs every task posted to the main thread, including callbacks from replies,
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForAlert(String title) {
        // While no alert shows, alertTitle is null and equals is false, so the wait goes on.
        waitFor("alert " + title, () -> title.equals(alertTitle()));
    }

    protected static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as no alert, so the title of an earlier dialog cannot satisfy
        // waitForAlert.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    protected static void clickAlertButton(int which) {
        // Idling after the click runs what the button posted, so the result is visible when this
        // returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Binds the tracking service for the meetings screen, which Robolectric does not create. */
    protected TrackingService bindTrackingService() {
        // create runs the service's onCreate; its binder is then registered with the shadow app,
        // so a bindService call for this component receives it directly.
        trackingController = Robolectric.buildService(TrackingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackingService.class), trackingController.get().onBind(null));
        return trackingController.get();
    }

    /** The meetings screen, with the tracking service bound, once its list has loaded. */
    protected MeetingActivity openMeetings() {
        bindTrackingService();
        MeetingActivity meetings = launch(MeetingActivity.class);
        // The list counts as loaded once the activity's invitedMeetings field, read by reflection,
        // is non-null.
        waitFor("meetings", () -> field(meetings, "invitedMeetings") != null);
        return meetings;
    }

    /** The cards of the meetings list, laid out on a tall screen. */
    protected static List<View> cards(MeetingActivity meetings) {
        RecyclerView list = meetings.findViewById(R.id.meetingRecyclerView);
        // A RecyclerView lays out only the children that fit, so an exact 480 by 8000 px measure
        // and layout make every card a child to be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children that hold no meetingCardView are left out.
            if (list.getChildAt(i).findViewById(R.id.meetingCardView) != null) {
                cards.add(list.getChildAt(i));
            }
        }
        return cards;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static Meeting appMeeting(ApiServer.Meeting meeting) {
        // The server's JSON for the meeting goes through the app's own Gson, so it is parsed as a
        // real reply would be.
        return Helpers.getGson().fromJson(ApiServer.meetingJson(meeting), Meeting.class);
    }

    /** Location permission granted, location services and GPS on. */
    protected void enableLocation() {
        // Fine location permission, high-accuracy location mode and an enabled GPS provider are
        // all set together.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // endregion

    // region Server data

    protected ApiServer.User serverUser(String cell, String firstName, String lastName, String email) {
        ApiServer.User user = server.addUser(cell);
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        // Each user gets a fresh random token, which signIn copies onto the device.
        user.token = UUID.randomUUID().toString();
        return user;
    }

    /** Stores the server's user on the device, with its token, as a sign-in does. */
    protected User signIn(ApiServer.User serverUser) {
        User user = Helpers.getGson().fromJson(ApiServer.userJson(serverUser), User.class);
        // Set separately because the user JSON has no token; User gets its token only on the
        // device.
        user.setToken(serverUser.token);
        UserService.setUser(app, user);
        return user;
    }

    protected ApiServer.Meeting serverMeeting(ApiServer.User owner, ApiServer.User invitee, String state,
                                              OffsetDateTime dateTime, OffsetDateTime reminderDateTime) {
        ApiServer.Meeting meeting = new ApiServer.Meeting();
        meeting.owner = owner;
        meeting.invitee = invitee;
        meeting.state = state;
        meeting.address = "Parliament Square, London";
        // Every meeting made here sits at MEETING_LAT and MEETING_LNG, so distances can be
        // measured from that one point.
        meeting.latitude = BigDecimal.valueOf(MEETING_LAT);
        meeting.longitude = BigDecimal.valueOf(MEETING_LNG);
        meeting.message = "See you there";
        meeting.dateTime = dateTime;
        meeting.timeZone = "Europe/London";
        meeting.reminderDateTime = reminderDateTime;
        return server.addMeeting(meeting);
    }

    protected ApiServer.Location serverLocation(ApiServer.Meeting meeting, double lat, double lng, OffsetDateTime dateTime) {
        ApiServer.Location location = new ApiServer.Location();
        location.meeting = meeting;
        location.latitude = BigDecimal.valueOf(lat);
        location.longitude = BigDecimal.valueOf(lng);
        location.dateTime = dateTime;
        // Stored straight into the server's list, with no request made.
        server.locations.add(location);
        return location;
    }

    // endregion

    protected static Object field(Object object, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // the field must be declared there.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // Wrapped in an AssertionError, so a misspelled name fails the test at once.
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Static fields are read and written with a null receiver.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
