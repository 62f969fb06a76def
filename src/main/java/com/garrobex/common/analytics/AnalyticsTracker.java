/*
 * Collects launcher usage metrics from the event bus and passes them to an AnalyticsReporter or to
 * report builders' submit calls. Per-component use builders, keyed by flattened ComponentName, add
 * up resume/pause durations and are all flushed once the timed interval has passed. Other Event
 * types go straight to the reporter. On a ResetEvent, at most once per summary interval, it counts
 * launcher items and settings and compares them with the last values saved in private
 * SharedPreferences. It submits a SummaryReport only if a value changed. Both intervals come from
 * integer resources in minutes, and the first event of each kind only stamps a start time.
 */
package com.garrobex.common.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.ResetEvent;
import com.garrobex.blackberrylauncher.events.SummaryReport;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.ActivityUseEvent;
import com.garrobex.common.events.CumulativeActivityUseEvent;
import com.garrobex.common.events.Event;
import com.garrobex.common.database.KeyboardShortcutCache;
import com.garrobex.common.database.LauncherDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Components that track analytics should instantiate this class.
 *
 */
public class AnalyticsTracker {
    /**
     * Minimum time between flushes of cumulative activity-use reports, in milliseconds.
     */
    protected long timedEventIntervalMs;
    /**
     * Minimum time between summary checks on reset events, in milliseconds.
     */
    protected long summaryEventIntervalMs;
    private final SharedPreferences prefs;
    private LauncherPreferences settings;
    /**
     * One accumulator per component, keyed by ComponentName.flattenToString(). Entries are reset
     * after each flush but stay in the map.
     */
    protected HashMap<String, CumulativeActivityUseEvent.CumulativeActivityUseEventBuilder> componentReporters;
    /**
     * Last value reported for each summary metric, mirrored in prefs under the same keys so that
     * changes are judged across restarts.
     */
    protected HashMap<String, Integer> lastReported;
    protected AnalyticsReporter reporter;

    public AnalyticsTracker(Context context) {
        this.prefs = context.getSharedPreferences("com.garrobex.BlackBerryLauncher.analytics", Context.MODE_PRIVATE);
        this.settings = LauncherPreferences.getInstance(context);
        this.componentReporters = new HashMap<>();
        this.lastReported = new HashMap<>();

        // Must run after settings is assigned, because loading reads the widget popup setting from
        // it.
        loadLastReported(prefs, lastReported);
        this.reporter = new AnalyticsReporter(LauncherApplication.getInstance());
        // The resource value is in minutes, and the long cast keeps the multiplication in long
        // arithmetic. For example, 60 becomes 60 * 60 * 1000 = 3,600,000 ms.
        this.timedEventIntervalMs = ((long) context.getResources().getInteger(R.integer.ccl_timed_event_reporting_interval)) * 60 * 1000;
        this.summaryEventIntervalMs = ((long) context.getResources().getInteger(R.integer.ccl_summary_event_reporting_interval)) * 60 * 1000;

        // Registration comes after every field is set, so handlers never see a half-built tracker.
        LauncherApplication.getEventBus().register(this);
    }

    private void loadLastReported(SharedPreferences prefs, HashMap<String, Integer> lastReported) {
        // if not present, then use -1 so that the first count always differs
        lastReported.put("desktop panels", prefs.getInt("desktop panels", -1));
        lastReported.put("desktop shortcuts", prefs.getInt("desktop shortcuts", -1));
        lastReported.put("desktop folders", prefs.getInt("desktop folders", -1));
        lastReported.put("desktop widgets", prefs.getInt("desktop widgets", -1));
        lastReported.put("dock shortcuts", prefs.getInt("dock shortcuts", -1));
        lastReported.put("dock folders", prefs.getInt("dock folders", -1));
        lastReported.put("folder shortcuts", prefs.getInt("folder shortcuts", -1));
        lastReported.put("keyboard_shortcuts", prefs.getInt("keyboard_shortcuts", -1));
        // Unlike the counts, the popup flag is taken from the live setting rather than prefs. A
        // change made while the process was not running is therefore not seen as a change at the
        // next summary.
        lastReported.put("widget_popup_enabled", settings.isWidgetPopupEnabled() ? 1 : 0);
    }

    /**
     * Let's keep track of whether user makes launcher config changes and then report summary in launcher reset events
     *
     * @param resetEvent reset event
     */
    public void onEventAsync(ResetEvent resetEvent) {
        long now = System.currentTimeMillis();
        // Zero means no summary time has been stamped yet.
        long lastEventReportedAt = prefs.getLong("summary_event_last_reported", 0);
        SharedPreferences.Editor edit = prefs.edit();
        // The first reset only records a start time and sends nothing, so the earliest summary
        // comes one interval later.
        if (lastEventReportedAt == 0) {
            edit.putLong("summary_event_last_reported", now).commit();
            return;
        }

        // Example: with lastEventReportedAt = 1,000,000 and an interval of 3,600,000, a reset at
        // 4,000,000 returns here, while one at 4,600,000 or later goes on to count.
        if ((lastEventReportedAt + summaryEventIntervalMs) > now) {
            return;
        }

        // Collect any interesting counts, then send report event if they have changed.
        // Item types: 0 = shortcut, 4 = folder, 5 = widget
        HashMap<String, Integer> currentValues = new HashMap<>();
        LauncherDatabaseHelper dbHelper = LauncherDatabaseHelper.getInstance();
        currentValues.put("desktop panels", dbHelper.countDesktopPanels());
        currentValues.put("desktop shortcuts", dbHelper.countItems(0,
                ContainerType.DESKTOP));
        currentValues.put("desktop folders", dbHelper.countItems(4,
                ContainerType.DESKTOP));
        currentValues.put("desktop widgets", dbHelper.countItems(5,
                ContainerType.DESKTOP));
        currentValues.put("dock shortcuts", dbHelper.countItems(0,
                ContainerType.DOCK));
        currentValues.put("dock folders", dbHelper.countItems(4,
                ContainerType.DOCK));
        currentValues.put("folder shortcuts", dbHelper.countItems(0,
                ContainerType.FOLDER));
        // Counts every cached keyboard shortcut, whatever its container.
        currentValues.put("keyboard_shortcuts", KeyboardShortcutCache.getInstance().getAllShortcuts().size());
        currentValues.put("widget_popup_enabled", settings.isWidgetPopupEnabled() ? 1 : 0);

        // Compare counts to things we previously reported.
        boolean metricChanged = false;
        for (Map.Entry<String, Integer> currentEntry : currentValues.entrySet()) {
            // A key missing from lastReported gives null, which never equals an Integer, so that
            // metric also counts as changed.
            if (!currentEntry.getValue().equals(lastReported.get(currentEntry.getKey()))) {
                lastReported.put(currentEntry.getKey(), currentEntry.getValue());
                // Each changed key is committed at once, so the stored baseline advances along
                // with the in-memory one.
                edit.putInt(currentEntry.getKey(), currentEntry.getValue()).commit();
                metricChanged = true;
            }
        }

        // The timestamp only moves when something changed. With no change, every later reset past
        // the interval repeats the counting.
        if (metricChanged) {
            edit.putLong("summary_event_last_reported", now).commit();
            boolean widgetPopupEnabled = false;

            // Stored as 1 or 0, and any other value or a missing entry counts as disabled.
            Integer enabledInt = lastReported.get("widget_popup_enabled");
            if (enabledInt != null && enabledInt == 1) {
                widgetPopupEnabled = true;
            }

            // lastReported now holds the current value of every metric in currentValues, so the
            // report carries the full current state, not only the changed values.
            SummaryReport.Builder.create()
                    .setDesktopFolders(lastReported.get("desktop folders"))
                    .setDesktopPanels(lastReported.get("desktop panels"))
                    .setDesktopShortcuts(lastReported.get("desktop shortcuts"))
                    .setDesktopWidgets(lastReported.get("desktop widgets"))
                    .setDockFolders(lastReported.get("dock folders"))
                    .setDockShortcuts(lastReported.get("dock shortcuts"))
                    .setFolderShortcuts(lastReported.get("folder shortcuts"))
                    .setKeyboardShortcuts(lastReported.get("keyboard_shortcuts"))
                    .setWidgetPopupEnabled(widgetPopupEnabled)
                    .submit();
        }
    }

    /**
     * synchronized serializes calls to this method, guarding componentReporters and the read and
     * update of the timed timestamp between them.
     */
    public synchronized void onEventAsync(Event event) {
        // some events are rolled up and reported periodically, others are just immediately forwarded to wherever event
        // reporting is being sent
        if (event instanceof ActivityUseEvent) {
            ActivityUseEvent activityUseEvent = (ActivityUseEvent) event;
            ComponentName component = activityUseEvent.component;
            // The flattened form is the map key, so each component has one builder.
            String flat = component.flattenToString();

            // keep the current tracker of this component's activity use
            CumulativeActivityUseEvent.CumulativeActivityUseEventBuilder builder = this.componentReporters.get(flat);
            if (builder == null) {
                builder = CumulativeActivityUseEvent.CumulativeActivityUseEventBuilder.builder().setComponent(component);
                this.componentReporters.put(flat, builder);
            }

            // A resume marks the start, and any other use type is treated as a pause.
            if (activityUseEvent.useType == ActivityUseEvent.ActivityUseType.Resume) {
                builder.setStartTimestamp(activityUseEvent.timestamp);
            } else {
                // record the pause time, add up the time in use and clear both marks
                builder.setStopTimestamp(activityUseEvent.timestamp);
                // Clearing both marks after accumulating keeps one resume/pause pair from being
                // counted twice.
                builder.accumulate();
                builder.setStartTimestamp(null);
                builder.setStopTimestamp(null);
            }

            long now = System.currentTimeMillis();
            long lastEventReportedAt = prefs.getLong("timed_event_last_reported", 0);
            SharedPreferences.Editor edit = prefs.edit();
            // As in the summary path, the first event only stamps a start time. Its use has
            // already been recorded in the builder above.
            if (lastEventReportedAt == 0) {
                edit.putLong("timed_event_last_reported", now).commit();
                return;
            }

            // The comparison is strict, so an event exactly one interval after the last flush does
            // not flush.
            if (now > (lastEventReportedAt + timedEventIntervalMs)) {
                // spit out all the current components' metrics and reset them
                for (CumulativeActivityUseEvent.CumulativeActivityUseEventBuilder reporter : this.componentReporters.values()) {
                    // Each report covers the window from the last flush to now. reset() lets the
                    // builder start over while it stays in the map.
                    reporter
                            .setSince(lastEventReportedAt)
                            .setTimestamp(now)
                            .submit();
                    reporter.reset();
                }
                edit.putLong("timed_event_last_reported", now).commit();
            }
        } else {
            // other events are just forwarded off to be consumed elsewhere
            reporter.sendEvent(event);
        }
    }
}
