/*
 * Lets the user choose how many minutes before an event a reminder should fire, showing each
 * choice as a readable period. Callers chain the setters. setPickerOptions fills the picker so
 * that index k stands for k * step minutes, and the title and message labels appear only once they
 * are set. The constructor's change listener turns indexes into minutes, keeps them in oldValue
 * and newValue, and passes them on. The save button reports the last stored pair and closes the
 * dialog.
 */
package io.pelveria.linki.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;

import org.joda.time.Period;

public final class ReminderPickerDialog extends Dialog {
    private TextView lblTitle;
    private TextView lblMessage;
    private NumberPicker picker;
    private Button btnSave;

    private NumberPicker.OnValueChangeListener onValueChangeListener = null;
    /**
     * Multiplier from picker index to minutes; stays 1 until setPickerOptions assigns the step.
     */
    private int pickerStep = 1;

    /**
     * Until the picker is first moved, save reports the option it shows (set in setPickerOptions).
     */
    private int oldValue = -1;
    /**
     * Minutes of the current selection; the initial 1 matches index 1 with the default step of 1.
     */
    private int newValue = 1;

    public ReminderPickerDialog(final Context context) {
        super(context);

        setContentView(R.layout.dialog_reminder_picker);

        this.lblTitle = (TextView) findViewById(R.id.reminderPickerDialog_lblTitle);
        this.lblMessage = (TextView) findViewById(R.id.reminderPickerDialog_Message);
        this.picker = (NumberPicker) findViewById(R.id.reminderPickerDialog_Number);
        this.btnSave = (Button) findViewById(R.id.reminderPickerDialog_btnSave);

        this.lblTitle.setVisibility(View.GONE);
        this.lblMessage.setVisibility(View.GONE);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Example: with step 15, moving from index 2 to 3 stores oldValue 30 and newValue
                // 45.
                oldValue = oldVal * pickerStep;
                newValue = newVal * pickerStep;

                if (onValueChangeListener != null) {
                    onValueChangeListener.onValueChange(picker, oldValue, newValue);
                }
            }
        });
    }

    public ReminderPickerDialog setOnValueChangeListener(NumberPicker.OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
        return this;
    }

    /**
     * The values are read when the button is clicked, not when this is called, so later picker
     * moves are included; calling this again replaces the earlier click handler.
     */
    public ReminderPickerDialog setOnSaveListener(final NumberPicker.OnValueChangeListener onSaveListener) {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveListener.onValueChange(picker, oldValue, newValue);
                dismiss();
            }
        });

        return this;
    }

    public ReminderPickerDialog setTitle(String title) {
        this.lblTitle.setText(title);
        this.lblTitle.setVisibility(View.VISIBLE);

        return this;
    }

    public ReminderPickerDialog setMessage(String message) {
        this.lblMessage.setText(message);
        this.lblMessage.setVisibility(View.VISIBLE);

        return this;
    }

    public ReminderPickerDialog setPickerOptions(int min, int max, int step) {
        this.pickerStep = step;

        String[] displayValues = calculateDisplayValues(min, max, step);

        // picker index k stands for k * step minutes
        picker.setMinValue(1);
        // Integer division: max 60 with step 15 gives indexes 1 to 4, and max 70 also gives 4.
        picker.setMaxValue(max / step);
        // The array holds exactly max / step labels, one for each index from 1 to max / step.
        picker.setDisplayedValues(displayValues);
        // Keeps newValue in step with the index already shown, so saving without touching the
        // picker reports it.
        newValue = picker.getValue() * step;

        return this;
    }

    private String[] calculateDisplayValues(int min, int max, int step) {
        // A step larger than max gives zero options.
        int optionsCount = max / step;
        String[] displayValues = new String[optionsCount];

        for (int i = 0; i < optionsCount; i++) {
            // Relies on setPickerOptions assigning pickerStep first, so it equals step; entry i
            // labels index i + 1, e.g. step 15 and i 0 give 15 minutes.
            int mins = pickerStep * (i + 1);
            Period period = Helpers.periodFromMinutes(mins);
            displayValues[i] = Helpers.periodHumanReadable(period) + " before";
        }

        return displayValues;
    }

}
