/*
 * Supplies one pager page per KeyModifier.visibleValues() entry, titled by that modifier's label.
 * Each page is a ShortcutListFragment whose arguments carry the modifier name. The exception is
 * the SHORT_KEY_UP page, which becomes an EmptyListFragment when the typing-key preference is not
 * KEYBOARD_SHORTCUT. A preference listener calls notifyDataSetChanged when that preference
 * changes. POSITION_NONE and a shifted item id then make the pager rebuild the page as the other
 * fragment type. Owners must call unregisterPrefsListener when the adapter is no longer used.
 */
package com.garrobex.shortcuts.keyboard.list;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.SearchMode;
import com.garrobex.shortcuts.keyboard.KeyModifier;

public class ShortcutPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

  @SuppressWarnings("unused")
  private static final String LOG_TAG = "h";

  private KeyModifier modifier;
  private final Context context;
  private SharedPreferences prefs;
  private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

  public ShortcutPagerAdapter(Activity activity, FragmentManager fm)
  {
    super(fm);
    this.context = activity;
    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // The listener is stored in a field so that the same instance can be unregistered later in
    // unregisterPrefsListener.
    prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the typing-key preference rebuilds the pages.
        if(key.equals(context.getString(R.string.pref_keyboard_typing_key))) {
          notifyDataSetChanged();
        }
      }
    };
    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
  }

  @Override
  public int getItemPosition(Object object)
  {
    // Trigger an update of all pages each time {@link notifyDataSetChanged()} is called
    return POSITION_NONE;
  }

  @Override
  public long getItemId(int position)
  {
    // The SHORT_KEY_UP page uses a separate id for each fragment type, so a cached fragment of the
    // other type is not re-attached.
    SearchMode searchMode = SearchMode.fromName(prefs.getString(context.getString(R.string.pref_keyboard_typing_key), SearchMode.KEYBOARD_SHORTCUT.name()));
    if(KeyModifier.visibleValues()[position].equals(KeyModifier.SHORT_KEY_UP) && searchMode != SearchMode.KEYBOARD_SHORTCUT) {
      // Adding getCount() keeps the shifted id clear of the ids 0 to count-1. For example, with 3
      // visible modifiers and SHORT_KEY_UP at position 1, the id becomes 4 instead of 1.
      return getCount() + position;
    }
    return position;
  }

  @Override
  public Fragment getItem(int position)
  {
    Bundle arguments = new Bundle();
    arguments.putString("com.garrobex.shortcuts.KEY_MODIFIER", KeyModifier.visibleValues()[position].name());

    SearchMode searchMode = SearchMode.fromName(prefs.getString(context.getString(R.string.pref_keyboard_typing_key), SearchMode.KEYBOARD_SHORTCUT.name()));
    // Parses the modifier back from the bundle just built. The field therefore holds the modifier
    // of the last page created.
    modifier = KeyModifier.fromBundle(arguments);
    if(modifier.equals(KeyModifier.SHORT_KEY_UP) && searchMode != SearchMode.KEYBOARD_SHORTCUT) {
        return Fragment.instantiate(context, EmptyListFragment.class.getName(), arguments);
    }
    return Fragment.instantiate(context, ShortcutListFragment.class.getName(), arguments);
  }

  @Override
  public int getCount()
  {
    return KeyModifier.visibleValues().length;
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    return KeyModifier.visibleValues()[position].getLabel(this.context);
  }

  public void unregisterPrefsListener()
  {
    prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
  }
}
