/*
 * Collects the date, time, reminder lead time and a short message for a new meeting at a place
 * picked earlier, then sends the meeting to the server. onCreate takes the invitee's cell and
 * country code from the intent and the place from a static field on MeetingService, and sends the
 * user back to MeetingActivity if any of them is missing. The picker dialogs write into
 * meetingDateTime and reminderMinutes, and the update methods keep reminderDateTime in step with
 * both. save checks the fields, looks the invitee up by cell, creates a placeholder user when the
 * lookup answers not found, and only then calls createMeeting.
 */
package io.pelveria.linki.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.google.android.gms.location.places.Place;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.model.Meeting;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.service.AnalyticsService;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.MeetingService;
import io.pelveria.linki.service.UserService;
import io.pelveria.linki.view.ReminderPickerDialog;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class MeetingFormActivity extends AppCompatActivity {
    private static final String tag = "MeetingForm";
    /**
     * save rejects a longer message. The alert text in save spells out 78 separately, so both must
     * change together.
     */
    private static final int txtMessageMaxLength = 78;
    public static final String EXTRA_COUNTRY_CODE = "countryCode";
    public static final String EXTRA_CELL = "cell";

    private String cell;
    private String countryCode;
    private Place place;
    /**
     * Starts at the moment the screen is built. The pickers only replace its date or time parts,
     * so until a date is picked the meeting date is today.
     */
    private DateTime meetingDateTime = new DateTime();
    /**
     * meetingDateTime always holds some time, even before the user picks one. This flag is what
     * tells save that the time picker was actually used.
     */
    private Boolean meetingTimeChosen = false;
    /**
     * Stays null until a reminder is picked. save refuses to continue while it is null.
     */
    private DateTime reminderDateTime;
    /**
     * -1 marks "no reminder picked yet". The date and time updates skip recomputing the reminder
     * while it holds this value.
     */
    private int reminderMinutes = -1;

    private TextInputEditText txtDate;
    private EditText txtTime;
    private EditText txtReminder;
    private EditText txtMessage;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_form);
        setTitle(R.string.meeting_form_title);

        // ensure the intent has a cell and country code
        Intent intent = getIntent();
        String extra = intent.getStringExtra(EXTRA_CELL);
        if (extra == null) {
            Helpers.log(Log.ERROR, tag, "MeetingFormActivity opened without cell in the intent");
            // startActivity does not end this screen. The return only skips binding the views and
            // listeners below.
            startActivity(new Intent(this, MeetingActivity.class));
            return;
        } else {
            cell = extra;
        }
        extra = intent.getStringExtra(EXTRA_COUNTRY_CODE);
        if (extra == null) {
            Helpers.log(Log.ERROR, tag, "MeetingFormActivity opened without country code in the intent");
            startActivity(new Intent(this, MeetingActivity.class));
            return;
        } else {
            countryCode = extra;
        }

        // ensure the meeting service has a place for the meeting
        if (MeetingService.selectedPlaceForNewMeeting == null) {
            Helpers.log(Log.ERROR, tag, "MeetingFormActivity opened without Place on the meeting service");
            startActivity(new Intent(this, MeetingActivity.class));
            return;
        } else {
            place = MeetingService.selectedPlaceForNewMeeting;
        }

        txtDate = (TextInputEditText) findViewById(R.id.meetingForm_TxtDate);
        txtTime = (EditText) findViewById(R.id.meetingForm_TxtTime);
        txtReminder = (EditText) findViewById(R.id.meetingForm_TxtReminder);
        txtMessage = (EditText) findViewById(R.id.meetingForm_TxtMessage);
        btnSave = (Button) findViewById(R.id.meetingForm_BtnSave);

        // With focus off, a tap fires the click listener and opens a picker instead of the
        // keyboard. The picker callbacks are then the only way these fields get text.
        txtDate.setFocusable(false);
        txtTime.setFocusable(false);
        txtReminder.setFocusable(false);

        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePickerDialog();
            }
        });

        txtTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog();
            }
        });

        txtReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReminderDialog();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void openDatePickerDialog() {
        DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months count from 0, Joda months from 1. A January pick arrives as 0
                // and is stored as 1, and the constructor below subtracts 1 to seed the dialog.
                meetingDateTime = meetingDateTime.withDate(year, monthOfYear + 1, dayOfMonth);
                updateDateField();
            }
        }, meetingDateTime.getYear(), meetingDateTime.getMonthOfYear() -1 , meetingDateTime.getDayOfMonth());

        dateDialog.show();
        // This only blocks earlier days. A past time on today's date can still be chosen, which is
        // why save checks isBefore.
        dateDialog.getDatePicker().setMinDate(new Date().getTime());
    }

    private void openTimePickerDialog() {
        TimePickerDialog timeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                meetingTimeChosen = true;
                // Seconds and milliseconds are zeroed, so a 14:05 pick stores exactly
                // 14:05:00.000.
                meetingDateTime = meetingDateTime.withTime(hourOfDay, minute, 0, 0);
                updateTimeField();
            }
        }, meetingDateTime.getHourOfDay(), meetingDateTime.getMinuteOfHour(), false);

        timeDialog.show();
    }

    private void openReminderDialog() {
        ReminderPickerDialog dialog = new ReminderPickerDialog(this);
        // The value passed to the listener is stored in reminderMinutes and later subtracted as
        // minutes from the meeting time.
        dialog.setPickerOptions(5, 240, 5)
                .setTitle(getResources().getString(R.string.meeting_form_reminder_title))
                .setMessage(getResources().getString(R.string.meeting_form_reminder_message))
                .setOnSaveListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int val) {
                        reminderMinutes = val;
                        updateReminderField();
                    }
                });

        dialog.show();
    }

    private void updateDateField() {
        txtDate.setText(Helpers.dateHumanReadable(meetingDateTime));
        // Recomputing keeps the same lead time when the day moves. A 30-minute reminder for a
        // 15:00 meeting gives 14:30 on the newly chosen day.
        if (reminderMinutes != -1) {
            reminderDateTime = meetingDateTime.minusMinutes(reminderMinutes);
        }
    }

    private void updateTimeField() {
        txtTime.setText(Helpers.timeHumanReadable(meetingDateTime));
        // Likewise when the time moves.
        if (reminderMinutes != -1) {
            reminderDateTime = meetingDateTime.minusMinutes(reminderMinutes);
        }
    }

    private void updateReminderField() {
        Period period = Helpers.periodFromMinutes(reminderMinutes);
        String val = Helpers.periodHumanReadable(period);
        txtReminder.setText(val);
        // The reminder is computed even before a time is picked. A later time pick recomputes it
        // through updateTimeField.
        if (meetingDateTime != null) {
            reminderDateTime = meetingDateTime.minusMinutes(reminderMinutes);
        }
    }

    private void save() {
        DateTime now = new DateTime();

        // The checks run in order, and only the first failure is shown. An untouched time still
        // equals the moment the screen opened, which is already past, so with today's date this
        // "Invalid Date" alert appears before the "Invalid Time" one.
        if (meetingDateTime.isBefore(now)) {
            DialogService.showDangerAlert(this, "Invalid Date", "Please set a meeting date and time that is in the future.");
        } else if (!meetingTimeChosen) {
            DialogService.showDangerAlert(this, "Invalid Time", "Please set a meeting time.");
        } else if (reminderDateTime == null) {
            DialogService.showDangerAlert(this, "Need More Info", "Please specify how long before the meeting you need the invitee's location");
        } else if (txtMessage.getText().length() > txtMessageMaxLength) {
            DialogService.showDangerAlert(this, "Message Too Long", "Sorry but your message is too long - please make it at most 78 characters.");
        } else {
            // find or create the invitee user and then create the meeting
            UserService.findByCell(cell, this, new ObjectResponseHandler<User, String, String>() {
                @Override
                public void onSuccess(User user) {
                    // user already exists - so just create the meeting with their id
                    createMeeting(user.getId());
                }

                @Override
                public void onBadRequest(String response) {
                    Helpers.reportErrorShowGenericErrorAlert(MeetingFormActivity.this, new Exception("Bad request checking if user with cell exists: " + response));
                }

                @Override
                public void onNotFound(String response) {
                    // need to create a placeholder user
                    String cellWithPlus = '+' + MeetingFormActivity.this.cell;
                    UserService.create(MeetingFormActivity.this, cellWithPlus, MeetingFormActivity.this.countryCode, new ObjectResponseHandler<User, String, String>() {
                        @Override
                        public void onSuccess(User data) {
                            createMeeting(data.getId());
                            // The invite is logged only when a new placeholder user was made.
                            // createMeeting has only started its request by this point, so the log
                            // does not wait for the meeting.
                            AnalyticsService.logInvite();
                        }

                        @Override
                        public void onBadRequest(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(MeetingFormActivity.this, new Exception("Bad request creating user for invitation: " + response));
                        }

                        @Override
                        public void onNotFound(String response) {
                            Helpers.reportErrorShowGenericErrorAlert(MeetingFormActivity.this, new Exception("Not found while creating user for invitation: " + response));
                        }
                    });
                }
            });
        }
    }

    private void createMeeting(int inviteeId) {
        // The inviter is the user saved on the device, not one fetched from the server.
        User inviter = UserService.getUser(this);

        // The message is sent even when it is empty. reminderDateTime goes as a point in time, not
        // as a number of minutes.
        MeetingService.create(this, inviter.getId(), inviteeId, place, meetingDateTime, txtMessage.getText().toString(), reminderDateTime, new ObjectResponseHandler<Meeting, String, String>() {
            @Override
            public void onSuccess(Meeting newMeeting) {
                AnalyticsService.logMeetingCreated();
                // A new MeetingActivity is started on success. The failure handlers keep the user
                // on this form with an alert.
                startActivity(new Intent(MeetingFormActivity.this, MeetingActivity.class));
            }

            @Override
            public void onBadRequest(String response) {
                Helpers.reportErrorShowGenericErrorAlert(MeetingFormActivity.this, new Exception("Bad request creating a meeting: " + response));
            }

            @Override
            public void onNotFound(String response) {
                Helpers.reportErrorShowGenericErrorAlert(MeetingFormActivity.this, new Exception("Not found creating a meeting: " + response));
            }
        });
    }
}
