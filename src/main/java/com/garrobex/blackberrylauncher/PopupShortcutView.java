package com.garrobex.blackberrylauncher;

import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.viewable.ShortcutAdapter;

/**
 * The app shortcuts section of the shortcut popup: the quick actions the all-items panel lists
 * for the shortcut's app, in a grid. While it is in a window it reports changes of the quick
 * actions to the presenter's sort callback, and once on arrival, so the popup is laid out.
 */
public class PopupShortcutView extends FrameLayout {

    public Shortcut shortcut;

    public int shortcutWidth;

    public int shortcutHeight;

    /**
     * Columns the grid uses; 0 when there are no shortcuts.
     */
    public int shortcutColumns;

    public final RecyclerView contentSource;

    public ShortcutAdapter dataSource;

    private LayoutPresenter presenter;

    private final Completable changeListener = new Completable() {
        @Override
        public void onComplete() {
            notifyShortcutsChanged();
        }
    };

    public PopupShortcutView(Context context) {
        this(context, null);
    }

    public PopupShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentSource = new RecyclerView(context);
        contentSource.setLayoutManager(new GridLayoutManager(context, 1));
        contentSource.setNestedScrollingEnabled(false);
        addView(contentSource, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void notifyShortcutsChanged() {
        if (presenter != null && presenter.getSortCallback() != null) {
            presenter.getSortCallback().onShortcutsChanged();
        }
    }

    /**
     * Fills the grid with the quick actions whose intent belongs to the component's package
     * (group headers left out). A null component gives no shortcuts. The callback is the one the
     * presenter reports to; the presenter's click listener goes on the items.
     *
     * @return the number of shortcuts shown
     */
    public int loadShortcuts(ComponentName component, LayoutPresenter.ContentCallback callback,
                             LayoutPresenter presenter) {
        this.presenter = presenter;
        presenter.setContentCallback(callback);

        final GridPanel shortcuts = new GridPanel.Builder().build();
        final GridPanel quickActions = LayoutManager.getInstance().getAllQuickActionsPanel();
        if (component != null && quickActions != null) {
            for (LauncherItem item : quickActions) {
                if (item.getItemType() != 996 && item instanceof Shortcut
                        && component.getPackageName().equals(((Shortcut) item).getPackageName())) {
                    shortcuts.addViewable(item);
                }
            }
        }

        if (dataSource != null) {
            dataSource.unregisterObserver();
        }
        dataSource = new ShortcutAdapter(shortcuts, null, presenter.getObserver());

        final int count = shortcuts.getChildCount();
        final int maxColumns = getResources().getInteger(R.integer.config_number_of_desktop_columns);
        shortcutColumns = Math.min(count, maxColumns);
        ((GridLayoutManager) contentSource.getLayoutManager()).setSpanCount(Math.max(1, shortcutColumns));
        contentSource.setAdapter(dataSource);
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return count;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final GridPanel quickActions = LayoutManager.getInstance().getAllQuickActionsPanel();
        if (quickActions != null) {
            quickActions.addListener(changeListener);
        }
        // The popup waits for this first report to lay itself out.
        post(new Runnable() {
            @Override
            public void run() {
                if (isAttachedToWindow()) {
                    notifyShortcutsChanged();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        final GridPanel quickActions = LayoutManager.getInstance().getAllQuickActionsPanel();
        if (quickActions != null) {
            quickActions.removeListener(changeListener);
        }
        if (dataSource != null) {
            dataSource.unregisterObserver();
        }
        super.onDetachedFromWindow();
    }
}
