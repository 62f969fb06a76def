/*
 * Each constant ties one kind of shortcut to three things: a renderer, whether key extras travel
 * with it, and a template intent. createIntent copies that template and stamps it with the
 * constant's name. fromName turns a stored name back into a constant. getCondition and
 * getActivityName link a kind to the shared condition objects in the nested Conditions holder.
 * That holder is a separate class, so its conditions are built only when getCondition first
 * reaches one of them.
 */
package com.garrobex.shortcuts;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.shortcuts.conditions.BbciIntentCondition;
import com.garrobex.shortcuts.conditions.IntentCondition;
import com.garrobex.shortcuts.conditions.ShortcutCondition;
import com.garrobex.shortcuts.creator.VisitBookmarkCreator;
import com.garrobex.shortcuts.keyboard.actions.AppRenderer;
import com.garrobex.shortcuts.keyboard.actions.BookmarkRenderer;
import com.garrobex.shortcuts.keyboard.actions.EmailContactRenderer;
import com.garrobex.shortcuts.keyboard.actions.FallbackAppRenderer;
import com.garrobex.shortcuts.keyboard.actions.NewShortcutRenderer;
import com.garrobex.shortcuts.keyboard.actions.PhoneContactRenderer;
import com.garrobex.shortcuts.keyboard.actions.ResolverAppRenderer;
import com.garrobex.shortcuts.keyboard.actions.ShortcutRenderer;
import com.garrobex.shortcuts.keyboard.actions.TextResourceRenderer;
import com.garrobex.shortcuts.keyboard.actions.UnknownRenderer;
import com.garrobex.shortcuts.keyboard.actions.ViewContactRenderer;
import com.garrobex.shortcuts.keyboard.list.actions.VideoRenderer;
import com.garrobex.shortcuts.target.CallVoicemailTarget;
import com.garrobex.shortcuts.target.CaptureAndJotTarget;
import com.garrobex.shortcuts.target.CreateJotTarget;
import com.garrobex.shortcuts.target.CreateNoteTarget;
import com.garrobex.shortcuts.target.CreateTaskTarget;
import com.garrobex.shortcuts.target.FlashlightTarget;
import com.garrobex.shortcuts.target.LockScreenTarget;
import com.garrobex.shortcuts.target.MediaVolumeTarget;
import com.garrobex.shortcuts.target.OpenBrowserBookmarkTarget;
import com.garrobex.shortcuts.target.RingVolumeTarget;
import com.garrobex.shortcuts.target.SendEmailTarget;
import com.garrobex.shortcuts.target.SendSMSTarget;
import com.garrobex.shortcuts.target.SetAlarmTarget;
import com.garrobex.shortcuts.target.SetTimerTarget;
import com.garrobex.shortcuts.target.SpeedDialTarget;
import com.garrobex.shortcuts.target.ToggleBluetoothTarget;
import com.garrobex.shortcuts.target.ToggleWifiTarget;
import com.garrobex.shortcuts.target.ViewAlarmsTarget;
import com.garrobex.shortcuts.target.ViewTodaysAgendaTarget;

/**
 * The kinds of keyboard shortcut. The name is stored in the database and sent to analytics, so
 * names must stay stable. Each kind has the renderer that draws it in the shortcut list, whether
 * the key and modifier travel with its launch intent, and its default intent, which carries the
 * kind's name in EXTRA_SHORTCUT_TYPE.
 */
public enum ShortcutType {
    /**
     * THIRD_PARTY and UNASSIGNED have no template, so createIntent gives them an empty Intent
     * holding only the type extra, and getActivityName returns null for them. fromName also falls
     * back to THIRD_PARTY.
     */
    THIRD_PARTY(new UnknownRenderer(), false, null),
    UNASSIGNED(new NewShortcutRenderer(), false, null),
    /**
     * A generic MAIN/LAUNCHER intent with no package or component, so the app itself must be
     * chosen and added later.
     */
    APP_LAUNCH(new AppRenderer(R.string.resolver_label_launch_selected_application), false,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)),
    /**
     * makeMainSelectorActivity builds a MAIN/LAUNCHER intent whose selector carries the app
     * category, so the system picks whichever app handles that category.
     */
    LAUNCH_CONTACTS(new FallbackAppRenderer(R.string.launch_contacts), false,
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CONTACTS)),
    LAUNCH_BROWSER(new FallbackAppRenderer(R.string.launch_browser), false,
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)),
    LAUNCH_CALENDAR(new FallbackAppRenderer(R.string.launch_calendar), false,
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR)),
    LAUNCH_CALCULATOR(new FallbackAppRenderer(R.string.launch_calculator), false,
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR)),
    LAUNCH_SETTINGS(new FallbackAppRenderer(R.string.launch_settings), false,
            new Intent(Settings.ACTION_SETTINGS)),
    SEARCH(new FallbackAppRenderer(R.string.launch_search), false,
            new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH)),
    /**
     * These pin a package but not a component, so getActivityName finds no component and returns
     * null for them.
     */
    LAUNCH_HUB(new FallbackAppRenderer(R.string.launch_hub), false,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.garrobex.hub")),
    LAUNCH_BBM(new FallbackAppRenderer(R.string.launch_bbm), false,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.bbm")),
    LAUNCH_HELP(new FallbackAppRenderer(R.string.launch_help), false,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.garrobex.help")),
    COMPOSE_EMAIL(new ResolverAppRenderer(R.string.creator_compose_email, R.drawable.ic_unknown), false,
            new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"))),
    VIEW_CALL_HISTORY(new ResolverAppRenderer(R.string.creator_call_history, R.drawable.ic_unknown), false,
            new Intent(Intent.ACTION_VIEW).setType(android.provider.CallLog.Calls.CONTENT_TYPE)),
    /**
     * target() intents name an activity inside PACKAGE_NAME. getActivityName still returns null
     * unless getCondition is non-null too, so CREATE_NOTE yields null while VIEW_BOOKMARKS yields
     * its class name.
     */
    CREATE_NOTE(new TextResourceRenderer(R.string.creator_create_note, R.drawable.ic_unknown), false,
            target(CreateNoteTarget.class)),
    CREATE_TASK(new TextResourceRenderer(R.string.creator_create_task, R.drawable.ic_unknown), false,
            target(CreateTaskTarget.class)),
    LOCK_SCREEN(new TextResourceRenderer(R.string.creator_lock_screen, R.drawable.ic_lock_white_24dp), false,
            target(LockScreenTarget.class)),
    CALL_VOICEMAIL(new TextResourceRenderer(R.string.creator_call_voicemail, R.drawable.ic_unknown), false,
            target(CallVoicemailTarget.class)),
    VIEW_CONTACT(new ViewContactRenderer(), false,
            new Intent(Intent.ACTION_VIEW)),
    /**
     * SPEED_DIAL, SEND_TEXT_MESSAGE and SEND_EMAIL are the only kinds with includeKeyExtras true.
     * setAction keeps the component that target() set and adds the action.
     */
    SPEED_DIAL(new PhoneContactRenderer(R.string.creator_speed_dial, R.string.resolver_label_call_contact), true,
            target(SpeedDialTarget.class).setAction(Intent.ACTION_CALL)),
    SEND_TEXT_MESSAGE(new PhoneContactRenderer(R.string.creator_send_text_message, R.string.resolver_label_text_message_contact), true,
            target(SendSMSTarget.class).setAction(Intent.ACTION_SENDTO)),
    SEND_EMAIL(new EmailContactRenderer(), true,
            target(SendEmailTarget.class).setAction(Intent.ACTION_SENDTO)),
    /**
     * The template is a bare ACTION_VIEW with no component, so getActivityName special-cases this
     * kind to name VisitBookmarkCreator instead.
     */
    VISIT_BOOKMARK(new BookmarkRenderer(), false,
            new Intent(Intent.ACTION_VIEW)),
    VIEW_BOOKMARKS(new TextResourceRenderer(R.string.creator_view_bookmarks, R.drawable.action_browser_bookmark), false,
            target(OpenBrowserBookmarkTarget.class)),
    RECORD_VIDEO(new VideoRenderer(), false,
            new Intent(MediaStore.ACTION_VIDEO_CAPTURE)),
    VIEW_BATTERY_USAGE(new TextResourceRenderer(R.string.creator_view_battery_usage, R.drawable.ic_unknown), false,
            new Intent(Intent.ACTION_POWER_USAGE_SUMMARY)),
    VIEW_DATA_USAGE(new TextResourceRenderer(R.string.creator_view_data_usage, R.drawable.ic_unknown), false,
            new Intent("android.settings.DATA_USAGE_SETTINGS")),
    NAVIGATE_TO_LOCATION(new UnknownRenderer(R.string.creator_navigate_to_location), false,
            new Intent(Intent.ACTION_VIEW)),
    PLAY_PLAYLIST(new UnknownRenderer(R.string.creator_play_playlist), false,
            new Intent(Intent.ACTION_VIEW)),
    COMPOSE_BBM(new UnknownRenderer(R.string.creator_compose_bbm), false,
            new Intent(Intent.ACTION_SENDTO).setPackage("com.bbm")),
    CREATE_JOT(new TextResourceRenderer(R.string.creator_create_jot, R.drawable.ic_unknown), false,
            target(CreateJotTarget.class)),
    CAPTURE_AND_JOT(new TextResourceRenderer(R.string.creator_capture_and_jot, R.drawable.ic_unknown), false,
            target(CaptureAndJotTarget.class)),
    /**
     * Uses the same intent as LAUNCH_SETTINGS but differs through its own renderer and its
     * BbciIntentCondition.
     */
    PKB_QUICK_SETTINGS(new UnknownRenderer(R.string.creator_pkb_quick_settings), false,
            new Intent(Settings.ACTION_SETTINGS)),
    TOGGLE_BLUETOOTH(new TextResourceRenderer(R.string.creator_toggle_bluetooth, R.drawable.action_bluetooth), false,
            target(ToggleBluetoothTarget.class)),
    TOGGLE_WIFI(new TextResourceRenderer(R.string.creator_toggle_wifi, R.drawable.action_network_wifi), false,
            target(ToggleWifiTarget.class)),
    FLASHLIGHT(new TextResourceRenderer(R.string.creator_flashlight, R.drawable.action_flashlight), false,
            target(FlashlightTarget.class)),
    RING_VOLUME(new TextResourceRenderer(R.string.creator_ring_volume, R.drawable.action_ring_volume_normal), false,
            target(RingVolumeTarget.class)),
    MEDIA_VOLUME(new TextResourceRenderer(R.string.creator_media_volume, R.drawable.action_media_volume_normal), false,
            target(MediaVolumeTarget.class)),
    SET_ALARM(new TextResourceRenderer(R.string.creator_set_alarm, R.drawable.ic_unknown), false,
            target(SetAlarmTarget.class)),
    SET_TIMER(new TextResourceRenderer(R.string.creator_set_timer, R.drawable.ic_unknown), false,
            target(SetTimerTarget.class)),
    VIEW_ALARMS(new TextResourceRenderer(R.string.creator_view_alarms, R.drawable.ic_unknown), false,
            target(ViewAlarmsTarget.class)),
    VIEW_TODAYS_AGENDA(new TextResourceRenderer(R.string.creator_view_todays_agenda, R.drawable.ic_unknown), false,
            target(ViewTodaysAgendaTarget.class));

    /**
     * This must stay a compile-time constant. target() reads it while the enum constants are being
     * built, which happens before ordinary static fields are assigned. Both target() and
     * getActivityName rely on it, one to build components and the other to recognise them.
     */
    private static final String PACKAGE_NAME = "com.garrobex.blackberrylauncher";

    /**
     * One renderer instance per kind, shared by every use of that kind.
     */
    public final ShortcutRenderer renderer;

    /**
     * True when the launch intent carries KEY and KEY_MODIFIER, so the target can check its
     * binding.
     */
    public final boolean includeKeyExtras;

    /**
     * Kept private and never returned directly; createIntent hands out copies so callers cannot
     * change the template.
     */
    private final Intent defaultIntent;

    ShortcutType(ShortcutRenderer renderer, boolean includeKeyExtras, Intent defaultIntent) {
        this.renderer = renderer;
        this.includeKeyExtras = includeKeyExtras;
        this.defaultIntent = defaultIntent;
    }

    /**
     * The intent has a component but no action. Constants that need an action chain setAction,
     * which returns the same Intent.
     */
    private static Intent target(Class<?> cls) {
        return new Intent().setComponent(new ComponentName(PACKAGE_NAME, cls.getName()));
    }

    /**
     * A fresh copy of this kind's default intent, marked with this kind's name. Callers may change
     * it.
     */
    public Intent createIntent() {
        // The Intent copy constructor gives each caller its own intent, so extras added later do
        // not leak into the template or into other shortcuts.
        Intent intent = defaultIntent == null ? new Intent() : new Intent(defaultIntent);
        // VisitBookmarkCreator writes the same extra key, with VISIT_BOOKMARK's name, onto the
        // bookmark intents it returns.
        intent.putExtra("com.garrobex.shortcuts.EXTRA_SHORTCUT_TYPE", name());
        return intent;
    }

    /**
     * The condition that enables this kind's activity, or null when it has none.
     */
    public ShortcutCondition getCondition() {
        // Returns the shared instances, not new ones. CREATE_JOT and CAPTURE_AND_JOT wrap equal
        // intents but are distinct objects, so code keyed on the condition keeps the two apart.
        // The same holds for the two bookmark kinds.
        switch (this) {
            case CREATE_JOT:
                return Conditions.CREATE_JOT;
            case CAPTURE_AND_JOT:
                return Conditions.CAPTURE_AND_JOT;
            case VISIT_BOOKMARK:
                return Conditions.VISIT_BOOKMARK;
            case VIEW_BOOKMARKS:
                return Conditions.VIEW_BOOKMARKS;
            case PKB_QUICK_SETTINGS:
                return Conditions.PKB_QUICK_SETTINGS;
            default:
                return null;
        }
    }

    /**
     * The class name of this kind's activity in this package, or null when it has none.
     */
    public String getActivityName() {
        // Tracing the default branch: VIEW_BOOKMARKS has a component in PACKAGE_NAME and a
        // condition, so it returns the OpenBrowserBookmarkTarget class name. TOGGLE_WIFI has no
        // condition, so it returns null. LAUNCH_HUB has no component, so it also returns null.
        switch (this) {
            case VISIT_BOOKMARK:
                return VisitBookmarkCreator.class.getName();
            default:
                ComponentName component = defaultIntent == null ? null : defaultIntent.getComponent();
                return component != null && PACKAGE_NAME.equals(component.getPackageName())
                        && getCondition() != null ? component.getClassName() : null;
        }
    }

    /**
     * The kind with the given name; THIRD_PARTY for null or an unknown name.
     */
    public static ShortcutType fromName(String name) {
        // The null check is needed because valueOf throws NullPointerException on null, which the
        // catch below would not handle.
        if (name != null) {
            try {
                // valueOf matches exact constant names, case-sensitively, so "app_launch" ends up
                // as THIRD_PARTY.
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                // unknown names are third party shortcuts
            }
        }
        return THIRD_PARTY;
    }

    // One condition instance per kind, made once, so ShortcutComponentManager can key on them.
    private static final class Conditions {
        /**
         * Each condition is a separate object even where its intents match another's, so identity
         * tells the kinds apart.
         */
        static final ShortcutCondition CREATE_JOT = new IntentCondition(jotIntent());
        static final ShortcutCondition CAPTURE_AND_JOT = new IntentCondition(jotIntent());
        /**
         * These take the same preferred-then-fallback pair of picker intents that
         * VisitBookmarkCreator tries in that order.
         */
        static final ShortcutCondition VISIT_BOOKMARK = new IntentCondition(
                VisitBookmarkCreator.preferredBookmarkIntent, VisitBookmarkCreator.fallbackBookmarkIntent);
        static final ShortcutCondition VIEW_BOOKMARKS = new IntentCondition(
                VisitBookmarkCreator.preferredBookmarkIntent, VisitBookmarkCreator.fallbackBookmarkIntent);
        static final ShortcutCondition PKB_QUICK_SETTINGS = new BbciIntentCondition(new Intent(Settings.ACTION_SETTINGS));

        /**
         * A new Intent is built on each call, so the two jot conditions never share one Intent
         * object.
         */
        private static Intent jotIntent() {
            return new Intent().setComponent(new ComponentName("com.garrobex.jot", "com.garrobex.jot.JotActivity"));
        }
    }
}
