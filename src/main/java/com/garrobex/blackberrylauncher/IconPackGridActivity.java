/*
 * Lists icon packs in a four-column grid, previews a chosen pack in a dialog using the launcher's
 * own apps, and stores the confirmed pack in settings. onCreate finds the stored pack among
 * IconManager's packs, builds the grid adapter with that pack marked as selected, and collects
 * shortcuts from the all-apps panel for the previews. Confirming a preview calls applyIconPack.
 * That updates the adapter's selection and stores either the pack's package name or, for some
 * packs inside this app, its activity name. A ModelRefreshEvent reloads the pack list, and the
 * toolbar shop item opens a market search.
 */
package com.garrobex.blackberrylauncher;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.colorfilter.IconPack;
import com.garrobex.blackberrylauncher.events.ModelRefreshEvent;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.MarketIntents;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.shortcuts.util.ShortcutIntents;

import java.util.ArrayList;
import java.util.List;

public class IconPackGridActivity extends ThemedActivity implements IconPackAdapter.PreviewListener {

    private IconPackAdapter packAdapter;
    private IconManager packManager;

    private List<IconPack> packs;
    private List<Shortcut> installedIcons;

    private PreviewAdapter previewAdapter;
    private RecyclerView previewGrid;

    private RecyclerView iconPackGrid;
    private IconPack selectedPack;

    /**
     * Built when the activity is created. startSearch picks shopIntent when Google services are
     * disabled and appsIntent otherwise.
     */
    private Intent appsIntent = MarketIntents.createMarketSearchIntent("Icon Pack", "apps");
    private Intent shopIntent = MarketIntents.createIconPackSearchIntent();
    /**
     * onCreateOptionsMenu uses shopIconYyb instead of this when Google services are disabled.
     */
    private int shopIcon = R.drawable.ic_shop_black_48dp;
    private int shopIconYyb = R.drawable.ic_yyb_shop;

    /**
     * Reloads installed icons only when the list exists but is empty. The adapter receives the
     * chosen pack and also the pack registered under IconManager.PACKAGE_NAME. Each call replaces
     * previewGrid and previewAdapter.
     */
    private View createPreviewView(final IconPack pack) {
        View previewView = getLayoutInflater().inflate(R.layout.icon_pack_preview, null);

        previewGrid = (RecyclerView) previewView.findViewById(R.id.icon_pack_preview_grid);
        previewGrid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        if (installedIcons != null && installedIcons.size() == 0) {
            loadInstalledIcons();
        }

        previewAdapter = new PreviewAdapter(installedIcons, pack, this.packManager.getIconPack(IconManager.PACKAGE_NAME));
        previewGrid.setAdapter(previewAdapter);

        return previewView;
    }

    private void startSearch(boolean isDisabled) {
        if (!ShortcutIntents.startActivitySafely(this, isDisabled ? shopIntent : appsIntent)) {
            Toast.makeText(this, R.string.app_cannot_be_started, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Selecting the pack that is already selected, compared by reference, does nothing. For a pack
     * from another app, the package name is stored. For a pack inside this app whose label is not
     * the default label, the activity name is stored instead. loadSelectedPack reads these same
     * two forms.
     */
    private void applyIconPack(IconPack pack, final View iconView) {
        if (pack == packAdapter.getSelectedPack())
            return;

        packAdapter.setSelectedPack(pack, iconView);

        if (pack.getInfo() != null) {
            // A null label becomes "", so the default-label comparison below cannot throw.
            String label = pack.getInfo().getLabel(LauncherApplication.getAppContext()) == null ? "" : pack.getInfo().getLabel(LauncherApplication.getAppContext()).toString();
            String packName = pack.getInfo().packageName;

            boolean isDefault = packName.equals(LauncherApplication.getInstance().getPackageName()) && !label.equals(LauncherApplication.getAppContext().getString(R.string.default_icon_pack_label));

            if (isDefault) {
                settings.setIconProviderPackage(pack.getInfo().activityName);
            } else {
                settings.setIconProviderPackage(packName);
            }
        }

        else {
            Logger.errorMessage("Unable to set new Iconpack.");
        }
    }

    /**
     * If stored is anything other than PACKAGE_NAME, the pack whose package name or activity name
     * equals it is chosen. If stored equals PACKAGE_NAME, the pack in that package carrying the
     * default label is chosen. The first match wins, and selectedPack stays null if nothing
     * matches.
     */
    private void loadSelectedPack() {
        packManager = IconManager.getInstance();
        packs = packManager.getIconPacks();
        String stored = settings.getIconProviderPackage();

        if (packs != null) {
            for (IconPack pack : packs) {
                if (pack != null && pack.getInfo() != null) {
                    if (!IconManager.PACKAGE_NAME.equals(stored)) {
                        if (pack.getInfo().packageName.equals(stored) || stored.equals(pack.getInfo().activityName)) {
                            selectedPack = pack;
                            break;
                        }
                    } else {
                        if (IconManager.PACKAGE_NAME.equals(pack.getInfo().packageName) && LauncherApplication.getAppContext().getString(R.string.default_icon_pack_label).equals(pack.getInfo().getLabel(LauncherApplication.getAppContext()))) {
                            selectedPack = pack;
                            break;
                        }
                    }
                }
            }
        }
    }

    private void setupActionBar() {

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(getResources().getDimension(R.dimen.app_bar_elevation));
        }
    }

    /**
     * Depends on packs and selectedPack, so loadSelectedPack must run first.
     */
    private void setupGrid() {
        iconPackGrid = (RecyclerView) findViewById(R.id.icon_pack_grid);
        iconPackGrid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        packAdapter = new IconPackAdapter(getPackageManager(), packs, selectedPack, this);
        iconPackGrid.setAdapter(packAdapter);
    }

    /**
     * Always starts a new list. Only items of type 0 are kept, and contains() skips duplicates. A
     * null panel leaves the list empty, which lets createPreviewView try again later.
     */
    private void loadInstalledIcons() {
        installedIcons = new ArrayList<>();
        GridPanel panel = LayoutManager.getInstance().getAllAppsPanel();

        if (panel != null) {
            for (LauncherItem item : panel) {
                if (item.getItemType() == 0) {
                    Shortcut s = (Shortcut) item;
                    if (!installedIcons.contains(s)) {
                        installedIcons.add(s);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until both the grid adapter and the pack manager exist.
     */
    private void refreshPacks() {
        if (packAdapter != null && packManager != null) {
            packs = packManager.getIconPacks();
            packAdapter.setPacks(packs);
            packAdapter.notifyDataSetChanged();
        }
    }

    /* Shows a preview of the icon pack in a dialog.
     * The pack is applied only when the user confirms. */
    @Override
    public void onPreviewRequested(final IconPack pack, final View iconView) {
        View previewView = createPreviewView(pack);
        Point size = new Point();
        // The display size is used to size the dialog to 90% of each dimension; a 1080x1920
        // display gives 972x1728.
        getWindowManager().getDefaultDisplay().getSize(size);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(pack.getInfo().getLabel(this));
        builder.setView(previewView);
        builder.setPositiveButton(R.string.icon_pack_preview_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyIconPack(pack, iconView);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.icon_pack_preview_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();

        dialog.show();
        Window window = dialog.getWindow();
        // Applied after show() on the dialog's window.
        window.setLayout((new Double(0.9 * size.x)).intValue(), (new Double(0.9 * size.y)).intValue());

        View titleView = dialog.findViewById(R.id.title_template);
        if (titleView != null) {
            // Sets the title's bottom padding equal to its top padding.
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingTop());
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_icon_pack);

        loadSelectedPack();
        setupActionBar();
        setupGrid();

        loadInstalledIcons();

        // Lets onEventMainThread(ModelRefreshEvent) refresh the pack list; unregistered in
        // onDestroy.
        LauncherApplication.getEventBus().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable icon;

        // The other-store icon is tinted black first, and both icons are then tinted with the
        // primary color when tinted icons are enabled. The icon is set on item 0 of the inflated
        // menu.
        if (LauncherUtils.isGoogleServicesDisabled()) {
            icon = getResources().getDrawable(shopIconYyb);
            icon.setTint(Color.BLACK);
        } else {
            icon = getResources().getDrawable(shopIcon);
        }

        getMenuInflater().inflate(R.menu.icon_pack_action_bar_icons, menu);

        if (settings.isTintedIconsEnabled()) {
            icon.setTint(getResources().getColor(R.color.primary));
        }

        menu.getItem(0).setIcon(icon);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LauncherApplication.getEventBus().unregister(this);
    }

    public void onEventMainThread(ModelRefreshEvent event) {
        refreshPacks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passes whether Google services are disabled, which makes startSearch choose the
        // icon-pack store search over the generic market search.
        if (item.getItemId() == R.id.icon_pack_search) {
            startSearch(LauncherUtils.isGoogleServicesDisabled());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
