package com.garrobex.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.ActionPerformedEvent;
import com.garrobex.blackberrylauncher.events.LaunchedActivityReport;
import com.garrobex.blackberrylauncher.events.PauseReport;
import com.garrobex.blackberrylauncher.events.hints.ResetHintsEvent;
import com.garrobex.blackberrylauncher.events.hints.HintPositionEvent;
import com.garrobex.blackberrylauncher.events.hints.HintSizeEvent;
import com.garrobex.blackberrylauncher.events.hints.HintMoveEvent;
import com.garrobex.blackberrylauncher.events.hints.HintShowEvent;
import com.garrobex.blackberrylauncher.events.hints.HintHideEvent;
import com.garrobex.blackberrylauncher.events.TargetEvent;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.events.HomeStoppedEvent;
import com.garrobex.shortcuts.keyboard.model.ShortcutEntry;
import com.garrobex.shortcuts.support.KeyEventHandler;
import com.garrobex.widget.uihints.CalloutHint;

import java.util.List;
import java.util.Locale;

/**
 * Single event-bus subscriber that keeps tutorial and hint progress in the "tutorial_preferences"
 * file. Each hint has its own "was shown" flag, which is written as soon as the hint is added. A
 * hint therefore appears at most once unless the preferences are cleared.
 */
public class TutorialManager {

    private static TutorialManager instance;

    /**
     * Cache of the "callout_notifications_expand_was_shown" flag. The constructor replaces the
     * initial true with the stored value, and the notifications hint handler sets it again once
     * the callout is added.
     */
    private static boolean calloutExpandShown = true;

    /**
     * In-memory copy of "pkb_shortcut_launcher_starttime"; 0 means the keyboard-shortcut timer has
     * not started yet.
     */
    private static long firstLaunchStartTime;

    private final LauncherPreferences launcherData;

    private final SharedPreferences prefs;

    /**
     * Current toast being displayed.
     */
    private Toast currentToast;

    private TutorialManager(Context context) {
        prefs = context.getSharedPreferences("tutorial_preferences",
                Context.MODE_PRIVATE);
        launcherData = LauncherPreferences.getInstance(context);
        firstLaunchStartTime = prefs.getLong("pkb_shortcut_launcher_starttime", 0);
        calloutExpandShown = prefs.getBoolean("callout_notifications_expand_was_shown", false);

        // Registration makes every onEvent and onEventMainThread method below receive bus events.
        // The constructor is private and getInstance builds only one instance, so each event
        // reaches one handler.
        LauncherApplication.getEventBus().register(this);
    }

    /**
     * Creates a short toast showing the given HTML text in the alert layout.
     *
     * @param context  Context used to inflate the layout
     * @param text     Text to place in the toast.
     */
    private static Toast makeToast(Context context, String text) {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        View v = LayoutInflater.from(context).inflate(R.layout.toast_alert, null);
        TextView textView = (TextView)v.findViewById(R.id.textView);
        // Html.fromHtml lets the text carry HTML markup.
        textView.setText(Html.fromHtml(text));
        toast.setView(v);
        return toast;
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @return TutorialManager instance
     */
    public static TutorialManager getInstance() {
        if(instance == null) {
            instance = new TutorialManager(LauncherApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Shows a toast with the given string resource at the bottom of the screen,
     * replacing any toast currently shown.
     *
     * @param context Context
     * @param resId   string resource to show
     */
    private void showToast(final Context context, int resId) {
        final String message = context.getString(resId);
        // Only one tutorial toast is tracked. The previous one is cancelled so toasts don't queue
        // up behind each other.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = makeToast(context, message);
        currentToast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        currentToast.show();
    }

    /**
     * Check to see if the learning activity has been run before
     */
    public boolean isLearningActivityCompleted() {
        return prefs.getBoolean("learning_activity_completed", false);
    }

    /**
     * Check to see if the callout to expand notifications panel was shown before.
     */
    public boolean isCalloutExpandShown() {
        return calloutExpandShown;
    }

    /**
     * Disables all tutorials and hints that have not been used.
     */
    public void markAllTutorialsCompleted() {
        // Setting every flag, including "shortcut_onboarding_completed", stops each flag-gated
        // hint and the launch-count toast. Counters are left untouched.
        prefs.edit().putBoolean("learning_activity_completed", true)
                .putBoolean("shortcut_onboarding_completed", true)
                .putBoolean("app_was_launched_from_app_grid", true)
                .putBoolean("app_was_copied_to_desktop", true)
                .putBoolean("page_indicator_was_used_on_desktop", true)
                .putBoolean("shortcut_panel_was_accessed_in_all_items", true)
                .putBoolean("hint_to_copy_app_to_desktop_was_shown", true)
                .putBoolean("hint_to_use_page_indicator_on_desktop_was_shown", true)
                .putBoolean("shortcut_panel_usage_hint_was_shown", true)
                .putBoolean("pkb_shortcut_first_launch", true)
                .putBoolean("callout_notifications_expand_was_shown", true)
                .apply();
        calloutExpandShown = true;
    }

    /**
     * Records that an app was copied to the desktop.
     *
     * @param event
     */
    public void onEvent(ResetHintsEvent event) {
        // Once this flag is set, the HintPositionEvent handler never adds the copy-to-desktop
        // hint. Reading the flag first avoids a redundant write.
        if (!prefs.getBoolean("app_was_copied_to_desktop", false)) {
            prefs.edit().putBoolean("app_was_copied_to_desktop", true).apply();
        }
    }

    /**
     * When the learning tutorial is completed, record a preference.
     *
     * @param event tutorial completed event
     */
    public void onEvent(HomeStoppedEvent event) {
        if (!isLearningActivityCompleted()) {
            prefs.edit().putBoolean("learning_activity_completed", true).apply();
        }
    }

    /**
     * Attempt to show the hint to copy the application to the desktop if:
     * 1. The user has launched an application from the app grid
     * 2. The hint hasn't been shown.
     *
     * @param event hint position event.
     */
    public void onEventMainThread(HintPositionEvent event) {
        if (!prefs.getBoolean("app_was_copied_to_desktop", false) &&
                prefs.getBoolean("app_was_launched_from_app_grid", false) &&
                !prefs.getBoolean("hint_to_copy_app_to_desktop_was_shown", false)) {

            final Context context = LauncherApplication.getAppContext();

            // The hint is placed at the event's coordinates without an arrow. The flag is written
            // right away, so the hint is added only once.
            CalloutHint hint = new CalloutHint(event.x, event.y,
                    context.getString(R.string.string_tutorials_hint_for_copying_app_to_desktop));
            hint.setShowArrow(false);
            event.layout.addHint(hint);

            if (!prefs.getBoolean("hint_to_copy_app_to_desktop_was_shown", false)) {
                prefs.edit().putBoolean("hint_to_copy_app_to_desktop_was_shown", true).apply();
            }
        }
    }

    /**
     * Monitor changes to the desktop size. If the user adds 5 or more pages without using the pagination
     * indicator, show them a hint that they can use it to quickly navigate around.
     *
     * @param event hint size event.
     */
    public void onEventMainThread(HintSizeEvent event) {
        boolean indicatorUsed = prefs.getBoolean("page_indicator_was_used_on_desktop", false);
        boolean hintShown = prefs.getBoolean("hint_to_use_page_indicator_on_desktop_was_shown", false);

        // The threshold is 5 pages. A size of 4 adds nothing; 5 or more adds the hint once, unless
        // the page indicator was already used.
        if (!indicatorUsed && !hintShown && event.getSize() >= 5) {

            final Context context = LauncherApplication.getAppContext();

            CalloutHint hint = new CalloutHint(
                    event.getView(),
                    event.getView().getContext().getString(R.string.string_tutorials_hint_for_use_of_pagination_dots_on_desktop));
            event.getLayout().addHint(hint);

            prefs.edit().putBoolean("hint_to_use_page_indicator_on_desktop_was_shown", true).apply();
        }
    }

    /**
     * Show the hint to expand the notifications panel.
     *
     * @param hintMoveEvent HintMoveEvent containing desired target position
     */
    public void onEventMainThread(HintMoveEvent hintMoveEvent) {
        if (!prefs.getBoolean("callout_notifications_expand_was_shown", false)) {
            final Context context = LauncherApplication.getAppContext();

            boolean showArrow = false;
            // A negative x or y means no target position was given. The callout is then centered
            // without an arrow, e.g. at 540,960 on a 1080x1920 display. This overwrites the
            // event's own x and y.
            if (hintMoveEvent.x >= 0 && hintMoveEvent.y >= 0) {
                showArrow = true;
            } else {
                // set default coordinates to the center of the screen
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                hintMoveEvent.x = screenWidth / 2;
                hintMoveEvent.y = screenHeight / 2;
            }

            CalloutHint hint = new CalloutHint(hintMoveEvent.x, hintMoveEvent.y,
                    context.getString(R.string.tutorial_notifications_expand_callout));
            hint.setShowArrow(showArrow);
            hintMoveEvent.layout.addHint(hint);

            if (!prefs.getBoolean("callout_notifications_expand_was_shown", false)) {
                prefs.edit().putBoolean("callout_notifications_expand_was_shown", true).apply();
            }
            // Keeps the cached flag in step with the stored one, so isCalloutExpandShown reports
            // true without re-reading preferences.
            calloutExpandShown = true;
        }
    }

    /**
     * Attempt to show the hint informing users about HW keyboard shortcuts.
     *
     * @param hintShowEvent hint position event.
     */
    public void onEventMainThread(HintShowEvent hintShowEvent) {

        View targetView = hintShowEvent.getView();
        final Context context = LauncherApplication.getAppContext();
        int duration = context.getResources().getInteger(R.integer.pkb_shortcut_suggestion_timer_msec);
        boolean firstLaunchShortcutHintShown = prefs.getBoolean("pkb_shortcut_first_launch", false);

        /** Control Callout elements based on device capabilities. */
        if (!firstLaunchShortcutHintShown && LauncherUtils.atLeastApi23) {
            // This branch needs API 23 or later. The first qualifying event only starts the timer.
            // A later event shows the callout once the resource-defined number of milliseconds has
            // passed since that start. If the clock moves backwards, the difference is negative
            // and the callout keeps waiting.
            long nowTime = System.currentTimeMillis();
            long initialTime = firstLaunchStartTime;

            Logger.infoMessage("Current Time = \t" + String.valueOf(nowTime));
            Logger.infoMessage("Stored Time = \t" + String.valueOf(initialTime));

            if(initialTime == 0) {
                /** No starting time has been stored, persist the current time. */
                prefs.edit().putLong("pkb_shortcut_launcher_starttime", nowTime).apply();
                // The cache is updated along with the stored value, so later events in this
                // process compare against the same start time.
                firstLaunchStartTime = nowTime;
            }
            else {
                /** A timer has already been started, determine if the timer has reached threshold and show Callout. */
                if((nowTime - initialTime) >= duration) {
                    CalloutHint hint = null;

                    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                    int xCoord = screenWidth / 2;
                    // The arrow target is horizontally centered at 95% of the height, e.g.
                    // 540,1824 on a 1080x1920 display. The product is truncated toward zero.
                    int yCoord = new Double(screenHeight * 0.95).intValue();
                    /** Show callout with an arrow pointing to the center of the bottom of the screen. */
                    if(xCoord != 0 && yCoord != 0) {
                        hint = new CalloutHint(xCoord, yCoord,
                                context.getString(R.string.help_overlay_no_keyboard_shortcuts_used));
                    }
                    else {
                        // Used when either coordinate works out to 0; the callout is anchored to
                        // the event's view instead.
                        hint = new CalloutHint(targetView, context.getString(R.string.help_overlay_no_keyboard_shortcuts_used));
                    }
                    hint.setShowArrow(true);
                    hintShowEvent.getLayout().addHint(hint);

                    /** Store shortcut callout as shown, to prevent successive attempts at display. */
                    prefs.edit().putBoolean("pkb_shortcut_first_launch", true).apply();

                    /** Allow onetime processing of key events for discoverability hints. */
                    KeyEventHandler.setHintProcessingEnabled(true);
                    ActionPerformedEvent.post("launched_keyboardshortcut_coachmark");
                }
            }
        }
    }

    /**
     * Call out the Shortcut Panel
     *
     * @param hintHideEvent hint position event.
     */
    public void onEventMainThread(HintHideEvent hintHideEvent) {

        View targetView = hintHideEvent.getView();
        final Context context = targetView.getContext();
        // The TargetEvent handler caps "all_item_click_count" at 11, so the threshold of 10 stays
        // reachable.
        int itemClickCount = prefs.getInt("all_item_click_count", 0);
        boolean shortCutPanelTutAlreadyRan =
                prefs.getBoolean("shortcut_panel_was_accessed_in_all_items", false);
        boolean shortcutsUsageHintWasShown =
                prefs.getBoolean("shortcut_panel_usage_hint_was_shown", false);

        /**
         * Get all prerequisites for showing the hint to users:
         * 1) The user hasn't used the shortcut panel before
         * 2) The user has opened All Items at least 10 times
         * 3) The hint hasn't been shown to the user previously
         */
        if (itemClickCount >= 10 &&
                !shortCutPanelTutAlreadyRan && !shortcutsUsageHintWasShown) {
            CalloutHint hint = new CalloutHint(
                    targetView,
                    context.getString(R.string.tutorial_shortcuts_usage_hint));
            hint.setShowArrow(true);
            hintHideEvent.getLayout().addHint(hint);
            prefs.edit().putBoolean("shortcut_panel_usage_hint_was_shown", true).apply();
        }
    }

    /**
     * Cancels any toast currently shown.
     *
     * @param event Pause report
     */
    public void onEventMainThread(PauseReport event) {
        // Dropping the reference after cancelling leaves nothing stale for a later showToast to
        // cancel.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = null;
    }

   /*******************************************************************************
    * Supplemental Shortcut Tutorial Callback Events
    *******************************************************************************/

    /**
     * Suggests the keyboard shortcut of a launched app on its 50th and 100th launch.
     *
     * @param event Launched activity report
     */
    public void onEventMainThread(LaunchedActivityReport event) {
       final Context context = LauncherApplication.getAppContext();

       // The onboarding flag and the API level are checked before the cache lookup. Launches of
       // components without shortcuts return before the counter moves.
       if (prefs.getBoolean("shortcut_onboarding_completed", false)) {
           return;
       }

       if (!LauncherUtils.atLeastApi23) {
           return;
       }

       ComponentName componentName = event.componentName;

       List<ShortcutEntry> shortcuts =
               KeyboardShortcutCache.getInstance().getShortcutsByComponent(componentName);

       if (shortcuts.isEmpty()) {
           return;
       }

       // Only the first cached shortcut for the component is suggested.
       ShortcutEntry shortcut = shortcuts.get(0);
       // One counter is shared by all components that have shortcuts, and it starts at 1 when
       // absent. The stored value is min(count, 100) + 1, so it climbs to 101 and then stays
       // there: reading 101 writes 101 again. The toast therefore fires only when the value read
       // is 50 or 100.
       int launchCount = prefs.getInt("app_launches_since_last_shortcut_onboarding_tutorial", 1);
       prefs.edit().putInt("app_launches_since_last_shortcut_onboarding_tutorial",
               Math.min(launchCount, 100) + 1).apply();
       if (launchCount == 50 || launchCount == 100) {
           // Locale.US keeps upper-casing independent of the device locale, e.g. "i" stays "I"
           // rather than becoming a dotted capital under Turkish rules.
           String key = String.valueOf(shortcut.key).toUpperCase(Locale.US);

           Toast toast = TutorialManager.makeToast(
                   context,
                   context.getString(R.string.tutorial_also_launch_with, key));
           // This toast is not stored in currentToast, so neither showToast nor the pause handler
           // cancels it.
           toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 295);
           toast.show();
           return;
       }
   }

    /**
     * The user has clicked some item that was the target of an informative overlay.
     *
     * @param targetEvent target event.
     */
    public void onEventMainThread(TargetEvent targetEvent) {
        final Context context = LauncherApplication.getAppContext();

        switch (targetEvent.getTarget()) {
            case TARGET_APP_IN_ALL_APPS:
                if (!prefs.getBoolean("app_was_launched_from_app_grid", false)) {
                    prefs.edit().putBoolean("app_was_launched_from_app_grid", true).apply();
                }
                break;
            case TARGET_WIDGET_IN_ALL_WIDGETS:
                // These two toasts have no flag, so they show on every click of a widget or
                // shortcut in the drawer.
                showToast(context, R.string.string_tutorials_hint_for_single_click_on_widget_in_app_drawer);
                break;
            case TARGET_SHORTCUT_IN_ALL_SHORTCUTS:
                showToast(context, R.string.string_tutorials_hint_for_single_click_on_shortcut_in_app_drawer);
                break;
            case TARGET_PAGE_INDICATOR_ON_DESKTOP:
                if (!prefs.getBoolean("page_indicator_was_used_on_desktop", false)) {
                    prefs.edit().putBoolean("page_indicator_was_used_on_desktop", true).apply();
                }
                break;
            case TARGET_ALL_APPS_ON_DESKTOP:
                // Capped at 11, one past the hint threshold of 10: 10 becomes 11, and 11 stays 11,
                // so the stored count stays bounded.
                int itemClickCount = Math.min(
                        prefs.getInt("all_item_click_count", 0) + 1,
                        11);
                prefs.edit().putInt("all_item_click_count", itemClickCount).apply();
                break;
            case TARGET_SHORTCUTS_TAB_IN_ALL_ITEMS:
                if (!prefs.getBoolean("shortcut_panel_was_accessed_in_all_items", false)) {
                    prefs.edit().putBoolean("shortcut_panel_was_accessed_in_all_items", true).apply();
                }
                break;
            case TARGET_PKB_SHORTCUT_FIRST_LAUNCH:
                // Setting this flag also stops the keyboard-shortcut callout in the HintShowEvent
                // handler.
                if (!prefs.getBoolean("pkb_shortcut_first_launch", false)) {
                    prefs.edit().putBoolean("pkb_shortcut_first_launch", true).apply();
                }
                break;
            default:
                break;
        }
    }
}
