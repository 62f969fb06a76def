package com.garrobex.common;

import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.MediaStore;

import com.garrobex.blackberrylauncher.R;

/**
 * The built-in quick actions, by the key the default layout names them with (&lt;action key=…&gt;).
 */
public class QuickActions {

    /**
     * @return the action for the key, or null when there is none.
     */
    public static QuickActionInfo findAction(String key) {
        String packageName = LauncherApplication.getAppContext().getPackageName();
        switch (key) {
            case "compose_email":
                return new QuickActionInfo(packageName, android.R.drawable.sym_action_email, R.string.creator_compose_email,
                        new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
            case "record_video":
                return new QuickActionInfo(packageName, android.R.drawable.ic_menu_camera, R.string.creator_record_video,
                        new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
            case "call_history":
                return new QuickActionInfo(packageName, android.R.drawable.ic_menu_recent_history, R.string.creator_call_history,
                        new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI));
            default:
                return null;
        }
    }
}
