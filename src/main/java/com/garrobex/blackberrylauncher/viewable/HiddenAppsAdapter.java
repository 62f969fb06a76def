/*
 * Lists cached app entries, sorted by label, so that hidden apps can be shown and restored.
 * setApps fills the list, leaving out the launcher's own package, and each notification re-sorts
 * it. getView binds one row: a cached icon is set directly, while any other icon, including the
 * icon of every hidden app, loads on an IconLoader task. That task greys out hidden apps and
 * applies its result only if the row still shows the same app. Rows of hidden apps are dimmed and
 * get launch and unhide buttons; unhiding posts a data event and refreshes the list.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.AppCache;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.DataEvent;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.shortcuts.util.IconUtils;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;

public class HiddenAppsAdapter extends ArrayAdapter<AppCache.AppCacheEntry> {
    protected final LayoutInflater inflater;

    public HiddenAppsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Returns a greyscale copy of the icon, or null for a null icon. newDrawable().mutate() gives
     * a drawable whose colour filter is not shared with other drawables from the same constant
     * state, so the original icon keeps its colours. A saturation of 0 removes all colour.
     */
    protected Drawable desaturate(Drawable icon) {
        Drawable grey = null;

        if (icon != null) {
            grey = icon.getConstantState().newDrawable().mutate();
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter icFade = new ColorMatrixColorFilter(matrix);
            grey.setColorFilter(icFade);
        }

        return grey;
    }

    /**
     * Tints the view's current drawable to match the theme. The visibility and drawable are
     * changed only when the view already holds a drawable.
     */
    protected void updateIcon(ImageView view, int visible) {
        Drawable icon = view.getDrawable();

        icon = tintIcon(icon);

        if (icon != null) {
            view.setVisibility(visible);
            view.setImageDrawable(icon);
        }
    }

    public void setApps(List<AppCache.AppCacheEntry> apps) {
        clear();

        if (apps != null) {
            // Turned off while adding, so that each add does not trigger a re-sort; the single
            // notifyDataSetChanged call after the loop sorts once.
            setNotifyOnChange(false);
            for (AppCache.AppCacheEntry app : apps) {
                // Exclude the launcher itself
                if ("com.garrobex.blackberrylauncher"
                        .equals(app.getActivityInfo().getComponentName().getPackageName())) {
                    continue;
                }
                add(app);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }

    /**
     * Tints the drawable in place, opaque white on the dark theme and opaque black otherwise, and
     * returns the same drawable object.
     */
    public Drawable tintIcon(Drawable icon) {
        if (icon != null) {
            LauncherPreferences prefs = LauncherPreferences
                    .getInstance(getContext());
            if (prefs.isDarkTheme()) {
                icon.setTint(0xffffffff);
            } else {
                icon.setTint(0xff000000);
            }
        }
        return icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_hidden_apps,
                    parent, false);
        }

        final AppCache.AppCacheEntry app = getItem(position);
        boolean hidden = app.isHidden();

        // Set the application icon.
        ImageView icons = (ImageView) convertView.findViewById(R.id.icon);
        // The tag records which app this row shows, so IconLoader can tell whether the row was
        // recycled before its icon arrived.
        icons.setTag(app);
        // Hidden apps skip the cache, so the loader can return a desaturated icon for them.
        Drawable icon = hidden ? null : IconUtils.getCachedIcon(app.getActivityInfo());
        if (icon != null) {
            icons.setImageDrawable(icon);
        } else {
            // No cached icon, load it on a background thread so we don't
            // block the UI thread.
            IconLoader iconLoader = new IconLoader(icons, app);
            iconLoader.execute();
        }

        // Set the application title.
        TextView views = (TextView) convertView.findViewById(R.id.text);
        views.setText(app.getLabel());

        if (hidden) {
            views.setAlpha(0.5f);
        } else {
            views.setAlpha(1.0f);
        }

        // The hide and launch buttons show only for hidden apps; INVISIBLE keeps their space in
        // the row, so the layout does not shift.
        int visible = hidden ? View.VISIBLE : View.INVISIBLE;
        final ImageView hide = (ImageView) convertView
                .findViewById(R.id.hidden);
        updateIcon(hide, visible);

        final ImageView launchIcon = (ImageView) convertView
                .findViewById(R.id.launch);

        updateIcon(launchIcon, visible);

        // Set the click listeners for the [x] and [>].
        if (hidden) {
            launchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    // Builds a temporary shortcut from the entry's launch intent, user serial and
                    // label, so that launching goes through the shortcut's own click handling.
                    Shortcut.Builder builder = new Shortcut.Builder();
                    Shortcut shortcut = builder.setIntent(app.getLaunchIntent())
                            .setUserSerial(app.getSerialNumber()).withTitle(app.getLabel())
                            .build();
                    shortcut.performClick(anchor);
                }
            });

            hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    app.getLabel();

                    // Clears the hidden flag and posts the change, then refreshes, so the row
                    // redraws undimmed and with its buttons invisible.
                    app.setHidden(false);

                    DataEvent.post(app, true);
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    /**
     * Overridden to force the list to be sorted (as recommended by
     * documentation).
     */
    @Override
    public void notifyDataSetChanged() {
        // ArrayAdapter.sort notifies when notify-on-change is on, which would call this override
        // again; turning it off first prevents that recursion.
        setNotifyOnChange(false);
        sort(new Comparator<AppCache.AppCacheEntry>() {
            @Override
            public int compare(AppCache.AppCacheEntry app1,
                               AppCache.AppCacheEntry app2) {
                return app1.getLabel().compareToIgnoreCase(
                        app2.getLabel());
            }
        });
        setNotifyOnChange(true);

        super.notifyDataSetChanged();
    }

    /**
     * Holds the row's image view weakly, so a pending task does not keep a discarded row alive.
     */
    class IconLoader extends AsyncTask<Void, Void, Drawable> {
        private final WeakReference<ImageView> iconRef;
        private AppCache.AppCacheEntry app;

        public IconLoader(ImageView icon, AppCache.AppCacheEntry app) {
            iconRef = new WeakReference<>(icon);
            this.app = app;
        }

        protected Drawable loadIcon(Void... params) {
            Drawable icon = IconUtils.loadIcon(app.getActivityInfo());
            if (app.isHidden()) {
                icon = desaturate(icon);
            }
            return icon;
        }

        protected void showIcon(Drawable icon) {
            // Set the icon if we have one.
            if (icon != null && iconRef != null) {
                ImageView view = iconRef.get();
                // Identity check against the tag: if the row now shows another app, the late icon
                // is dropped.
                if (view != null && view.getTag() == app) {
                    view.setImageDrawable(icon);
                }
            }
        }

        /**
         * Runs on a worker thread, so loading and desaturating the icon stay off the UI thread.
         */
        protected Drawable doInBackground(Void... params) {
            return loadIcon(params);
        }

        /**
         * onPostExecute runs on the UI thread.
         */
        protected void onPostExecute(Drawable result) {
            showIcon(result);
        }
    }
}
