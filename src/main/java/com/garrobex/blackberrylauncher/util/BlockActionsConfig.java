/*
 * Loads, from an XML file under /oem/etc, lists of package names whose disable, notification,
 * clear-cache and uninstall-updates actions are blocked, and answers lookups against them.
 * getInstance builds the single instance on first use. The constructor loads the file only if it
 * exists, is a regular file and is readable. loadConfig clears the lists and walks the document
 * with parseBlockActions and parseAppName, and only a fully successful parse sets loaded.
 * isBlocked consults the lists only when loaded is true, so a missing or malformed file blocks
 * nothing.
 */
package com.garrobex.blackberrylauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.garrobex.common.Logger;

public class BlockActionsConfig {

    /**
     * Created on first use by getInstance and never reassigned here, so the file is read once per
     * process.
     */
    private static BlockActionsConfig instance;
    private File configFile = null;
    /**
     * True only after a whole document parsed without error. Entries collected before a failure
     * stay in the lists but are ignored while this is false.
     */
    private boolean loaded = false;
    private ArrayList<String> disableableApps = new ArrayList<String>();
    private ArrayList<String> notificationApps = new ArrayList<String>();
    private ArrayList<String> clearCacheApps = new ArrayList<>();
    private ArrayList<String> uninstallUpdateApps = new ArrayList<String>();

    private BlockActionsConfig(File config) {
        if (config != null && config.exists() && config.isFile() && config.canRead()) {
            configFile = config;
            loadConfig();
        }
        // configFile stays null when the file is absent, not a regular file or unreadable; a file
        // that fails to parse still leaves it set, only loaded stays false.
        if (configFile == null) {
            Logger.debugMessage("block_action xml does not exist. Stopping");
        }
    }

    public static BlockActionsConfig getInstance() {
        if (instance == null) {
            File config = new File(File.separator + "oem" + File.separator + "etc" + File.separator + "block_actions.xml");
            instance = new BlockActionsConfig(config);
        }
        return instance;
    }

    /**
     * Expects the parser on the root start tag. actionsblocked may contain any number of
     * disableable, notification, clearcache or uninstallupdates groups, in any order and repeated,
     * each holding app elements with a name attribute. Any other tag at group or app level ends
     * that loop and then fails the closing-tag check. nextTag skips whitespace but throws
     * XmlPullParserException on other text, so app elements must have no text content.
     */
    private boolean parseBlockActions(XmlPullParser xpp) throws IOException, XmlPullParserException {
        if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("actionsblocked")) {
            xpp.nextTag();
            while (xpp.getEventType() == XmlPullParser.START_TAG && (xpp.getName().equals("disableable") || xpp.getName().equals("notification")
                    || xpp.getName().equals("clearcache") || xpp.getName().equals("uninstallupdates"))) {
                String type = xpp.getName();
                xpp.nextTag();
                while (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("app")) {
                    // parse the app
                    String appname = parseAppName(xpp);
                    // An app without a usable name is skipped, but its closing tag is still
                    // required.
                    if (appname != null) {
                        if (type.equals("disableable")) {
                            disableableApps.add(appname);
                        } else if (type.equals("notification")) {
                            notificationApps.add(appname);
                        } else if (type.equals("clearcache")) {
                            clearCacheApps.add(appname);
                        } else if (type.equals("uninstallupdates")) {
                            uninstallUpdateApps.add(appname);
                        }
                    }
                    xpp.nextTag();
                    if (!(xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName().equals("app"))) {
                        Logger.errorMessage("Expected </app>");
                        return false;
                    }
                    xpp.nextTag();
                }
                if (!(xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName().equals(type))) {
                    Logger.errorMessage("Expected </" + type + ">");
                    return false;
                }
                xpp.nextTag();
            }
            if (!(xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName().equals("actionsblocked"))) {
                Logger.errorMessage("Expected </actionblocked>");
                return false;
            }
            // Steps past the root end tag; loadConfig then requires END_DOCUMENT as the next
            // event.
            xpp.next();
            return true;
        } else {
            Logger.errorMessage("Expected <actionblock>");
            return false;
        }
    }

    private String parseAppName(XmlPullParser xpp) {
        String appname = xpp.getAttributeValue(null, "name");
        // A missing attribute and an empty name are both rejected.
        if (appname == null || appname.length() <= 0) {
            Logger.errorMessage("missing name attribute.  Skipping.");
            return null;
        }
        return appname;
    }

    private boolean loadConfig() {
        loaded = false;
        if (configFile == null) {
            Logger.errorMessage("Root dir, or blockaction.xml does not exist. Stopping");
            return false;
        }
        // The lists are cleared first so that a reload doesn't keep entries from an earlier parse.
        disableableApps.clear();
        notificationApps.clear();
        clearCacheApps.clear();
        uninstallUpdateApps.clear();
        try (FileInputStream fis = new FileInputStream(configFile)) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(fis, null);
            if (!(xpp.getEventType() == XmlPullParser.START_DOCUMENT)) {
                Logger.errorMessage("Expected start of document");
                return false;
            }
            // Moves onto the root element, which parseBlockActions requires as its starting
            // position.
            xpp.nextTag();

            boolean retval;
            retval = parseBlockActions(xpp);
            if (!retval) {
                Logger.errorMessage("Failed parsing <actionsblocked> and descendants");
                return false;
            }

            if (!(xpp.getEventType() == XmlPullParser.END_DOCUMENT)) {
                Logger.errorMessage("Expected end of document");
                return false;
            }
        } catch (XmlPullParserException e) {
            Logger.errorWithThrowable("XML exception parsing block_actions.xml", e);
            return false;
        } catch (FileNotFoundException e) {
            Logger.errorWithThrowable("FileNotFound exception parsing block_actions.xml", e);
            return false;
        } catch (IOException e) {
            Logger.errorWithThrowable("IO exception parsing block_actions.xml", e);
            return false;
        }
        loaded = true;
        return true;
    }

    /**
     * action must be one of the four group names; an unknown name, or an action whose list is
     * empty, returns false. Example: isBlocked("clearcache", "com.example.app") is true only when
     * the file loaded and that name appeared in a clearcache group.
     */
    public boolean isBlocked(String action, String packageName) {
        if (!loaded) {
            Logger.debugMessage("Config file is either missing or invalid.  Not Blocking");
            return false;
        }

        if (action.equals("disableable") && !disableableApps.isEmpty()) {
            return disableableApps.contains(packageName);
        } else if (action.equals("notification") && !notificationApps.isEmpty()) {
            return notificationApps.contains(packageName);
        } else if (action.equals("clearcache") && !clearCacheApps.isEmpty()) {
            return clearCacheApps.contains(packageName);
        } else if (action.equals("uninstallupdates") && !uninstallUpdateApps.isEmpty()) {
            return uninstallUpdateApps.contains(packageName);
        }
        return false;
    }
}
