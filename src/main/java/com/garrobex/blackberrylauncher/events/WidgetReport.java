/*
 * Builds and submits a "WidgetReport" analytics event in one of two shapes. One shape has an
 * action with an optional component and key/value extras. The other has an action with a list of
 * widget components. The send() overloads fill the Builder, and build() picks the shape by whether
 * a widget list was set. toBundle() writes only the fields of that shape.
 */
package com.garrobex.blackberrylauncher.events;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.common.events.Event;

import java.util.ArrayList;

public class WidgetReport extends Event {

    private static final String LOG_TAG = "bw";

    /**
     * Required; build() returns null without it.
     */
    public final String action;
    public final ComponentName component;
    /**
     * Used only in the component shape; null when the event carries a widget list.
     */
    public final ArrayList<Extra> extras;
    /**
     * Used only in the list shape; null when the event carries a component.
     */
    public final ArrayList<ComponentName> widgets;

    /**
     * A plain string key/value pair that toBundle() copies into the bundle as its own entry.
     */
    public static class Extra {

        public String key;
        public String value;

        public Extra(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Component shape: widgets is fixed to null so toBundle() skips the list.
     */
    private WidgetReport(Long timestamp, String action, ComponentName component, ArrayList<Extra> extras) {
        super("WidgetReport", timestamp);

        this.action = action;
        this.component = component;
        this.extras = extras;
        this.widgets = null;
    }

    /**
     * List shape: component and extras are fixed to null so toBundle() writes only the action and
     * the list.
     */
    private WidgetReport(Long timestamp, String action, ArrayList<ComponentName> widgets) {
        super("WidgetReport", timestamp);

        this.action = action;
        this.widgets = widgets;
        this.component = null;
        this.extras = null;
    }

    /**
     * None of the send() overloads sets a time, so the builder's default timestamp is used.
     */
    public static void send(String action, ComponentName component) {
        WidgetReport.Builder
                .create()
                .setAction(action)
                .setComponent(component)
                .submit();
    }

    public static void send(String action, ComponentName component, ArrayList<Extra> extras) {
        WidgetReport.Builder
                .create()
                .setAction(action)
                .setComponent(component)
                .setExtras(extras)
                .submit();
    }

    /**
     * A non-null list selects the list shape even when it is empty.
     */
    public static void send(String action, ArrayList<ComponentName> widgets) {
        WidgetReport.Builder
                .create()
                .setAction(action)
                .setWidgets(widgets)
                .submit();
    }

    @Override
    protected Bundle toBundle() {
        Bundle eventBundle = new Bundle();
        eventBundle.putString("action", action);

        if (component != null) {
            // Only the package is reported; the class part of the component is dropped.
            eventBundle.putString("package", component.getPackageName());
        }

        if (extras != null) {

            // Extras are written after "action" and "package" and become top-level keys, so an
            // extra with either of those keys replaces it. For duplicate extra keys the last one
            // wins.
            for (Extra extra : extras) {
                eventBundle.putString(extra.key, extra.value);
            }
        }
        if (widgets != null) {
            // An empty list adds no key, so the event then carries only its action.
            if (widgets.size() > 0) {
                // ComponentName is Parcelable, so the list can be stored in the bundle without
                // conversion.
                eventBundle.putParcelableArrayList("widgets_in_panel", widgets);
            }
        }

        return eventBundle;
    }

    public final static class Builder extends EventBuilder {
        private ArrayList<ComponentName> widgets = null;
        private String action = null;
        private ComponentName component = null;
        private ArrayList<Extra> extras = null;

        private Builder() {

        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setComponent(ComponentName component) {
            this.component = component;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setExtras(ArrayList<Extra> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setWidgets(ArrayList<ComponentName> widgets) {
            this.widgets = widgets;
            return this;
        }

        @Override
        public WidgetReport build() {
            if (action == null) {
                Log.e(LOG_TAG, "Missing mandatory attribute");
                return null;
            }
            // Example: setComponent and setWidgets both called gives the list shape, and the
            // component and extras are dropped.
            if (widgets == null) {
                return new WidgetReport(timestamp, action, component, extras);
            } else {
                return new WidgetReport(timestamp, action, widgets);
            }
        }
    }
}
