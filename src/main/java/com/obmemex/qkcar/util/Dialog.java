/*
 * Static helpers that build and immediately show AlertDialogs and return them so the caller can
 * dismiss them. They report the user's answer through one of two listener interfaces:
 * DialogClickListener for two-way answers and DialogItemClickListener for a typed or picked
 * string. The two text entry dialogs share showInputDialog and differ only in input type. The
 * short showSelectDialog passes a null title to the full one.
 */
package com.obmemex.qkcar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.obmemex.balanceqkcar.R;

/** The app's small dialogs, each answering through a listener. */
public class Dialog {

    /**
     * What confirm and cancel mean depends on the method: OK and Cancel in showSelectDialog, male
     * and female in showSexSelectDialog.
     */
    public interface DialogClickListener {
        void confirm();

        void cancel();
    }

    /**
     * Receives either the typed text or the picked item's text.
     */
    public interface DialogItemClickListener {
        void confirm(String result);
    }

    /** A question with OK (confirm) and Cancel (cancel). */
    public static AlertDialog showSelectDialog(Context context, String msg,
            DialogClickListener listener) {
        // A null title means the dialog shows no title.
        return showSelectDialog(context, null, msg, listener);
    }

    public static AlertDialog showSelectDialog(Context context, String title, String msg,
            final DialogClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener must not be null; the dialog closes itself after the
                        // button's callback runs.
                        listener.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing with Back or a tap outside skips both callbacks, because only
                        // the buttons call the listener.
                        listener.cancel();
                    }
                })
                .show();
    }

    /** A notice with one OK button (confirm); it can only be closed with that button. */
    public static AlertDialog showRadioDialog(Context context, String msg,
            final DialogClickListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.confirm();
                    }
                })
                .show();
    }

    /** A text box; OK hands the typed text to confirm. */
    public static AlertDialog showEditDialog(Context context, String hint,
            DialogItemClickListener listener) {
        return showInputDialog(context, hint, InputType.TYPE_CLASS_TEXT, listener);
    }

    /** A number box (phone numbers); OK hands the typed digits to confirm. */
    public static AlertDialog showNumEditDialog(Context context, String hint,
            DialogItemClickListener listener) {
        return showInputDialog(context, hint, InputType.TYPE_CLASS_NUMBER, listener);
    }

    private static AlertDialog showInputDialog(Context context, String hint, int inputType,
            final DialogItemClickListener listener) {
        final EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setInputType(inputType);
        // A single line, so Enter does not add a newline to the result.
        edit.setSingleLine(true);
        return new AlertDialog.Builder(context)
                .setTitle(hint)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, with no trimming, and may be empty.
                        listener.confirm(edit.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A list of choices; a pick hands the chosen item's text to confirm. */
    public static AlertDialog showListDialog(Context context, String title, final String[] items,
            final DialogItemClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index, so the second row hands over items[1].
                        listener.confirm(items[which]);
                    }
                })
                .show();
    }

    /** Male or female: male calls confirm, female calls cancel; closing it calls neither. */
    public static AlertDialog showSexSelectDialog(Context context, String title,
            final DialogClickListener listener) {
        // The order fixes the meaning: row 0, male, calls confirm and row 1, female, calls cancel.
        String[] items = {context.getString(R.string.male), context.getString(R.string.female)};
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            listener.confirm();
                        } else {
                            listener.cancel();
                        }
                    }
                })
                .show();
    }
}
