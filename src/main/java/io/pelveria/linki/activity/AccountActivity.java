/*
 * Shows the stored user's cell number and lets them edit their first name, last name and email.
 * onCreate loads the user from UserService, fills the form and wires the button. A click checks
 * the fields locally and sends the three values to UserService.patch. On success the returned user
 * is stored and MeetingActivity opens; a not-found response clears the stored user and returns to
 * the splash screen.
 */
package io.pelveria.linki.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.UserService;

public class AccountActivity extends AppCompatActivity {

    private final static String tag = "AccountActivity";

    /**
     * Loaded in onCreate; its id targets the patch request.
     */
    private User user;

    private TextView lblCell;

    private TextView txtFirstName;

    private TextView txtLastName;

    private TextView txtEmail;

    private Button btnUpdateProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        this.lblCell = (TextView) findViewById(R.id.account_lblCell);
        this.txtFirstName = (EditText) findViewById(R.id.accountTxtFirstName);
        this.txtLastName = (EditText) findViewById(R.id.accountTxtLastName);
        this.txtEmail = (EditText) findViewById(R.id.accountTxtEmail);
        this.btnUpdateProfile = (Button) findViewById(R.id.accountBtnUpdateProfile);

        this.btnUpdateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnUpdateProfileClick();
            }
        });

        // The stored user is dereferenced right away, so this screen expects a user to be saved
        // already.
        user = UserService.getUser(this);
        this.lblCell.setText(user.getCell());
        this.updateFormPresets();
    }

    /**
     * Copies the stored names and email into the edit fields; it runs once, after the user is
     * loaded.
     */
    private void updateFormPresets() {
        this.txtFirstName.setText(this.user.getFirstName());
        this.txtLastName.setText(this.user.getLastName());
        this.txtEmail.setText(this.user.getEmail());
    }

    private void btnUpdateProfileClick() {
        String firstName = this.txtFirstName.getText().toString();
        String lastName = this.txtLastName.getText().toString();
        String email = this.txtEmail.getText().toString();

        // Each field needs at least two characters and the email must match Android's email
        // pattern; a first name of "J" alone fails. The alert returns before any request is sent.
        if (firstName.length() < 2 || lastName.length() < 2 || email.length() < 2 || !Helpers.isValidEmail(email)) {
            DialogService.showDangerAlert(this, "Check Form", "Please provide a valid first name, last name and email.");
            return;
        }

        // Only these three properties are sent; the cell number is not part of the update.
        JsonObject data = new JsonObject();
        data.addProperty("firstName", firstName);
        data.addProperty("lastName", lastName);
        data.addProperty("email", email);

        UserService.patch(this, this.user.getId(), data, new ObjectResponseHandler<User, String, String>() {
            @Override
            public void onSuccess(User user) {
                // The server's returned user replaces the local copy, so later screens see the
                // saved values.
                UserService.setUser(AccountActivity.this, user);
                Toast.makeText(getApplicationContext(), R.string.account_update_successful, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(AccountActivity.this, MeetingActivity.class));
            }

            @Override
            public void onBadRequest(String response) {
                // Reports the response text to Crashlytics, shows the generic alert and leaves the
                // form as entered.
                Helpers.reportErrorShowGenericErrorAlert(AccountActivity.this,
                        new Exception("Got bad request while updating user account: " + response));
            }

            @Override
            public void onNotFound(String response) {
                // Clear the user from local storage and go to the splash page
                UserService.setUser(AccountActivity.this, null);
                startActivity(new Intent(AccountActivity.this, SplashActivity.class));
            }
        });
    }

}
