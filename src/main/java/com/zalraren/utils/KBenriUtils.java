/*
 * Shows modal AlertDialogs on a given activity and reports which button the user pressed through a
 * KDialogResult callback. The input box also passes its typed text; the other dialogs pass null.
 * Each method builds its dialog, shows it and returns at once. The answer arrives later on the
 * click listener, so callers must continue their work inside onResult rather than after the call.
 */
package com.zalraren.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog helpers. Each shows an AlertDialog on the activity and answers through
 * KDialogResult.onResult with its ID_ constants.
 */
public class KBenriUtils {

    public static void showCustomYesNoDialog(Activity activity, String title, String message,
            String yesLabel, String noLabel, final KDialogResult result) {
        // One listener serves both buttons and tells them apart by which: BUTTON_POSITIVE maps to
        // ID_YES, and any other button maps to ID_NO.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.onResult(which == DialogInterface.BUTTON_POSITIVE
                        ? KDialogResult.ID_YES : KDialogResult.ID_NO, null);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, listener)
                .setNegativeButton(noLabel, listener)
                .show();
    }

    public static void showYesNoDialog(Activity activity, String title, String message, KDialogResult result) {
        // Delegates with fixed English labels, so the callback codes are the same as for a custom
        // yes/no dialog.
        showCustomYesNoDialog(activity, title, message, "Yes", "No", result);
    }

    public static void showInputBox(Activity activity, String title, String message,
            String defaultText, final KDialogResult result) {
        // The EditText is final so the listener can reach it, and its text is read only when a
        // button is pressed, not when the dialog is built.
        final EditText edit = new EditText(activity);
        edit.setText(defaultText);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    result.onResult(KDialogResult.ID_OK, edit.getText().toString());
                } else {
                    // Cancel reports null rather than the typed text, so callers must check for
                    // ID_OK before using the string.
                    result.onResult(KDialogResult.ID_CANCEL, null);
                }
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(edit)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener)
                .show();
    }

    public static void showMessage(Activity activity, String title, String message, final KDialogResult result) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog has only an OK button, so its callback can only get ID_OK,
                        // always with null text.
                        result.onResult(KDialogResult.ID_OK, null);
                    }
                })
                .show();
    }
}
