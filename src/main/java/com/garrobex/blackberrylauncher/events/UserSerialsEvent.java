/*
 * Posts a name with a set of user serial numbers, a timestamp and an index, after checking that
 * the name is non-empty, every serial maps to an existing user and the index is not negative. Any
 * failed check returns silently without logging.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.common.LauncherApplication;

public class UserSerialsEvent {
    private long[] serialNumbers;
    private String name;
    private long timestamp;
    private int index;

    protected UserSerialsEvent(String name, long[] serialNumbers, long timestamp, int index) {
        this.name = name;
        this.serialNumbers = serialNumbers;
        this.timestamp = timestamp;
        this.index = index;
    }

    public static void post(String name, long[] serialNumbers, long timestamp, int index) {
        if (name == null || name.length() == 0) {
            return;
        }
        Context context = LauncherApplication.getContext();
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        for (int i = 0; i < serialNumbers.length; i++) {
            // UserManager returns null for a serial with no matching user, and one such serial
            // cancels the whole event. Example: serials {0, 99} with no user 99 posts nothing.
            UserHandle userHandle = manager.getUserForSerialNumber(serialNumbers[i]);
            if (userHandle == null) {
                return;
            }
        }
        if (index < 0) {
            return;
        }
        LauncherApplication.getEventBus().post(new UserSerialsEvent(name, serialNumbers, timestamp, index));
    }

    public String getName() {
        return name;
    }

    public long[] getSerialNumbers() {
        return serialNumbers;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }
}
