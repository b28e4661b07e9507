/*
 * Tests the app's Dialog helpers, each shown over a bare Robolectric activity. The recorder
 * appends a word to calls for every callback. One string comparison then checks both the order and
 * the number of callbacks across several dialogs.
 */
package com.obmemex.qkcar.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    private Activity activity;
    /**
     * A new instance is made for each test, so calls starts empty every time.
     */
    private final StringBuilder calls = new StringBuilder();
    private final Dialog.DialogClickListener recorder = new Dialog.DialogClickListener() {
        @Override
        public void confirm() {
            calls.append("confirm ");
        }

        @Override
        public void cancel() {
            calls.append("cancel ");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * AlertDialog delivers button taps through a message on the main looper. The idle is what
     * makes the listener run before the assertion.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectDialogOkConfirmsAndCancelCancels() {
        // Both overloads, with and without a title, map positive to confirm and negative to
        // cancel.
        Dialog.showSelectDialog(activity, "Sign out?", recorder);
        click(AlertDialog.BUTTON_POSITIVE);
        Dialog.showSelectDialog(activity, "Block", "Block this rider?", recorder);
        click(AlertDialog.BUTTON_NEGATIVE);

        assertEquals("confirm cancel ", calls.toString());
    }

    @Test
    public void editDialogHandsBackTheTypedText() {
        final String[] result = new String[1];
        Dialog.showEditDialog(activity, "Nickname", new Dialog.DialogItemClickListener() {
            @Override
            public void confirm(String text) {
                result[0] = text;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Rider 7");
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Rider 7", result[0]);
    }

    @Test
    public void sexDialogMaleConfirmsFemaleCancelsAndClosingCallsNeither() {
        Dialog.showSexSelectDialog(activity, "Sex", recorder);
        // Item 0 calls confirm and item 1 calls cancel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog.showSexSelectDialog(activity, "Sex", recorder);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Dialog.showSexSelectDialog(activity, "Sex", recorder);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling lets any posted callback from the cancel run first. The expected string still
        // holds only two words, so closing calls neither method.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("confirm cancel ", calls.toString());
    }
}
