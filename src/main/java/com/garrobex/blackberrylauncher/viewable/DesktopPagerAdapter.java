/*
 * Connects a PanelCollection to a ViewPager by making one PanelFragment per panel. A Completable
 * registered on the collection refreshes the pager when panels change and tells an optional
 * PanelChangeListener. It also keeps a position-keyed map of live fragments in step with removals.
 * lastCount is shared state between that observer and destroyItem: it holds the pre-change count
 * until the observer finishes, so removals made during the refresh can be detected.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.BaseLazyFragment;
import com.garrobex.blackberrylauncher.DesktopFragment;
import com.garrobex.blackberrylauncher.FolderFragment;
import com.garrobex.blackberrylauncher.PanelFragment;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.PanelCollection;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.common.Logger;

/** This adapter is used to convert panel model to a list of fragments that the view pager will display */
public class DesktopPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

    protected Completable observer;
    protected PanelChangeListener panelListener;

    /**
     * Live fragments keyed by pager position; a slot holds null once its fragment is destroyed
     * without a count drop.
     */
    protected android.util.SparseArray<Fragment> fragments = new android.util.SparseArray<Fragment>();
    protected PanelCollection items;
    /**
     * Count seen at the last tree change. It is compared with getCount() to tell whether panels were
     * removed.
     */
    protected int lastCount;

    public DesktopPagerAdapter(FragmentManager fm, PanelCollection panelCollection, BaseLazyFragment parent) {
        super(fm);
        items = panelCollection;
        // items must be assigned first, because getCount reads the collection.
        lastCount = getCount();
        observer = new Completable() {
            @Override
            public void onComplete() {
                // This runs before lastCount is updated, so any destroyItem call made during the
                // refresh still compares against the old count.
                DesktopPagerAdapter.this.notifyDataSetChanged();
                PanelChangeListener panelListener = DesktopPagerAdapter.this.panelListener;
                if (panelListener != null) {
                    panelListener.onPanelsChanged();
                }
                // After a shrink, entries are re-keyed to 0..n-1 in ascending key order; for
                // example, keys {0,2,3} become {0,1,2}.
                if (lastCount > getCount()) {
                    android.util.SparseArray<Fragment> clonedTags = new android.util.SparseArray<Fragment>(getCount());
                    for (int index = 0; index < fragments.size(); index++) {
                        int key = fragments.keyAt(index);
                        clonedTags.put(index, fragments.get(key));
                    }
                    fragments = clonedTags;
                }
                lastCount = getCount();
            }
        };
        items.addListener(observer);
        // The listener is removed when the parent fragment is destroyed, so the collection stops
        // calling into a dead adapter.
        parent.addDestroyListener(new BaseLazyFragment.DestroyListener() {
            @Override
            public void onDestroy() {
                unregisterObserver();
            }
        });
    }

    /**
     * The fragment's panel index is treated as its old position. It counts as unchanged only if that
     * position is still in range and still holds the same panel object.
     */
    @Override
    public int getItemPosition(Object fragment) {
        // -1 and -2 are PagerAdapter's POSITION_UNCHANGED and POSITION_NONE.
        PanelFragment panel = (PanelFragment) fragment;
        int index = panel.getPanelIndex();
        if (index < getCount() && items.getPanel(index) == panel.getPanel()) {
            // Position unchanged
            return -1;
        }
        // A panel that moved keeps its fragment. For example, a panel at index 2 whose page index
        // is now 1 gets index 1 stored and returns 1.
        GridPanel actual = panel.getPanel();
        if (actual != null) {
            int position = actual.getPageIndex();
            if (position > -1) {
                panel.setPanelIndex(position);
                return position;
            }
        }
        // No longer present
        return -2;
    }

    @Override
    public Fragment getItem(int position) {
        Logger.traceMessage("Desktop Panel ID: " + position);
        // The tag tells the fragment whether its panels come from a folder or the desktop.
        return PanelFragment.newInstance(items.getId(), position, items.isInFolder() ? FolderFragment.TAG : DesktopFragment.TAG);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A lower count means panels were removed, so the slot is dropped instead of kept for
        // later reuse.
        if (lastCount > getCount()) {
            // Remove this fragment completely
            fragments.remove(position);
        } else {
            // Keep the slot but drop the fragment reference
            fragments.put(position, null);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return items.getChildCount();
    }

    /**
     * FragmentPagerAdapter uses this id to name fragments, so tying it to the panel id lets a
     * fragment follow its panel. Out-of-range positions log the caller and give -1.
     */
    @Override
    public long getItemId(int position) {
        if (items == null || position >= items.getChildCount()) {
            Logger.traceCaller();
            return -1;
        }
        return items.getPanel(position).getId();
    }

    @Override public float getPageWidth(int position) {
        // Everything takes up equal width on the desktop
        return 1f;
    }

    public void unregisterObserver() {
        if (items != null) {
            items.removeListener(observer);
        }
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    public interface PanelChangeListener {
        void onPanelsChanged();
    }

    public void setPanelListener(PanelChangeListener panelListener) {
        this.panelListener = panelListener;
    }
}
