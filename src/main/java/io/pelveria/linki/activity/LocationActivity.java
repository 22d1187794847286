/*
 * Second step of creating a meeting. It receives the invitee's cell and country code from
 * InviteeActivity and lets the user choose a place with a place autocomplete fragment. On Save it
 * forwards the cell and country code to MeetingFormActivity and leaves the chosen place in
 * MeetingService.selectedPlaceForNewMeeting.
 */
package io.pelveria.linki.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.service.MeetingService;

public class LocationActivity extends AppCompatActivity {

    /**
     * Extra keys are shared with InviteeActivity, which sends them, and MeetingFormActivity, which
     * receives them from save.
     */
    public static final String EXTRA_CELL = "cell";
    public static final String EXTRA_COUNTRY_CODE = "countryCode";

    private final static String tag = "LocationActivity";

    private PlaceAutocompleteFragment placePicker;
    private Button btnSave;

    private String cell = null;
    private String countryCode = null;

    private Place selectedPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        this.setTitle(R.string.location_title);

        Intent intent = getIntent();

        String cell = intent.getStringExtra(EXTRA_CELL);
        // A missing extra is logged and MeetingActivity is started, returning before the views and
        // listeners are set up.
        if (cell == null) {
            Helpers.log(Log.ERROR, tag, "No cell passed to location activity");
            this.startActivity(new Intent(this, MeetingActivity.class));
            return;
        }
        this.cell = cell;

        String countryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE);
        if (countryCode == null) {
            Helpers.log(Log.ERROR, tag, "No country code passed to location activity");
            this.startActivity(new Intent(this, MeetingActivity.class));
            return;
        }
        this.countryCode = countryCode;

        // Initialise Views
        this.placePicker = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.location_placePicker);
        this.btnSave = (Button) this.findViewById(R.id.location_BtnSave);

        this.placePicker.setHint(getResources().getString(R.string.location_placePickerHint));
        this.placePicker.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Keeps only the latest selection; it stays null until a place is picked.
                LocationActivity.this.selectedPlace = place;
            }

            @Override
            public void onError(Status status) {
                Helpers.reportErrorShowGenericErrorAlert(LocationActivity.this,
                        new Exception("Error when selecting a place: " + status.getStatusMessage()));
            }
        });
        this.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationActivity.this.save();
            }
        });
    }

    private void save() {
        Intent formIntent = new Intent(this, MeetingFormActivity.class);
        formIntent.putExtra(EXTRA_CELL, this.cell);
        formIntent.putExtra(EXTRA_COUNTRY_CODE, this.countryCode);
        // The place goes through a static field on MeetingService rather than the intent. It is
        // set before startActivity so it is in place when the form opens, and it is null if
        // nothing was picked.
        MeetingService.selectedPlaceForNewMeeting = this.selectedPlace; // Save the selected place before launching form intent
        this.startActivity(formIntent);
    }

}
