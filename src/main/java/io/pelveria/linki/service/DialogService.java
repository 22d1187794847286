/*
 * Builds and immediately shows the app's standard dialogs, returning each one so the caller can
 * dismiss it later. Error and validation messages all go through showDangerAlert, which adds the
 * alert icon and a single positive button. Confirmations add a cancel button, and the loading
 * overlay is a progress dialog that cannot be cancelled.
 */
package io.pelveria.linki.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import io.pelveria.linki.R;

public final class DialogService {
    /**
     * Uses the platform "OK" label with a null listener, so tapping the button only closes the
     * dialog.
     */
    public static AlertDialog showDangerAlert(Context context, String title, String message) {
        return showDangerAlert(context, title, message, android.R.string.ok, null);
    }

    public static AlertDialog showDangerAlert(Context context, String title, String message, int positiveButtonText, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        return builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, positiveButtonListener)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows the same alert, but its single button carries the app's retry label and runs
     * onRetryListener, so the caller performs the retry itself.
     */
    public static AlertDialog showRetryAlert(Context context, String title, String message, DialogInterface.OnClickListener onRetryListener) {
        return DialogService.showDangerAlert(context, title, message, R.string.g_retry, onRetryListener);
    }

    /**
     * The cancel button has no listener and only closes the dialog; onYes runs only for the OK
     * button.
     */
    public static AlertDialog showConfirm(Context context, String title, String message, DialogInterface.OnClickListener onYes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        return builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, onYes)
                .show();
    }

    public static AlertDialog showGenericErrorAlert(Context context) {
        return DialogService.showDangerAlert(context, "Something Went Wrong", "Sorry, something went wrong with the app. If there's an app update, please download it and try again. Otherwise we hope to fix this problem soon so check again later.");
    }

    /**
     * Back presses and outside taps cannot close this dialog, so the caller must keep the returned
     * dialog and dismiss it when loading ends, or it stays on screen. ProgressDialog extends
     * AlertDialog, which is why it can be returned as one.
     */
    public static AlertDialog showLoadingOverlay(Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.isIndeterminate();
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        return progressDialog;
    }

    public static AlertDialog showCellWrongTypeAlert(Context context) {
        return DialogService.showDangerAlert(context, "Wrong Type", "Sorry, that doesn't look like a cell phone number");
    }

    public static AlertDialog showCellMissingCountryCode(Context context) {
        return DialogService.showDangerAlert(context, "Missing Country Code", "Please include a country code in your number");
    }

    public static AlertDialog showCellInvalidAlert(Context context) {
        return DialogService.showDangerAlert(context, "Invalid Cell", "Sorry, that cell phone number looks invalid. Check the number, and that you've selected the correct country.");
    }
}
