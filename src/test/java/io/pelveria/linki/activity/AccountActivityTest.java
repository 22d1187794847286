/*
 * Drives the profile screen against the server replacement. A valid form updates and confirms the
 * server's user and the stored copy, then the meetings screen opens. An invalid email stops at an
 * alert before the server sees a change. A user the server no longer finds under the stored id is
 * signed out and the splash screen opens.
 */
package io.pelveria.linki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.R;
import io.pelveria.linki.apiserver.ApiServer;
import io.pelveria.linki.service.UserService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 3: editing the profile. */
public class AccountActivityTest extends AppTestCase {

    /**
     * Sets all three fields, then presses save; waiting for the request and its reply is left to
     * the caller.
     */
    private static void fill(AccountActivity account, String first, String last, String email) {
        ((EditText) account.findViewById(R.id.accountTxtFirstName)).setText(first);
        ((EditText) account.findViewById(R.id.accountTxtLastName)).setText(last);
        ((EditText) account.findViewById(R.id.accountTxtEmail)).setText(email);
        account.findViewById(R.id.accountBtnUpdateProfile).performClick();
    }

    @Test
    public void profileIsSavedAndConfirmsTheUser() {
        ApiServer.User user = serverUser("12025550111", null, null, null);
        signIn(user);
        AccountActivity account = launch(AccountActivity.class);
        assertEquals("12025550111", text(account, R.id.account_lblCell));

        fill(account, "Grace", "Hopper", "grace@mail.example");
        waitForStarted(account, MeetingActivity.class);
        assertEquals("Your profile was updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Hopper", user.lastName);
        assertTrue(ApiServer.confirmed(user));
        assertEquals("Grace", UserService.getUser(account).getFirstName());
        // The stored first name has changed, so the device token is also checked to still match
        // the server's.
        assertEquals("the token is kept", user.token, UserService.getUser(account).getToken());
    }

    @Test
    public void invalidFormIsNotSentAndMissingUserIsCleared() {
        ApiServer.User user = serverUser("12025550112", null, null, null);
        signIn(user);
        AccountActivity account = launch(AccountActivity.class);
        fill(account, "Grace", "Hopper", "not-an-email");
        assertEquals("Check Form", alertTitle());
        assertNull(user.firstName);

        // The account was made again on the server: the stored id is gone, the sign-in still holds.
        server.users.remove(user.id);
        // The same record moves to id 999, so the server no longer finds the id the device holds
        // while the token still matches.
        user.id = 999;
        server.users.put(user.id, user);
        fill(account, "Grace", "Hopper", "grace@mail.example");
        waitForStarted(account, SplashActivity.class);
        assertNull(UserService.getUser(account));
    }
}
