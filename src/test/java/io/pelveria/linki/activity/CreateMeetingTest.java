/*
 * Walks through creating a meeting and through the form's checks. The first test picks a number
 * through a Contacts provider registered for the test, finds a place through the picker's geocoder
 * preset with one address, sets date, reminder, time and message through their dialogs, then
 * checks what the server stored. The second test opens the form with a cell and country code and
 * presses save after each field in turn, expecting one alert title per step and no meeting stored.
 */
package io.pelveria.linki.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.pelveria.linki.AppTestCase;
import io.pelveria.linki.R;
import io.pelveria.linki.apiserver.ApiServer;

import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: inviting someone - invitee, place, then date, time, reminder and message. */
public class CreateMeetingTest extends AppTestCase {

    /** The phone's Contacts, holding one number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query, whatever the URI or selection, returns one row holding the formatted
         * number; the row has one value, so the projection asked for must have one column.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"(202) 555-0199"});
            return cursor;
        }

        /**
         * Only query is used; the other operations return null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void invitingACellFromContactsCreatesTheMeeting() {
        ApiServer.User me = serverUser("12025550161", "Ada", "Lovelace", "ada@mail.example");
        signIn(me);

        InviteeActivity invitee = launch(InviteeActivity.class);
        invitee.findViewById(R.id.invitee_btnChooseContact).performClick();
        // The chooser's intent is taken so a result can be delivered back as if Contacts had
        // answered it.
        Intent pick = shadowOf(invitee).getNextStartedActivity();
        // Registered under the Contacts authority, so the screen's query of the returned URI
        // reaches the provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(invitee).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("(202) 555-0199", text(invitee, R.id.invitee_TxtCell));
        invitee.findViewById(R.id.invitee_BtnSave).performClick();
        // Robolectric only records the intent a screen starts, so each next screen is launched by
        // hand from it.
        LocationActivity location = launch(LocationActivity.class, waitForStarted(invitee, LocationActivity.class));

        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "Trafalgar Square, London");
        address.setLatitude(51.508);
        address.setLongitude(-0.128);
        android.app.Fragment picker = location.getFragmentManager().findFragmentById(R.id.location_placePicker);
        // The picker's private geocoder is given one address, so the search resolves to it with no
        // network.
        shadowOf((Geocoder) field(picker, "geocoder")).setFromLocation(Collections.singletonList(address));
        EditText search = (EditText) picker.getView();
        assertEquals("Search for a place", search.getHint().toString());
        search.setText("trafalgar");
        // The keyboard's search action starts the lookup; once it resolves, the field shows the
        // address line.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the place", () -> search.getText().toString().equals("Trafalgar Square, London"));
        location.findViewById(R.id.location_BtnSave).performClick();
        // The form is started as soon as save is pressed, so started reads it with no wait.
        MeetingFormActivity form = launch(MeetingFormActivity.class, started(location, MeetingFormActivity.class));

        DateTime tomorrow = new DateTime().plusDays(1);
        form.findViewById(R.id.meetingForm_TxtDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        clickDialogButton();
        // The reminder is picked before the time, and stays 5 minutes before the meeting.
        form.findViewById(R.id.meetingForm_TxtReminder).performClick();
        Dialog reminder = ShadowDialog.getLatestDialog();
        // Saving the reminder dialog unchanged keeps its 5 minute default.
        reminder.findViewById(R.id.reminderPickerDialog_btnSave).performClick();
        assertEquals("5 minutes", text(form, R.id.meetingForm_TxtReminder));
        form.findViewById(R.id.meetingForm_TxtTime).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        clickDialogButton();
        ((EditText) form.findViewById(R.id.meetingForm_TxtMessage)).setText("By the lions");
        form.findViewById(R.id.meetingForm_BtnSave).performClick();
        waitForStarted(form, MeetingActivity.class);

        ApiServer.Meeting meeting = server.meetings.values().iterator().next();
        assertEquals(me, meeting.owner);
        // The picked number (202) 555-0199 is stored as 12025550199: digits only, with the country
        // code 1 in front and no plus.
        assertEquals("12025550199", meeting.invitee.cell);
        assertEquals("Trafalgar Square, London", meeting.address);
        assertEquals(51.508, meeting.latitude.doubleValue(), 1e-9);
        assertEquals("By the lions", meeting.message);
        // The hour is read in the system zone, the zone in which 10:30 was picked.
        assertEquals(10, meeting.dateTime.atZoneSameInstant(java.time.ZoneId.systemDefault()).getHour());
        // Compared as instants, so the offset each value is written with does not matter.
        assertEquals(meeting.dateTime.minusMinutes(5).toInstant(), meeting.reminderDateTime.toInstant());
    }

    private static void clickDialogButton() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void formChecksComeOneAtATime() {
        signIn(serverUser("12025550162", "Ada", "Lovelace", "ada@mail.example"));
        serverUser("12025550163", "Grace", "Hopper", "grace@mail.example");
        MeetingFormActivity form = launch(MeetingFormActivity.class, new Intent(app, MeetingFormActivity.class)
                .putExtra(MeetingFormActivity.EXTRA_CELL, "12025550163").putExtra(MeetingFormActivity.EXTRA_COUNTRY_CODE, "US"));
        // Without a selected place the form starts the meetings screen during launch, so the next
        // start is read at once.
        assertEquals("without a place the form is left", MeetingActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // The place goes straight into the static field that startServer resets, then the form is
        // launched again with the same intent.
        io.pelveria.linki.service.MeetingService.selectedPlaceForNewMeeting = new com.google.android.gms.location.places.Place(
                "Trafalgar Square", new com.google.android.gms.maps.model.LatLng(java.math.BigDecimal.ONE, java.math.BigDecimal.ONE));
        MeetingFormActivity again = launch(MeetingFormActivity.class, form.getIntent());
        again.findViewById(R.id.meetingForm_BtnSave).performClick();
        // Each save shows only the first failing check: date, then time, then Need More Info until
        // the reminder and message are set, then message length.
        assertEquals("Invalid Date", alertTitle());

        DateTime tomorrow = new DateTime().plusDays(1);
        again.findViewById(R.id.meetingForm_TxtDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        clickDialogButton();
        again.findViewById(R.id.meetingForm_BtnSave).performClick();
        assertEquals("Invalid Time", alertTitle());

        again.findViewById(R.id.meetingForm_TxtTime).performClick();
        // Confirming the time dialog unchanged is enough to set a time.
        clickDialogButton();
        again.findViewById(R.id.meetingForm_BtnSave).performClick();
        assertEquals("Need More Info", alertTitle());

        again.findViewById(R.id.meetingForm_TxtReminder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reminderPickerDialog_btnSave).performClick();
        ((EditText) again.findViewById(R.id.meetingForm_TxtMessage)).setText(new String(new char[79]).replace('\0', 'x'));
        again.findViewById(R.id.meetingForm_BtnSave).performClick();
        assertEquals("Message Too Long", alertTitle());
        // No meeting was stored, since every save stopped at a check.
        assertEquals(0, server.meetings.size());
    }
}
