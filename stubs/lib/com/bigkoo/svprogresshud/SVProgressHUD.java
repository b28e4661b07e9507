// Stand-in for SVProgressHUD (static, Context-keyed API): one plain progress dialog per Context;
// success/error messages close themselves after 1.5 s.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class SVProgressHUD {

    /**
     * This stub declares only BlackCancel, while the library's mask-type enum offers several more
     * masks.
     */
    public enum SVProgressHUDMaskType {
        BlackCancel
    }

    private static final Map<Context, Dialog> DIALOGS = new WeakHashMap<Context, Dialog>();

    /**
     * maskType is ignored in this stub, while the library uses it to draw the mask behind the HUD
     * and to decide whether a tap cancels it.
     */
    public static void showWithStatus(Context context, String status, SVProgressHUDMaskType maskType) {
        if (usable(context)) {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(status);
            show(context, dialog);
        }
    }

    public static void showWithMaskType(Context context, SVProgressHUDMaskType maskType) {
        showWithStatus(context, null, maskType);
    }

    /**
     * Only the text shows here, in a plain dialog, while the library's success and error HUDs also
     * show an icon.
     */
    public static void showSuccessWithStatus(Context context, String status, SVProgressHUDMaskType maskType) {
        showMessage(context, status);
    }

    public static void showErrorWithStatus(Context context, String status, SVProgressHUDMaskType maskType) {
        showMessage(context, status);
    }

    public static boolean isShowing(Context context) {
        Dialog dialog = DIALOGS.get(context);
        return dialog != null && dialog.isShowing();
    }

    public static void dismiss(Context context) {
        Dialog dialog = DIALOGS.remove(context);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // the window is already gone
            }
        }
    }

    private static void showMessage(final Context context, String status) {
        if (!usable(context)) {
            return;
        }
        final Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(status);
        dialog.setContentView(text);
        show(context, dialog);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DIALOGS.get(context) == dialog) {
                    dismiss(context);
                }
            }
        }, 1500);
    }

    private static void show(Context context, Dialog dialog) {
        dismiss(context);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
            DIALOGS.put(context, dialog);
        } catch (RuntimeException e) {
            // no window to attach to
        }
    }

    private static boolean usable(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
