package com.garrobex.blackberrylauncher.viewable;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.DesktopFragment;
import com.garrobex.blackberrylauncher.FolderFragment;
import com.garrobex.blackberrylauncher.PanelFragment;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.common.Logger;

/**
 * Pager adapter that creates a panel fragment for each panel of a panel
 * collection and can show the panels in a zoomed-out overview mode.
 */
public class PanelAdapter extends DesktopPagerAdapter {
    /**
     * Only meaningful while expanded. Set together with expanded in setExpanded().
     */
    private float scale;
    private boolean expanded;

    /**
     * Create an adapter for the given panel collection.
     */
    public PanelAdapter(FragmentManager fm, PanelCollection panelCollection,
            BaseLazyFragment panelFragment) {
        super(fm, panelCollection, panelFragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Panels of a folder collection get the folder tag, all others the desktop tag.
        return PanelFragment.newInstance(items.getId(),
                position,
                (items.isInFolder()
                        ? FolderFragment.TAG
                        : DesktopFragment.TAG
                )
        );
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // A fragment created while in overview mode gets that mode immediately, because
        // setExpanded() only reaches fragments that already existed.
        if (expanded) {
            ((PanelFragment) fragment).setOverviewMode(expanded, scale, false);
        }
        return fragment;
    }

    /**
     * Whether to display panels in overview mode, zoomed out. Provide value
     * between 0 and 1 to scale size down by scale value
     */
    public void setExpanded(boolean isExpanded,
            float expansionScale,
            int active) {
        // Does nothing unless the mode actually changes. Calling it again with a new scale alone
        // does not rescale.
        if (expanded != isExpanded) {
            expanded = isExpanded;
            scale = expansionScale;
            for (int i = 0; i < getCount(); i++) {
                PanelFragment f = (PanelFragment) getFragment(i);
                if (f != null) {
                    f.setOverviewMode(isExpanded,
                            isExpanded ? scale : 1.0F,
                            i == active);
                    if (isExpanded) {
                        f.updateLongClickListener(active);
                    }
                } else {
                    Logger.debugMessage("Panel fragment is not instantiated, ignore it. " + i);
                }
            }
        }
    }

    @Override
    public float getPageWidth(int position) {
        // Every position returns the overview scale while expanded, and 1 otherwise.
        if (expanded) {
            return scale;
        } else {
            return 1;
        }
    }
}
