/*
 * Finds and reads an icon pack's appfilter definition. It prefers the compiled xml resource and
 * falls back to an appfilter.xml asset. The two open methods pick a resource id, either the plain
 * "appfilter" name or a prefixed name chosen by the pack's main activity, and pass it to
 * openParser; the two has-methods run the same lookup but only check that a source exists.
 * parseAppFilter then walks the parser once and collects layer drawables, the scale factor,
 * per-component drawables and calendar prefixes into one IconPack.AppFilter.
 */
package com.garrobex.blackberrylauncher.colorfilter;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppFilterParser {

    /**
     * Index 0 is used for the bb10 pack activity and index 1 for the bb7 pack activity in
     * findAppFilterId.
     */
    private static final String[] PREFIXES = {"bb10_", "bb7_"};

    /**
     * Looks up "appfilter" as an xml resource in the given package; an id of 0 makes openParser
     * try the asset instead. May return null.
     */
    public static XmlPullParser getAppFilterParser(Resources resources, String iconPackPackage) {
        int id = resources.getIdentifier("appfilter", "xml", iconPackPackage);
        return openParser(resources, iconPackPackage, id);
    }

    /**
     * Same as getAppFilterParser, but the resource id comes from the activity-specific prefixed
     * name, so any other activity falls straight to the asset.
     */
    public static XmlPullParser getIconPackParser(Resources resources, String packContext, String activityName) {
        int id = findAppFilterId(resources, packContext, activityName);
        return openParser(resources, packContext, id);
    }

    /**
     * Reads from the parser's current event to END_DOCUMENT. Tags not listed below are skipped,
     * and a later tag of the same kind overwrites the earlier map entry for the same key.
     */
    public static IconPack.AppFilter parseAppFilter(XmlPullParser parser) throws IOException, XmlPullParserException {
        IconPack.AppFilter app = new IconPack.AppFilter();

        int event = parser.getEventType();

        do {
            // In a do-while loop, continue jumps to the while condition, so parser.next() still
            // runs and the loop keeps advancing.
            if (event != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // The map key is the tag name as written, so its case is kept even though the match
            // ignores case.
            if (name.equalsIgnoreCase("iconback") || name.equalsIgnoreCase("iconmask") || name.equalsIgnoreCase("iconupon")) {
                List<String> drawables = new ArrayList<String>();
                int size = parser.getAttributeCount();

                for (int j = 0; j < size; j++) {
                    String key = parser.getAttributeName(j);

                    if (key != null) {
                        // Only attributes whose names start with "img" are kept, in attribute
                        // order; for example, img1 and img2 give a two-element list, and a tag
                        // with none stores an empty list.
                        if (key.startsWith("img")) {
                            drawables.add(parser.getAttributeValue(j));
                        }
                    }
                }
                app.layerDrawables.put(name, drawables);
            } else if (name.equalsIgnoreCase("scale")) {
                try {
                    // A missing factor attribute gives null, and Float.valueOf(null) throws
                    // NullPointerException, so both cases are caught and the previous scale is
                    // kept.
                    app.scale = Float.valueOf(parser.getAttributeValue(null, "factor"));
                } catch (NumberFormatException | NullPointerException nfe) {
                    Logger.errorMessage("Invalid scale value in appfilter. Tossing it.");
                }
            }

            if (name.equalsIgnoreCase("item")) {
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (!TextUtils.isEmpty(component) && !TextUtils.isEmpty(drawable)) {
                    // "ComponentInfo{" is 14 characters and "}" is 1, so a length of at least 16
                    // guarantees at least one character between them.
                    if (!component.startsWith("ComponentInfo{") || !component.endsWith("}") || component.length() < 16) {
                        continue;
                    }
                    // For example, "ComponentInfo{com.a/com.a.Main}" becomes "com.a/com.a.Main".
                    component = component.substring("ComponentInfo{".length(), component.length() - 1);
                    if (!component.contains("/")) {
                        // A value with no package part is keyed as "/Main" for class "Main",
                        // because flattenToString joins an empty package and the class with "/".
                        ComponentName cn = new ComponentName("", component);
                        component = cn.flattenToString();
                    }
                    app.componentDrawables.put(component, drawable);
                }
            }

            if (name.equalsIgnoreCase("calendar")) {
                String component = parser.getAttributeValue(null, "component");
                String prefix = parser.getAttributeValue(null, "prefix");
                if (!TextUtils.isEmpty(component) && !TextUtils.isEmpty(prefix)) {
                    if (!component.startsWith("ComponentInfo{") || !component.endsWith("}") || component.length() < 16) {
                        continue;
                    }
                    component = component.substring("ComponentInfo{".length(), component.length() - 1);
                    // unflattenFromString returns null when there is no "/", so such calendar
                    // entries are dropped rather than keyed by class alone.
                    ComponentName cn = ComponentName.unflattenFromString(component);
                    if (cn != null) {
                        app.calendarDrawables.put(cn, prefix);
                    }
                }
            }
        } while ((event = parser.next()) != XmlPullParser.END_DOCUMENT);

        return app;
    }

    /**
     * Returns a parser over the xml resource when the id is non-zero, otherwise over the asset of
     * the same resources. On success the asset stream is left open for the parser to read, and
     * null is returned if the asset is missing or the parser cannot be set up.
     */
    private static XmlPullParser openParser(Resources resources, String iconPackPackage, int iconPackResId) {
        XmlPullParser parser = null;
        // Prefer the xml resource, fall back to the appfilter.xml asset
        if (iconPackResId != 0) {
            parser = resources.getXml(iconPackResId);
        } else {
            InputStream value = null;
            try {
                value = resources.getAssets().open("appfilter.xml");
            } catch (IOException e) {
                Logger.debugMessage("No appfilter.xml in neither resources nor assets.");
                return null;
            }
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                parser.setInput(value, "utf-8");
            } catch (XmlPullParserException e1) {
                try {
                    value.close();
                } catch (IOException ee) {
                    Logger.debugMessage("Failed to close asset xml input stream.");
                }
                Logger.debugMessage("Failed to parse asset xml.");
                return null;
            }
        }

        return parser;
    }

    /**
     * True when the package has an "appfilter" xml resource or an openable appfilter.xml asset; an
     * unknown package gives false.
     */
    public static boolean hasAppFilter(PackageManager pm, String packageName) {
        try {
            Resources resources = pm.getResourcesForApplication(packageName);
            int id = resources.getIdentifier("appfilter", "xml", packageName);
            return hasAppFilterResource(packageName, resources, id);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorMessage("Package not found: " + packageName);
        }
        return false;
    }

    /**
     * For any package other than the launcher's own, the passed id is replaced by the plain
     * "appfilter" lookup. A prefixed id therefore only counts for the launcher itself.
     */
    private static boolean hasAppFilterResource(String packageName, Resources resources, int id) {
        try {
            if (!packageName.equals(LauncherApplication.getContext().getPackageName())) {
                id = resources.getIdentifier("appfilter", "xml", packageName);
            }
            if (id == 0) {
                // When there is no xml resource, the result depends on whether the asset can be
                // opened.
                resources.getAssets().open("appfilter.xml").close();
            }
            return true;
        } catch (IOException ioe) {
            Logger.errorMessage("Asset not found: " + packageName);
        }
        return false;
    }

    /**
     * Checks a source using the activity-specific id, subject to the package override in
     * hasAppFilterResource.
     */
    public static boolean hasIconPackAppFilter(PackageManager pm, String packageName, String mainActivity) {
        try {
            Resources resources = pm.getResourcesForApplication(packageName);
            int id = findAppFilterId(resources, packageName, mainActivity);
            return hasAppFilterResource(packageName, resources, id);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorMessage("Package not found: " + packageName);
        }
        return false;
    }

    /**
     * Returns 0 for null arguments, for any activity other than the two pack activities, or when
     * the prefixed resource is absent; callers treat 0 as "use the asset".
     */
    private static int findAppFilterId(Resources resources, String packageName, String mainActivity) {
        int id = 0;
        if (packageName == null || mainActivity == null) {
           return id;
        }

        if (mainActivity.equals("com.garrobex.bb10iconpack.MainActivity")) {
            id = resources.getIdentifier(PREFIXES[0] + "appfilter", "xml", packageName);
            if (id != 0) {
                return id;
            }
        } else if (mainActivity.equals("com.garrobex.bb7iconpack.MainActivity")) {
            id = resources.getIdentifier(PREFIXES[1] + "appfilter", "xml", packageName);
            if (id != 0) {
                return id;
            }
        }

        return id;
    }
}
