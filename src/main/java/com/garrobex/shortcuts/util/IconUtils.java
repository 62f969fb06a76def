/*
 * Turns installed launcher activities into icons and picker entries for a shortcut picker.
 * getAppIcon loads an activity's drawable, converts it with the launcher's drawableToBitmap helper
 * and falls back to the framework's default app icon; the LauncherActivityInfo variant goes
 * through loadIcon and a static per-activity drawable cache. makeCircular and addBadge compose
 * icons, and getLauncherItems lists launcher activities sorted by label whose first letter or
 * initials match a key. The cache map is only touched inside synchronized static methods, so they
 * all share the class monitor.
 */
package com.garrobex.shortcuts.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.ShortcutType;
import com.garrobex.shortcuts.keyboard.KeyModifier;
import com.garrobex.shortcuts.picker.items.ApplicationPickerItem;
import com.garrobex.shortcuts.picker.items.PickerItem;
import com.garrobex.shortcuts.picker.items.PickerItemType;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides methods to resolve icons for given packages and applications.
 */
public final class IconUtils {
    private static final String LOG_TAG = "i";

    /**
     * Lives for the whole process and is keyed on LauncherActivityInfo equality; entries leave
     * only through removeCachedIcon. It is read and written only from synchronized methods.
     */
    private static final Map<LauncherActivityInfo, Drawable> iconCache = new HashMap<>();

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DynamicIconState instance;


    private IconUtils() {
    }

    /**
     * Returns null only when context is null. A null info, or a drawable that converts to no
     * bitmap, yields the default app icon. The drawable comes through loadIcon, so repeat calls
     * for the same activity reuse the cached drawable.
     */
    public static Bitmap getAppIcon(Context context, LauncherActivityInfo info) {

        if (context == null) {
            return null;
        }

        Bitmap bmpicon = null;
        if (info != null) {
            Drawable d = loadIcon(info);
            bmpicon = com.garrobex.blackberrylauncher.util.IconUtils.drawableToBitmap(context, d);
        }
        return bmpicon != null ? bmpicon : BitmapFactory.decodeResource(context.getResources(),
                android.R.mipmap.sym_def_app_icon);
    }

    /**
     * Same fallback rules as the LauncherActivityInfo overload, but the icon is loaded through
     * ActivityInfo.loadIcon and is not cached.
     */
    public static Bitmap getAppIcon(Context context, ResolveInfo info) {
        if (context == null) {
            return null;
        }

        Bitmap bmpicon = null;
        if (info != null) {
            Drawable d = info.activityInfo.loadIcon(context.getPackageManager());
            bmpicon = com.garrobex.blackberrylauncher.util.IconUtils.drawableToBitmap(context, d);
        }
        return bmpicon != null ? bmpicon : BitmapFactory.decodeResource(context.getResources(),
                android.R.mipmap.sym_def_app_icon);
    }

    /**
     * An opaque anti-aliased disc is drawn first; SRC_IN then keeps source pixels only where the
     * disc is, and the ARGB_8888 output stays transparent elsewhere. The radius is the larger
     * half-side: for 100x60, cx 50, cy 30, radius 50, so the disc covers the full height and only
     * the left and right edges are clipped.
     */
    public static Bitmap makeCircular(Bitmap src) {
        Bitmap output = Bitmap.createBitmap(src.getWidth(),
                src.getHeight(), Bitmap.Config.ARGB_8888);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int cx = src.getWidth() / 2;
        int cy = src.getHeight() / 2;
        int radius = Math.max(cx, cy);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return output;
    }

    /**
     * Returns null for an absent key. Running the containsKey and get pair under the class monitor
     * keeps it from interleaving with loadIcon or removeCachedIcon.
     */
    public static synchronized Drawable getCachedIcon(LauncherActivityInfo info) {
        if (iconCache.containsKey(info)) {
            return iconCache.get(info);
        }

        return null;
    }

    public static DynamicIconState getInstance() {
        if (instance == null) {
            instance = new DynamicIconState();
        }

        return instance;
    }

    /**
     * Returns null only for a null context. The result holds at most maxSize items, in label
     * order. Example: key 'm' with labels "Maps", "mail" and "Notes": both M labels match, and
     * with maxSize 1 only "mail" is kept because the collator sorts it before "Maps". The loop
     * still visits every activity after the limit is reached.
     */
    public static List<PickerItem> getLauncherItems(Context context, char character, int maxSize) {
        if (context == null) {
            return null;
        }

        // Query all launcher activities.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(launchIntent, PackageManager.GET_ACTIVITIES);

        final char searchKey = character;
        // LabelComparator loads both labels on each comparison, so the order follows the default
        // locale's collation rather than raw char order.
        Collections.sort(activityList, new LabelComparator(context.getPackageManager()));

        // Use the character key to get all the matching activities.
        List<PickerItem> appList = new ArrayList<>();

        if (activityList != null && activityList.size() > 0) {
            for (ResolveInfo info : activityList) {
                CharSequence label = info.loadLabel(context.getPackageManager());
                char ch = label.charAt(0);
                String initials = LetterIndex.getInstance().getInitials(ch);
                // Matching is case-insensitive for the first char. The initials test compares
                // against searchKey as given, so it is case-sensitive.
                boolean isMatch = Character.toLowerCase(ch) == Character.toLowerCase(searchKey) || initials != null && initials.startsWith(String.valueOf(searchKey));

                if (isMatch && appList.size() < maxSize) {
                    // createLaunchIntent sets the explicit component and attaches the label and a
                    // bitmap icon.
                    Intent shortcutIntent = ShortcutIntents.createLaunchIntent(context, ShortcutType.APP_LAUNCH.createIntent(), info);
                    appList.add(new ApplicationPickerItem(context, shortcutIntent, PickerItemType.Application));
                }
            }
        }

        return appList;
    }

    /**
     * Returns the activity's own manifest icon resource, which is zero when the activity declares
     * none. Falls back to ic_unknown when the component cannot be found.
     */
    public static int getActivityIconResourceId(Activity activity) {
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA);
            return activityInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "getActivityIconResourceId() - " + e.getMessage());
            return R.drawable.ic_unknown;
        }
    }

    /**
     * The description is built from the keypress_description format with the key and the
     * application name.
     */
    public static void setKeypressDescription(Context context, View view, KeyModifier keyModifier, char key, CharSequence applicationName) {
        view.setContentDescription(context.getString(R.string.keypress_description, key, applicationName));
    }

    /**
     * Returns labelRes, which is zero when the activity declares no label resource. Falls back to
     * the unassigned-shortcut string when the component cannot be found.
     */
    public static int getActivityLabelResourceId(Activity activity) {
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA);
            return activityInfo.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, "getActivityIconResourceId() - " + e.getMessage());
            return R.string.unassigned_shortcut_list_item;
        }
    }

    /**
     * Returns null for null arguments, for I/O failures, and for runtime failures such as a
     * SecurityException from the content provider. It also returns null when BitmapFactory cannot
     * decode the data. try-with-resources closes the stream on every path.
     */
    public static Bitmap loadImage(ContentResolver resolver, String imagePath) {
        final String loadstring = "loadImage() - Exception occurred while loading image. ";

        if (resolver == null || imagePath == null) {
            Log.e(LOG_TAG, "loadImage() - aborting, null parameter(s)");
            return null;
        }

        Uri imageUri = Uri.parse(imagePath);

        try (InputStream imageStream = resolver.openInputStream(imageUri)) {
            return (BitmapFactory.decodeStream(imageStream));
        } catch (IOException e) {
            Log.e(LOG_TAG, loadstring + e.getMessage());
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, loadstring + e.getMessage());
        }

        return null;
    }

    /**
     * Checks the cache first and otherwise loads the badged icon at density 0, meaning the default
     * density. A null icon is not stored, so it is retried on the next call. getCachedIcon
     * re-enters the same class monitor, which Java allows.
     */
    public static synchronized Drawable loadIcon(LauncherActivityInfo info) {
        Drawable d = getCachedIcon(info);

        if (d == null) {
            d = info.getBadgedIcon(0);

            if (d != null) {
                iconCache.put(info, d);
            }
        }

        return d;
    }

    /**
     * The circular icon is centred on a canvas larger by half the badge in each dimension.
     * Example: icon 100x100, badge 40x40: the canvas is 120x120 and the icon sits at (10,10).
     * BOTTOM_RIGHT draws the badge at (80,80), reaching the canvas edge, and TOP_LEFT draws it at
     * (0,0). The canvas uses the circular bitmap's config.
     */
    public static Bitmap addBadge(Bitmap appIcon, Bitmap badge, BadgePosition pos) {
        // add circular app icon
        Bitmap appBitmap = makeCircular(appIcon);
        // new canvas to create a unique icon
        Bitmap resultBitmap = Bitmap.createBitmap(
                appBitmap.getWidth() + Math.round(badge.getWidth() * 0.5f),
                appBitmap.getHeight() + Math.round(badge.getHeight() * 0.5f),
                appBitmap.getConfig());

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(appBitmap, Math.round((resultBitmap.getWidth() - appBitmap.getWidth()) * 0.5f), Math.round((resultBitmap.getHeight() - appBitmap.getHeight()) * 0.5f), null);
        if (pos.equals(BadgePosition.BOTTOM_RIGHT)) {
            canvas.drawBitmap(badge, appBitmap.getWidth() - badge.getWidth() * 0.5f, appBitmap.getHeight() - badge.getHeight() * 0.5f, null);
        } else if (pos.equals(BadgePosition.BOTTOM_LEFT)) {
            canvas.drawBitmap(badge, badge.getWidth() * 0.f, appBitmap.getHeight() - badge.getHeight() * 0.5f, null);
        } else if (pos.equals(BadgePosition.TOP_LEFT)) {
            canvas.drawBitmap(badge, badge.getWidth() * 0.f, badge.getHeight() * 0f, null);
        } else if (pos.equals(BadgePosition.TOP_RIGHT)) {
            canvas.drawBitmap(badge, appBitmap.getWidth() - badge.getWidth() * 0.5f, badge.getHeight() * 0f, null);
        }
        return resultBitmap;
    }

    /**
     * Must be called when an activity's icon changes; otherwise loadIcon keeps returning the stale
     * cached drawable.
     */
    public static synchronized void removeCachedIcon(LauncherActivityInfo info) {
        iconCache.remove(info);
    }

    /**
     * The corner of the composed bitmap where addBadge draws the badge.
     */
    public enum BadgePosition {
        TOP_RIGHT,
        TOP_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    /**
     * Raw Comparator: both arguments must be ResolveInfo, or the casts throw ClassCastException.
     * Labels are loaded again on every comparison.
     */
    public static class LabelComparator implements Comparator {
        private final PackageManager packageManager;

        public LabelComparator(PackageManager pm) {
            packageManager = pm;
        }

        public int compareLabels(ResolveInfo first, ResolveInfo second) {
            // A new default-locale Collator is fetched for each comparison.
            return Collator.getInstance().compare(first.loadLabel(packageManager).toString(),
                    second.loadLabel(packageManager).toString());
        }

        @Override
        public int compare(Object a, Object b) {
            return compareLabels((ResolveInfo) a, (ResolveInfo) b);
        }
    }

}
