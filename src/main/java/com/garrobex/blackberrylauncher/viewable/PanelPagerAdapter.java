/*
 * Pager adapter for a list of pages, each given as a fragment class, an argument bundle and a
 * title. The constructor attaches the adapter to the pager, and addPage appends a page and
 * notifies. getItem builds a new fragment from the page's class name and arguments.
 * instantiateItem records each live fragment by position, so getFragment can return it, or null
 * for a position that is not instantiated. destroyItem drops that record and, when the count has
 * changed since the last addPage, shifts the higher keys down by one.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PanelPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    private int lastCount = 0;

    private final ArrayList<PageInfo> pages = new ArrayList<PageInfo>();

    private ViewPager pager;
    private Context context;

    public PanelPagerAdapter(Activity context, FragmentManager fm, ViewPager pager) {
        super(fm);
        this.context = context;
        this.pager = pager;
        this.pager.setAdapter(this);
    }

    /**
     * Linear scan that returns the index of the first page whose title matches, or -1 when none
     * does.
     */
    public int indexOfTitle(String title){
        for(int i=0;i<pages.size();i++) {
            if (pages.get(i).title.equals(title)){
                //We found the title;
                return i;
            }
        }
        //no match.
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        PageInfo pi = pages.get(position);
        // Fragment.instantiate needs a public no-argument constructor in the page class, and args
        // becomes the fragment's arguments.
        return Fragment.instantiate(context, pi.clazz.getName(), pi.args);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        if (lastCount != getCount()) {
            for (int i = 0; i < fragments.size(); i++) {
                int key = fragments.keyAt(i);
                // Example: with fragments at 0, 1 and 2, destroyItem(1) removes key 1, then
                // re-puts key 2 as key 1, leaving keys 0 and 1.
                if (key >= position) {
                    Fragment f = fragments.get(key);
                    if (f != null) {
                        fragments.remove(key);
                        fragments.put(key - 1, f);
                    }
                }
            }
        }

        super.destroyItem(container, position, object);
    }

    /**
     * Appends a page and then refreshes lastCount from getCount(), which returns pages.size().
     */
    public void addPage(Class<?> clazz, Bundle args, String title) {
        PageInfo info = new PageInfo(clazz, args, title);
        pages.add(info);
        notifyDataSetChanged();
        lastCount = getCount();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    public String getTitle(int position) {
        return pages.get(position).title;
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    static final class PageInfo {
        private final Class<?> clazz;
        private final Bundle args;
        private final String title;

        PageInfo(Class<?> _clazz, Bundle _args, String _title) {
            clazz = _clazz;
            args = _args;
            title = _title;
        }
    }
}
