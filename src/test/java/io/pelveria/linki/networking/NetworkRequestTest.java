/*
 * Checks how the networking layer turns each HTTP status from the server into a handler callback,
 * an alert, a sign-out or a loading overlay. A local HttpServer on a free port answers every path
 * with the status and delay held in two volatile fields. Setup signs a user in, launches the login
 * screen, then points the linki.apiBaseUrl property at that server. Each test sets the status
 * first, then calls service methods with recorder handlers that append "name outcome" strings to
 * outcomes. It then waits on that list, on an alert or on a started activity.
 */
package io.pelveria.linki.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.activity.LoginActivity;
import io.pelveria.linki.apiserver.ApiServer;
import io.pelveria.linki.model.Meeting;
import io.pelveria.linki.service.LocationService;
import io.pelveria.linki.service.MeetingService;
import io.pelveria.linki.service.UserService;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: how every request routes the server's status codes. */
public class NetworkRequestTest extends AppTestCase {

    /** A server that answers every request with one status code, after a delay. */
    private HttpServer statusServer;
    /**
     * Written by the test thread and read by the server's handler thread on each exchange, hence
     * volatile; a test must set it before sending the request.
     */
    private volatile int status;
    /**
     * Stays 0 unless a test raises it, and Thread.sleep(0) returns at once, so answers are
     * immediate by default.
     */
    private volatile int delayMillis;
    private LoginActivity screen;
    /**
     * Filled only by recorder callbacks; the alert tests assert it stays empty, so a status routed
     * to an alert must not also reach a handler.
     */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void startStatusServer() throws Exception {
        // Port 0 lets the OS pick a free port, read back later through getAddress(); backlog 0
        // takes the system default.
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs on the server's thread for any path or method: it sleeps delayMillis, then answers
        // the current status with the two-byte body "{}", or returns without answering if
        // interrupted.
        statusServer.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = "{}".getBytes();
            // A positive length, here 2, sends a fixed Content-Length instead of chunked encoding.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        ApiServer.User user = serverUser("12025550191", "Ada", "Lovelace", "ada@mail.example");
        signIn(user);
        screen = launch(LoginActivity.class);
        // The tests rely on requests reading this property when they are sent:
        // otherCodesShowTheirAlerts changes it partway through and expects the change to apply.
        System.setProperty("linki.apiBaseUrl", "http://127.0.0.1:" + statusServer.getAddress().getPort() + "/api/v1/");
    }

    @After
    public void stopStatusServer() {
        statusServer.stop(0);
    }

    /**
     * Each of the three callbacks records the name with its outcome; for example,
     * recorder("delete") answered with 404 adds "delete not found". The type parameters are left
     * open so one helper fits every service signature.
     */
    private <S, B, N> ObjectResponseHandler<S, B, N> recorder(String name) {
        return new ObjectResponseHandler<S, B, N>() {
            public void onSuccess(S success) {
                outcomes.add(name + " success");
            }

            public void onBadRequest(B badRequest) {
                outcomes.add(name + " bad request");
            }

            public void onNotFound(N notFound) {
                outcomes.add(name + " not found");
            }
        };
    }

    @Test
    public void notFoundReachesEveryCaller() {
        status = 404;
        // The location calls need an app-side meeting, so one is built from a fake-server meeting;
        // its contents don't matter because every answer is 404.
        Meeting meeting = appMeeting(serverMeeting(server.users.values().iterator().next(),
                serverUser("12025550192", null, null, null), "Tracking", OffsetDateTime.now(), null));
        // All sixteen requests go out without waiting, so answers can arrive in any order; only
        // the count and each suffix are checked.
        UserService.findById(1, screen, recorder("findById"));
        UserService.findByCell("1", screen, recorder("findByCell"));
        UserService.create(screen, "1", "US", recorder("create"));
        UserService.validateCell(screen, "1", "US", recorder("validateCell"));
        UserService.requestOneTimePassword(screen, "1", recorder("requestOneTimePassword"));
        UserService.swapOneTimePasswordForToken(screen, "1", "1", recorder("swapOneTimePasswordForToken"));
        UserService.patch(screen, 1, new JsonObject(), recorder("patchUser"));
        MeetingService.getMeetingById(screen, 1, recorder("getMeetingById"));
        MeetingService.getOwnedMeetings(screen, recorder("getOwnedMeetings"));
        MeetingService.getInvitedMeetings(screen, recorder("getInvitedMeetings"));
        MeetingService.patch(screen, 1, new JsonObject(), recorder("patchMeeting"));
        MeetingService.delete(screen, 1, recorder("delete"));
        LocationService.fetchAllForMeeting(screen, meeting, recorder("fetchAllForMeeting"));
        LocationService.fetchLatest(screen, meeting, recorder("fetchLatest"));
        LocationService.fetchLatestMultiple(screen, Collections.singletonList(meeting), recorder("fetchLatestMultiple"));
        LocationService.create(screen, meeting, meeting.getLocation(), recorder("createLocation"));
        // Sixteen matches the calls above, so adding or removing a call means changing this count.
        waitFor("every answer", () -> outcomes.size() == 16);
        for (String outcome : outcomes) {
            assertTrue(outcome, outcome.endsWith(" not found"));
        }
    }

    /**
     * Dismissing the alert makes the next call's alert the latest dialog. Since outcomes must
     * still be empty after every call, no alerting status may reach a callback.
     */
    private void expectAlert(int code, String title) {
        status = code;
        UserService.findById(1, screen, recorder("findById"));
        waitForAlert(title);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void otherCodesShowTheirAlerts() {
        // 402 and 410 both lead to the update alert; 403, 405 and 500 lead to the generic one.
        expectAlert(402, "Update Linki");
        expectAlert(410, "Update Linki");
        expectAlert(403, "Something Went Wrong");
        expectAlert(405, "Something Went Wrong");
        expectAlert(500, "Something Went Wrong");
        // Nothing normally listens on localhost port 1, so the connection fails and the 200 set
        // next is never served; that failure is expected to show the "Took Too Long" alert.
        System.setProperty("linki.apiBaseUrl", "http://127.0.0.1:1/api/v1/");
        expectAlert(200, "Took Too Long");
    }

    @Test
    public void unauthorizedClearsTheUserAndOpensLogin() {
        status = 401;
        UserService.findById(1, screen, recorder("findById"));
        // With alerts on, a 401 both opens the login screen and clears the stored user.
        waitForStarted(screen, LoginActivity.class);
        assertNull(UserService.getUser(screen));

        // Without alerts (background requests) the user is cleared but no screen opens.
        signIn(server.users.values().iterator().next());
        // The flag is set on the returned request after it has been sent, so the test relies on it
        // being read only when the answer arrives.
        UserService.findById(1, screen, recorder("findById")).shouldShowAlerts = false;
        waitFor("user cleared", () -> UserService.getUser(screen) == null);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void slowRequestsShowTheLoadingOverlay() {
        status = 200;
        // A 1500 ms delay keeps the request in flight while the main looper advances 400 ms, which
        // is long enough for the overlay to appear.
        delayMillis = 1500;
        UserService.findById(1, screen, recorder("findById"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the answer", () -> outcomes.size() == 1);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // Dismissed, not only hidden, so its window doesn't outlive the screen.
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
    }
}
