/*
 * Shows a coach-mark alert in a system overlay window above other apps, and removes it again.
 * buildAlert must run before show, because show adds the view only once an alert exists. The
 * alert's own callbacks then route timeout and neutral-button events into onTimeout or
 * onNeutralButton. Those notify the optional DismissListener and call hide. Whether the mark is
 * showing is worked out from windowManager, alertView and whether alertView is attached.
 */
package com.garrobex.blackberrylauncher.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.LauncherApplication;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertListener;
import com.garrobex.widget.alertview.AlertParams;
import com.garrobex.widget.alertview.AlertStyle;
import com.garrobex.widget.alertview.AlertView;

public class ShortcutCoachMark {
    private WindowManager windowManager;
    /**
     * A non-focusable overlay window, so key input keeps going to the window underneath. API 26
     * and later use TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
     */
    private LayoutParams layoutParams =
            new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE,
                    LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
    private Alert alert;
    private AlertView alertView;

    private DismissListener dismissListener;

    public ShortcutCoachMark() {
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL;
        layoutParams.horizontalWeight = 1.0f;
    }

    /**
     * The view is detached only when isShowing holds, so calling this before show or twice just
     * clears windowManager.
     */
    public void hide() {
        if (isShowing()) {
            windowManager.removeView(alertView);
        }

        windowManager = null;
    }

    /**
     * Returns with no effect when already showing or, on API 23 and later, when overlay permission
     * is missing. The AlertView is built once with the first context and reused; the WindowManager
     * is looked up again on each show and held until hide.
     */
    public void show(Context context, int text) {
        if (isShowing()) {
            return;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return;
        }

        if (alertView == null) {
            alertView = new AlertView(context);
        }

        // Nothing is added until buildAlert has set alert.
        if (alert != null) {
            alertView.clearCurrentAlert();
            alertView.setCurrentAlert(alert);

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(alertView, layoutParams);
        }
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    /**
     * The icon is scaled to a 90 dp square in pixels, e.g. 270 × 270 at a density of 3.0, then
     * tinted black. The cast requires the drawable resource to be a bitmap.
     */
    public void buildAlert(Context context, int text) {
        //Image
        Drawable icon =
                LauncherApplication.getContext().getDrawable(
                        R.drawable.ic_universal_shortcut_icon);
        float density =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        90, context
                                .getResources().getDisplayMetrics());
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        Drawable resizedIcon =
                new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(bitmap,
                                Math.round(density), Math.round(density),
                                true));
        resizedIcon.setTint(Color.BLACK);

        // Finishing for any reason hides the overlay; of the events, only timeout and neutral
        // button are handled, through onTimeout and onNeutralButton.
        alert = new AlertParams.Builder()
                .setColorScheme(AlertStyle.COACH_MARK)
                .buildWithTimeout(5000)
                .setImage(resizedIcon)
                .setImageResource(text)
                .setAlertType(new AlertListener() {
                    @Override
                    public void onAlertShown(Alert alert) {

                    }

                    @Override
                    public void onAlertFinished(Alert alert, ExitReason reason) {
                        hide();
                    }

                    @Override
                    public void onAlertEvent(Alert alert, AlertEvent event) {

                        switch (event) {
                            case BUTTON_TIMEOUT:
                                onTimeout();
                                break;
                            case BUTTON_NEUTRAL:
                                onNeutralButton();
                                break;
                        }
                    }
                }).getParams();
    }

    /**
     * All three checks are needed because hide clears windowManager while alertView lives on, and
     * getParent is non-null only while the view is attached to a window.
     */
    boolean isShowing() {
        return windowManager != null && alertView != null && alertView.getParent() != null;
    }

    public void onTimeout() {
        // The listener is only notified while the alert is showing; the alert is hidden either way.
        if (isShowing() && dismissListener != null) {
            dismissListener.onDismiss();
        }
        hide();
    }
    public void onNeutralButton() {
        // Unlike onTimeout, this does nothing at all when not showing. The listener runs before
        // hide, so isShowing is still true inside onDismiss.
        if (isShowing()) {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            hide();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    public void clearDismissListener() {
        dismissListener = null;
    }
}
