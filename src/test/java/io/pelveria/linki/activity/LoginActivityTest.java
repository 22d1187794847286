/*
 * Tests LoginActivity's two steps: a cell number and Go, then the SMS passcode and Go again,
 * checked against the users and passcodes the test server records. The three helpers share the
 * single Go button, and only the visibility of the passcode field tells which step it acts on.
 * Whether an attempt is restored depends on the "validatedCell" and "dateTime" entries in the
 * "LoginActivityPreferences" shared preferences, which the last test writes directly.
 */
package io.pelveria.linki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.enums.CellValidationError;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.service.UserService;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: signing in with a cell number and an SMS passcode. */
public class LoginActivityTest extends AppTestCase {

    /**
     * Ten-digit national number without a country code; the tests expect it stored as "1" + CELL
     * and shown as "+1" + CELL.
     */
    private static final String CELL = "2015550123";

    /**
     * Each call launches a new activity, so anything carried over from an earlier launch must come
     * from what LoginActivity persists.
     */
    private LoginActivity typeCellAndGo(String cell) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_txtCell)).setText(cell);
        login.findViewById(R.id.login_btnGo).performClick();
        return login;
    }

    /**
     * Presses the same Go button as the cell step; the activity must already be in passcode mode
     * for this to submit a passcode.
     */
    private static void typePasscodeAndGo(LoginActivity login, String passcode) {
        ((EditText) login.findViewById(R.id.login_txtOtp)).setText(passcode);
        login.findViewById(R.id.login_btnGo).performClick();
    }

    private static boolean inPasscodeMode(LoginActivity login) {
        return login.findViewById(R.id.login_txtOtp).getVisibility() == View.VISIBLE;
    }

    @Test
    public void newCellSignsUpWithPasscodeAndIsStored() {
        LoginActivity login = typeCellAndGo(CELL);
        waitFor("passcode mode", () -> inPasscodeMode(login));
        assertEquals(View.GONE, login.findViewById(R.id.login_txtCell).getVisibility());
        assertTrue(text(login, R.id.login_lblHelp).contains("+1" + CELL));

        // The server is queried with "12015550123", so the activity must have sent the cell with
        // the country code added.
        typePasscodeAndGo(login, server.lastPasscodeSentTo("1" + CELL));
        waitForStarted(login, SplashActivity.class);
        // Closed, so Back can't bring back the used passcode.
        assertTrue(login.isFinishing());
        User user = UserService.getUser(login);
        assertEquals("1" + CELL, user.getCell());
        assertEquals(server.users.get(user.getId()).token, user.getToken());
    }

    @Test
    public void localChecksAndWrongPasscodesShowAlerts() {
        // Six digits fail locally: the alert is read at once without waiting, and the empty user
        // table shows no request reached the server.
        LoginActivity login = typeCellAndGo("201555");
        assertEquals("Invalid Cell", alertTitle());
        assertTrue(server.users.isEmpty());

        // A user already on the server for this cell checks that signing in reuses it rather than
        // adding a second one.
        serverUser("1" + CELL, "Ada", "Lovelace", "ada@mail.example");
        ((EditText) login.findViewById(R.id.login_txtCell)).setText(CELL);
        login.findViewById(R.id.login_btnGo).performClick();
        waitFor("passcode mode", () -> inPasscodeMode(login));
        assertEquals("only the existing user", 1, server.users.size());

        // "123" is rejected before any request, so its alert is already showing; it is closed
        // before the next attempt.
        typePasscodeAndGo(login, "123");
        assertEquals("Invalid Passcode", alertTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        String right = server.lastPasscodeSentTo("1" + CELL);
        // Picks a six-digit code that is sure to differ from the real one (000000, or 111111 if
        // the real one is 000000), so it passes the local check and the rejection has to come from
        // the server.
        typePasscodeAndGo(login, right.equals("000000") ? "111111" : "000000");
        waitForAlert("Invalid Passcode");
        assertNull(UserService.getUser(login));
    }

    @Test
    public void serverValidationAlertsPerReason() {
        // A UK number entered where US is expected comes back from the server as the wrong type.
        LoginActivity login = typeCellAndGo("+44 20 7946 0018");
        waitForAlert("Wrong Type");
        ((EditText) login.findViewById(R.id.login_txtCell)).setText("2005550123");
        login.findViewById(R.id.login_btnGo).performClick();
        waitForAlert("Invalid Cell");
    }

    @Test
    public void cellValidationReasons() {
        Map<String, CellValidationError> errors = new HashMap<>();
        String[][] cases = {
                {"2015550123", "ZZ", "missing country code"}, {"2005550123", "US", "invalid"},
                {"+442079460018", "US", "wrong type"}, {"x", "US", "unparsable"}};
        for (String[] c : cases) {
            // All four validations start without waiting, so answers may come back in any order;
            // keying by label keeps them apart.
            UserService.validateCell(app, c[0], c[1], new ObjectResponseHandler<String, CellValidationError, String>() {
                public void onSuccess(String cell) {
                }

                public void onBadRequest(CellValidationError error) {
                    // Only bad-request answers are counted, so a case answered any other way
                    // leaves the map short and the wait below does not end.
                    errors.put(c[2], error);
                }

                public void onNotFound(String response) {
                }
            });
        }
        waitFor("all answers", () -> errors.size() == cases.length);
        assertEquals(CellValidationError.MISSING_COUNTRY_CODE, errors.get("missing country code"));
        assertEquals(CellValidationError.INVALID, errors.get("invalid"));
        assertEquals(CellValidationError.WRONG_TYPE, errors.get("wrong type"));
        // An unparsable input is reported as INVALID, with no reason of its own.
        assertEquals(CellValidationError.INVALID, errors.get("unparsable"));
    }

    @Test
    public void passcodeStepIsKeptForADayAndBackReturnsToCell() {
        LoginActivity login = typeCellAndGo(CELL);
        waitFor("passcode mode", () -> inPasscodeMode(login));

        // Paused and opened again: still on the passcode step.
        login.onPause();
        // A second launch after onPause comes back on the passcode step, so the attempt outlives
        // the activity.
        LoginActivity again = launch(LoginActivity.class);
        assertTrue(inPasscodeMode(again));

        // An attempt older than a day is not restored.
        again.onPause();
        // Backdating the attempt by 25 hours puts it past one day; the next launch starts on the
        // cell step.
        app.getSharedPreferences("LoginActivityPreferences", Context.MODE_PRIVATE).edit()
                .putString("dateTime", Helpers.dateToIso8601(new DateTime().minusHours(25))).commit();
        assertTrue(!inPasscodeMode(launch(LoginActivity.class)));

        // Back clears the attempt.
        LoginActivity third = launch(LoginActivity.class);
        // Both entries are written with the current time and then applied through onResume, so
        // restoring also happens on resume and not only at launch.
        app.getSharedPreferences("LoginActivityPreferences", Context.MODE_PRIVATE).edit()
                .putString("validatedCell", "1" + CELL)
                .putString("dateTime", Helpers.dateToIso8601(new DateTime())).commit();
        third.onResume();
        assertTrue(inPasscodeMode(third));
        // Back returns to the cell step and removes the stored cell, so a later launch will not
        // restore the attempt.
        third.findViewById(R.id.login_btnBack).performClick();
        assertTrue(!inPasscodeMode(third));
        assertNull(app.getSharedPreferences("LoginActivityPreferences", Context.MODE_PRIVATE).getString("validatedCell", null));
    }
}
