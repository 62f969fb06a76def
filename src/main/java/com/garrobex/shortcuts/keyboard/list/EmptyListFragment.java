package com.garrobex.shortcuts.keyboard.list;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.R;

/**
 * A specialized fragment that shows an empty list.
 */
public class EmptyListFragment extends Fragment {

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public EmptyListFragment() { }

    /**
     * Inflates the empty list layout.
     *
     * @param inflater              The layout inflater used to inflate the XML views.
     * @param container             The parent view that hosts the fragment.
     * @param savedInstanceState    The saved state.
     *
     * @return A view to be displayed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself. The
        // container only supplies layout parameters.
        return inflater.inflate(R.layout.shortcut_empty_list, container, false);
    }

}
