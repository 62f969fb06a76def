/*
 * Lets the user edit the icon grid's column count, row count and icon scale, and shows a live
 * preview of one row of apps. The seek bar and both spinners all change the same editedSize
 * object, and each change redraws the preview. The spinners are not built in onCreate:
 * onSizeChanged creates them on its first call and refreshes them on later calls. Saving or
 * leaving compares editedSize with the stored layout and may show a prompt. saveAndExit then
 * writes the layout, broadcasts a config change and a ClearEvent, and finishes.
 */
package com.garrobex.blackberrylauncher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garrobex.blackberrylauncher.data.AppEntry;
import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.events.ClearEvent;
import com.garrobex.blackberrylauncher.events.ResumeEvent;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.IconAdapter;
import com.garrobex.blackberrylauncher.viewable.LayoutSpinnerAdapter;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.events.ConfigChangedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a working copy of the icon layout in editedSize. Settings are written only in saveAndExit,
 * and unsaved edits are found by comparing editedSize with the stored layout.
 */
public class IconLayoutActivity extends ThemedActivity implements SeekBar.OnSeekBarChangeListener, IconAdapter.SizeChangeListener {

    private SeekBar sizeSeekBar;
    private Spinner columnSpinner;
    private Spinner rowSpinner;
    /**
     * Changed in place by the spinner listeners and onProgressChanged, and also passed to the
     * preview adapter, so all of them read the same object.
     */
    private GridSize editedSize;

    private RecyclerView previewRecycler;
    private IconAdapter previewAdapter;
    /**
     * Holds at most 20 entries (see loadIcons); the preview shows only the first getColumns() of
     * them.
     */
    private List<AppEntry> previewItems;

    /**
     * Uses exact float equality against getSizeSteps(); a scale that matches no step falls back to
     * index 2, the default step. With steps {0.5, 0.75, 1.0, 1.25, 1.5}, a scale of 1.1 gives
     * progress 2.
     */
    private int indexOfStep(float step) {
        float[] steps = getSizeSteps();

        for (int i = 0; i < steps.length; i++) {
            if (steps[i] == step) {
                return i;
            }
        }
        return 2;
    }

    /**
     * Clears and refills the list taken from the adapter, then hands it back through setValues, so
     * the spinner keeps its adapter and only the choices change.
     */
    private void refreshSpinner(int values, Spinner spinner, boolean isColumn) {
        LayoutSpinnerAdapter adapter = (LayoutSpinnerAdapter) spinner.getAdapter();

        ArrayList<Integer> valueList = adapter.getValues();
        valueList.clear();
        fillSpinnerValues(values, valueList, isColumn);

        adapter.setValues(valueList);
    }

    /**
     * Columns start at 4 and rows at 3. The range min..max is used only when max is strictly
     * greater than min; otherwise max is the only choice. For columns, max 6 gives 4,5,6 and max 4
     * or 3 gives just that value.
     */
    private void fillSpinnerValues(int max, ArrayList<Integer> values, boolean isColumn) {
        int min = isColumn ? 4 : 3;

        if (max > min) {
            for (int i = min; i <= max; i++) {
                values.add(i);
            }
        }

        else {
            values.add(max);
        }
    }

    /**
     * Builds the spinner's first adapter and selects the current value from editedSize before the
     * listener is attached.
     */
    private void setupSpinner(final Spinner spinner, int values, int defaultValue, final boolean isColumn) {
        final ArrayList<Integer> valueList = new ArrayList<>();
        fillSpinnerValues(values, valueList, isColumn);

        final ArrayAdapter<Integer> adapter = new LayoutSpinnerAdapter(this, android.R.layout.simple_spinner_item, valueList, defaultValue, spinner, defaultValue, isColumn);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        if (isColumn)
            spinner.setSelection(valueList.indexOf(editedSize.getColumns()), true);
        else
            spinner.setSelection(valueList.indexOf(editedSize.getRows()), true);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // position indexes valueList, the list this spinner's adapter was created with.
                int value = valueList.get(position);

                if (isColumn) {
                    // Only the chosen dimension changes; the other is read back from editedSize.
                    editedSize.setCellCount(value, editedSize.getRows());
                } else {
                    editedSize.setCellCount(editedSize.getColumns(), value);
                }

                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns five scales: min, the midpoint of min and default, default, the midpoint of default
     * and max, and max. max is raised to at least min, and default is clamped to max. For min 0.5,
     * default 1.0, max 1.5 the steps are {0.5, 0.75, 1.0, 1.25, 1.5}. The steps are recomputed
     * from editedSize on every call.
     */
    private float[] getSizeSteps() {
        final float min = editedSize.getMinScale();
        float def = editedSize.getDefaultScale();
        final float max = Math.max(editedSize.computeMaxScale(), min);

        if (def > max)
            def = max;

        return new float[] {min, min + (def - min) / 2f, def, def + (max - def) / 2f, max};
    }

    private void setupSizeSeekBar() {
        sizeSeekBar = (SeekBar) this.findViewById(R.id.size_tilter);

        // Five positions (0..4), one for each entry of getSizeSteps().
        sizeSeekBar.setMax(4);
        sizeSeekBar.setProgress(indexOfStep(editedSize.getScale()));
        sizeSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Uses a new GridLayoutManager with one span per column. Clearing the recycled pool keeps
     * views laid out for the previous size from being reused.
     */
    private void updatePreview() {
        int appsUsed = Math.min(previewItems.size(), editedSize.getColumns());

        previewRecycler.getRecycledViewPool().clear();
        previewRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), editedSize.getColumns()));

        previewAdapter.updateItems(previewItems.subList(0, appsUsed), editedSize);
    }

    /**
     * This activity is passed to the adapter as its SizeChangeListener. With zero preview items,
     * onSizeChanged is called here directly so the spinners are still created.
     */
    private void setupPreview() {
        final int appsUsed = Math.min(previewItems.size(), editedSize.getColumns());

        previewAdapter = new IconAdapter(this, previewItems.subList(0, appsUsed), editedSize);

        previewRecycler.getRecycledViewPool().clear();
        previewRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), editedSize.getColumns()));
        previewRecycler.setAdapter(previewAdapter);

        if (appsUsed == 0)
            onSizeChanged(0, 0);
    }

    /**
     * Only items of type 0 are cast to Shortcut and added, stopping once 20 have been collected.
     */
    private void loadIcons() {
        previewItems.clear();

        final int maxApps = 20;
        int appsLoaded = 0;

        for (LauncherItem item : LayoutManager.getInstance().getAllAppsPanel()) {

            if (item.getItemType() == 0) {

                Shortcut shortcut = (Shortcut) item;

                if (appsLoaded >= maxApps) {
                    break;
                }

                previewItems.add(new AppEntry(shortcut.getIconOrDefault(), shortcut.getTitle()));
                appsLoaded++;
            }
        }
    }

    /**
     * Persists the layout first, then broadcasts its string form under the icon layout preference
     * key. The ClearEvent is posted before finish(), and this activity's own handler also receives
     * it while still registered.
     */
    private void saveAndExit() {
        this.settings.setIconLayout(editedSize);
        ConfigChangedEvent.send(LauncherApplication.getAppContext().getString(R.string.pref_icon_layout_key), editedSize.toString());
        ClearEvent.post();
        this.finish();
    }

    /**
     * w and h are not used; the limits come from editedSize.computeGridSize(). Columns are capped
     * at 20 and rows are not. The first call creates each spinner's adapter and later calls only
     * replace its values.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        int[] gridSize = editedSize.computeGridSize();

        if (gridSize[0] > 20) gridSize[0] = 20;

        if (this.columnSpinner.getAdapter() == null)
            setupSpinner(this.columnSpinner, gridSize[0], editedSize.getDefaultColumns(), true);
        else
            refreshSpinner(gridSize[0], this.columnSpinner, true);

        if (this.rowSpinner.getAdapter() == null)
            setupSpinner(this.rowSpinner, gridSize[1], editedSize.getDefaultRows(), false);
        else
            refreshSpinner(gridSize[1], this.rowSpinner, false);
    }

    /**
     * If nothing changed, the activity just finishes. Growing, or keeping both counts, saves at
     * once. Shrinking either count asks first, and Cancel keeps the activity open. For example,
     * stored 5 columns by 6 rows edited to 4 columns shows the dialog, while 6 by 6 saves
     * directly.
     */
    public void confirmSaveLayout() {
        GridSize grid = settings.getIconLayout();

        if (!editedSize.equals(grid)) {

            if (editedSize.getRows() < grid.getRows() || editedSize.getColumns() < grid.getColumns()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle(R.string.icon_layout_grid_change_dialog_title)
                        .setMessage(R.string.icon_layout_grid_change_dialog_description);

                alertDialog.setPositiveButton(R.string.dialog_icon_layout_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndExit();
                    }
                });
                alertDialog.setNegativeButton(R.string.dialog_icon_layout_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.create().show();
            }
            else {
                saveAndExit();
            }
        }
        else
            this.finish();
    }

    /**
     * When there are unsaved edits, Save goes through confirmSaveLayout, so shrinking the grid can
     * show a second dialog. Cancel finishes the activity and discards the edits.
     */
    @Override
    public void onBackPressed() {
        GridSize grid = settings.getIconLayout();

        if (!editedSize.equals(grid)) {

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.icon_layout_grid_change_dialog_title)
                    .setMessage(R.string.icon_layout_save_prompt);

            alertDialog.setPositiveButton(R.string.dialog_icon_layout_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmSaveLayout();
                }
            });
            alertDialog.setNegativeButton(R.string.dialog_icon_layout_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.create().show();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_icon_layout);

        //Transparent window background that shows the wallpaper
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        this.setTitle(R.string.pref_icon_layout_title);

        final ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must come before setupSizeSeekBar, which reads the current scale from editedSize.
        editedSize = this.settings.getIconLayout();

        //Initialize widgets
        this.columnSpinner = (Spinner) this.findViewById(R.id.column_selector);
        this.rowSpinner = (Spinner) this.findViewById(R.id.row_selector);
        setupSizeSeekBar();

        previewItems = new ArrayList<>();

        previewRecycler = (RecyclerView) findViewById(R.id.icon_layout_preview_recyclerView);
        // Runs once, after the first layout pass, to redraw the preview, then removes itself.
        previewRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePreview();
                previewRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Must come before setupPreview, which takes a sublist of previewItems.
        loadIcons();
        setupPreview();

        ResumeEvent.post();
        // Registration lets onEventMainThread(ClearEvent) receive events; it is undone in
        // onDestroy.
        LauncherApplication.getEventBus().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.icon_layout_action_bar_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        LauncherApplication.getEventBus().unregister(this);

        super.onDestroy();
    }

    /**
     * Re-syncs the seek bar to editedSize's scale and redraws, including for the ClearEvent posted
     * by saveAndExit.
     */
    public void onEventMainThread(ClearEvent event) {
        setupSizeSeekBar();
        updatePreview();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.icon_layout_save:
                confirmSaveLayout();
                return true;

            case android.R.id.home:
                // The Up button goes through the same unsaved-changes check as Back.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // progress 0..4 indexes the five steps. fromUser is ignored, so setProgress calls from
        // code also change the scale.
        float[] steps = getSizeSteps();

        editedSize.setScale(steps[progress]);
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
