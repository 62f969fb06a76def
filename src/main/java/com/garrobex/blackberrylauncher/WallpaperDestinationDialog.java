/*
 * Shows a dialog listing three wallpaper destinations: home screen, lock screen or both. The
 * choice is reported to a listener. onCreateDialog builds the options, each pairing an icon and
 * label with WallpaperManager flags, and hands them to DestinationAdapter. Each row gets its
 * option's flags as its tag and the dialog itself as click listener. A row click passes the tag to
 * the listener, if one was set, and dismisses the dialog.
 */
package com.garrobex.blackberrylauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WallpaperDestinationDialog extends DialogFragment implements View.OnClickListener {
    /**
     * A plain field, so it is not restored if the framework recreates the dialog; a click then
     * only dismisses.
     */
    private DestinationListener listener;

    public void setListener(DestinationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is the Integer flag value set in getView, unboxed and passed on as the
            // destination.
            listener.onDestinationSelected((Integer) v.getTag());
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because the dialog view has no parent yet, so layout params
        // on the layout's root are not applied.
        View view = inflater.inflate(R.layout.set_wallpaper_destination_dialog, null);

        /* Add each option as a list item */
        List<DestinationItem> options = new ArrayList<>();
        options.add(new DestinationItem(
                R.drawable.ic_home_white_24dp,
                getString(R.string.set_wallpaper_dialog_home),
                WallpaperManager.FLAG_SYSTEM));
        options.add(new DestinationItem(
                R.drawable.ic_lock_white_24dp,
                getString(R.string.set_wallpaper_dialog_lock),
                WallpaperManager.FLAG_LOCK));
        // The both option combines the two flags with a bitwise OR.
        options.add(new DestinationItem(R.drawable.ic_smartphone_white_24dp,
                getString(R.string.set_wallpaper_dialog_both),
                WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK));

        ListView listOptions = (ListView) view.findViewById(R.id.set_wallpaper_destination_options);

        DestinationAdapter adapter = new DestinationAdapter(getActivity(), this);
        listOptions.setAdapter(adapter);
        // Items are added after setAdapter; the ArrayAdapter calls clear and addAll, which notify
        // the list by default.
        adapter.replaceItems(options);

        builder.setTitle(R.string.set_wallpaper_dialog_title);
        builder.setView(view);

        return builder.create();
    }

    interface DestinationListener {
        void onDestinationSelected(int destination);
    }

    /**
     * Lists the wallpaper destination options, each with an icon and a label.
     */
    public static class DestinationAdapter extends ArrayAdapter<DestinationItem>  {
        private final LayoutInflater inflater;
        private final View.OnClickListener clickListener;

        public DestinationAdapter(Context context, View.OnClickListener listener) {
            // The resource given to super is the same row layout getView inflates itself.
            super(context, R.layout.row_icon_text);
            inflater = LayoutInflater.from(context);
            clickListener = listener;
        }

        public void replaceItems(List<DestinationItem> items) {
            // Clearing first drops earlier items, so a second call replaces the options instead of
            // appending duplicates.
            clear();
            addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; its icon, label, tint, tag and listener are all
            // reset below, so nothing stale carries over from another position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_icon_text, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            TextView label = (TextView) convertView.findViewById(R.id.row_text);

            DestinationItem item = getItem(position);
            icon.setImageResource(item.iconRes);
            label.setText(item.label);

            // Resolves the theme's colorAccent on every bind, falling back to the accent color
            // resource when the theme lacks it, and tints the icon with the result.
            int[] attrs = new int[] { R.attr.colorAccent };
            TypedArray ta = inflater.getContext().getTheme().obtainStyledAttributes(attrs);
            int accent = ta.getColor(
                    0,
                    android.support.v4.content.ContextCompat.getColor(inflater.getContext(), R.color.accent));
            ta.recycle();
            icon.setColorFilter(accent);
            // The tag carries the destination flags so the one shared click listener can tell rows
            // apart.
            convertView.setTag(item.destination);
            convertView.setOnClickListener(clickListener);

            return convertView;
        }
    }

    /**
     * An inner class, so each item keeps a reference to its dialog.
     */
    private class DestinationItem {
        private final int iconRes;
        private final String label;
        private final int destination;

        public DestinationItem(int iconRes, String label, int destination) {
            this.iconRes = iconRes;
            this.label = label;
            this.destination = destination;
        }
    }
}
