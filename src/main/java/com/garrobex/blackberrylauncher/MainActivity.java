package com.garrobex.blackberrylauncher;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.garrobex.blackberrylauncher.data.CloneAppManager;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.DelayedRunnableEvent;
import com.garrobex.blackberrylauncher.events.RegionEvent;
import com.garrobex.blackberrylauncher.events.TimestampEvent;
import com.garrobex.blackberrylauncher.items.AppShortcut;
import com.garrobex.blackberrylauncher.items.DeepShortcut;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.ItemBase;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.WidgetItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.model.ItemModelEditor;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.tutorial.TutorialOverlayFragment;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.pending.InstallShortcut;
import com.garrobex.shortcuts.receiver.AdminReceiver;
import com.garrobex.widget.uihints.HintLayout;

/**
 * The home screen activity, opened for the HOME intent. It holds the desktop fragment, the popup
 * and overlay containers, the drop bar and the drag layer; it feeds touches to the drag controller
 * and the widget resize layer, hosts the app widgets and starts the model on resume.
 */
public class MainActivity extends Activity {

    /** Request code SparkPage uses for the notification access settings. */
    private static final int REQUEST_NOTIFICATION_ACCESS = 9;
    private static final int REQUEST_BIND_WIDGET = 10;
    private static final int REQUEST_CREATE_SHORTCUT = 11;
    private static final int REQUEST_BIND_POPUP_WIDGET = 12;

    private static final String TUTORIAL_TAG = "tutorial";

    private final Handler handler = new Handler();

    private DropBar dropBar;
    private DragLayer dragLayer;
    private CloneAppManager cloneAppManager;
    private BackStackChangeListener backStackChangeListener;

    /** Id of the widget provider item whose widget is being bound during its drag, or -1. */
    private long pendingWidgetItemId = -1;
    /** App widget id allocated for that provider, or -1. */
    private int pendingAppWidgetId = -1;
    private AppWidgetHostView pendingWidgetView;
    private boolean widgetPending;
    private boolean dragInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LauncherApplication.getLauncherModel().ensurePartialModel();
        LauncherApplication.getEventBus().register(this);

        FragmentManager fm = getFragmentManager();
        backStackChangeListener = new BackStackChangeListener(fm);
        fm.addOnBackStackChangedListener(backStackChangeListener);
        if (fm.findFragmentByTag(DesktopFragment.TAG) == null) {
            fm.beginTransaction()
                    .add(R.id.desktop_fragment_container, DesktopFragment.newInstance(), DesktopFragment.TAG)
                    .commit();
        }

        // Every drag uses these views, so they are set before any drag can start.
        dragLayer = (DragLayer) findViewById(R.id.drag_layer);
        DragController.getInstance().setViews((CrossFadeImageView) findViewById(R.id.drag_view),
                findViewById(R.id.drag_edge_left), findViewById(R.id.drag_edge_right));

        dropBar = new DropBar(this);
        DragController.getInstance().addTarget(dropBar);

        cloneAppManager = new CloneAppManager(this);

        LauncherUtils.createNotificationChannel(this);
        handleTutorialExtra(getIntent());
        // Until the tutorial was shown, a device owner is offered it by notification; other
        // devices get the overlay once the desktop is laid out (onEventMainThread(RegionEvent)).
        LauncherUtils.showTutorialNotification(this);
        LauncherUtils.scheduleNotificationAccessJob(this);
        DailyCalendarReceiver.scheduleDailyAlarm(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LauncherApplication.getInstance().getWidgetIdAllocator().startListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LauncherApplication.getLauncherModel().getItemModelBuilder().onResume(this);
    }

    @Override
    protected void onPause() {
        LauncherApplication.getLauncherModel().getItemModelBuilder().cancelResume();
        // A drag cannot go on once the launcher leaves the screen.
        if (dragInProgress) {
            DragController.getInstance().cancelDrag();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        LauncherApplication.getInstance().getWidgetIdAllocator().stopListening();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LauncherApplication.getEventBus().unregister(this);
        DragController.getInstance().removeTarget(dropBar);
        getFragmentManager().removeOnBackStackChangedListener(backStackChangeListener);
        cloneAppManager.unbindParallelService(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The HOME intent while the launcher is shown closes the popups and goes to the home panel.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasCategory(Intent.CATEGORY_HOME) || intent.getBooleanExtra("home", false)) {
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            DesktopFragment desktop = getDesktopFragment();
            if (desktop != null) {
                desktop.scrollToCurrentPage();
            }
        }
        handleTutorialExtra(intent);
    }

    /**
     * launch_tutorial 1 (from the tutorial notification's "now") opens the tutorial overlay; 2
     * ("later") only removes the notification.
     */
    private void handleTutorialExtra(Intent intent) {
        int launchTutorial = intent.getIntExtra("launch_tutorial", 0);
        if (launchTutorial == 1) {
            LauncherUtils.cancelTutorialNotification(this);
            if (getFragmentManager().findFragmentByTag(TUTORIAL_TAG) == null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.overlay_container, new TutorialOverlayFragment(), TUTORIAL_TAG)
                        .commit();
            }
        } else if (launchTutorial == 2) {
            LauncherUtils.cancelTutorialNotification(this);
        }
    }

    /**
     * Removes the tutorial overlay (or what replaced it in the overlay container) and records that
     * the tutorial was shown.
     */
    public void closeTutorialOverlay() {
        Fragment overlay = getFragmentManager().findFragmentById(R.id.overlay_container);
        if (overlay != null) {
            getFragmentManager().beginTransaction().remove(overlay).commitAllowingStateLoss();
        }
        LauncherPreferences.getInstance(this).setHelpOverlayShown(true);
        LauncherUtils.cancelTutorialNotification(this);
    }

    @Override
    public void onBackPressed() {
        // The home screen is the bottom of the task: back only closes what is open above it.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The drag controller sees every touch (it tracks the finger even when no drag runs) and
        // keeps the touches of a running drag; the widget resize layer gets them next.
        if (DragController.getInstance().onTouchEvent(ev)) {
            return true;
        }
        DesktopFragment desktop = getDesktopFragment();
        if (desktop != null && desktop.dispatchDesktopTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LayoutManager layout = LayoutManager.getInstance();
        switch (requestCode) {
            case REQUEST_NOTIFICATION_ACCESS:
                // Back from the notification access settings SparkPage opened: the tutorial ends.
                closeTutorialOverlay();
                break;
            case REQUEST_BIND_WIDGET: {
                WidgetProviderItem provider = layout.getPendingWidget();
                ItemBase container = layout.getPendingContainer();
                if (resultCode == RESULT_OK && provider != null && container != null) {
                    pendingWidgetView = createWidgetView(pendingAppWidgetId);
                    placeWidget(container, provider);
                } else {
                    LauncherApplication.getInstance().getWidgetIdAllocator().deleteAppWidgetId(pendingAppWidgetId);
                    pendingAppWidgetId = -1;
                    setWidgetPending(false);
                    layout.resetAll();
                    DragController.getInstance().reset();
                }
                break;
            }
            case REQUEST_CREATE_SHORTCUT: {
                AppShortcut creator = layout.getPendingShortcut();
                ItemBase container = layout.getPendingContainer();
                Shortcut shortcut = null;
                if (resultCode == RESULT_OK && data != null && creator != null && container != null) {
                    Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                    Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                    Intent.ShortcutIconResource res = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                    InstallShortcut request = icon != null
                            ? InstallShortcut.createFromBitmap(intent, name, icon, null)
                            : res != null ? InstallShortcut.createFromResource(intent, name, res.packageName, res.resourceName, null) : null;
                    shortcut = request != null ? request.toLauncherItem() : null;
                }
                if (shortcut != null) {
                    shortcut.setCell(creator.getCellX(), creator.getCellY());
                    layout.placeItem(container, shortcut, null);
                } else {
                    layout.resetAll();
                    DragController.getInstance().reset();
                }
                break;
            }
            case REQUEST_BIND_POPUP_WIDGET:
                if (resultCode == RESULT_OK && layout.getPendingBadgedShortcut() != null && layout.getPendingWidget() != null) {
                    addPopupWidget(layout.getPendingBadgedShortcut(), layout.getPendingWidget());
                } else {
                    LauncherApplication.getInstance().getWidgetIdAllocator().deleteAppWidgetId(pendingAppWidgetId);
                    pendingAppWidgetId = -1;
                }
                break;
            default:
                break;
        }
    }

    /* ---------------------------------------------------------------------------------------- *
     * Desktop
     * ---------------------------------------------------------------------------------------- */

    public DesktopFragment getDesktopFragment() {
        return (DesktopFragment) getFragmentManager().findFragmentByTag(DesktopFragment.TAG);
    }

    /**
     * A drop ends in the model. LayoutManager takes the cell as row, then column.
     */
    public void handleDrop(GridPanel origin, GridPanel dropPanel, LauncherItem item, int cellX, int cellY, int action) {
        LayoutManager.getInstance().onItemDropped(origin, dropPanel, cellY, cellX, item, action);
    }

    /**
     * A double tap on the desktop locks the device when the launcher is its device admin.
     */
    public void handleDoubleTap() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.isAdminActive(new ComponentName(this, AdminReceiver.class))) {
            dpm.lockNow();
        }
    }

    public int getCellWidth() {
        DesktopFragment desktop = getDesktopFragment();
        return desktop != null ? desktop.getCellWidth() : 0;
    }

    public int getCellHeight() {
        DesktopFragment desktop = getDesktopFragment();
        return desktop != null ? desktop.getCellHeight() : 0;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public HintLayout getHintLayout() {
        DesktopFragment desktop = getDesktopFragment();
        return desktop != null ? desktop.getHintLayout() : null;
    }

    public DropBar getDropBar() {
        return dropBar;
    }

    public DragLayer getDragLayer() {
        return dragLayer;
    }

    public CloneAppManager getCloneAppManager() {
        return cloneAppManager;
    }

    public void setDragInProgress(boolean dragInProgress) {
        this.dragInProgress = dragInProgress;
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * The data agent reports with the resume's epoch that its caches are loaded; only then does
     * the model count as loaded.
     */
    public void onEventMainThread(TimestampEvent event) {
        LauncherApplication.getLauncherModel().getItemModelBuilder().onInitDone(event.timestamp);
    }

    /**
     * The desktop reports its cell size once its grid is laid out: the first start opens the
     * tutorial overlay then, as the notification's "now" does, since its pages point at cells.
     */
    public void onEventMainThread(RegionEvent event) {
        if (!LauncherPreferences.getInstance(this).isHelpOverlayShown() && !LauncherUtils.isDeviceOwner()) {
            handleTutorialExtra(new Intent().putExtra("launch_tutorial", 1));
        }
    }

    /**
     * Runs the model's posted work (panel refreshes and the like) on the main thread: at once
     * without a delay, so views hear of a change before they next lay out, else after the delay.
     */
    public void onEventMainThread(DelayedRunnableEvent event) {
        if (event.delay == 0) {
            event.runnable.run();
        } else {
            handler.postDelayed(event.runnable, event.delay);
        }
    }

    /* ---------------------------------------------------------------------------------------- *
     * Shortcuts dropped from the all-items panel
     * ---------------------------------------------------------------------------------------- */

    /**
     * A shortcut creator asks its app for the shortcut; the result is placed where it was dropped.
     */
    public void addAppShortcut(ItemBase container, AppShortcut creator) {
        LayoutManager.getInstance().setPendingShortcut(container, creator);
        startActivityForResult(creator.getIntent(), REQUEST_CREATE_SHORTCUT);
    }

    /**
     * An app's own shortcut is placed as a launcher shortcut with the same intent and shortcut.
     */
    public void addDeepShortcut(ItemBase container, DeepShortcut deepShortcut) {
        Shortcut shortcut = new Shortcut.Builder()
                .setIntent(deepShortcut.getIntent())
                .setShortcutInfo(deepShortcut.getShortcutInfo())
                .setUserSerial(deepShortcut.getUserSerial())
                .withTitle(deepShortcut.getTitle())
                .withIcon(deepShortcut.getIconOrDefault())
                .withCellX(deepShortcut.getCellX())
                .withCellY(deepShortcut.getCellY())
                .build();
        LayoutManager.getInstance().placeItem(container, shortcut, null);
    }

    /**
     * Removes a shortcut from the panel that holds it.
     */
    public void deleteShortcut(Shortcut shortcut) {
        ItemBase parent = shortcut.getParent();
        if (parent instanceof GridPanel) {
            LayoutManager.getInstance().removeItem((GridPanel) parent, shortcut, 4);
        }
    }

    /* ---------------------------------------------------------------------------------------- *
     * Widgets
     * ---------------------------------------------------------------------------------------- */

    private AppWidgetHostView createWidgetView(int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
        if (info == null) {
            return null;
        }
        return LauncherApplication.getInstance().getWidgetIdAllocator().createView(this, appWidgetId, info);
    }

    /**
     * Allocates an app widget id for the provider into pendingAppWidgetId and binds it. Returns
     * false when the launcher may not bind it without asking the user.
     */
    private boolean bindWidget(WidgetProviderItem provider) {
        AppWidgetProviderInfo info = provider.getProviderInfo();
        if (pendingAppWidgetId != -1) {
            LauncherApplication.getInstance().getWidgetIdAllocator().deleteAppWidgetId(pendingAppWidgetId);
        }
        pendingAppWidgetId = LauncherApplication.getInstance().getWidgetIdAllocator().allocateAppWidgetId();
        return AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(pendingAppWidgetId, info.getProfile(),
                info.provider, null);
    }

    /**
     * Once a widget provider is lifted for a drag, its widget is bound and its view made, so the
     * drop can fade into the live widget.
     */
    public void prepareWidgetProvider(WidgetProviderItem provider) {
        pendingWidgetItemId = provider.getId();
        if (bindWidget(provider)) {
            pendingWidgetView = createWidgetView(pendingAppWidgetId);
            setWidgetPending(pendingWidgetView != null);
        }
    }

    public long getPendingWidgetId() {
        return pendingWidgetItemId;
    }

    public AppWidgetHostView getPendingWidgetView() {
        return pendingWidgetView;
    }

    public void setWidgetPending(boolean pending) {
        widgetPending = pending;
        if (!pending) {
            pendingWidgetItemId = -1;
        }
    }

    /**
     * A widget provider dropped on a panel becomes a widget there. Without a bound widget the user
     * is asked to allow the binding first.
     */
    public void addWidget(ItemBase container, WidgetProviderItem provider) {
        if (!widgetPending && pendingAppWidgetId == -1 && bindWidget(provider)) {
            pendingWidgetView = createWidgetView(pendingAppWidgetId);
            widgetPending = pendingWidgetView != null;
        }
        if (widgetPending) {
            placeWidget(container, provider);
            return;
        }
        LayoutManager.getInstance().setPendingWidget(container, provider);
        askToBind(provider, REQUEST_BIND_WIDGET);
    }

    /** Asks the system to let the launcher bind the pending app widget id to the provider. */
    private void askToBind(WidgetProviderItem provider, int requestCode) {
        AppWidgetProviderInfo info = provider.getProviderInfo();
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingAppWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.getProfile());
        startActivityForResult(intent, requestCode);
    }

    private void placeWidget(ItemBase container, WidgetProviderItem provider) {
        WidgetItem widget = new WidgetItem.WidgetItemBuilder(pendingAppWidgetId, provider.getProviderInfo().provider)
                .withCellX(provider.getCellX())
                .withCellY(provider.getCellY())
                .withSpanX(provider.getSpanX())
                .withSpanY(provider.getSpanY())
                .build();
        widget.setHostView(pendingWidgetView);
        pendingAppWidgetId = -1;
        pendingWidgetView = null;
        widgetPending = false;
        LayoutManager.getInstance().placeItem(container, widget, null);
    }

    /**
     * Makes the host view of a widget of the model and sets it on the widget.
     */
    public AppWidgetHostView createHostView(WidgetItem widget) {
        AppWidgetHostView view = createWidgetView(widget.getAppWidgetId());
        widget.setHostView(view);
        return view;
    }

    /**
     * Takes the widget's host view out of its parent and off the widget.
     */
    public void releaseHostView(WidgetItem widget) {
        AppWidgetHostView view = widget.getHostView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        widget.clearHostView();
    }

    /**
     * A widget leaving the model (removed, or its app gone) gives back its app widget id and its
     * view.
     */
    public void removeWidget(WidgetItem widget) {
        LauncherApplication.getInstance().getWidgetIdAllocator().deleteAppWidgetId(widget.getAppWidgetId());
        releaseHostView(widget);
    }

    /**
     * A fling on a shortcut shows the widget chosen for it in a popup, or lets the user choose one
     * of its app's widgets. Returns false when the app has no widgets.
     */
    public boolean openWidgetPopup(Shortcut shortcut) {
        DesktopFragment desktop = getDesktopFragment();
        GridPanel popupPanel = LayoutManager.getInstance().getWidgetsPopupPanel();
        if (desktop == null || popupPanel == null) {
            return false;
        }
        if (shortcut.getPopupWidgetId() != 0) {
            for (LauncherItem item : popupPanel) {
                if (item.getItemType() == 5 && ((WidgetItem) item).getAppWidgetId() == shortcut.getPopupWidgetId()) {
                    desktop.showWidgetPopup(shortcut, (WidgetItem) item);
                    return true;
                }
            }
        }
        if (shortcut.getIntent() == null || shortcut.getIntent().getComponent() == null) {
            return false;
        }
        String packageName = shortcut.getIntent().getComponent().getPackageName();
        for (LauncherItem item : LayoutManager.getInstance().getAllWidgetsPanel()) {
            ComponentName provider = ((WidgetProviderItem) item).getProviderInfo().provider;
            if (provider.getPackageName().equals(packageName)) {
                LauncherUtils.commitFragment(getFragmentManager(), WidgetSelectFragment.newInstance(shortcut.getId()),
                        WidgetSelectFragment.TAG, R.id.popup_container);
                return true;
            }
        }
        return false;
    }

    /**
     * The widget chosen for a shortcut goes into the widget popup panel under a new app widget
     * id, which the shortcut keeps as its popup widget id; then the popup opens. Without a bound
     * widget the user is asked to allow the binding first.
     */
    public void bindWidgetToShortcut(Shortcut shortcut, WidgetProviderItem provider) {
        if (bindWidget(provider)) {
            addPopupWidget(shortcut, provider);
            return;
        }
        LayoutManager.getInstance().setPendingBadgedShortcut(shortcut);
        LayoutManager.getInstance().setPendingWidget(LayoutManager.getInstance().getWidgetsPopupPanel(), provider);
        askToBind(provider, REQUEST_BIND_POPUP_WIDGET);
    }

    private void addPopupWidget(Shortcut shortcut, WidgetProviderItem provider) {
        int appWidgetId = pendingAppWidgetId;
        pendingAppWidgetId = -1;
        WidgetItem widget = new WidgetItem.WidgetItemBuilder(appWidgetId, provider.getProviderInfo().provider)
                .withSpanX(provider.getSpanX())
                .withSpanY(provider.getSpanY())
                .build();
        shortcut.setPopupWidgetId(appWidgetId);
        ItemModelEditor editor = LayoutManager.getInstance().createEditor();
        editor.placeItem(widget, LayoutManager.getInstance().getWidgetsPopupPanel());
        editor.updateItem(shortcut);
        editor.commit();
        openWidgetPopup(shortcut);
    }

    /**
     * Letter keys go to KeyEventHandler, as in KeyboardShortcutsSettingsActivity: a handled long
     * press vibrates and marks the press, so its key-up is not also taken as a short press.
     */
    private boolean isKeyRepeat = false;

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean handled = com.garrobex.shortcuts.support.KeyEventHandler.handleKeyDown(keyCode, event);
        isKeyRepeat = event.getRepeatCount() != 0;
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, android.view.KeyEvent event) {
        boolean handled = com.garrobex.shortcuts.support.KeyEventHandler.handleKeyLongPress(keyCode, event,
                new com.garrobex.common.LongPressListener(this));
        if (handled) {
            isKeyRepeat = true;
            com.garrobex.shortcuts.util.ShortcutIntents.vibrate(getApplicationContext(), 100);
        }
        return handled || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        boolean handled = com.garrobex.shortcuts.support.KeyEventHandler.handleKeyUp(keyCode, event,
                new com.garrobex.common.LongPressListener(this), isKeyRepeat);
        isKeyRepeat = false;
        return handled || super.onKeyUp(keyCode, event);
    }
}
