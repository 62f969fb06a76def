package com.garrobex.blackberrylauncher;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.NotificationsExpandEvent;
import com.garrobex.blackberrylauncher.events.hints.HintMoveEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.jobs.NotificationAccessRequestJobService;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.platform.SystemProperties;
import com.garrobex.shortcuts.keyboard.receiver.AlarmReciever;
import com.garrobex.widget.uihints.HintLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LauncherUtils
{
    /**
     * Evaluated once when the class loads.
     */
    public static final boolean atLeastApi26 = android.os.Build.VERSION.SDK_INT >= 26;
    public static final boolean atLeastApi25 = android.os.Build.VERSION.SDK_INT >= 25;
    public static final boolean atLeastApi24 = android.os.Build.VERSION.SDK_INT >= 24;
    public static final boolean atLeastApi23 = android.os.Build.VERSION.SDK_INT >= 23;
    public static final boolean atLeastApi21 = android.os.Build.VERSION.SDK_INT >= 21;

    private static int ecid;

    public enum LauncherType
    {
        BB_LAUNCHER,
        THIRD_LAUNCHER,
        NOT_SET,
        BB_LAUNCHER2
    }

    /**
     * Converts between the 'logical' density independent pixels used throughout the UI and real pixels.
     *
     * @param dp logical independent pixels
     * @return number of real pixel
     */
    public static float dpToPx(float dp)
    {
        // Uses the system's display metrics, not an Activity's, and returns an unrounded float.
        // Example: at 480 dpi, 10 dp is 10 × 3 = 30 px.
        Resources resources = Resources.getSystem();
        return dp * (resources.getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Look up the height of the status bar.<br/>
     * Note: Can be faster if the operation is cached internally.
     *
     * @param resources Resources to use to do lookup.
     * @return status bar height, or 0 if undefined.
     */
    public static int getStatusBarHeight(Resources resources)
    {
        int result = 0;
        // getIdentifier returns 0 when the resource does not exist, giving a height of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Given an implict Intent, verify that we can resolve it to a single Activity. For this method to return a
     * non-null result, the resolve information must reference either:
     * <ul>
     * <li>a single preference activity in any package, or</li>
     * <li>a single but of activities in system packages.</li>
     * </ul>
     *
     * @param context Context used to access the PackageManager.
     * @param intent Intent to resolve.
     * @return The resolve information, if available; null otherwise.
     */
    public static ResolveInfo resolveIntentActivity(Context context, Intent intent)
    {
        if (intent == null)
        {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        ResolveInfo bestMatch = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> matches = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // True when the default resolution is not one of the matching activities. This happens,
        // for example, when the system returns its chooser because no preference is set.
        if (isNewResolveInfo(bestMatch, matches))
        {
            // If there was no matching preference, require the
            // intent to resolve to a single system activity.
            bestMatch = findUniqueSystemActivity(context, matches);

            if (bestMatch == null)
            {
                Logger.warnMessage("No preference or single system activity found for " + intent.toString());
                return null;
            }
        }
        return bestMatch;
    }

    /**
     * Search a list of ResolveInfos for a system activity. If more than one system activity is found, we give up and
     * return null.
     *
     * @param context Context used to access the PackageManager.
     * @param infoList resolve results to search.
     * @return The unique system activity found, or null.
     */
    public static ResolveInfo findUniqueSystemActivity(Context context, List<ResolveInfo> infoList)
    {
        // The first system-flagged package is kept. A second one gives null, as does any package
        // that cannot be looked up, even if a unique match was found earlier. An empty list gives
        // null.
        ResolveInfo bestMatch = null;
        int resultsSize = infoList.size();

        for (int i = 0; i < resultsSize; i++)
        {
            try
            {
                if ((context.getPackageManager().getApplicationInfo(infoList.get(i).activityInfo.packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                {
                    if (bestMatch != null)
                    {
                        // There is another system activity. Give up.
                        return null;
                    }
                    bestMatch = infoList.get(i);
                }
            } catch (NameNotFoundException e)
            {
                Logger.warnMessage("Unable to get info about resolve results: " + e.getMessage());
                return null;
            }
        }
        return bestMatch;
    }

    /**
     * Gets the location of an item given its GridPanel.
     *
     * @param panel GridPanel the item is placed on.
     * @return String representing an items location on the launcher.
     */
    public static String getItemLocation(GridPanel panel)
    {
        String location = null;
        if (panel.isInFolder())
        {
            // The panel is a folder panel, find the panel that holds the folder and get its location
            GridPanel panelParent = (GridPanel) panel.getFolder().getParent();
            // The dock is searched before the desktop. A folder's location is taken from the panel
            // that contains the folder, not from the folder panel itself.
            Iterable<GridPanel> dockPanels = LayoutManager.getInstance().getDock();
            for (GridPanel dockPanel : dockPanels)
            {
                if (dockPanel == panelParent)
                {
                    location = buildFolderName("dock", panelParent.getPageIndex());
                    break;
                }
            }

            if (location == null)
            {

                for (GridPanel desktopPanel : LayoutManager.getInstance().getDesktop())
                {
                    if (desktopPanel == panelParent)
                    {
                        location = buildFolderName("desktop", panelParent.getPageIndex());
                        break;
                    }
                }
            }
        }
        else
        {
            Iterable<GridPanel> dockPanels = LayoutManager.getInstance().getDock();
            for (GridPanel dockPanel : dockPanels)
            {
                if (dockPanel == panel)
                {
                    location = "dock";
                    break;
                }
            }

            if (location == null)
            {
                for (GridPanel desktopPanel : LayoutManager.getInstance().getDesktop())
                {
                    if (desktopPanel == panel)
                    {
                        location = getDesktopKey(panel.getPageIndex());
                        break;
                    }
                }
            }

            if (location == null)
            {
                if (panel == LayoutManager.getInstance().getAllAppsPanel() || panel == LayoutManager.getInstance().getAllWidgetsPanel() || panel == LayoutManager.getInstance().getAllQuickActionsPanel())
                {
                    location = "allItems";
                }
            }
        }

        // Examples of results: "dock", "desktop2", "desktop2_folder", "dock_folder", "allItems";
        // anything unmatched becomes "unknown".
        if (location == null)
        {
            location = "unknown";
        }
        return location;
    }

    /**
     * Gets the description of a LauncherItem.
     *
     * @param item LauncherItem to get the description for.
     * @return String containing the item description.
     */
    public static String getItemDescription(LauncherItem item)
    {
        // Fallback order: description, then title, then a folder or generic placeholder string.
        Resources resources = LauncherApplication.getContext().getResources();
        String description = item.getDescription();
        if (description == null)
        {
            description = item.getTitle();
        }
        if (description == null)
        {
            // Item type 4 is a folder
            if (item.getItemType() == 4)
            {
                description = resources.getString(R.string.unnamed_folder_content_desc);
            }
            else
            {
                description = resources.getString(R.string.unnamed_item_content_desc);
            }
        }
        return description;
    }

    /**
     * Any panelType other than "desktop" yields "dock_folder", and pageIndex is then ignored. Page
     * 2 on the desktop gives "desktop2_folder".
     */
    private static String buildFolderName(String panelType, int pageIndex)
    {
        return String.format(Locale.getDefault(), "%s_%s", panelType.equals("desktop") ? getDesktopKey(pageIndex) : "dock", "folder");
    }

    /**
     * Adds the fragment and puts the transaction on the back stack. A placeholder fragment is added and removed in
     * the same transaction before the fragment is added.
     */
    public static void commitFragment(FragmentManager fragmentManager, Fragment fragment, String tag, int layoutId)
    {
        Fragment dummyFragment = fragmentManager.findFragmentByTag("DUMBO");
        if (dummyFragment == null)
        {
            dummyFragment = new Fragment();
        }

        // The placeholder under tag "DUMBO" is reused if already present, then added and removed
        // before the real fragment in one transaction. commitAllowingStateLoss lets this run after
        // state is saved, but the change can be lost if the activity is recreated.
        fragmentManager.beginTransaction().add(layoutId, dummyFragment, "DUMBO").remove(dummyFragment).add(layoutId, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
        // Makes the commit synchronous, so the fragment is attached when this method returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * @param context   context used to cancel the alarm
     * @param action    the action the alarm would invoke when it times out
     * @param requestId the request id used for the pending intent
     */
    public static void cancelAlarm(Context context, String action, int requestId)
    {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(LauncherApplication.getContext(), AlarmReciever.class);
        intent.putExtra("actions", action);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The PendingIntent is matched by requestId plus the intent's action, component and
        // categories; extras are ignored. The requestId and intent built here must match
        // scheduleAlarm's exactly, or the alarm is not found.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestId, intent, 0);

        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

    }

    /**
     * @param context   context to schedule the alarm with
     * @param action    the action this alarm will invoke when it times out
     * @param requestId the request id used for the pending intent
     * @param timeoutMs wall clock time in milliseconds at which the alarm is triggered; 0 schedules nothing
     */
    public static void scheduleAlarm(Context context, String action, int requestId, long timeoutMs)
    {
        // 0 is the only value treated as "no alarm"; negative or past times are still scheduled.
        if (timeoutMs == 0)
        {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(LauncherApplication.getContext(), AlarmReciever.class);
        intent.putExtra("actions", action);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // With flags 0, an existing PendingIntent with the same requestId and intent is reused
        // with its original extras. A different action under the same requestId does not replace
        // them. set() replaces any earlier alarm on that PendingIntent. RTC does not wake a
        // sleeping device, and a time already in the past fires at once.
        alarmManager.set(AlarmManager.RTC, timeoutMs, PendingIntent.getBroadcast(context, requestId, intent, 0));
    }

    /**
     * Runs \p runnable on \p looper before continuing.
     * <p/>
     * Note that this method will block the caller until \p runnable is completed.
     * <p/>
     * Caution should be taken to avoid a synchronization block that is waiting for another synchronized section, while
     * that block is in turn waiting for this synchronized section as deadlock can occur.
     *
     * @param looper   Looper to execute on
     * @param runnable Runnable to be run once on \p looper.
     */
    public static void runOnLooper(final Looper looper, Runnable runnable)
    {
        // When the caller is already on the target looper, the runnable runs inline. Posting and
        // then waiting here would block the same thread that has to process the post, so it would
        // never finish.
        if (Looper.myLooper() == looper)
        {
            runnable.run();
        }
        else
        {
            // The caller thread blocks until the runnable finishes on the other looper. Neither
            // side may hold a lock the other is waiting for.
            final Handler handler = new Handler(looper);
            final CompletionRunnable completionRunnable = new CompletionRunnable(runnable);
            handler.post(completionRunnable);
            completionRunnable.awaitFinished();
        }
    }

    /**
     * Shows the soft keyboard for the given view.
     */
    public static void showKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Asynchronously calculates the position of the provided cell, then updates the layout's position in the view tree.
     *
     * @param panel    GridPanel used to calculate its position
     * @param layout   HintLayout to be moved
     * @param cellLeft Horizontal position for the center of the hint
     * @param cellTop  Vertical position for the center of the hint
     */
    public static void updateHintLayoutAsync(final GridPanel panel, final HintLayout layout, final int cellLeft, final int cellTop)
    {
        // A null panel or layout skips the update silently.
        if (panel != null && layout != null)
        {
            AsyncTask<Void, Void, int[]> asyncTask = new AsyncTask<Void, Void, int[]>()
            {
                @Override
                protected int[] doInBackground(Void... params)
                {
                    // Get the position of the cell
                    return panel.getCellCenter(cellLeft, cellTop);
                }

                @Override
                protected void onPostExecute(int[] result)
                {
                    super.onPostExecute(result);

                    // Move the hint layout to the appropriate place in the view tree
                    HintMoveEvent.post(layout, result[0], result[1]);
                }
            };
            asyncTask.execute();
        }
    }

    /**
     * Run the Runnable on the Main application thread.
     *
     * @param runnable Runnable to be run.
     */
    public static void runOnMainThread(Runnable runnable)
    {
        runOnLooper(Looper.getMainLooper(), runnable);
    }

    /**
     * Keyboard check using the application context.
     *
     * @return true for Priv models or when the configuration reports a keyboard other than KEYBOARD_NOKEYS
     */
    public static boolean isSoftKeyboardDevice()
    {
        return isSoftKeyboardDevice(LauncherApplication.getContext());
    }

    /**
     * Does the device's model name have the correct model name prefix corresponding to \p resId?
     *
     * @param resId
     *         resource id of the model name prefix string to compare to
     *
     * @return flag indicating if the device's model name has the same prefix as the model name prefix, pointed to be
     * resource Id.
     */
    public static boolean isModelPrefix(int resId)
    {
        String modelPrefix = LauncherApplication.getContext().getResources().getString(resId).toLowerCase();
        // The model prefix is compared case-insensitively, and only on devices whose brand matches
        // the configured brand.
        return isBlackBerryBrand() && (android.os.Build.MODEL.toLowerCase().startsWith(modelPrefix));
    }

    /**
     * Is the user with the given serial number in quiet mode?
     *
     * @param serialNumber the serial number of the user
     * @return true if the user is in quiet mode, false otherwise
     */
    public static boolean isUserInQuietMode(long serialNumber)
    {
        final UserManager userManager = (UserManager) LauncherApplication.getContext().getSystemService(
                Context.USER_SERVICE);
        // Quiet mode exists only from Android N (API 24); older versions and unknown serial
        // numbers report false.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
        {
            return false;
        }
        else
        {
            final UserHandle userHandle = userManager.getUserForSerialNumber(serialNumber);
            if (userHandle == null)
            {
                return false;
            }
            else
            {
                return userManager.isQuietModeEnabled(userHandle);
            }
        }
    }

    /**
     * Keyboard check for the given context.
     *
     * @param context Context to use to lookup information
     * @return true if the context is null, the device is a Priv model, or the configuration reports a keyboard other
     * than KEYBOARD_NOKEYS
     */
    public static boolean isSoftKeyboardDevice(Context context)
    {
        // havingHardwareKeyboard true if the configuration reports a keyboard
        boolean havingHardwareKeyboard;

        boolean onDetectSoftKeyboard = true;
        // A null context reports true.
        if (context == null)
        {
            Logger.infoMessage("Null Context");
        }
        else
        {
            havingHardwareKeyboard = context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
            // True for Priv models or whenever the configuration reports any keyboard.
            onDetectSoftKeyboard = isPrivDevice() || havingHardwareKeyboard;
        }
        return onDetectSoftKeyboard;
    }

    /**
     * Compares two Intents based on their filter fields and extras
     *
     * @param intent1 first to be checked.
     * @param intent2 second to be checked.
     * @return true if they are equal, false if not.
     */
    public static boolean intentsEqual(Intent intent1, Intent intent2)
    {

        if (intent1 == null && intent2 == null)
        {
            return true;
        }
        if (intent1 == null || intent2 == null)
        {
            return false;
        }

        // filterEquals compares action, data, type, package, component and categories, not extras
        // or flags. The extras are compared separately below.
        if (intent1.filterEquals(intent2))
        {
            if (intent1.getExtras() == null && intent2.getExtras() == null)
            {
                return true;
            }

            if (intent1.getExtras() == null || intent2.getExtras() == null)
            {
                return false;
            }

            // Equal key counts together with every key of intent1 being in intent2 mean the two
            // key sets are identical.
            if (intent1.getExtras().keySet().size() != intent2.getExtras().keySet().size())
            {
                return false;
            }

            for (String key : intent1.getExtras().keySet())
            {
                if (!intent2.getExtras().containsKey(key))
                {
                    return false;
                }
                else
                {
                    // Null and array values are compared with deepEquals; other values use equals().
                    if (intent1.getExtras().get(key) == null || intent2.getExtras().get(key) == null || (intent1.getExtras().get(key).getClass().isArray() && intent2.getExtras().get(key).getClass().isArray()))
                    {
                        if (!Arrays.deepEquals(new Object[]{intent1.getExtras().get(key)}, new Object[]{intent2.getExtras().get(key)}))
                        {
                            return false;
                        }
                    }
                    else if (!intent1.getExtras().get(key).equals(intent2.getExtras().get(key)))
                    {
                        return false;
                    }
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Returns true when no entry in matches has the same class and package as bestMatch, including
     * when matches is empty. bestMatch and each activityInfo must be non-null.
     */
    public static boolean isNewResolveInfo(ResolveInfo bestMatch, List<ResolveInfo> matches)
    {
        for (int i = 0; i < matches.size(); i++)
        {
            ResolveInfo info = matches.get(i);
            if (info.activityInfo.name.equals(bestMatch.activityInfo.name) && info.activityInfo.packageName.equals(bestMatch.activityInfo.packageName))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells you if the package's application flags contain the external storage flag.
     *
     * @param packageName package to be checked.
     * @return true if the flag is set, false if not.
     */
    public static boolean isPackageFlagSet(String packageName) throws NameNotFoundException
    {
        PackageManager packageManager = LauncherApplication.getContext().getPackageManager();
        PackageInfo app = packageManager.getPackageInfo(packageName, 0);
        // True when the application is installed on external storage. An unknown package throws
        // NameNotFoundException to the caller.
        return ((app.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
    }

    /**
     * @return the minimum number of rows and columns the widget requires to be displayed.
     */
    public static int[] getMinWidgetCells(Context context, AppWidgetProviderInfo appWidgetInfo, int screenWidth, int screenHeight)
    {
        return calculateWidgetCells(context, appWidgetInfo.provider, appWidgetInfo.minWidth, appWidgetInfo.minHeight, screenWidth, screenHeight);
    }

    private static int[] calculateWidgetCells(Context context, ComponentName provider, int minWidthPXCells, int minHeightPXCells, int screenWidth, int screenHeight)
    {
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(context, provider, null);
        double dWidgetWidth = minWidthPXCells + (padding.left + padding.right);
        double dWidgetHeight = minHeightPXCells + (padding.top + padding.bottom);

        // Example: minWidth 250 px with padding 8+8 gives 266; with a cell width of 100 that is
        // ceil(2.66) = 3 cells. The screenWidth/screenHeight arguments act as the size of one cell
        // and must share the provider's pixel units.
        int nWidgetCellX = (int) (Math.ceil(dWidgetWidth / screenWidth));
        // Each count is clamped to at least 1 and at most the configured grid columns or rows, so
        // a widget never reports more cells than the grid has.
        nWidgetCellX = Math.max(nWidgetCellX, 1);
        int nWidgetCellY = (int) (Math.ceil(dWidgetHeight / screenHeight));
        nWidgetCellY = Math.max(nWidgetCellY, 1);

        final int[] ret = new int[2];
        GridSize layout = LauncherPreferences.getInstance(context).getIconLayout();
        ret[0] = Math.min(nWidgetCellX, layout.getColumns());
        ret[1] = Math.min(nWidgetCellY, layout.getRows());

        return ret;
    }

    /**
     * @return the minimum number of rows and columns the widget can be resized to.
     */
    public static int[] getMinResizeWidgetCells(Context context, AppWidgetProviderInfo appWidgetInfo, int screenWidth, int screenHeight)
    {
        return calculateWidgetCells(context, appWidgetInfo.provider, appWidgetInfo.minResizeWidth, appWidgetInfo.minResizeHeight, screenWidth, screenHeight);
    }

    private static String getDesktopKey(int pageIndex)
    {
        return String.format(Locale.getDefault(), "desktop%d", pageIndex);
    }

    /**
     * Show notification to the user requesting notification listener access
     *
     * @param context App context
     */
    public static void showNotificationAccessRequest(Context context)
    {
        LauncherPreferences launcherPreferences = LauncherPreferences.getInstance(LauncherApplication.getContext());

        // If we shouldn't enable notification access, return
        if (LauncherUtils.hasNotificationListenerAccess(context) || launcherPreferences.isSparkStopAsking())
        {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent settingsIntent;
        PendingIntent actionIntent;

        // Get an intent that opens the settings for notification listener access
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }
        else
        {
            settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }
        actionIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopAskingIntent = new Intent(context, AskActionReceiver.class);
        stopAskingIntent.setAction("com.garrobex.blackberrylauncher.action.ASK_ACTION");
        stopAskingIntent.putExtra("ACTION_TYPE", 0);
        stopAskingIntent.putExtra("ASK_ABOUT", "ABOUT_SPARKS_NOTIFICATION_ACCESS");
        // The two AskActionReceiver intents differ only in extras, which PendingIntent matching
        // ignores. The distinct request codes 0 and 1 keep them separate. With the same code,
        // FLAG_UPDATE_CURRENT would overwrite one set of extras with the other.
        PendingIntent stopAskingActionIntent = PendingIntent.getBroadcast(context, 0, stopAskingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent dismissedIntent = new Intent(context, AskActionReceiver.class);
        dismissedIntent.setAction("com.garrobex.blackberrylauncher.action.ASK_ACTION");
        dismissedIntent.putExtra("ACTION_TYPE", 1);
        dismissedIntent.putExtra("ASK_ABOUT", "ABOUT_SPARKS_NOTIFICATION_ACCESS");
        PendingIntent dismissedActionIntent = PendingIntent.getBroadcast(context, 1, dismissedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the one created in createNotificationChannel, or on API 26+
        // the notification is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "bblauncher_channel_1");
        notificationBuilder.setContentTitle((CharSequence) context.getString(R.string.spark_notification_access_title)).setSmallIcon(R.drawable.ic_splat_white_24dp).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher)).setContentText(context.getString(R.string.spark_notification_access_ticker)).setTicker(context.getString(R.string.spark_notification_access_ticker)).setAutoCancel(true).setContentIntent(actionIntent).setDeleteIntent(dismissedActionIntent).addAction(R.drawable.ic_clear_black_24dp, context
                .getString(R.string.do_not_ask), stopAskingActionIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.spark_notification_access_explain)));
        // Id 151 is the one scheduleNotificationAccessJob cancels; both must stay in step.
        notificationManager.notify(151, notificationBuilder.build());
    }

    /** True when the launcher came with the system image (FLAG_SYSTEM on its own package). */
    public static boolean isPreloaded()
    {
        return (LauncherApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * If the brand as defined in the resources for this product is the same as the running device brand, return true
     * otherwise return false
     */
    public static boolean isBlackBerryBrand()
    {
        String brand = null;
        boolean isBlackBerryBrand = false;
        brand = LauncherApplication.getContext().getResources().getString(R.string.bb_brand);
        // Brand comparison ignores case on both sides.
        if (android.os.Build.BRAND.toLowerCase().equals(brand.toLowerCase()))
        {
            isBlackBerryBrand = true;
        }
        return isBlackBerryBrand;
    }

    /**
     * Schedule a job to poll for the existence of notification access
     *
     * @param context App context
     */
    public static void scheduleNotificationAccessJob(Context context)
    {
        // Clears any shown access request first, so a later request replaces it rather than
        // stacking.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel any existing notification so that the user will only see the latest
        notificationManager.cancel(151);

        // If the user doesn't want to be asked, cancel any existing job and return.
        LauncherPreferences launcherPreferences = LauncherPreferences.getInstance(LauncherApplication.getContext());
        // Stop-asking wins: the polling job is cancelled even if access is still missing. Nothing
        // is scheduled once access is granted.
        if (launcherPreferences.isSparkStopAsking())
        {
            NotificationAccessRequestJobService.cancelAccessRequest(context);
        }
        else if (!hasNotificationListenerAccess(context))
        {
            // Schedule a job to poll the existence of notification access.
            NotificationAccessRequestJobService.scheduleAccessRequest(context);
        }
    }

    public static boolean isAthenaDevice()
    {
        return isModelPrefix(R.string.athena_model_prefix);
    }

    public static boolean isPrivDevice()
    {
        return isModelPrefix(R.string.priv_model_prefix);
    }

    public static boolean hasNotificationListenerAccess(Context context)
    {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(LauncherApplication.getInstance().getPackageName());
    }

    public static boolean isLunaDevice()
    {
        return isModelPrefix(R.string.luna_model_prefix);
    }

    public static boolean isOnMainThread(Context context)
    {
        // Compares against the thread of the context's main looper.
        return Thread.currentThread() == context.getMainLooper().getThread();
    }

    public static int getEcid()
    {
        // 0 marks "not read yet". A missing or empty property caches 1. A property of "0" is read
        // again on every call. A non-numeric value throws NumberFormatException from parseInt.
        if (ecid == 0)
        {
            String ecidString = getSystemProperty("ro.ecid");
            if (ecidString != null && !ecidString.isEmpty())
            {
                ecid = Integer.parseInt(ecidString);
            }
            else
            {
                ecid = 1;
            }
        }
        return ecid;
    }

    public static boolean isAccessibilityEnabled(Context context)
    {
        // A null context reports false.
        if (context != null)
        {
            AccessibilityManager am = (AccessibilityManager) context.getSystemService(
                    Context.ACCESSIBILITY_SERVICE);

            return am.isEnabled();
        }
        return false;
    }

    public static void showTutorialNotification(Context context)
    {
        LauncherPreferences launcherPreferences = LauncherPreferences.getInstance(LauncherApplication.getContext());

        // If we shouldn't show the notification to launch tutorial, return
        if (!isDeviceOwner() || launcherPreferences.isHelpOverlayShown())
        {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent doTutorialNowIntent = new Intent(Intent.ACTION_MAIN);
        doTutorialNowIntent = new Intent(Intent.ACTION_MAIN);
        doTutorialNowIntent.addCategory(Intent.CATEGORY_HOME);
        doTutorialNowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        doTutorialNowIntent.putExtra("home", true);
        doTutorialNowIntent.putExtra("launch_tutorial", 1);
        // Request codes 0 and 1 keep the "now" and "later" PendingIntents apart. Their intents
        // differ only in the launch_tutorial extra, which PendingIntent matching ignores.
        PendingIntent doTutorialNowActionIntent = PendingIntent.getActivity(context, 0, doTutorialNowIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent doTutorialLaterIntent = new Intent(Intent.ACTION_MAIN);
        doTutorialLaterIntent.addCategory(Intent.CATEGORY_HOME);
        doTutorialLaterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        doTutorialLaterIntent.putExtra("home", true);
        doTutorialLaterIntent.putExtra("launch_tutorial", 2);
        PendingIntent doTutorialLaterActionIntent = PendingIntent.getActivity(context, 1, doTutorialLaterIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "bblauncher_channel_1");
        notificationBuilder.setContentTitle((CharSequence) context.getString(R.string.do_tutorial_notification_title)).setSmallIcon(R.drawable.ic_info_outline_white_24dp).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher)).setContentText(context.getString(R.string.do_tutorial_notification_details)).setTicker(context.getString(R.string.do_tutorial_notification_details)).setAutoCancel(true).setContentIntent(doTutorialNowActionIntent).setDeleteIntent(doTutorialLaterActionIntent).setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.do_tutorial_notification_details)));
        // Id 152 is the one cancelTutorialNotification removes.
        notificationManager.notify(152, notificationBuilder.build());
    }

    public static boolean isAthenaOrLuna()
    {
        return (isAthenaDevice() || isLunaDevice());
    }

    public static void cancelTutorialNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(152);
    }

    public static boolean isSpecialEcidDevice()
    {
        int ecid;
        // The ecid is read only on Athena or Luna models; every other device returns false.
        if (LauncherUtils.isAthenaOrLuna())
        {
            ecid = LauncherUtils.getEcid();

            if (ecid == 10018 || ecid == 10024)
            {
                return true;
            }
        }
        return false;
    }

    public static void createNotificationChannel(Context c)
    {
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; on older versions this is a no-op.
        if (!atLeastApi26)
        {
            return;
        }
        CharSequence name = c.getString(R.string.app_name);
        String description = c.getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // This id is the one the notification builders use. Creating a channel that already exists
        // keeps it and only updates name and description.
        NotificationChannel channel = new NotificationChannel(
                "bblauncher_channel_1", name, importance);
        channel.setDescription(description);
        // Register the channel with the system
        notificationManager.createNotificationChannel(channel);
    }

    public static boolean isGoogleServicesDisabled()
    {
        String disabledGoogleServices = "disabled";
        // A failed property read yields null, which counts as not disabled.
        final boolean isGoogleServicesDisabled = disabledGoogleServices.equals(getSystemProperty("ro.product.google.services"));
        if(isGoogleServicesDisabled)
        {
            Logger.debugMessage("Google Services disabled");
        }
        else
        {
            Logger.debugMessage("Google Services not disabled");
        }
        return isGoogleServicesDisabled;
    }

    public static boolean isInFactoryMode()
    {
        boolean isInFactoryMode = false;
        // Any exception while reading the flag leaves the result false.
        try
        {
            isInFactoryMode = SystemProperties.getBoolean("ro.boot.inproductionflag", false);
        }
        catch(final Exception e)
        {
            Logger.errorMessage("Exception caught in isInFactoryMode()");
        }
        if(isInFactoryMode)
        {
            Logger.debugMessage("Device is in factoryMode");
        }

        return isInFactoryMode;
    }
    public static boolean expandNotificationsPanel(Context context)
    {
        try
        {
            // StatusBarManager and its expand method are hidden APIs reached by reflection. Any
            // failure returns false, and the event is sent only after a successful call.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method expand = statusbarManager.getMethod("expandNotificationsPanel");
            expand.invoke(statusBarService);
            NotificationsExpandEvent.send();
            return true;
        }
        catch(Exception ex)
        {
            Logger.debugMessage("Error: " + ex.getMessage());
            return false;
        }
    }

    public static boolean hasRuFeature()
    {
        final Context context = LauncherApplication.getContext();
        final FeatureInfo[] sysAvailableFeatures = context.getPackageManager().getSystemAvailableFeatures();

        if (sysAvailableFeatures == null)
        {
            return false;
        }
        // Feature names are compared case-insensitively, and null entries are skipped.
        for (final FeatureInfo feature : sysAvailableFeatures)
        {
            if (feature != null && feature.name != null &&
                feature.name.equalsIgnoreCase(
                    "com.google.android.feature.RU"))
            {
                return true;
            }
        }
        return false;

    }

    public static LauncherType getDefaultLauncherType()
    {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo fallback = LauncherApplication.getContext().getPackageManager().
            resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Checked first: our own package as the resolved home activity means this launcher is the
        // default.
        if (fallback != null && "com.garrobex.blackberrylauncher".equals(fallback.activityInfo.packageName))
        {
            return LauncherType.BB_LAUNCHER;
        }
        else if ((fallback != null && fallback.activityInfo != null) && (!fallback.activityInfo.name.equals("com.android.internal.app.ResolverActivity")))
        {
            return LauncherType.THIRD_LAUNCHER;
        }
        else
        {
            return LauncherType.NOT_SET;
        }
    }

    public static boolean isThirdPartyLauncher()
    {
        return getDefaultLauncherType() == LauncherType.THIRD_LAUNCHER;
    }

    public static boolean isBbLauncherDefault()
    {
        return getDefaultLauncherType() == LauncherType.BB_LAUNCHER;
    }

    public static boolean isBbb100Device()
    {
        // Matched case-insensitively by model prefix alone; unlike isModelPrefix, the brand is not
        // checked.
        final String[] bridgeModels = new String[]{"BBB100"};
        for (final String bridgeModel : bridgeModels)
        {
            if (android.os.Build.MODEL.toLowerCase().startsWith(bridgeModel.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the real display size exceed the size available to apps (e.g. because of a navigation bar)?
     *
     * @param context Context used to get the window manager
     * @return true if the real width or height is larger than the app display width or height
     */
    public static boolean hasNavigationBar(Context context)
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        int realHeight = realMetrics.heightPixels;
        int realWidth = realMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        // True when either real dimension exceeds the app-visible one. Example: real height 1620
        // and app height 1500 gives true.
        return realWidth - displayMetrics.widthPixels > 0 || realHeight - displayHeight > 0;
    }

    /**
     * True if an active admin is the device owner, false if not.
     *
     * @return boolean
     */
    public static boolean isDeviceOwner()
    {
        return checkDeviceOwner();
    }

    private static boolean checkDeviceOwner()
    {
        boolean deviceOwner = false;

        final Context context = LauncherApplication.getContext();
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final PackageManager packageManager = context.getPackageManager();
        if (devicePolicyManager != null && packageManager != null)
        {
            final List<ComponentName> adminComponents = devicePolicyManager.getActiveAdmins();
            if (adminComponents != null)
            {
                // Stops at the first active admin whose package is the device owner; no admins
                // gives false.
                for (final ComponentName adminComponent : adminComponents)
                {
                    deviceOwner = devicePolicyManager.isDeviceOwnerApp(adminComponent.getPackageName());
                    if (deviceOwner)
                    {
                        break;
                    }
                }
            }
       }

        return deviceOwner;
    }

    public static String getSystemProperty(String key)
    {
        String value = null;

        try
        {
            // android.os.SystemProperties is hidden, so it is reached by reflection. get is
            // static, so the receiver passed to invoke is ignored.
            final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            final Method method = SystemProperties.getMethod("get", new Class[]{String.class});
            final Object[] params = new Object[]{key};
            value = (String) method.invoke(SystemProperties, params);
        }
        catch(Exception e)
        {
            Logger.errorMessage("Failed to read System Property " + key + ": " + e);
        }

        // null when reflection fails; for a key that is not set, get returns an empty string, not
        // null.
        return value;
    }
    public static Locale getCurrentLocale(Resources resources)
    {
        Locale currentLocale;
        // On API 24+ the first locale in the user's priority list is used.
        if (atLeastApi24)
        {
            currentLocale = resources.getConfiguration().getLocales().get(0);
        }
        else
        {
            // Use a deprecated API if running on API level < 24
            currentLocale = resources.getConfiguration().locale;
        }
        return currentLocale;
    }


    /**
     * Hides the soft keyboard for the given view's window.
     */
    public static void hideKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A runnable simply to allow a thread to wait until a runnable is complete.
     */
    private static final class CompletionRunnable implements Runnable
    {
        /**
         * Wraps a task so another thread can block until it has run.
         */
        private final Runnable task;
        private volatile boolean finished = false;

        public CompletionRunnable(Runnable task)
        {
            this.task = task;
        }

        @Override
        public void run()
        {
            task.run();
            // finished is set and notifyAll() is called under this object's lock, the same lock
            // awaitFinished() waits on. That way the waiter cannot check the flag, miss the notify
            // and then sleep forever.
            synchronized (this)
            {
                finished = true;
                notifyAll();
            }
        }

        public void awaitFinished()
        {
            synchronized (this)
            {
                // The loop re-checks the flag after every wake-up, so a spurious wake-up does not
                // return before the task ends. An interrupt is swallowed and waiting resumes, so
                // the caller returns only after the task has run.
                while (!finished)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }
}
