/*
 * Drives the icon layout editor against a home screen that is already running, choosing a column
 * count in its spinner and saving through the menu. chooseColumns stores a starting layout, starts
 * MainActivity as the home screen, waits for its model, then opens the editor, selects the column
 * count and presses save. Going from 4 to 5 columns saves straight away, and the desktop panels
 * follow. Going from 5 to 4 columns first shows a dialog and stores nothing until it is confirmed.
 */
package com.garrobex.blackberrylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.model.LayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The icon layout editor: choosing 5 columns and saving stores the layout, and the running home
 * screen then lays its desktop out in 5 columns.
 */
@RunWith(RobolectricTestRunner.class)
public class IconLayoutActivityTest {

    @Before
    public void setUp() {
        // Fresh singletons for each test, so the preferences and layout model of one test do not
        // carry into the next.
        SettingsTestSupport.resetSingletons();
    }

    private static void waitForModel() throws InterruptedException {
        // At most 200 rounds of idling plus a 20 ms sleep, about four seconds, before the
        // assertion below fails.
        for (int i = 0; i < 200 && !LayoutManager.getInstance().isLoaded(); i++) {
            SettingsTestSupport.idle();
            Thread.sleep(20);
        }
        SettingsTestSupport.idle();
        assertTrue(LayoutManager.getInstance().isLoaded());
    }

    /** Starts the home screen on the stored layout, then opens the editor and picks the columns. */
    private static IconLayoutActivity chooseColumns(LauncherPreferences preferences, String stored, int count)
            throws InterruptedException {
        // The stored string is read so that its second field is the column count and its third the
        // row count, as the assertions in the tests show.
        preferences.setIconLayout(new GridSize(stored));
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).create().start().resume();
        waitForModel();

        IconLayoutActivity editor = Robolectric.buildActivity(IconLayoutActivity.class).setup().get();
        Spinner columns = (Spinner) editor.findViewById(R.id.column_selector);
        int position = -1;
        // Finds the adapter position whose item equals the boxed count; the last match wins, and
        // position stays -1 when none matches.
        for (int i = 0; i < columns.getAdapter().getCount(); i++) {
            if (Integer.valueOf(count).equals(columns.getAdapter().getItem(i))) {
                position = i;
            }
        }
        columns.setSelection(position);
        // Lets the spinner's selection reach the editor before the save menu item is clicked.
        SettingsTestSupport.idle();
        shadowOf(editor).clickMenuItem(R.id.icon_layout_save);
        SettingsTestSupport.idle();
        return editor;
    }

    @Test
    public void savingFiveColumnsLaysTheHomeScreenOutInFiveColumns() throws Exception {
        LauncherPreferences preferences = LauncherPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Going from 4 to 5 columns saves straight away; the rows stay at 4, and every desktop
        // panel is rebuilt with 5 columns.
        IconLayoutActivity editor = chooseColumns(preferences, "1.00;4;4", 5);

        assertTrue(editor.isFinishing());
        assertEquals(5, preferences.getIconLayout().getColumns());
        assertEquals(4, preferences.getIconLayout().getRows());
        for (GridPanel panel : LayoutManager.getInstance().getDesktop()) {
            assertEquals(5, panel.getColumns());
        }
    }

    @Test
    public void fewerColumnsAreSavedOnlyAfterConfirming() throws Exception {
        LauncherPreferences preferences = LauncherPreferences.getInstance(RuntimeEnvironment.getApplication());
        IconLayoutActivity editor = chooseColumns(preferences, "1.00;5;4", 4);

        // Going from 5 to 4 columns raises a confirmation dialog: the editor stays open and the
        // stored columns are still 5 until the positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(editor.isFinishing());
        assertEquals(5, preferences.getIconLayout().getColumns());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsTestSupport.idle();
        assertTrue(editor.isFinishing());
        assertEquals(4, preferences.getIconLayout().getColumns());
    }
}
