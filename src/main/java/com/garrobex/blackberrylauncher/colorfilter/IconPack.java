/*
 * Loads an icon pack from another installed package's resources and uses it to replace or decorate
 * launcher icons. load() gets that package's Resources, parses its appfilter XML into an
 * AppFilter, decodes and scales the named layer bitmaps, and reads an optional shader program.
 * getIcon and composeIcon call load() first when needed, and both return null when no filter could
 * be loaded. getIcon maps a component to a replacement drawable and prefers a per-day calendar
 * drawable. composeIcon builds a new icon by scaling a source bitmap and stacking mask, back and
 * upon layers on it, and unload() clears the loaded state so the next call loads again.
 */
package com.garrobex.blackberrylauncher.colorfilter;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconPack
{
    /**
     * Blend modes used by composeIcon: DST_OUT erases destination pixels where the mask is opaque,
     * DST_OVER paints behind what is already drawn, and SRC_OVER paints on top.
     */
    private static PorterDuffXfermode xferDstOut = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private static PorterDuffXfermode xferDstOver = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private static PorterDuffXfermode xferSrcOver = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

    /**
     * Component with an empty package, used only by getAppDrawerIcon as a lookup key for the app
     * drawer icon.
     */
    private static ComponentName appDrawerComponent  = new ComponentName("",
            ":LAUNCHER_ACTION_APP_DRAWER");

    /**
     * Describes the activity or string resource behind an icon pack. key hashes the package name
     * joined with the label, so two entries with the same package and label get the same key.
     */
    public static class ActivityEntry
    {
        public final String packageName;
        public final String activityName;
        public final CharSequence label;
        public final int labelResId;
        public final int position;
        public final int key;

        public ActivityEntry(String packageName,
                             String className,
                             CharSequence label,
                             int position)
        {
            this.packageName = packageName;
            this.activityName = className;
            this.position = position;
            this.label = label;
            labelResId = 0;
            // label must be non-null here; for example, package "p" with label "Pack" hashes the
            // string "pPack".
            key = packageName.concat(label.toString()).hashCode();
        }

        /**
         * Used when the label comes from one of this app's string resources. activityName stays
         * null, which makes parseAppFilter use the plain appfilter parser rather than the
         * icon-pack parser.
         */
        public ActivityEntry(String packageName,
                             int labelResId,
                             int position)
        {
            this.packageName = packageName;
            this.activityName = null;
            this.position = position;
            label = null;
            this.labelResId = labelResId;
            if (label == null) {
                // The string resource is resolved through the application context while the entry
                // is being built, so the key uses the label text.
                key = packageName.concat(getLabel(LauncherApplication.getAppContext()).toString()).hashCode();
            } else {
                key = packageName.concat(label.toString()).hashCode();
            }
        }

        /**
         * Returns the explicit label when one is set, and otherwise looks up labelResId in the
         * given context.
         */
        public CharSequence getLabel(Context context)
        {
            if (label == null) {
                return context.getString(labelResId);
            } else {
                return label;
            }
        }
    }

    /**
     * Parsed appfilter data. componentDrawables maps a flattened component string to a drawable
     * name, and layerDrawables maps a layer kind (iconback, iconmask, iconupon) to drawable names.
     * calendarDrawables maps a component to a name prefix that getIcon extends with the day of
     * month, and scale shrinks the source icon in composeIcon.
     */
    static class AppFilter
    {
        public Map<String, String> componentDrawables = new HashMap<>();
        public Map<String, List<String>> layerDrawables = new HashMap<>();
        public Map<ComponentName, String> calendarDrawables = new HashMap<>();
        public Float scale = 1f;
    }

    private ActivityEntry info;

    private AppFilter appFilter;
    private IconTransformer.ColorProgram shader;
    private Resources resources;
    /**
     * Decoded layer bitmaps for each layer kind, all scaled to iconSize; loadLayers fills this map
     * and unload empties it.
     */
    private Map<String, List<Bitmap>> layers;

    /**
     * Set only at the end of a successful load(). Until then getIcon and composeIcon try to load
     * again on every call.
     */
    private boolean loaded = false;
    private Random random = new Random();

    /**
     * Edge length in pixels of the square icons, taken from the shortcut_icon_size dimension;
     * every layer and composed icon uses this size.
     */
    private int iconSize;

    public IconPack(ActivityEntry info)
    {
        this.info = info;
        layers = new HashMap<>();
        iconSize = (int) LauncherApplication.getAppContext().getResources().getDimension(R.dimen.shortcut_icon_size);
    }

    /**
     * Chooses a parser and replaces appFilter with the parsed result. It returns false when no
     * parser is found or parsing throws, and in that case appFilter is left as it was. Entries
     * from this launcher's own package that have an activity name use the icon-pack parser for
     * that activity; all other entries use the package's appfilter.
     */
    private boolean parseAppFilter()
    {
        XmlPullParser parser;

        if (info.packageName.equals(LauncherApplication.getInstance().getPackageName())) {
            if (info.activityName != null) {
                parser = AppFilterParser.getIconPackParser(resources, info.packageName, info.activityName);
            } else {
                parser = AppFilterParser.getAppFilterParser(resources, info.packageName);
            }
        } else {
            parser = AppFilterParser.getAppFilterParser(resources, info.packageName);
        }

        if (parser == null) {
            Logger.errorMessage("Null parser for: " + info.packageName);
            return false;
        }

        try {
            appFilter = AppFilterParser.parseAppFilter(parser);
        } catch (XmlPullParserException | IOException e) {
            Logger.errorMessage("Failed to parse appfilter for: " + info.packageName);
            return false;
        } finally {
            // Closes a resource parser whether parsing succeeded or threw.
            if (parser instanceof XmlResourceParser) {
                ((XmlResourceParser) parser).close();
            }
        }

        return true;
    }

    /**
     * A package with no xml resource named shader leaves shader unchanged. If parsing fails,
     * shader becomes null and the failure is logged.
     */
    private void loadShader()
    {
        // Look for custom shader
        int id = resources.getIdentifier("shader", "xml", info.packageName);
        XmlResourceParser parser = id > 0 ? resources.getXml(id) : null;
        if (parser != null) {
            shader = IconTransformer.parseProgram(parser);
            parser.close();
            if (shader == null) {
                Logger.errorMessage("Failed to load shader for: " + info.packageName);
            }
        }
    }

    /**
     * A layer kind whose names all fail to decode gets no entry, so composeIcon treats that layer
     * as absent. Layers are scaled to iconSize by iconSize without filtering.
     */
    private void loadLayers()
    {
        for (Map.Entry<String, List<String>> e : appFilter.layerDrawables.entrySet()) {
            List<String> names = e.getValue();
            if (names == null || names.isEmpty()) {
                continue;
            }

            List<Bitmap> atlas = new ArrayList<>();

            for (String name : names) {
                int id = resources.getIdentifier(name, "drawable", info.packageName);
                // A name that cannot be decoded yields null and is skipped by the check below.
                Bitmap layer = BitmapFactory.decodeResource(resources, id);
                if (layer != null) {
                    atlas.add(Bitmap.createScaledBitmap(layer, iconSize, iconSize, false));
                }
            }
            if (!atlas.isEmpty()) {
                layers.put(e.getKey(), atlas);
            }
        }
    }

    public Drawable getIcon(ComponentName component, long userSerial)
    {
        if (!loaded) {
            load();
        }

        if (appFilter == null || resources == null) {
            return null;
        }

        Drawable drawable = null;

        // Calendar entries hold a prefix. For example, prefix calendar_ on the 7th of the month
        // looks up the drawable calendar_7.
        final String calendarFilter = appFilter.calendarDrawables.get(component);
        if (calendarFilter != null) {
            int date = Calendar.getInstance().get(Calendar.DATE);
            String fileName = calendarFilter + date;
            int resourceId = resources.getIdentifier(fileName, "drawable", info.packageName);
            // An unknown name resolves to id 0, and getDrawable then throws NotFoundException. The
            // exception is caught, so the lookup falls through to the plain component entry.
            try {
                drawable = resources.getDrawable(resourceId, null);
            } catch (Resources.NotFoundException e) {
                Logger.warnMessage("No resource found in icon pack for day " + date +
                        " and calendar icon with component " + component.flattenToString());
            }
        }

        if (drawable == null) {
            // Keys are flattened component strings, matching how componentDrawables is keyed.
            final String name = appFilter.componentDrawables.get(component.flattenToString());
            if (name != null) {
                int resourceId = resources.getIdentifier(name, "drawable", info.packageName);
                try {
                    drawable = resources.getDrawable(resourceId, null);
                } catch (Resources.NotFoundException e) {
                    Logger.warnMessage("No resource found.");
                }
            }
        }

        if (drawable != null) {
            // The found drawable is passed through IconUtils.drawableToBitmapDrawable with the
            // application context before it is returned.
            drawable = IconUtils.drawableToBitmapDrawable(LauncherApplication.getAppContext(),
                    drawable);
        }
        return drawable;
    }

    /**
     * Builds an iconSize square: the source is scaled and centred, run through the shader, cut by
     * the mask, backed by the back layer and topped by the upon layer. Returns null for a null
     * bitmap or when no filter is loaded.
     */
    public Drawable composeIcon(Bitmap bitmap)
    {
        if (!loaded) {
            load();
        }

        if (bitmap == null || appFilter == null) {
            return null;
        }

        Bitmap backLayer = null, maskLayer = null, uponLayer = null;

        List<Bitmap> backLayers = layers.get("iconback");
        if (backLayers != null && !backLayers.isEmpty()) {
            int count = backLayers.size();
            // A single back layer is always used; with several, each call picks one at random.
            backLayer = backLayers.get(count == 1 ? 0 : random.nextInt(count));
        }

        List<Bitmap> maskLayers = layers.get("iconmask");
        if (maskLayers != null && !maskLayers.isEmpty()) {
            maskLayer = maskLayers.get(0);
        }

        List<Bitmap> uponLayers = layers.get("iconupon");
        if (uponLayers != null && !uponLayers.isEmpty()) {
            uponLayer = uponLayers.get(0);
        }

        // Only a scale between 0 and 1 (exclusive) shrinks the icon; any other value renders at
        // full size. For example, scale 0.8 with iconSize 100 gives an 80 px icon with a 10 px
        // border on each side.
        float scale = appFilter.scale;
        if (scale > 0 && appFilter.scale < 1f) {
            scale = appFilter.scale;
        } else {
            scale = 1f;
        }

        int size = (int) (iconSize * scale);

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        int borderH = (iconSize - scaled.getWidth()) / 2;
        int borderV = (iconSize - scaled.getHeight()) / 2;
        Bitmap bitmapUpdate = IconTransformer.applyProgram(scaled, shader);

        Bitmap target = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();

        paint.setFilterBitmap(false);
        canvas.drawBitmap(bitmapUpdate, borderH, borderV, paint);

        // The mask is applied before the back layer is drawn, so DST_OUT cuts only the icon; if
        // the order were reversed, the mask would also punch holes in the back layer. The upon
        // layer comes last so it covers everything.
        if (maskLayer != null) {
            paint.setXfermode(xferDstOut);
            canvas.drawBitmap(maskLayer, 0, 0, paint);
        }

        if (backLayer != null) {
            paint.setXfermode(xferDstOver);
            canvas.drawBitmap(backLayer, 0, 0, paint);
        }

        if (uponLayer != null) {
            paint.setXfermode(xferSrcOver);
            canvas.drawBitmap(uponLayer, 0, 0, paint);
        }

        return new BitmapDrawable(resources, target);
    }

    /**
     * Draws the drawable into a bitmap at its intrinsic size and passes that bitmap to
     * composeIcon, which rescales it to iconSize.
     */
    public Drawable composeDrawable(Drawable drawable)
    {
        if (drawable == null) {
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Canvas canvas = new Canvas(bmp);

        drawable.draw(canvas);
        return composeIcon(bmp);
    }

    public final ActivityEntry getInfo()
    {
        return info;
    }

    /**
     * Once loading succeeds, later calls return at once. A failure leaves loaded false, so the
     * next call tries again. resources must be set before parseAppFilter, and loadLayers reads the
     * parsed appFilter, so the steps must run in this order.
     */
    public boolean load()
    {
        if (loaded) {
            return true;
        }

        try {
            PackageManager pm = LauncherApplication.getAppContext().getPackageManager();
            resources = pm.getResourcesForApplication(info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorMessage("Package not found: " + info.packageName);
            return false;
        }

        if (!parseAppFilter()) {
            return false;
        }

        loadLayers();
        loadShader();
        resources.flushLayoutCache();

        loaded = true;
        return true;
    }

    /**
     * Keeps the ActivityEntry, so a later load() rebuilds all state from the same package.
     */
    public void unload()
    {
        if (!loaded) {
            return;
        }

        loaded = false;
        appFilter = null;
        resources = null;
        layers.clear();
        shader = null;
    }

    public Drawable getAppDrawerIcon()
    {
        return getIcon(appDrawerComponent, 0);
    }

    /**
     * Returns the key set of the calendar map, which is backed by that map, or null before loading
     * and after unload.
     */
    public Set<ComponentName> getComponents()
    {
        if (appFilter != null) {
            return appFilter.calendarDrawables.keySet();
        } else {
            return null;
        }
    }
}
