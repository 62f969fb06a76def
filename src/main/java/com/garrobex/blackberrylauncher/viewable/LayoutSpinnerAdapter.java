/*
 * Shows row or column counts in a settings spinner from an Integer list. The closed spinner shows
 * the value with a "columns" or "rows" suffix chosen by orientation. Drop-down rows mark the
 * default value with a labelled note and the selected row with a trailing check drawable.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.common.LauncherApplication;

import java.util.ArrayList;
import java.util.List;

/** Adapter for the spinners in the Settings fragment, used to choose number of columns or rows */
public class LayoutSpinnerAdapter extends ArrayAdapter {

    private ArrayList<Integer> values;
    private int defaultColumns;
    private String suffix;
    private Spinner spinner;

    public LayoutSpinnerAdapter(Context context, int textViewResourceId, ArrayList objects, int selectedValue, Spinner spinner, int defaultColumns, boolean portrait) {
        this(context, textViewResourceId, objects);
        this.defaultColumns = defaultColumns;
        // values drives the count and items; setValues replaces only this field, not the list
        // given to the ArrayAdapter base.
        this.values = objects;
        this.spinner = spinner;
        this.suffix = LauncherApplication.getContext().getResources().getString(portrait ? R.string.icon_layout_columns : R.string.icon_layout_rows);
    }

    private LayoutSpinnerAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    public ArrayList<Integer> getValues() {
        return values;
    }

    public void setValues(ArrayList<Integer> values) {
        this.values = values;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The Integer is unboxed for this comparison, so equal values match even when they are
        // different objects.
        if (values.get(position) == defaultColumns) {
            String defaultText = LauncherApplication.getContext().getResources().getString(R.string.icon_layout_grid_default);
            TextView text = (TextView) view;
            text.setText(defaultText + " (" + defaultColumns + ")");
        }
        // The drawable is cleared on other rows because drop-down views are recycled and could
        // still show an old check.
        if (position == spinner.getSelectedItemPosition()) {
            TextView text = (TextView) view;
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_selected_dropdown, 0);
        } else {
            TextView text = (TextView) view;
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view;
        // Replaces the base text; for example, 4 in portrait shows "4 " followed by the columns
        // string.
        text.setText(String.valueOf(values.get(position)) + " " + suffix);
        return view;
    }
}
