/*
 * Collects the phone number of the person to invite, either typed or picked from contacts, along
 * with a country from a picker that defaults to the device's country. Save sends the number and
 * country code to UserService.validateCell. On success, the returned cell and the picker's country
 * code go to LocationActivity. A bad request shows an alert matched to the CellValidationError,
 * and a not-found response is reported as an error.
 */
package io.pelveria.linki.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.enums.CellValidationError;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.UserService;

public class InviteeActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the contact picker's result.
     */
    static final int PICK_CONTACT_REQUEST = 1;

    // View Elements
    CountryCodePicker ccp;
    TextView txtCell;
    Button btnChooseContact;
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitee);
        setTitle(R.string.invitee_title);

        // Initialise views
        this.ccp = (CountryCodePicker) this.findViewById(R.id.invitee_Ccp);
        this.txtCell = (TextView) this.findViewById(R.id.invitee_TxtCell);
        this.btnChooseContact = (Button) this.findViewById(R.id.invitee_btnChooseContact);
        this.btnSave = (Button) this.findViewById(R.id.invitee_BtnSave);

        // Country Picker Configuration
        String countryCode = Helpers.getUserCountry(this);
        // getUserCountry returns a two-letter upper-case code, falling back to "US", which the
        // picker takes as a name code; the reset makes it the current selection.
        ccp.setDefaultCountryUsingNameCode(countryCode); // your default country
        ccp.resetToDefaultCountry();

        this.btnChooseContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactPicker();
            }
        });

        this.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCellAndContinue();
            }
        });
    } // onCreate

    private void openContactPicker() {
        Intent pickContactIntent = new Intent(
                Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        );

        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
        // The chosen contact comes back through onActivityResult under PICK_CONTACT_REQUEST.
        startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and cancelled picks leave the field unchanged.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                // We only need the NUMBER column, because there will be only one row in the result
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

                // Perform the query on the contact to get the NUMBER column
                // We don't need a selection or sort order (there's only one result for the given URI)
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                // Moves the cursor onto the single row before the number is read.
                cursor.moveToFirst();

                // Retrieve the phone number from the NUMBER column
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                String number = cursor.getString(column);
                // The contact's number is shown as stored, with any spaces or plus sign. It is
                // only checked when Save sends it to validateCell.
                this.txtCell.setText(number);

                cursor.close();
            }
        }
    }

    /**
     * Reads the field and the picker at each click, so edits made after picking a contact are
     * included.
     */
    private void validateCellAndContinue() {
        final String cell = this.txtCell.getText().toString();
        final String countryCode = ccp.getSelectedCountryNameCode();

        UserService.validateCell(this, cell, countryCode, new ObjectResponseHandler<String, CellValidationError, String>() {
            @Override
            public void onSuccess(String cell) {
                // Continue with new meeting
                Intent intent = new Intent(InviteeActivity.this, LocationActivity.class);
                // Passes on the cell returned by the service rather than the typed text. The
                // country code is the picker's value captured at click time.
                intent.putExtra(LocationActivity.EXTRA_CELL, cell);
                intent.putExtra(LocationActivity.EXTRA_COUNTRY_CODE, countryCode);
                startActivity(intent);
            }

            @Override
            public void onBadRequest(CellValidationError error) {
                // WRONG_TYPE and MISSING_COUNTRY_CODE get their own alerts; any other value,
                // including null, falls through to the general invalid-cell alert.
                if (error == CellValidationError.WRONG_TYPE) {
                    DialogService.showCellWrongTypeAlert(InviteeActivity.this);
                } else if (error == CellValidationError.MISSING_COUNTRY_CODE) {
                    DialogService.showCellMissingCountryCode(InviteeActivity.this);
                } else {
                    DialogService.showCellInvalidAlert(InviteeActivity.this);
                }
            }

            @Override
            public void onNotFound(String response) {
                // A missing endpoint is reported to Crashlytics and the generic alert is shown, so
                // the user stays on this screen.
                Helpers.reportErrorShowGenericErrorAlert(InviteeActivity.this,
                        new Exception("Cell validation endpoint not found: " + response));
            }
        });
    }

}
