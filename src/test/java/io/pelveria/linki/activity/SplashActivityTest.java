/*
 * Tests SplashActivity's routing. With no stored user it goes to login. Otherwise the server's
 * answer decides: a user with names and email goes to meetings, one without goes to the account
 * screen. A user missing on the server is cleared and sent to login. The API base URL is read from
 * the "linki.apiBaseUrl" system property, which one test points at an unreachable port and then
 * back at the test server.
 */
package io.pelveria.linki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.apiserver.ApiServer;
import io.pelveria.linki.service.TrackingService;
import io.pelveria.linki.service.UserService;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;

/** Job 1: the launcher routes by the stored user and the server's answer. */
public class SplashActivityTest extends AppTestCase {

    @Test
    public void freshInstallGoesToLogin() {
        SplashActivity splash = launch(SplashActivity.class);
        waitForStarted(splash, LoginActivity.class);

        // Back on the splash: it routes again, with the client it connected before.
        GoogleApiClient client = TrackingService.googleApiClient;
        controllerOf(splash).pause().resume();
        waitForStarted(splash, LoginActivity.class);
        assertSame(client, TrackingService.googleApiClient);
    }

    @Test
    public void confirmedUserGoesToMeetingsAndUnconfirmedToAccount() {
        signIn(serverUser("12025550101", "Ada", "Lovelace", "ada@mail.example"));
        SplashActivity splash = launch(SplashActivity.class);
        waitForStarted(splash, MeetingActivity.class);

        // A user with null names and email is treated as unconfirmed and sent to AccountActivity.
        ApiServer.User fresh = serverUser("12025550102", null, null, null);
        signIn(fresh);
        SplashActivity again = launch(SplashActivity.class);
        waitForStarted(again, AccountActivity.class);
    }

    @Test
    public void userGoneFromServerIsClearedAndSentToLogin() {
        ApiServer.User user = serverUser("12025550103", "Ada", "Lovelace", "ada@mail.example");
        signIn(user);
        // The user is deleted on the server after signing in, so the splash's check fails and the
        // stored user is cleared.
        server.users.remove(user.id);
        SplashActivity splash = launch(SplashActivity.class);
        waitForStarted(splash, LoginActivity.class);
        assertNull(UserService.getUser(splash));
    }

    @Test
    public void unreachableServerOffersRetry() {
        signIn(serverUser("12025550104", "Ada", "Lovelace", "ada@mail.example"));
        // Nothing listens on port 1.
        System.setProperty("linki.apiBaseUrl", "http://127.0.0.1:1/api/v1/");
        SplashActivity splash = launch(SplashActivity.class);
        waitForAlert("Took Too Long");

        // The URL is restored before Retry, so the retry reaches the server and reloads the user,
        // first name included.
        System.setProperty("linki.apiBaseUrl", server.baseUrl());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        waitForStarted(splash, MeetingActivity.class);
        assertEquals("Ada", UserService.getUser(splash).getFirstName());
    }
}
