/*
 * Builds a launcher home layout from an XML document read through one XmlPullParser. The result is
 * an ItemGroup holding a dock and a desktop PanelCollection, whose GridPanels carry shortcuts,
 * folders, app widgets and placeholders. load checks that the parser sits at the start of the
 * document, then parseWorkspace walks the children of the root element. It hands each tag to a
 * parse method that reads its attributes, may add an item to a panel, and moves the shared cursor
 * on. Resource names resolve against packageName's resources, installed apps come from the
 * AppCache, and a link tag loads a second document through a new parser.
 */
package com.garrobex.blackberrylauncher.data;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.WidgetIdAllocator;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemGroup;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.actions.ToastAction;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.blackberrylauncher.util.MarketIntents;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.common.QuickActionInfo;
import com.garrobex.common.QuickActions;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance reads one document through one cursor. Each parse method expects to start on the
 * start tag it handles and then moves the cursor on, so the methods only work in the order
 * parseWorkspace drives them.
 */
public class LayoutXmlParser {
    private XmlPullParser parser = null;
    /**
     * True when the caller supplied the parser. load then steps one event past START_DOCUMENT
     * before parseWorkspace's own nextTag, while a parser built from a Reader relies on that
     * nextTag alone to reach the first tag.
     */
    boolean parserProvided = false;
    /**
     * Filled only when load produces a non-null workspace. From then on load returns this object
     * without touching the parser, so later calls all see the same instance.
     */
    private ItemGroup cachedWorkspace = null;
    private String packageName = null;
    private AppCache appCache = null;

    /**
     * Serial number of the process's user profile, refreshed at the start of every load and used
     * for the AppCache and IconManager lookups. It stays 0 until load runs.
     */
    private long userSerial = 0;

    /**
     * Builds its own pull parser over the reader. If the factory or setInput fails, the error is
     * only logged and parser remains null.
     */
    public LayoutXmlParser(String packageName, Reader reader, AppCache appCache) {
        this.packageName = packageName;
        this.appCache = appCache;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            Logger.errorMessage("Could not read XML file: " + e);
        }
    }

    /**
     * Uses a caller-supplied parser as is. Because parserProvided is set, load advances it one
     * event before looking for the root tag.
     */
    public LayoutXmlParser(String packageName, XmlPullParser parser, AppCache appCache) {
        this.packageName = packageName;
        this.parser = parser;
        parserProvided = true;
        this.appCache = appCache;
    }

    public LayoutXmlParser(XmlPullParser parser, AppCache appCache) {
        // Resolves attribute resources against the launcher's own package.
        this("com.garrobex.blackberrylauncher", parser, appCache);
    }

    private int resolveResourceId(int identifier, String resourceId) {
        if (identifier == 0 && resourceId != null && resourceId.startsWith("@")) {
            //  Accepts numeric resource references of the form "@1234".
            String resourceIdString = resourceId.substring(1, resourceId.length());

            // The pattern also matches an empty string, so a bare "@" reaches parseInt, which
            // throws. Digit runs too large for an int throw as well, and both cases are swallowed
            // so the result stays 0.
            if (Pattern.compile("[0-9]*").matcher(resourceIdString).matches()) {
                try {
                    identifier = Integer.parseInt(resourceIdString);
                } catch (NumberFormatException ne) {
                }
            }
        }

        return identifier;
    }

    /**
     * Row and column of a grid cell, where -1 marks a coordinate that has not been determined.
     * createShortcutItem skips placement unless both are non-negative.
     */
    private static class CellPosition {
        public int row = -1;
        public int column = -1;
    }

    /**
     * Picks a cell in three steps: a rank attribute is split into row and column by the panel's
     * column count, otherwise explicit x and y are used, otherwise the sibling index order is laid
     * out row by row. With 4 columns, rank 6 gives row 1, column 2, and order 9 with no attributes
     * gives row 2, column 1. Non-numeric attribute values make Integer.valueOf throw
     * NumberFormatException to the caller.
     */
    private CellPosition parseCellPosition(GridPanel screen, int order) {
        String rank = parser.getAttributeValue(null, "rank");
        CellPosition pos = new CellPosition();

        if (rank != null) {
            // Rank replaces order, so the later fallback also works from the rank value rather
            // than the sibling index.
            order = Integer.valueOf(rank);
            pos.row = order / screen.getColumns();
            pos.column = order % screen.getColumns();
        }

        // Reached when rank is absent or negative. Java division truncates toward zero, so rank -1
        // on 4 columns gives row 0 and column -1 and still falls through here.
        if (pos.row < 0 || pos.column < 0) {
            String x = parser.getAttributeValue(null, "x");
            String y = parser.getAttributeValue(null, "y");

            // x and y are needed together for explicit placement. One without the other is ignored
            // and the order fallback applies.
            if (x != null && y != null) {
                pos.column = Integer.valueOf(x);
                pos.row = Integer.valueOf(y);
            } else {
                pos.row = order / screen.getColumns();
                pos.column = order % screen.getColumns();
            }
        }

        return pos;
    }


    /**
     * Returns the panel at index screen, first appending empty panels from the current child count
     * up to that index when it is missing. Asking for screen 2 of a collection holding only panel
     * 0 creates panels 1 and 2, each with its page index set.
     */
    private GridPanel getOrCreateScreen(PanelCollection tree, int screen) {
        if (tree.getPanel(screen) == null) {
            for (int i = tree.getChildCount(); i <= screen; i++) {
                GridPanel s = new GridPanel.Builder()
                        .setPageIndex(i)
                        .build();

                // Dock panels take their column count from the config_number_of_dock_columns
                // integer resource. Panels of other containers do not set columns here.
                if (tree.getScreenType() == ContainerType.DOCK)
                    s.setColumns(LauncherApplication.getAppContext().getResources().getInteger(R.integer.config_number_of_dock_columns));

                tree.addPanel(s);
            }
        }

        return tree.getPanel(screen);
    }

    /**
     * Builds a Shortcut for the current user's profile with the given intent, icon and title,
     * fixed item id 1 and flags 1. Cell coordinates are copied only when both parts of pos are
     * non-negative.
     */
    private Shortcut createShortcutItem(Context context, Intent intent, CellPosition pos, Drawable drawable, String title) {
        Shortcut item;

        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        long userProfileId = um.getSerialNumberForUser(Process.myUserHandle());

        item = new Shortcut.Builder()
                              .setItemId(1)
                              .setUserSerial(userProfileId)
                              .setIntent(intent)
                              .withIcon(drawable)
                              .withTitle(title)
                              .build();
        item.setFlags(1);

        if (pos.row >= 0 && pos.column >= 0) {
            item.setCellY(pos.row);
            item.setCellX(pos.column);
        }

        return item;
    }

    /**
     * Returns a reserved WidgetItem with id -1, the widget tile icon and no host view, so the
     * cells stay occupied for the given component. It returns null when the component or position
     * is null, a span is below 1, or a cell coordinate is negative.
     */
    private WidgetItem createPlaceholderWidget(Context context, ComponentName component, CellPosition pos, int spanX, int spanY) {
        WidgetItem widget = null;
        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        long userProfileId = um.getSerialNumberForUser(Process.myUserHandle());
        Resources r = LauncherApplication.getContext().getResources();

        if (pos != null && component != null && context != null && pos.row >= 0 && pos.column >= 0 && spanX > 0 && spanY > 0) {
            widget = new WidgetItem.WidgetItemBuilder(-1, component)
            .withIcon(context.getDrawable(R.drawable.widget_tile))
            .withSpanX(spanX)
            .withSpanY(spanY)
            .withCellX(pos.column)
            .withCellY(pos.row)
            .withReserved(true)
            .withProfileId(userProfileId)
            .build();
            widget.setHostView((AppWidgetHostView) null);
        }

        return widget;
    }

    /**
     * Treats the attribute first as a resource name in packageName's resources, then as a numeric
     * "@" reference, and returns the resource text when either resolves. Otherwise the raw
     * attribute comes back unchanged and null becomes "", so the result is never null.
     */
    private String resolveString(Context context, String string) {
        if (string != null) {
            try {
                PackageManager manager = context.getPackageManager();
                Resources res = manager.getResourcesForApplication(packageName);
                // getIdentifier gets no default type, so the name must carry its type, as in
                // "string/title". A bare name gives 0, and then only the numeric form can match.
                int identifier = res.getIdentifier(string, null, packageName);

                if (identifier == 0) {
                    identifier = resolveResourceId(identifier, string);
                }

                if (identifier != 0) {
                    String value = res.getString(identifier);
                    return (value != null) ? value : string;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.errorMessage("Could not find resources for " + packageName);
            }
        }

        return (string != null) ? string : "";
    }

    /**
     * Passes the full resource name found for the hint attribute to panel.setHint. A hint that
     * does not resolve makes getResourceName throw NotFoundException, which is logged and leaves
     * the panel unchanged.
     */
    private void parseBlankPanel(Context context, GridPanel panel) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("blankpanel")) {
            String hint = parser.getAttributeValue(null, "hint");

            if (hint == null) {
                Logger.errorMessage("Missing mandatory hint attribute");
            } else {
                try {
                    PackageManager manager = context.getPackageManager();
                    Resources res = manager.getResourcesForApplication(packageName);

                    int rezId = res.getIdentifier(hint, null, packageName);
                    String rezName = res.getResourceName(rezId);
                    panel.setHint(true, rezName);
                } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                    Logger.errorMessage("Could not find hint string resource");
                }

                // Moves off the start tag so the workspace loop's nextTag lands on the following
                // sibling.
                parser.next();
            }
        } else {
            Logger.errorMessage("Expected <blankpanel>");
        }
    }

    /**
     * Places an app widget. The component goes through ComponentReplacements, and its receiver is
     * looked up under the current and then the canonical package name. A found provider gets a
     * newly allocated widget id bound for this user, and a successful bind adds a WidgetItem at
     * the parsed cell with spans defaulting to 1. A provider that cannot be found yields a
     * placeholder instead. When either name attribute is missing nothing is added, but the parser
     * still advances.
     */
    private void parseAppWidget(Context context, GridPanel screen, int order) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("appwidget")) {
            ComponentReplacements replacements = ComponentReplacements.getInstance();
            CellPosition pos = parseCellPosition(screen, order);
            String className = parser.getAttributeValue(null, "className");
            // This local shadows the field, so the rest of this method works with the widget's
            // package and not the resource package.
            String packageName = parser.getAttributeValue(null, "packageName");
            String sSpanX = parser.getAttributeValue(null, "spanX");
            String sSpanY = parser.getAttributeValue(null, "spanY");
            int spanX = (sSpanX != null) ? Integer.valueOf(sSpanX) : 1;
            int spanY = (sSpanY != null) ? Integer.valueOf(sSpanY) : 1;
            boolean componentExists = true;

            if (packageName != null && className != null) {
                ComponentName item = new ComponentName(packageName, className);

                // The replacement is applied before the existence check, so the receiver lookup
                // and the bind both use the replaced component.
                item = replacements.replaceComponent(item);
                packageName = item.getPackageName();
                className = item.getClassName();
                PackageManager pm = context.getPackageManager();

                try {
                    pm.getReceiverInfo(item, 0);
                } catch (Exception e) {
                    //  Fall back to the canonical name of a renamed package
                    String[] packages = pm.currentToCanonicalPackageNames(new String[]{packageName});
                    ComponentName canonicalItem = new ComponentName(packages[0], className);

                    try {
                        pm.getReceiverInfo(canonicalItem, 0);
                        item = canonicalItem;
                    } catch (Exception ex) {
                        componentExists = false;
                    }
                }

                if (componentExists) {
                    WidgetIdAllocator allocator = LauncherApplication.getInstance().getWidgetIdAllocator();
                    UserHandle userHandle = Process.myUserHandle();
                    int appWidgetId = allocator.allocateAppWidgetId();
                    // bindAppWidgetIdIfAllowed binds without asking the user only when the
                    // launcher is allowed to bind widgets, and returns false otherwise.
                    boolean success = AppWidgetManager.getInstance(LauncherApplication.getContext()).bindAppWidgetIdIfAllowed(appWidgetId, userHandle, item, null);

                    if (success) {
                        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
                        long userProfileId = um.getSerialNumberForUser(userHandle);

                        WidgetItem w = new WidgetItem.WidgetItemBuilder(appWidgetId, item)
                                .withCellY(pos.row)
                                .withCellX(pos.column)
                                .withSpanY(spanY)
                                .withSpanX(spanX)
                                .withProfileId(userProfileId)
                                .build();
                        screen.addViewable(w);
                    } else {
                        // The id was allocated before the bind attempt, so it is handed back here
                        // rather than left allocated with no provider.
                        allocator.deleteAppWidgetId(appWidgetId);
                        Logger.errorMessage("Failed to bind widget: " + packageName + '/' + className);
                    }

                } else {
                    Logger.warnMessage("Placing Placeholder Package " + packageName + ", " + className);
                    // The placeholder keeps the replaced component name, so the reserved cells
                    // record which provider the layout asked for.
                    screen.addViewable(createPlaceholderWidget(context, item, pos, spanX, spanY));
                }
            }

            parser.next();
        } else {
            Logger.errorMessage("Expected <appwidget>");
        }
    }

    /**
     * Returns false only for formFactor "pkb" on a device where
     * LauncherUtils.isSoftKeyboardDevice() is false. A missing value, or any other value, matches.
     */
    private boolean matchesFormFactor() {
        String formFactor = parser.getAttributeValue(null, "formFactor");

        if (formFactor == null) {
            return true;
        }

        switch (formFactor) {
        case "pkb":
            if (!LauncherUtils.isSoftKeyboardDevice()) {
                return false;
            }

            break;
        }

        return true;
    }

    /**
     * Adds a pinned, enabled shortcut for the quick action named by the key attribute, taking its
     * icon and label from the action owner's package; both must load or nothing is added. The
     * result is true whenever the form factor matches and a key is present, even when the action
     * or its resources are not found, so inside a resolve block it ends the search for
     * alternatives. A non-matching form factor returns false.
     */
    private boolean parseAction(Context context, GridPanel panel, int order, CellPosition pos) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("action")) {
            // A position handed in by parseResolve wins, so every alternative lands in the cell
            // computed for the resolve element.
            pos = (pos == null) ? parseCellPosition(panel, order) : pos;
            String key = parser.getAttributeValue(null, "key");
            boolean result = false;

            if (matchesFormFactor()) {
                if (key != null) {
                    result = true;
                    QuickActionInfo info = QuickActions.findAction(key);

                    if (info == null) {
                        Logger.warnMessage("No quick action found for " + key);
                    } else {
                        Drawable drawable = null;
                        String title = null;

                        try {
                            PackageManager pm = context.getPackageManager();
                            Resources res = pm.getResourcesForApplication(info.packageName);

                            // A zero resource id in the action info leaves the value null, which
                            // then skips the shortcut.
                            drawable = (info.iconRes != 0) ? res.getDrawable(info.iconRes) : null;
                            title = (info.labelRes != 0) ? res.getString(info.labelRes) : null;
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.warnMessage("Package could not be found");
                        }

                        if (drawable != null && title != null) {
                            Shortcut item = createShortcutItem(context, info.intent, pos, drawable, title);

                            item.setEnabled(true);
                            item.setPinned(true);
                            panel.addViewable(item);
                        }
                    }
                } else {
                    Logger.errorMessage("Mandatory key attribute is missing");
                }
            }

            parser.next();
            return result;
        } else {
            // Advancing even on a mismatch keeps the cursor from staying on the same tag.
            Logger.errorMessage("Expected <action>");
            parser.next();
            return false;
        }
    }

    /**
     * Resolves the attribute the same way as resolveString but returns the Drawable. It returns
     * null when the attribute is null, the package is missing, or neither the name nor the numeric
     * form gives an id.
     */
    private Drawable resolveDrawable(Context context, String drawable) {
        if (drawable != null) {
            try {
                PackageManager manager = context.getPackageManager();
                Resources res = manager.getResourcesForApplication(packageName);
                int rezId = res.getIdentifier(drawable, null, packageName);

                if (rezId == 0) {
                    rezId = resolveResourceId(rezId, drawable);
                }

                if (rezId != 0) {
                    return res.getDrawable(rezId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.errorMessage("Could not find resources for " + packageName);
            }
        }

        return null;
    }

    /**
     * Expects a workspace root and creates the dock and the desktop with panel 0 each, so both
     * exist even when the layout is empty; they are stored keyed by screen type. Each child picks
     * its panel from its screen attribute, default 0, and its container attribute, where "hotseat"
     * means the dock and anything else the desktop. A root link tag instead returns the group of
     * the linked document. A wrong root or closing tag is logged and gives null.
     */
    private ItemGroup parseWorkspace(Context context) throws IOException, XmlPullParserException {
        int order = 0;

        parser.nextTag();

        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("workspace")) {
            ItemGroup lines = new ItemGroup();
            PanelCollection dock = new PanelCollection.Builder(ContainerType.DOCK).build();

            getOrCreateScreen(dock, 0);

            PanelCollection desktop = new PanelCollection.Builder(ContainerType.DESKTOP).build();

            getOrCreateScreen(desktop, 0);

            lines.addItem(dock.getScreenType(), dock);
            lines.addItem(desktop.getScreenType(), desktop);

            parser.nextTag();

            // After each child is handled, nextTag moves to the next child's start tag or to the
            // closing workspace tag, which ends this loop.
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                String screenString = parser.getAttributeValue(null, "screen");
                // A non-numeric screen value makes Integer.valueOf throw NumberFormatException,
                // which propagates out of load.
                int screen = (screenString != null) ? Integer.valueOf(screenString) : 0;
                GridPanel s;

                String containerString = parser.getAttributeValue(null, "container");

                if (containerString != null && containerString.equals("hotseat")) {
                    s = getOrCreateScreen(dock, screen);
                } else {
                    s = getOrCreateScreen(desktop, screen);
                }

                switch (parser.getName()) {
                case "folder":
                    parseFolder(context, s);
                    break;

                case "appicon":
                    parseAppIcon(context, s, order, null);
                    break;

                case "shortcut":
                    parseShortcut(context, s, order, null);
                    break;

                case "autoinstall":
                    parseAutoInstall(context, s, order);
                    break;

                case "appwidget":
                    parseAppWidget(context, s, order);
                    break;

                case "action":
                    parseAction(context, s, order, null);
                    break;

                case "blankpanel":
                    parseBlankPanel(context, s);
                    break;

                case "link":
                    parseLinkedLayout(context);
                    break;

                case "resolve":
                    parseResolve(context, s, order);
                    break;

                default:
                    Logger.warnMessage("Unknown tag: " + parser.getName());
                    parser.next();
                    break;
                }

                parser.nextTag();
                // order counts every child of the workspace across all screens and both
                // containers, so an element without rank, x or y is placed by its overall
                // position. The third child on a 5-column panel gets order 2, which is row 0,
                // column 2.
                order++;
            }

            if (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("workspace")) {
                Logger.errorMessage("Expected workspace end tag, got: " + parser.getName());
                return null;
            } else {
                // Steps past the closing tag so that load's END_DOCUMENT check can pass.
                parser.next();
            }

            return lines;
        } else if (parser.getName().equals("link")) {
            return parseLinkedLayout(context);
        }

        Logger.errorMessage("Expected <workspace>");
        return null;
    }

    /**
     * Builds a folder item backed by its own FOLDER collection holding a single panel. It is
     * titled from the resolved title attribute and placed at the required x and y cells; rank is
     * not consulted. Its appicon, shortcut and autoinstall children go into that one panel with an
     * order counting from 0, and other tags are logged and stepped over. After the closing folder
     * tag, adjustDimensions runs before the folder is added to the outer screen.
     */
    private void parseFolder(Context context, GridPanel screen) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("folder")) {
            PanelCollection tree = new PanelCollection.Builder(ContainerType.FOLDER).build();
            GridPanel folderScreen = getOrCreateScreen(tree, 0);
            FolderItem folder = new FolderItem.FolderItemBuilder(tree).build();

            folder.setTitle(resolveString(context, parser.getAttributeValue(null, "title")));

            String xs = parser.getAttributeValue(null, "x");

            if (xs == null) {
                Logger.errorMessage("Missing required X attribute");
                // Returning here adds no folder and leaves the cursor on the folder start tag.
                return;
            }

            folder.setCellX(Integer.valueOf(xs));

            String ys = parser.getAttributeValue(null, "y");

            if (ys == null) {
                Logger.errorMessage("Missing required Y attribute");
                return;
            }

            folder.setCellY(Integer.valueOf(ys));

            parser.nextTag();

            int order = 0;
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                case "appicon":
                    parseAppIcon(context, folderScreen, order, null);
                    break;

                case "shortcut":
                    parseShortcut(context, folderScreen, order, null);
                    break;

                case "autoinstall":
                    parseAutoInstall(context, folderScreen, order);
                    break;

                default:
                    Logger.errorMessage("Unexpected tag " + parser.getName());
                    parser.next();
                }

                parser.nextTag();
                order++;
            }

            if (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("folder")) {
                // A folder not closed where expected aborts the whole load with an unchecked
                // exception instead of a log message.
                throw new IllegalStateException("Expected </folder>");
            }

            folder.adjustDimensions();
            screen.addViewable(folder);
        } else {
            Logger.errorMessage("Expected folder tag");
        }
    }

    /**
     * Adds a locked, pinned, enabled shortcut for the component named by packageName and
     * className. It uses the system default activity icon, normalised and themed, and the package
     * name as title, and its click action is a ToastAction with the pending auto install message.
     * Without both names nothing is added, but the parser still advances.
     */
    private void parseAutoInstall(Context context, GridPanel screen, int order) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("autoinstall")) {
            CellPosition pos = parseCellPosition(screen, order);
            String className = parser.getAttributeValue(null, "className");
            String packName = parser.getAttributeValue(null, "packageName");
            Intent intent = null;

            if (className != null && packName != null) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The intent is a standard launcher entry: MAIN with the LAUNCHER category,
                // started in a new task that is reset when needed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(packName, className));
            }

            if (intent != null) {
                Drawable icon = context.getPackageManager().getDefaultActivityIcon();
                Bitmap bitmap = IconUtils.createNormalizedIcon(icon, context);
                Shortcut item;

                icon = IconUtils.createThemedIcon(bitmap, false);
                item = createShortcutItem(context, intent, pos, icon, packName);
                item.setLocked(true);
                item.setEnabled(true);
                item.setPinned(true);

                ToastAction refresher = new ToastAction(R.string.auto_install_pending_start_message);
                item.setClickAction(refresher);

                screen.addViewable(item);
            }

            parser.next();
        } else {
            Logger.errorMessage("Expected <autoinstall>");
        }
    }

    /**
     * Adds a shortcut built from the intent in the url attribute, with title and icon resolved
     * from resources. It returns true once the url parses, except when the url yields a package id
     * through MarketIntents.getMarketId and that package is already in the AppCache. A missing or
     * unparsable url also returns false, which lets a surrounding resolve block try its next
     * alternative.
     */
    private boolean parseShortcut(Context context, GridPanel panel, int order, CellPosition pos) throws IOException, XmlPullParserException {
        boolean result = false;

        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("shortcut")) {
            pos = (pos == null) ? parseCellPosition(panel, order) : pos;

            String url = parser.getAttributeValue(null, "url");

            if (url == null) {
                Logger.errorMessage("Missing mandatory url attribute");
            } else {
                try {
                    Intent intent = Intent.parseUri(url, 0);
                    String title = resolveString(context, parser.getAttributeValue(null, "title"));
                    Drawable drawable = resolveDrawable(context, parser.getAttributeValue(null, "icon"));

                    if (intent != null) {
                        Shortcut item = createShortcutItem(context, intent, pos, drawable, title);

                        // resolveString never returns null, so pinning and enabling depend only on
                        // whether the icon resolved.
                        if (title != null && drawable != null) {
                            item.setPinned(true);
                            item.setEnabled(true);
                        }

                        String packageName = MarketIntents.getMarketId(url);

                        if (packageName != null && packageName.length() != 0) {
                            // The label holds the package id taken from the url.
                            item.setLabel(packageName);

                            // parseBoolean gives true only for "true" in any letter case, so a
                            // missing attribute means the shortcut is dropped when the package is
                            // installed.
                            boolean keepInstalled = Boolean.parseBoolean(parser.getAttributeValue(null, "keepInstalled"));

                            if (keepInstalled == false) {
                                // The installed check counts cache entries for that package under
                                // the current user's serial only.
                                int count = appCache.countForPackage(packageName, userSerial);

                                if (count > 0) {
                                    Logger.infoMessage("<shortcut> for app already installed: " + packageName);
                                    // The early return still advances past the start tag so the
                                    // caller's nextTag stays in step. It returns false so a
                                    // resolve block falls through to its next child.
                                    parser.next();
                                    return result;
                                }
                            }
                        }

                        panel.addViewable(item);
                    }

                    result = true;
                } catch (URISyntaxException e) {
                    Logger.errorMessage("Invalid URL attribute: " + url);
                }
            }

            parser.next();
        } else {
            Logger.errorMessage("Expected <shortcut>");
            parser.next();
        }

        return result;
    }

    /**
     * Loads another layout document named by the bbl_layout_uri attribute through the content
     * resolver. It parses that document with a fresh LayoutXmlParser sharing this packageName and
     * AppCache, and returns that group. Missing attributes, wrong tags and I/O failures are logged
     * and give null.
     */
    private ItemGroup parseLinkedLayout(Context context) throws XmlPullParserException {
        ItemGroup group = null;

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            Logger.errorMessage("<link> must be first tag in document when used");
        } else if (!parser.getName().equals("link")) {
            Logger.errorMessage("Expected <link");
        } else {
            String uriAttr = parser.getAttributeValue(null, "bbl_layout_uri");

            if (uriAttr == null) {
                Logger.errorMessage("<link> tag missing bbl_layout_uri attribute");
            } else {

                try {
                    // The cursor moves past the link start tag before the file is opened, so it
                    // has advanced even when opening fails.
                    parser.next();

                    Uri uri = Uri.parse(uriAttr);
                    ParcelFileDescriptor inputFD = LauncherApplication.getContext().getContentResolver().openFileDescriptor(uri, "r");
                    try {
                    FileReader fileReader = new FileReader(inputFD.getFileDescriptor());

                    LayoutXmlParser linkParser = new LayoutXmlParser(packageName, fileReader, appCache);
                    // The nested parser was built from a Reader, so its load takes the reader path
                    // and caches its own result. An XmlPullParserException from it is not caught
                    // here and propagates.
                    group = linkParser.load(context);
                    } finally {
                        // The descriptor is closed once the nested load returns or throws.
                        inputFD.close();
                    }
                    parser.next();
                } catch (IOException e) {
                    Logger.errorMessage("Failed to decode <link>: " + e.toString() );
                }
            }
        }

        return group;
    }

    /**
     * Treats its children as alternatives for one cell. The position comes from the resolve
     * element's own attributes and order, each appicon, shortcut or action child is tried in turn,
     * and the first that reports success stops further attempts. A shortcut dropped because its
     * package is installed returns false, so a following appicon then fills the cell. The element
     * must end with a closing resolve tag, or an IllegalStateException aborts the load.
     */
    private void parseResolve(Context context, GridPanel out, int order) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("resolve")) {
            CellPosition pos = parseCellPosition(out, order);

            parser.nextTag();

            boolean haveItem = false;
            int item = 0;

            while (parser.getEventType() == XmlPullParser.START_TAG) {
                if (!haveItem) {
                    switch (parser.getName()) {
                    case "appicon":
                        // item is passed as the order, but it has no effect here because pos is
                        // already set.
                        haveItem = parseAppIcon(context, out, item, pos);
                        break;

                    case "shortcut":
                        haveItem = parseShortcut(context, out, item, pos);
                        break;

                    case "action":
                        haveItem = parseAction(context, out, item, pos);
                        break;

                    default:
                        Logger.errorMessage("Unexpected tag " + parser.getName());
                    }
                } else {
                    // Once an alternative has succeeded, the rest are only stepped over with next
                    // so that nextTag can reach the following sibling.
                    parser.next();
                }

                parser.nextTag();
                item++;
            }

            if (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("resolve")) {
                throw new IllegalStateException("Expected </resolve>");
            }
        } else {
            Logger.errorMessage("Expected <resolve>");
        }
    }

    /**
     * Adds a shortcut for an activity found in the AppCache by packageName and className for the
     * current user, taking intent and title from the cache entry. It returns false and adds
     * nothing when the cache has no entry, which lets a resolve block move to its next
     * alternative.
     */
    private boolean parseAppIcon(Context context, GridPanel out, int order, CellPosition pos) throws IOException, XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("appicon")) {
            pos = (pos == null) ? parseCellPosition(out, order) : pos;
            String className = parser.getAttributeValue(null, "className");
            String packName = parser.getAttributeValue(null, "packageName");
            ComponentName item = new ComponentName(packName, className);
            AppCache.AppCacheEntry ace = appCache.getEntry(item, userSerial);
            boolean result = false;

            if (ace == null) {
                Logger.infoMessage("Could not resolve <appicon> for package: " + packName);
            } else {
                //  Prefer the icon from the IconManager; fall back to the one in the AppCacheEntry

                IconManager iconManager = IconManager.getInstance();
                Drawable icon = iconManager.getIcon(item, userSerial);

                if (icon == null) {
                    icon = ace.getIcon();
                }

                // Bitmap icons are converted through IconUtils.bitmapToIconDrawable. Other
                // drawable types, and a null icon, pass through as they are.
                if (icon != null  && icon instanceof BitmapDrawable) {
                    icon = IconUtils.bitmapToIconDrawable(((BitmapDrawable) (icon)).getBitmap(), context);
                }

                out.addViewable(createShortcutItem(context, ace.getIntent(), pos, icon, ace.getTitle()));
                result = true;
            }

            parser.next();
            return result;
        } else {
            Logger.errorMessage("Expected <appicon>");
            parser.next();
            return false;
        }
    }

    /**
     * Parse the layout xml
     * @param context context used to resolve resources.
     *
     * @return ItemGroup object which represents panels
     * @throws IOException
     * @throws XmlPullParserException
     */
    public ItemGroup load(Context context) throws IOException, XmlPullParserException {
        // Rejects a null context first, since the user profile and every resource lookup need it.
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }

        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // The user serial is refreshed even when the cached workspace is returned.
        userSerial = um.getSerialNumberForUser(Process.myUserHandle());

        if (cachedWorkspace != null) {
            return cachedWorkspace;
        }

        // The parser must still be at START_DOCUMENT, so without a cached result a second call on
        // the same instance throws here.
        if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
            throw new IllegalStateException("Missing start of icon order");
        } else {
            if (parserProvided) {
                parser.next();
            }
        }

        ItemGroup workspace = parseWorkspace(context);

        // Anything left after the root element other than the end of the document aborts the load.
        if (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            throw new IllegalStateException("Should be at the end of the icon order");
        }

        // A null workspace is not cached, so this call then returns null.
        if (workspace != null) {
            cachedWorkspace = workspace;
        }

        return cachedWorkspace;
    }
}
