/*
 * Collects shortcuts from the desktop, the dock and their folders that are not visible and have no
 * shortcut id, but only while the widget popup preference is on. It shows one row per distinct
 * launch component, or a single empty-state row when there are none. loadWidgets scans the
 * LayoutManager model and fills widgets and componentNames together, leaving both null when
 * nothing qualifies. getItemCount and getItemViewType read componentNames to choose between widget
 * rows and the empty row. Binding shows the first shortcut of a row's component and sends its
 * clicks to the WidgetClickListener.
 */
package com.garrobex.blackberrylauncher;

import android.content.ComponentName;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.items.FolderItem;
import com.garrobex.blackberrylauncher.items.GridPanel;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.model.LayoutManager;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores and manages a list of widgets.
 */
public class WidgetListAdapter extends RecyclerView.Adapter {
    private WidgetClickListener clickListener;
    /**
     * Every matching shortcut, possibly several per component; null whenever componentNames is
     * null.
     */
    private ArrayList<Shortcut> widgets;
    private LauncherPreferences dataStore;
    private Context context;
    /**
     * The distinct components from widgets, one per row; null means the empty row is shown. Their
     * order comes from a HashSet, so it is unspecified.
     */
    private ComponentName[] componentNames;

    public WidgetListAdapter(Context context, WidgetClickListener listener) {
        super();
        clickListener = listener;
        this.context = context;
        dataStore = LauncherPreferences.getInstance(context);
        // Data is loaded in the constructor, so the LayoutManager model must already be populated
        // when the adapter is built.
        loadWidgets();
    }

    @Override
    public int getItemCount() {
        // A null array still yields one row, the empty view.
        return componentNames == null ? 1 : componentNames.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: componentNames of length 1 gives count 1 and type 1; null gives count 1 and
        // type 2; a length of 3 gives type 1 at every position.
        if (getItemCount() == 1)  {
            // just a single item, could be single widget or calendar
            if (componentNames != null && componentNames.length == 1) {
                // only one widget
                return 1;
            } else {
                // no widget
                return 2;
            }
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWidgetViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindWidget((WidgetViewHolder) holder, position);
    }

    public void bindWidget(WidgetViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            // Every entry of componentNames came from some shortcut in widgets, so the lookup is
            // non-empty; it is null only if the data was cleared, which is logged and left
            // unbound.
            Shortcut[] widgets = findWidgetsFor(componentNames[position]);
            if (widgets == null) {
                Logger.errorMessage("Unexpected result encountered.");
                return;
            }
            Shortcut shortcut = widgets[0];
            holder.widgetLabel.setText(shortcut.getTitle());
            holder.widgetIcon.setImageDrawable(shortcut.getIconOrDefault());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // shortcut is captured per bind, so a recycled holder's listener is replaced
                    // with the current row's shortcut.
                    clickListener.onWidgetClick(shortcut);
                }
            });
        } else if (getItemViewType(position) == 2) {
            if (componentNames != null && componentNames.length == 1) {
                // just one widget
                Shortcut[] widgets = findWidgetsFor(componentNames[position]);
                if (widgets == null) {
                    Logger.errorMessage("Unexpected result encountered.");
                    return;
                }
                Shortcut shortcut = widgets[0];
                holder.widgetLabel.setText(shortcut.getTitle());
                holder.widgetIcon.setImageDrawable(shortcut.getIconOrDefault());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onWidgetClick(shortcut);
                    }
                });
            } else {
                // no widgets
                holder.calendarImage.setImageDrawable(IconUtils.createDisabledIcon(context.getDrawable(R.drawable.calendar_overlay)));
            }
        }
    }

    public void setAvailable(boolean available) {
        // Clearing both fields switches the list to the single empty row, and reloading rebuilds
        // them; either way every row is rebound.
        if (!available) {
            widgets = null;
            componentNames = null;
        } else {
            loadWidgets();
        }
        notifyDataSetChanged();
    }

    public Shortcut[] findWidgetsFor(ComponentName componentName) {
        // Returns every shortcut whose intent component equals the argument, or an empty array if
        // none match; shortcuts without an intent are skipped, and null comes back when the
        // argument or the data is null.
        List<Shortcut> widgetList = new ArrayList<>();
        if (componentName != null && widgets != null) {
            for (Shortcut shortcut : widgets) {
                if (shortcut.getIntent() != null && shortcut.getIntent().getComponent().equals(componentName)) {
                    widgetList.add(shortcut);
                }
            }
            return widgetList.toArray(new Shortcut[0]);
        } else {
            return null;
        }
    }

    public WidgetViewHolder createWidgetViewHolder(ViewGroup parent, int viewItemType) {
        View layoutView = null;
        // Type 1 inflates the widget row; type 2 without data inflates the empty layout and also
        // binds calendarImage, which the holder's constructor leaves null.
        if (viewItemType == 1) {
            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.disabled_widget_view, parent, false);
        } else if (viewItemType == 2) {
            if (componentNames == null) {
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_emptylist_popup, parent, false);
                WidgetViewHolder holder = new WidgetViewHolder(layoutView);
                holder.calendarImage = (ImageView) layoutView.findViewById(R.id.calendar_image);
                return holder;
            } else {
                layoutView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.disabled_widget_view, parent, false);
            }
        }
        return new WidgetViewHolder(layoutView);
    }

    public ArrayList<Shortcut> loadWidgets() {
        // Both collections start fresh on each call so results never mix with a previous scan; the
        // set keeps each component once.
        widgets = new ArrayList<>();
        Set<ComponentName> set = new HashSet<>();
        // Visits every desktop panel cell and, for folders (item type 4), every item of every
        // folder panel; item type 0 is handled as a Shortcut.
        if (LayoutManager.getInstance().getDesktop().getChildCount() > 0) {
            for (GridPanel panel : LayoutManager.getInstance().getDesktop()) {
                for (int j = 0; j < panel.getChildCount(); j++) {
                    if (panel.getViewable(j) != null) {
                        LauncherItem viewable = panel.getViewable(j);
                        if (viewable.getItemType() == 0) {
                            Shortcut shortcut = (Shortcut) viewable;
                            // A shortcut qualifies only while the preference is on, it is not
                            // visible and it has no shortcut id; its intent must then be non-null,
                            // since its component is read.
                            if (dataStore.isWidgetPopupEnabled() && !shortcut.isVisible() && shortcut.getShortcutId() == null) {
                                widgets.add(shortcut);
                                set.add(shortcut.getIntent().getComponent());
                            }
                        } else if (viewable.getItemType() == 4) {
                            FolderItem folderItem = (FolderItem) viewable;
                            for (GridPanel folderPanel : folderItem.getContents()) {
                                for (LauncherItem launcherItem : folderPanel) {
                                    if (launcherItem.getItemType() == 0) {
                                        Shortcut shortcut = (Shortcut) launcherItem;
                                        if (dataStore.isWidgetPopupEnabled() && !shortcut.isVisible() && shortcut.getShortcutId() == null) {
                                            widgets.add(shortcut);
                                            set.add(shortcut.getIntent().getComponent());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The dock is walked by panel index with the same folder handling and the same qualifying
        // rule.
        for (int j = 0; j < LayoutManager.getInstance().getDock().getChildCount(); j++) {
            GridPanel panel = LayoutManager.getInstance().getDock().getPanel(j);
            for (int i = 0; i < panel.getChildCount(); i++) {
                if (panel.getViewable(i) != null) {
                    LauncherItem viewable = panel.getViewable(i);
                    if (viewable.getItemType() == 0) {
                        Shortcut shortcut = (Shortcut) viewable;
                        if (dataStore.isWidgetPopupEnabled() && !shortcut.isVisible() && shortcut.getShortcutId() == null) {
                            widgets.add(shortcut);
                            set.add(shortcut.getIntent().getComponent());
                        }
                    } else if (viewable.getItemType() == 4) {
                        FolderItem folderItem = (FolderItem) viewable;
                        for (GridPanel folderPanel : folderItem.getContents()) {
                            for (LauncherItem launcherItem : folderPanel) {
                                if (launcherItem.getItemType() == 0) {
                                    Shortcut shortcut = (Shortcut) launcherItem;
                                    if (dataStore.isWidgetPopupEnabled() && !shortcut.isVisible() && shortcut.getShortcutId() == null) {
                                        widgets.add(shortcut);
                                        set.add(shortcut.getIntent().getComponent());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // An empty scan sets both fields to null so the adapter shows the empty row.
        if (widgets.size() == 0) {
            // display empty view
            widgets = null;
            componentNames = null;
        } else {
            // Example: three qualifying shortcuts sharing two components give widgets of size 3
            // and two rows.
            componentNames = set.toArray(new ComponentName[0]);
        }

        return widgets;
    }

    public interface WidgetClickListener {
        public void onWidgetClick(Shortcut shortcut);
    }

    /**
     * Holds the view created for each widget.
     */
    public static class WidgetViewHolder extends RecyclerView.ViewHolder {
        /**
         * Not final: set only for the empty-state layout and null otherwise.
         */
        public ImageView calendarImage;
        public final ImageView widgetIcon;
        public final TextView widgetLabel;

        public WidgetViewHolder(View itemView) {
            super(itemView);
            // Looked up by id; both stay null in the empty layout, which binding does not touch.
            widgetIcon = (ImageView) itemView.findViewById(R.id.disabled_widget_icon);
            widgetLabel = (TextView) itemView.findViewById(R.id.disabled_widget_label);
        }
    }

}
