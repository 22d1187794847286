/*
 * Checks ReminderPickerDialog with options from 5 to 240 minutes in steps of 5, which gives
 * (240−5)/5+1 = 48 labels. The dialog must save the minutes of the selected label, both untouched
 * and after a scroll. The picker's value is a 1-based index into its labels, so value 9 maps to
 * label 8, "45 minutes before", and saves 45.
 */
package io.pelveria.linki.view;

import static org.junit.Assert.assertEquals;

import android.widget.NumberPicker;

import io.pelveria.linki.R;
import io.pelveria.linki.activity.LoginActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reminder picker reports minutes: the option it shows, or the one the user moved to. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPickerDialogTest {

    @Test
    public void savesTheMinutesShown() throws Exception {
        // A one-element array lets the lambda store the saved value.
        int[] saved = new int[1];
        ReminderPickerDialog dialog = new ReminderPickerDialog(Robolectric.setupActivity(LoginActivity.class));
        dialog.setPickerOptions(5, 240, 5).setOnSaveListener((picker, oldVal, newVal) -> saved[0] = newVal);
        dialog.show();
        NumberPicker picker = dialog.findViewById(R.id.reminderPickerDialog_Number);
        assertEquals(48, picker.getDisplayedValues().length);
        assertEquals("5 minutes before", picker.getDisplayedValues()[picker.getValue() - 1]);
        // Collapsing a double space makes the check ignore the spacing in the last label.
        assertEquals("4 hours before", picker.getDisplayedValues()[47].replace("  ", " "));

        dialog.findViewById(R.id.reminderPickerDialog_btnSave).performClick();
        assertEquals("untouched, the first option", 5, saved[0]);

        // The user scrolls to the ninth option.
        Method scroll = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        scroll.setAccessible(true);
        scroll.invoke(picker, 9, true);
        assertEquals("45 minutes before", picker.getDisplayedValues()[picker.getValue() - 1]);
        dialog.findViewById(R.id.reminderPickerDialog_btnSave).performClick();
        assertEquals(45, saved[0]);
    }
}
