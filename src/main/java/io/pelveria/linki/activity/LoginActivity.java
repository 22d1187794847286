/*
 * Runs a two-step phone sign-in: the user enters a cell number and country, the server checks the
 * number, and a one-time passcode is requested. When the server reports the number as not found
 * during that request, an account is created first. The typed passcode is then exchanged for a
 * token, after which the user record is fetched and stored and the splash screen is opened. The
 * mode field records which step is showing. In the passcode step, onPause saves the validated
 * number and a timestamp to private preferences so onResume can reopen that step within a day; in
 * any other mode it wipes them.
 */
package io.pelveria.linki.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.enums.CellValidationError;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.service.AnalyticsService;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.UserService;

import org.joda.time.DateTime;

public class LoginActivity extends AppCompatActivity {

    private static final String tag = "LoginActivity";

    /**
     * Values of mode: MODE_CELL shows number entry, MODE_OTP shows passcode entry, and MODE_DONE
     * marks a finished login so that onPause wipes the saved attempt rather than keeping it.
     */
    private static final String MODE_CELL = "cell";
    private static final String MODE_OTP = "OTP";
    private static final String MODE_DONE = "done";

    private CountryCodePicker ccp;
    private EditText txtCell;
    private EditText txtOtp;
    private TextView lblHelp;
    private Button btnBack;
    private Button btnGo;
    /**
     * Private preferences file holding an in-progress attempt under the keys validatedCell and
     * dateTime; onPause writes it, onResume reads it and clearLoginAttempt removes both keys.
     */
    private SharedPreferences prefs;

    /**
     * btnGoClick compares this with ==, which matches because mode only ever holds one of the
     * three constant objects above.
     */
    private String mode = MODE_CELL;

    /**
     * The number as returned by the server's validation rather than the raw typed text; the
     * passcode request, account creation, token swap, user lookup and help label all use it.
     */
    private String validatedCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        this.prefs = getSharedPreferences("LoginActivityPreferences", Context.MODE_PRIVATE);

        // Find components
        ccp = (CountryCodePicker) findViewById(R.id.login_ccp);
        btnBack = (Button) findViewById(R.id.login_btnBack);
        btnGo = (Button) findViewById(R.id.login_btnGo);
        txtCell = (EditText) findViewById(R.id.login_txtCell);
        txtOtp = (EditText) findViewById(R.id.login_txtOtp);
        lblHelp = (TextView) findViewById(R.id.login_lblHelp);

        // Every new instance starts on number entry; onResume, which runs after onCreate, may then
        // switch to the passcode step from saved preferences.
        enableCellMode();

        // Attempt have country code picker guess our country
        String countryCode = Helpers.getUserCountry(this);
        // The guessed code becomes the picker's default, and resetToDefaultCountry then makes it
        // the current selection.
        ccp.setDefaultCountryUsingNameCode(countryCode);
        ccp.resetToDefaultCountry();

        // Attach event handlers
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBackClick();
            }
        });

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnGoClick();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        // Only the passcode step is worth restoring, so any other mode, including MODE_DONE after
        // a successful login, clears the file; commit writes synchronously before the activity can
        // be stopped.
        if (mode.equals(MODE_OTP)) {
            editor.putString("validatedCell", validatedCell);
            // This timestamp drives the one-day expiry checked in onResume.
            editor.putString("dateTime", Helpers.dateToIso8601(new DateTime()));
            editor.commit();
        } else {
            editor.clear();
            editor.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retrieve our remembered login info from preferences
        String savedCell = prefs.getString("validatedCell", null);
        String savedDateTimeStr = prefs.getString("dateTime", null);
        if (savedDateTimeStr != null) {
            DateTime savedDateTime = Helpers.getIso8601Formatter().parseDateTime(savedDateTimeStr);
            // The stored step is restored only when both keys are present and now is before the
            // saved time plus one day, e.g. saved at 10:00 and resumed at 09:59 the next day
            // reopens the passcode step, while 10:01 the next day leaves the current mode alone.
            if (savedDateTime != null && savedCell != null && (new DateTime()).isBefore(savedDateTime.plusDays(1))) {
                // Cell, date & time stored + valid recently - stay in OTP mode
                validatedCell = savedCell;
                enableOtpMode();
            }
        }
    }

    /**
     * Removes just the two attempt keys; Back and a successful login both call it so a later
     * resume cannot reopen a passcode step that was abandoned or already used.
     */
    private void clearLoginAttempt() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("validatedCell");
        editor.remove("dateTime");
        editor.commit();
    }

    private void btnGoClick() {
        // In MODE_CELL the number is checked; in any other mode the typed passcode is submitted.
        if (mode == MODE_CELL) {
            validateCell();
        } else {
            swapOtpForToken();
        }
    }

    private void btnBackClick() {
        clearLoginAttempt();
        enableCellMode();
    }

    private void validateCell() {
        String cell = txtCell.getText().toString();
        String countryCode = ccp.getSelectedCountryNameCode();

        // Local checks run before any request: an entry shorter than 10 characters, such as a
        // 9-digit number, is rejected, and the picker must supply a country code of at least 2
        // characters.
        if (cell.length() < 10) {
            DialogService.showDangerAlert(this, "Invalid Cell", "Please type a validate cell phone number");
        } else if (countryCode.length() < 2) {
            DialogService.showDangerAlert(this, "Country Code", "Please choose a country");
        } else {
            // On success the server's returned number replaces validatedCell and the passcode
            // request follows; a bad request maps the error enum to a specific alert, with any
            // value other than the two named ones falling back to the generic invalid-number
            // alert.
            UserService.validateCell(this, cell, countryCode, new ObjectResponseHandler<String, CellValidationError, String>(){
                @Override
                public void onSuccess(String cellValidated) {
                    validatedCell = cellValidated;
                    requestOneTimePassword();
                }

                @Override
                public void onBadRequest(CellValidationError error) {
                    if (error == CellValidationError.WRONG_TYPE) {
                        DialogService.showCellWrongTypeAlert(LoginActivity.this);
                    } else if (error == CellValidationError.MISSING_COUNTRY_CODE) {
                        DialogService.showCellMissingCountryCode(LoginActivity.this);
                    } else {
                        DialogService.showCellInvalidAlert(LoginActivity.this);
                    }
                }

                @Override
                public void onNotFound(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(LoginActivity.this, new Exception("Cell validation endpoint not found: " + response));
                }
            });
        }
    }

    private void requestOneTimePassword() {
        // The expiration string returned on success is not used; reaching onSuccess is enough to
        // switch to the passcode step.
        UserService.requestOneTimePassword(this, validatedCell, new ObjectResponseHandler<String, String, String>(){
            @Override
            public void onSuccess(String expiration) {
                enableOtpMode();
            }

            @Override
            public void onBadRequest(String response) {
                DialogService.showDangerAlert(LoginActivity.this, "Invalid Cell", "Sorry, that cell phone number looks invalid");
            }

            @Override
            public void onNotFound(String response) {
                // On a not-found reply the code creates an account with the number and the
                // picker's current country, then requests the passcode again; signup is logged
                // after that second request has been issued.
                UserService.create(LoginActivity.this, validatedCell, ccp.getSelectedCountryNameCode(), new ObjectResponseHandler<User, String, String>(){
                    @Override
                    public void onSuccess(User obj) {
                        requestOneTimePassword();
                        AnalyticsService.logSignup();
                    }

                    @Override
                    public void onBadRequest(String response) {
                        DialogService.showDangerAlert(LoginActivity.this, "Invalid Cell", "Please type a validate cell phone number");
                    }

                    @Override
                    public void onNotFound(String response) {
                        Helpers.reportErrorShowGenericErrorAlert(LoginActivity.this, new Exception("User creation endpoint not found: " + response));
                    }
                });
            }
        });
    }

    private void swapOtpForToken() {
        String otp = txtOtp.getText().toString();

        // A passcode shorter than 6 characters, e.g. 5 digits, is rejected locally; anything
        // longer goes to the server.
        if (otp.length() < 6) {
            DialogService.showDangerAlert(this, "Invalid Passcode", "You should have received a 6 digit passcode in an SMS. Please type it here and try again.");
        } else {
            // The token from a successful swap is not stored directly; it is attached to the User
            // fetched by number, and that object is what gets remembered.
            UserService.swapOneTimePasswordForToken(this, otp, validatedCell, new ObjectResponseHandler<String, String, String>(){
                @Override
                public void onSuccess(final String token) {
                    // OTP is valid and we have a token. Get user.
                    UserService.findByCell(validatedCell, LoginActivity.this, new ObjectResponseHandler<User, String, String>(){
                        @Override
                        public void onSuccess(User user) {
                            // Setting the token before setUser means the remembered user carries
                            // it.
                            user.setToken(token);
                            UserService.setUser(LoginActivity.this, user); // remember user
                            // Clearing the attempt and setting MODE_DONE before finishing means
                            // the onPause that follows wipes the preferences instead of saving the
                            // used passcode step again.
                            clearLoginAttempt();
                            mode = MODE_DONE;
                            startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                            // Closed, so Back from the next screen can't return to the used
                            // passcode.
                            finish();
                        }

                        @Override
                        public void onBadRequest(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(LoginActivity.this, new Exception("Bad request finding user by cell (" + validatedCell + "): " + response));
                        }

                        @Override
                        public void onNotFound(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(LoginActivity.this, new Exception("Find by cell endpoint not found: " + response));
                            // Returns to number entry so the user can restart the flow.
                            enableCellMode();
                        }
                    });
                    // The login is logged on every accepted passcode, whichever branch the user
                    // lookup later takes.
                    AnalyticsService.logLogin();
                }

                @Override
                public void onBadRequest(String response) {
                    // The mode stays at the passcode step so that another code can be typed.
                    DialogService.showDangerAlert(LoginActivity.this, "Invalid Passcode", "That passcode wasn't correct - please try again.");
                }

                @Override
                public void onNotFound(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(LoginActivity.this, new Exception("swapOneTimePasswordForToken endpoint not found: " + response));
                    // A missing swap endpoint also sends the user back to number entry.
                    enableCellMode();
                }
            });
        }
    }

    /***
     * Enables phone (OTP) mode, hiding the cell controls and showing the OTP control.
     */
    private void enableOtpMode() {
        ccp.setVisibility(View.GONE);
        txtCell.setVisibility(View.GONE);
        txtOtp.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        lblHelp.setVisibility(View.VISIBLE);
        this.mode = MODE_OTP;
        // The help label shows the validated number with a leading plus inside the login_otp_sent
        // string, e.g. 15551234567 appears as +15551234567.
        lblHelp.setText(getResources().getString(R.string.login_otp_sent, "+" + validatedCell));
    }

    /***
     * Enables cell mode, hiding the OTP controls and showing the cell controls.
     */
    private void enableCellMode() {
        txtOtp.setVisibility(View.GONE);
        ccp.setVisibility(View.VISIBLE);
        // Back is hidden because number entry is the first step and there is nothing to return to.
        btnBack.setVisibility(View.GONE);
        txtCell.setVisibility(View.VISIBLE);
        lblHelp.setVisibility(View.GONE);
        this.mode = MODE_CELL;
    }

}
