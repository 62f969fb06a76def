/*
 * Creates and fills RecyclerView view holders for launcher items. createViewHolder maps a numeric
 * view type to a layout and a holder class. bindViewHolder then dispatches on the holder's class
 * to small bind methods, each of which fills one capability interface (title, count, badge, icon,
 * description), so those methods never need the concrete holder type. When an icon is not ready,
 * bindIcon shows a default or loading drawable and starts an IconLoadTask. The holder-to-task map
 * iconLoads lets only the newest task for a holder apply its badged icon on the main thread.
 * Shortcut holders also run hover and press animations that add a folder background and an icon
 * copy over the item, and a shared listener removes them when a hide or press animation ends.
 */
package com.garrobex.blackberrylauncher.viewable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.blackberrylauncher.LauncherUtils;
import com.garrobex.blackberrylauncher.R;
import com.garrobex.blackberrylauncher.data.GridSize;
import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.colorfilter.IconManager;
import com.garrobex.blackberrylauncher.items.LauncherItem;
import com.garrobex.blackberrylauncher.items.Shortcut;
import com.garrobex.blackberrylauncher.items.ShortcutItem;
import com.garrobex.blackberrylauncher.items.WidgetProviderItem;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The base builder for the view holders used by a
 * {@link android.support.v7.widget.RecyclerView.Adapter}. It creates a {@link ViewableHolder} for each
 * supported view type and binds item data to its subviews.
 */
public class ViewableAdapter {
    /**
     * Line count passed to bindTitleLines for every title; zero or less leaves the layout's own
     * line settings in place.
     */
    int textLines;
    /**
     * Passed as showLabel by bindViewHolder; when false, bindTitle sets a null title so the icon
     * shows without text.
     */
    boolean labelsVisible;

    private final Resources resources;
    private final LauncherPreferences dataModel;
    /**
     * Unscaled icon size in pixels; each use multiplies it by the grid scale from dataModel.
     */
    private final int iconSize;
    /**
     * Most recent IconLoadTask per holder. bindIcon removes a holder's entry before binding, so a
     * task started by an earlier bind fails the identity check in applyIcon and cannot overwrite
     * the new icon. Keys are weak, so holders that are collected drop out without explicit
     * cleanup.
     */
    private final Map<IconHolder, IconLoadTask> iconLoads = new WeakHashMap<IconHolder, IconLoadTask>();

    /**
     * Create a viewableAdapter that renders with labels by default
     */
    public ViewableAdapter() {
        // Delegates with labels turned on.
        this(true);
    }

    /**
     * Create a viewableAdapter that renders with an optional label
     *
     * @param labels Whether or not to display labels with the icon
     */
    public ViewableAdapter(boolean labels) {
        labelsVisible = labels;

        // Context and resources come from the application singleton, so an adapter can be built
        // without passing a context in.
        dataModel = LauncherPreferences.getInstance(LauncherApplication.getContext());
        resources = LauncherApplication.getContext().getResources();
        iconSize = resources.getDimensionPixelSize(R.dimen.shortcut_icon_size);

        // Zero means bindTitleLines does not touch min or max lines until setTextLines gives a
        // positive count.
        textLines = 0;
    }

    /**
     * Get the base layout used for viewables
     *
     * @return The layout created in XML
     */
    public int getBaseLayout() {
        return R.layout.viewable;
    }

    /**
     * Create a viewHolder instance to be used by a {@link android.support.v7.widget.RecyclerView.Adapter}
     *
     * @param convertView A view available for reuse, or null if a new instance is required
     * @param parent The parent viewGroup associated with the viewHolder
     * @param viewType The type of view required
     *
     * @return A viewHolder instance to use with the Adapter, or null for an unknown view type
     */
    public ViewableHolder createViewHolder(View convertView, ViewGroup parent, int viewType) {
        // An inflater is only built when a view must be inflated; when convertView is given it
        // stays null, and each branch inflates only in that case.
        LayoutInflater inflater = (convertView == null) ? LayoutInflater.from(parent.getContext()) : null;
        ViewableHolder viewHolder = null;
        // Types 995 and 997 share the icon layout and ShortcutHolder; type 0 uses the shortcut
        // layout with the same class; type 4 uses the base layout with HoverShortcutHolder; 999
        // and 998 each have their own layout.
        switch (viewType) {
            case 999:
                if (convertView == null) {
                    convertView = inflater.inflate(getDesktopLayout(), parent, false);
                }

                viewHolder = new DesktopShortcutHolder(convertView);
                break;
            case 995:
            case 997:
                if (convertView == null) {
                    convertView = inflater.inflate(getIconLayout(), parent, false);
                }

                viewHolder = new ShortcutHolder(convertView);
                break;
            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(getShortcutLayout(), parent, false);
                }

                viewHolder = new ShortcutHolder(convertView);
                break;
            case 4:
                if (convertView == null) {
                    convertView = inflater.inflate(getBaseLayout(), parent, false);
                }

                viewHolder = new HoverShortcutHolder(convertView);
                break;
            case 5:
                // Type 5 never inflates; the given convertView is wrapped as is, so callers must
                // pass a view for this type.
                viewHolder = new PlaceholderHolder(convertView);
                break;
            case 996:
                if (convertView == null) {
                    convertView = inflater.inflate(getGroupLayout(), parent, false);
                }

                viewHolder = new ItemGroupHolder(convertView);
                break;
            case 998:
                if (convertView == null) {
                    convertView = inflater.inflate(getWidgetPreviewLayout(), parent, false);
                }

                viewHolder = new WidgetPreviewHolder(convertView);
                break;
            default:
                // Unknown types only log; the method then returns null.
                Logger.errorMessage("Binding an unknown Viewable type. Care to add it to the createViewHolder() method?");
        }

        return viewHolder;
    }

    /**
     * Set the number of text lines this viewable label will display
     *
     * @param lines The number of lines to use for viewable labels
     */
    public void setTextLines(int lines) {
        textLines = lines;
    }

    /**
     * Bind data
     *
     * @param viewHolder The {@link ViewableHolder} to use for data binding
     * @param item       The item to bind to the viewHolder
     */
    public void bindViewHolder(final ViewableHolder viewHolder, final LauncherItem item) {
        // ShortcutHolder is tested first, which also catches HoverShortcutHolder and
        // DesktopShortcutHolder because both extend it.
        if (viewHolder instanceof ShortcutHolder) {
            bindShortcut((ShortcutHolder)viewHolder, item, labelsVisible);
        } else if (viewHolder instanceof WidgetPreviewHolder) {
            bindWidgetPreview((WidgetPreviewHolder)viewHolder, item, labelsVisible);
        } else if (viewHolder instanceof ItemGroupHolder) {
            bindGroupHeader((ItemGroupHolder) viewHolder, item);
        } else if (viewHolder instanceof PlaceholderHolder) {
            bindPlaceholder((PlaceholderHolder) viewHolder, item);
        } else {
            Logger.errorMessage("We got an unknown " + ViewableHolder.class.getSimpleName() + ". Did anyone forget to add their new class to the bindViewHolder() method?");
        }
    }

    /**
     * Only ShortcutItem items change the header; for other items the holder keeps whatever a
     * previous bind set.
     */
    public void bindGroupHeader(ItemGroupHolder holder, LauncherItem item) {
        if(item instanceof ShortcutItem) {
            ShortcutItem sItem = ((ShortcutItem) item);
            //If this group header is a separator show the divider in place of the text, otherwise show text
            if(sItem.isSeparator()) {
                holder.getDividerView().setVisibility(View.VISIBLE);
                holder.getDescriptionView().setVisibility(View.GONE);
                // Text is cleared as well as hidden, so a recycled header that later turns into a
                // separator keeps no stale title.
                holder.getDescriptionView().setText(null);
            } else {
                holder.getDividerView().setVisibility(View.GONE);
                holder.getDescriptionView().setVisibility(View.VISIBLE);
                holder.getDescriptionView().setText(sItem.getTitle());
            }
        }
    }

    /**
     * Empty hook called last by bindShortcut; a subclass can override it to mark items.
     */
    public void bindItemMarker(ItemMarker viewHolder, LauncherItem item) {

    }

    /**
     * Binds the content description of the view.
     */
    public void bindContentDescription(ItemViewHolder viewHolder, LauncherItem item) {
        // A null description leaves the view's earlier content description, which on a recycled
        // view belongs to a previous item.
        String description = LauncherUtils.getItemDescription(item);
        if (description != null) {
            viewHolder.getItemView().setContentDescription(description);
        }
    }

    /**
     * Bind a text description to the viewHolder
     *
     * @param viewHolder The {@link ViewableHolder} to use for data binding
     * @param item       The item to bind to the viewHolder
     */
    public void bindDescription(DescriptionHolder viewHolder, LauncherItem item) {
        // Only item types 998 and 0 set text; other types leave the description unchanged. For
        // type 0 the format string always gets 1 and 1 as its two arguments.
        if (item.getItemType() == 998) {
            viewHolder.getDescriptionView().setText(((WidgetProviderItem)item).getSizeDescription());
        } else if(item.getItemType() == 0) {
            viewHolder.getDescriptionView().setText(String.format(resources.getString(R.string.description), 1, 1));
        }
    }

    /**
     * Binds the icon image
     *
     * @param viewHolder The {@link ViewableHolder} to use for data binding
     * @param item       The item to bind to the viewHolder
     */
    public void bindIcon(IconHolder viewHolder, LauncherItem item) {
        // Type 998 items get their preview through the widget preview loader. Every other item
        // gets a drawable, sized to the grid scale, set straight on the holder.
        Drawable icon = null;
        int type = item.getItemType();
        // Dropping the entry first stops any in-flight task for this holder from applying its
        // result, because applyIcon checks that it is still the mapped task.
        iconLoads.remove(viewHolder);

        if (type == 998) {
            // The preview loader is handed the holder itself; this branch sets no drawable here
            // and skips the sizing below.
            LauncherApplication.getInstance().getWidgetPreviewLoader().loadBitmap(((WidgetProviderItem)item).getPreview(), viewHolder);
        } else {
            boolean queueForIconLoading = false;
            // Only types 997 and 995 ask getIconOrNull to queue and start the background badging
            // task.
            if (type == 997 || type == 995) {
                queueForIconLoading = true;
            }

            icon = item.getIconOrNull(queueForIconLoading);
            if (icon == null) {
                if (queueForIconLoading) {
                    // The default icon is shown at once, and the badged version replaces it when
                    // the task finishes.
                    icon = item.getDefaultIcon();

                    //queue up an icon load to badge the icon
                    IconLoadTask iconLoadTask = new IconLoadTask(viewHolder, item);
                    // The task is registered before execute, so it is already the mapped task for
                    // this holder when onPostExecute runs.
                    iconLoads.put(viewHolder, iconLoadTask);
                    iconLoadTask.execute();
                }

                if (icon == null) {
                    // Falls back to the loading drawable when no default icon exists or the type
                    // is not queued.
                    icon = resources.getDrawable(R.drawable.icon_loading);
                }
            }

            if (icon != null) {
                GridSize gridSize = dataModel.getIconLayout();
                float scale = gridSize.getScale();
                // For example, iconSize 48 and grid scale 1.25 give 60 px bounds; the int cast
                // truncates any fraction.
                int newIconSize = (int) (iconSize * scale);
                icon.setBounds(0, 0, newIconSize, newIconSize);

                if (viewHolder instanceof BadgeHolder) {
                    // Make sure the top of the badge is aligned with the bottom of the icon
                    // by adding a margin to the top.
                    ImageView badgeView = ((BadgeHolder) viewHolder).getBadgeView();
                    RelativeLayout.LayoutParams badgeViewLayoutParams = (RelativeLayout.LayoutParams) badgeView.getLayoutParams();
                    // The badge's top margin equals the scaled icon size, so it follows the icon
                    // as the grid scale changes.
                    badgeViewLayoutParams.topMargin = newIconSize;
                    badgeView.setLayoutParams(badgeViewLayoutParams);
                }

                // while not all viewable types will have the icon_background view, it is
                // safe to do this, as the call to findViewById will return a null when
                // the view is not there.
                View iconBk = ((RecyclerView.ViewHolder) viewHolder).itemView.findViewById(R.id.icon_background);
                // Spark resizing runs only when the layout has the icon background and the holder
                // exposes a spark.
                if (iconBk != null && viewHolder instanceof SparkCountHolder) {
                    // We need to scale the notification spark and its position so that it appears
                    // proportional to the scaled icon size.
                    RelativeLayout.LayoutParams backgroundLayoutParams = (RelativeLayout.LayoutParams) iconBk.getLayoutParams();
                    ImageView sparkView = ((SparkCountHolder) viewHolder).getSparkView();
                    RelativeLayout.LayoutParams sparkLayoutParams = (RelativeLayout.LayoutParams) sparkView.getLayoutParams();
                    // iconSize / 3 is integer division done before scaling: iconSize 48 and scale
                    // 1.5 give 16 * 1.5 = 24 px, and height is set equal for a square spark.
                    sparkLayoutParams.width = (int) ((iconSize / 3) * gridSize.getScale());
                    sparkLayoutParams.height = sparkLayoutParams.width;

                    // Position the spark over the icon, no matter the size of the icon,
                    // by pushing it to the right.
                    sparkLayoutParams.setMarginStart((backgroundLayoutParams.leftMargin / 2) + backgroundLayoutParams.width / 4);
                    sparkView.setLayoutParams(sparkLayoutParams);
                }
            }

            // The drawable is set even while a badging task is pending; applyIcon replaces it
            // later if the holder is still bound to that task.
            viewHolder.setIconDrawable(icon);
        }
    }

    /**
     * Bind the notification spark and count to the viewHolder
     *
     * @param viewHolder The {@link ViewableHolder} to use for data binding
     * @param item       The item to bind to the viewHolder
     */
    public void bindCount(SparkCountHolder viewHolder, LauncherItem item) {
        // The old count is read back from the count view's current text, so it is whatever this
        // holder showed last. Empty text gives 0, negative values clamp to 0, and unparsable text
        // is logged and also treated as 0.
        int count = 0;
        try {
            if (viewHolder.getCountView().length() != 0) {
                count = Math.max(0, Integer.parseInt(viewHolder.getCountView().getText().toString()));
            }
        } catch (NumberFormatException e) {
            Logger.traceWithThrowable("viewHolder.getCount() could not be parsed", e);
        }

        // The new count is taken from item.getPage(). A positive value shows the spark and count;
        // zero or less hides both and clears the text, so the next bind reads an old count of 0.
        int newCount = item.getPage();
        if (newCount > 0) {
            // pulseIcon receives both counts and makes the spark visible before the count text is
            // changed.
            pulseIcon(viewHolder, item, newCount, count);
            viewHolder.getCountView().setText(String.valueOf(newCount));
            viewHolder.getCountView().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getSparkView().setVisibility(View.GONE);
            viewHolder.getCountView().setVisibility(View.GONE);
            viewHolder.getCountView().setText(null);
        }
    }

    /**
     * Bind a title to the viewHolder
     *
     * @param viewHolder The associated {@link ViewableHolder}
     * @param item       The item to bind to the viewHolder
     */
    public void bindTitle(TitleHolder viewHolder, LauncherItem item, boolean showLabel) {
        // A hidden label gives a null title; a shown label with a null item gives an empty string.
        String title = null;
        if (showLabel) {
            title = (item != null) ? item.getTitle() : "";
        }

        viewHolder.getTitleView().setText(title);
    }

    /**
     * Bind a title with the appropriate text and line count
     *
     * @param viewHolder The associated {@link ViewableHolder}
     * @param item       The item to bind to the viewHolder
     * @param showLabel  Whether or not to display the label
     */
    public void bindTitleLines(TitleHolder viewHolder, LauncherItem item, boolean showLabel, int maxLines) {
        // Get the title
        bindTitle(viewHolder, item, showLabel);

        // Default values
        if (maxLines <= 0) {
            // With no positive line count, the view keeps its existing min and max lines, which on
            // a recycled view come from an earlier bind.
            return;
        }

        // Apply line count
        viewHolder.getTitleView().setMinLines(maxLines);
        viewHolder.getTitleView().setMaxLines(maxLines);
    }

    /**
     * Empty hook used by bindPlaceholder; a subclass can override it.
     */
    public void bindBounds(BoundsMarker viewHolder, LauncherItem item) {

    }

    /**
     * Bind the badge marker to the viewHolder
     *
     * @param viewHolder The associated {@link ViewableHolder}
     * @param item       The item to bind to the viewHolder
     */
    public void bindBadge(BadgeHolder viewHolder, LauncherItem item) {
        // Only type 0 items touch the badge, and the cast assumes they are Shortcut instances. The
        // badge shows only when widget popups are enabled and the shortcut reports itself
        // available; other types keep their previous visibility.
        if (item.getItemType() == 0) {
            if (dataModel.isWidgetPopupEnabled() && ((Shortcut)item).isAvailable()) {
                viewHolder.getBadgeView().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getBadgeView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a shortcut item to a viewHolder
     */
    public void bindShortcut(ShortcutHolder viewHolder, LauncherItem item, boolean showLabel){
        // Title, count, badge, content description, icon and marker are bound in that order.
        // bindIcon also sets the badge's top margin, whatever visibility bindBadge chose.
        bindTitleLines(viewHolder, item, showLabel, textLines);
        bindCount(viewHolder, item);
        bindBadge(viewHolder, item);
        bindContentDescription(viewHolder, item);
        bindIcon(viewHolder, item);
        bindItemMarker(viewHolder, item);
    }

    /**
     * Binds a widget preview to a viewHolder
     *
     * @param viewHolder The viewHolder to bind
     * @param item       Data to bind to the viewable
     */
    public void bindWidgetPreview(WidgetPreviewHolder viewHolder, LauncherItem item, boolean showLabel) {
        // Widget previews bind title, size description and icon; type 998 items take the preview
        // loader path in bindIcon.
        bindTitleLines(viewHolder, item, showLabel, textLines);
        bindDescription(viewHolder, item);
        bindIcon(viewHolder, item);
    }

    /**
     * Placeholders only receive the bounds hook.
     */
    public void bindPlaceholder(PlaceholderHolder viewHolder, LauncherItem item) {
        bindBounds(viewHolder, item);
    }


    /**
     * Animate the spark to provide feedback when the notification count changes
     *
     * @param viewHolder The viewHolder that is being changed
     * @param item       The item that represents this viewable
     * @param countNew   The new count of notifications.
     * @param countOld   The old count of notifications, this is used to avoid animating a notification
     *                   that did not change the count
     */
    private void pulseIcon(SparkCountHolder viewHolder, LauncherItem item, int countNew, int countOld) {
        // make sure it's visible
        viewHolder.getSparkView().setVisibility(View.VISIBLE);

        // Pulses only for pinned items whose count changed: old 3 and new 3 do nothing, while old
        // 0 and new 2 grow the spark to 1.5x and then shrink it back to 1.0x with default animator
        // durations.
        if (item.isPinned() && !(countOld == countNew)) {
            AnimatorSet growLeft = new AnimatorSet();
            growLeft.play(ObjectAnimator.ofFloat(viewHolder.getSparkView(), "scaleX", 1.5f))
                   .with(ObjectAnimator.ofFloat(viewHolder.getSparkView(), "scaleY", 1.5f));

            AnimatorSet shrinkRight = new AnimatorSet();
            shrinkRight.play(ObjectAnimator.ofFloat(viewHolder.getSparkView(), "scaleY", 1.0f))
                       .with(ObjectAnimator.ofFloat(viewHolder.getSparkView(), "scaleX", 1.0f));

            AnimatorSet anim = new AnimatorSet();
            // before() chains the two sets, so the shrink starts only after the grow ends.
            anim.play(growLeft).before(shrinkRight);
            anim.start();
        }
    }

    /**
     * Set whether or not labels will be rendered
     *
     * @param show If this is false labels will not be shown
     */
    public void setLabelsVisible(boolean show) {
        labelsVisible = show;
    }

    /**
     * The layout getters can be overridden to swap layouts per type; the shortcut and icon layouts
     * both resolve to the same resource as the base layout.
     */
    public int getShortcutLayout() {
        return R.layout.viewable;
    }

    public int getDesktopLayout() {
        return R.layout.viewable_desktop;
    }

    public int getIconLayout() {
        return R.layout.viewable;
    }

    public int getGroupLayout() {
        return R.layout.viewable_item_group;
    }

    public int getWidgetPreviewLayout() {
        return R.layout.viewable_widget_preview;
    }

    /**
     * for creating {@link ViewableHolder} instances
     */
    public interface ViewableFactory {
        /**
         * Builds a holder for one item inside the given parent.
         */
        ViewableHolder createHolder(LauncherItem item, ViewGroup parent);
    }

    /**
     * Marker interfaces with no methods, ItemMarker and BoundsMarker, let bindItemMarker and
     * bindBounds accept only the holders that declare them.
     */
    public interface ItemMarker {

    }

    public interface DescriptionHolder {
        TextView getDescriptionView();
    }

    public interface BoundsMarker {

    }

    public interface TitleHolder {
        TextView getTitleView();
    }

    public interface BadgeHolder {
        ImageView getBadgeView();
    }

    public interface SparkCountHolder {
        ImageView getSparkView();

        TextView getCountView();
    }

    /**
     * Implemented by holders that display an icon; bindIcon sets it, and IconLoadTask holds it
     * weakly while badging runs.
     */
    public interface IconHolder {
        Drawable getIconDrawable();

        void setIconDrawable(Drawable icon);

        void onIconLoaded(Drawable iconDrawable);
    }

    public interface ItemViewHolder {
        View getItemView();
    }

    /**
     * Draws the icon as the top compound drawable of the title view rather than in its own
     * ImageView. iconView and folderBackground are overlay views: they are found in the layout if
     * present, otherwise animateHoverShow creates them and hoverListener removes them.
     */
    public static class ShortcutHolder extends ViewableHolder
            implements ItemMarker, ItemViewHolder, IconHolder, SparkCountHolder, TitleHolder, BadgeHolder {
        /**
         * Each holder resolves its own resources and unscaled icon size, used to size the overlay
         * views.
         */
        protected final Resources resources = LauncherApplication.getContext().getResources();
        protected final int iconSize = resources.getDimensionPixelSize(R.dimen.shortcut_icon_size);
        public TextView titleView;
        public ImageView sparkView;
        public TextView countView;
        public ImageView badgeView;
        public ImageView iconView;
        public FrameLayout folderBackground;
        /**
         * Runs when a hide or press animation ends. It removes both overlays, shows the title and
         * clears the stored animation tag, then detaches itself so it fires once per animation.
         */
        protected Animator.AnimatorListener hoverListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If either overlay is already gone, nothing is removed and the title visibility
                // is left as it is.
                if (iconView != null && folderBackground != null) {
                    removeIconCopy();
                    removeFolderBackground();

                    titleView.setVisibility(View.VISIBLE);
                    // Clearing the tag means a later animateHoverShow finds no animation to
                    // cancel.
                    itemView.setTag(R.id.viewable_animator_drop_hide, null);
                }

                animation.removeListener(this);
            }
        };

        public ShortcutHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            sparkView = (ImageView) itemView.findViewById(R.id.spark);
            countView = (TextView) itemView.findViewById(R.id.count);
            badgeView = (ImageView) itemView.findViewById(R.id.widget_badge);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            folderBackground = (FrameLayout) itemView.findViewById(R.id.folder_background);
        }

        @Override
        public TextView getTitleView() {
            return titleView;
        }

        @Override
        public Drawable getIconDrawable() {
            // Index 1 is the top compound drawable, the slot setIconDrawable writes to.
            Drawable[] compoundDrawables = titleView.getCompoundDrawables();
            return compoundDrawables[1];
        }

        @Override
        public Bitmap createIconBitmap() {
            Drawable iconDrawable = getIconDrawable();
            // The bitmap takes the drawable's bounds, set by bindIcon or applyIcon;
            // Bitmap.createBitmap rejects a zero width or height.
            Bitmap result = Bitmap.createBitmap(iconDrawable.getBounds().width(), iconDrawable.getBounds().height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            getIconDrawable().draw(canvas);
            return result;
        }

        @Override
        public ImageView getSparkView() {
            return sparkView;
        }

        @Override
        public TextView getCountView() {
            return countView;
        }

        @Override
        public ImageView getBadgeView() {
            return badgeView;
        }

        @Override
        public View getItemView() {
            return itemView;
        }

        @Override
        public void setIconDrawable(Drawable icon) {
            // setCompoundDrawables uses the drawable's current bounds, so the scaled size from
            // bindIcon decides how large the icon is drawn.
            titleView.setCompoundDrawables(null, icon, null, null);
        }

        @Override
        public void getScreenLocation(int[] parentToView) {
            // Moves x from the title's left edge to the icon's left edge: a title 100 wide with an
            // icon 60 wide adds 50 - 30 = 20.
            titleView.getLocationOnScreen(parentToView);
            parentToView[0] += (titleView.getWidth() / 2 - getCompoundIconWidth() / 2);
        }

        @Override
        public void measureHitRect(Rect globalRectOut) {
            // The rect starts empty. Only when the item is detached does it begin from the title's
            // hit rect plus every parent's offset; the screen location is then added to left and
            // top.
            globalRectOut.setEmpty();

            if (!itemView.isAttachedToWindow()) {
                titleView.getHitRect(globalRectOut);
                // Add the offsets of all parents
                for (View v = (View) titleView.getParent(); v != null; v = (View) v.getParent()) {
                    globalRectOut.offset(v.getLeft(), v.getTop());
                }

            }

            int[] offset = new int[2];
            getScreenLocation(offset);
            globalRectOut.left += offset[0];
            globalRectOut.top += offset[1];
            // Right and bottom come from the icon size alone, so the rect covers only the icon
            // area starting at the computed left and top.
            globalRectOut.right = globalRectOut.left + getCompoundIconWidth();
            globalRectOut.bottom = globalRectOut.top + getCompoundIconHeight();
        }

        @Override
        public void animateHoverShow() {
            // Grows the folder background to 1.5x and fades it in, shrinks the icon copy to 0.6x
            // inside it, and scales and fades the count while scaling the spark. Title and badge
            // fade out.
            Rect iconBound = new Rect();
            computeIconRect(iconBound);
            int iconWidth = iconBound.width();
            int iconHeight = iconBound.height();

            // Overlays are created only when both are absent, so layout-provided views or ones
            // left from an earlier hover are reused.
            if (folderBackground == null && iconView == null) {
                addFolderBackground(iconBound.top, iconBound.left);
                addIconCopy(iconBound.top, iconBound.left);
            }

            // The title is hidden at once, even though the animation below also fades its alpha.
            titleView.setVisibility(View.GONE);

            float scale = 1.5f;
            int fullSizeIconWidth = (int) (iconWidth * scale);
            int fullSizeIconHeight = (int) (iconHeight * scale);
            int sparkWidth = sparkView.getWidth();
            int sparkHeight = sparkView.getHeight();
            int scaledSparkHeight = (int) (sparkHeight * scale);
            // Integer division runs before the float cast. For an icon 60 high, full size is 90,
            // so x = (90 - 60) / 2 = 15; a spark 20 high scales to 30, so y = (30 - 20) / 2 - 15 =
            // -10.
            float x = (fullSizeIconWidth - iconWidth) / 2;
            float y = ((scaledSparkHeight - sparkHeight) / 2) - ((fullSizeIconHeight - iconHeight) / 2);

            // The icon copy shrinks inside the grown folder background
            float iconScale = 0.6f;
            int scaledIconWidth = (int) (iconWidth * iconScale);
            int scaledIconHeight = (int) (iconHeight * iconScale);
            // For icon width 60: scaled is 36 and full is 90, so iconX = (36 - 90) / 2 + (90 - 72)
            // / 4 = -27 + 4 = -23, with integer division in each term.
            float iconX = (scaledIconWidth - fullSizeIconWidth) / 2 + (fullSizeIconWidth - scaledIconWidth * 2) / 4;
            float iconY = (scaledIconHeight - fullSizeIconHeight) / 2 + (fullSizeIconHeight - scaledIconHeight * 2) / 4;
            int countHeight = countView.getHeight();
            int sparkOffsetX = ((int) (sparkWidth * scale) - sparkWidth) / 2;
            int countOffsetY = ((int) (countHeight * scale) - countHeight) / 2;

            // Every property animates at the same time because each animator is chained with
            // with().
            AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(folderBackground, "alpha", 1f)).with(
                    ObjectAnimator.ofFloat(folderBackground, "scaleX", scale)).with(
                    ObjectAnimator.ofFloat(folderBackground, "scaleY", scale)).with(
                    ObjectAnimator.ofFloat(iconView, "scaleX", iconScale)).with(
                    ObjectAnimator.ofFloat(iconView, "scaleY", iconScale)).with(
                    ObjectAnimator.ofFloat(iconView, "translationX", iconX)).with(
                    ObjectAnimator.ofFloat(iconView, "translationY", iconY)).with(
                    ObjectAnimator.ofFloat(titleView, "alpha", 0f)).with(
                    ObjectAnimator.ofFloat(countView, "alpha", 0f)).with(
                    ObjectAnimator.ofFloat(countView, "scaleX", scale)).with(
                    ObjectAnimator.ofFloat(countView, "scaleY", scale)).with(
                    ObjectAnimator.ofFloat(countView, "translationX", x)).with(
                    ObjectAnimator.ofFloat(countView, "translationY", y)).with(
                    ObjectAnimator.ofFloat(sparkView, "scaleX", scale)).with(
                    ObjectAnimator.ofFloat(sparkView, "scaleY", scale)).with(
                    ObjectAnimator.ofFloat(sparkView, "translationX", x)).with(
                    ObjectAnimator.ofFloat(sparkView, "translationY", y)).with(
                    ObjectAnimator.ofFloat(badgeView, "alpha", 0f));
            anim.start();

            // A hide still in progress is stripped of its listeners before being cancelled.
            // Cancelling an Animator also calls onAnimationEnd, which would otherwise make
            // hoverListener remove the overlays this show is animating.
            if (itemView.getTag(R.id.viewable_animator_drop_hide) != null) {
                Logger.debugMessage("Removing hideHoverOn");
                AnimatorSet hide = (AnimatorSet) itemView.getTag(R.id.viewable_animator_drop_hide);
                hide.removeAllListeners();
                hide.cancel();
            }
        }

        @Override
        public void animateHoverHide() {
            // Returns every property touched by animateHoverShow to its resting value. The set is
            // stored in the view tag so a new hover can cancel it, and hoverListener removes the
            // overlays when it finishes.
            AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(folderBackground, "alpha", 0f)).with(
                    ObjectAnimator.ofFloat(folderBackground, "scaleX", 1)).with(
                    ObjectAnimator.ofFloat(folderBackground, "scaleY", 1)).with(
                    ObjectAnimator.ofFloat(iconView, "scaleX", 1)).with(
                    ObjectAnimator.ofFloat(iconView, "scaleY", 1)).with(
                    ObjectAnimator.ofFloat(iconView, "translationX", 0)).with(
                    ObjectAnimator.ofFloat(iconView, "translationY", 0)).with(
                    ObjectAnimator.ofFloat(titleView, "alpha", 1f)).with(
                    ObjectAnimator.ofFloat(countView, "alpha", 1f)).with(
                    ObjectAnimator.ofFloat(countView, "scaleX", 1)).with(
                    ObjectAnimator.ofFloat(countView, "scaleY", 1)).with(
                    ObjectAnimator.ofFloat(countView, "translationX", 0)).with(
                    ObjectAnimator.ofFloat(countView, "translationY", 0)).with(
                    ObjectAnimator.ofFloat(sparkView, "scaleX", 1)).with(
                    ObjectAnimator.ofFloat(sparkView, "scaleY", 1)).with(
                    ObjectAnimator.ofFloat(sparkView, "translationX", 0)).with(
                    ObjectAnimator.ofFloat(sparkView, "translationY", 0)).with(
                    ObjectAnimator.ofFloat(badgeView, "alpha", 1f));
            anim.addListener(hoverListener);
            itemView.setTag(R.id.viewable_animator_drop_hide, anim);
            anim.start();
        }

        @Override
        public void animatePressDown() {
            // Shows the folder background at full size and shrinks the icon copy to 0.4x. It uses
            // the overlay views as they stand and, unlike animateHoverShow, does not create them.
            Rect iconBound = new Rect();
            computeIconRect(iconBound);
            int iconWidth = iconBound.width();
            int iconHeight = iconBound.height();

            float scale = .4f;
            int fullSizeIconWidth = (int) (iconWidth * scale);
            int fullSizeIconHeight = (int) (iconHeight * scale);
            // For icon width 60: scaled is 24, so x = (24 - 60) / 2 + (60 - 48) / 4 = -18 + 3 =
            // -15.
            float x = (fullSizeIconWidth - iconWidth) / 2 + ((iconWidth - fullSizeIconWidth * 2) / 4);
            float y = (fullSizeIconHeight - iconHeight) / 2 + ((iconHeight - fullSizeIconHeight * 2) / 4);

            AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(folderBackground, "alpha", 1f)).with(
                    ObjectAnimator.ofFloat(folderBackground, "scaleX", 1)).with(
                    ObjectAnimator.ofFloat(folderBackground, "scaleY", 1))
                                                       .with(
                                                               ObjectAnimator.ofFloat(iconView, "scaleX", scale)).with(
                            ObjectAnimator.ofFloat(iconView, "scaleY", scale)).with(
                            ObjectAnimator.ofFloat(iconView, "translationX", x)).with(
                            ObjectAnimator.ofFloat(iconView, "translationY", y)).with(
                            ObjectAnimator.ofFloat(sparkView, "scaleX", 1)).with(
                            ObjectAnimator.ofFloat(sparkView, "scaleY", 1)).with(
                            ObjectAnimator.ofFloat(sparkView, "translationX", 0)).with(
                            ObjectAnimator.ofFloat(sparkView, "translationY", 0));
            // The same cleanup listener and tag are used, so the overlays are removed when the
            // press animation ends.
            anim.addListener(hoverListener);
            itemView.setTag(R.id.viewable_animator_drop_hide, anim);
            anim.start();
        }

        protected int getCompoundIconWidth() {
            // Both size helpers read the bounds of the top compound drawable, which bindIcon or
            // applyIcon set.
            return titleView.getCompoundDrawables()[1].getBounds().width();
        }

        protected int getCompoundIconHeight() {
            return titleView.getCompoundDrawables()[1].getBounds().width();
        }

        /**
         * The background is sized at the unscaled iconSize, placed at the icon's top-left margin,
         * and starts transparent so animateHoverShow can fade it in.
         */
        protected void addFolderBackground(int iconTop, int iconLeft) {
            folderBackground = new FrameLayout(itemView.getContext());
            folderBackground.setId(R.id.folder_background);
            RelativeLayout.LayoutParams folderBackgroundParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            folderBackgroundParams.topMargin = iconTop;
            folderBackgroundParams.leftMargin = iconLeft;
            folderBackground.setLayoutParams(folderBackgroundParams);
            folderBackground.setBackgroundResource(R.drawable.drawable_background_rounded_corners_folder_icon);
            folderBackground.setAlpha(0f);

            ((ViewGroup)itemView).addView(folderBackground);
        }

        protected void addIconCopy(int iconTop, int iconLeft) {
            // Draw the current icon into a bitmap and show it in an overlay image view
            Drawable iconDrawable = getIconDrawable();
            // The current icon is drawn at its current bounds into an unscaled iconSize bitmap;
            // any part beyond iconSize is clipped.
            Bitmap iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            iconDrawable.draw(new Canvas(iconBitmap));
            iconDrawable = new BitmapDrawable(resources, iconBitmap);
            iconDrawable.setBounds(0, 0, iconSize, iconSize);

            iconView = new ImageView(itemView.getContext());
            // The copy takes the R.id.icon id, the same id the constructor looks up.
            iconView.setId(R.id.icon);
            RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
            iconViewParams.topMargin = iconTop;
            iconViewParams.leftMargin = iconLeft;
            iconView.setLayoutParams(iconViewParams);

            iconView.setImageDrawable(iconDrawable);

            ((ViewGroup)itemView).addView(iconView);
        }

        protected void removeFolderBackground() {
            ((ViewGroup)itemView).removeView(folderBackground);
            // The field is nulled along with the view, so the next hover show creates a fresh
            // background.
            folderBackground = null;
        }

        protected void removeIconCopy() {
            ((ViewGroup)itemView).removeView(iconView);
            iconView = null;
        }

        /**
         * Starts from the title's hit rect in parent coordinates and narrows it to a centred box
         * of the icon's size at the title's top. With left 10, width 100 and icon 60, left becomes
         * 30 and right 90.
         */
        protected void computeIconRect(Rect globalRectOut) {
            globalRectOut.setEmpty();

            final TextView name = titleView;
            // Find the location of the icon view
            name.getHitRect(globalRectOut);

            globalRectOut.left += (globalRectOut.width() - getCompoundIconWidth()) / 2;
            globalRectOut.right = globalRectOut.left + getCompoundIconWidth();
            globalRectOut.bottom = globalRectOut.top + getCompoundIconHeight();
        }

        /**
         * Empty: icons reach this holder through setIconDrawable instead.
         */
        @Override
        public void onIconLoaded(Drawable iconDrawable) {

        }
    }

    /**
     * Hover variant: the icon copy grows to 1.5x with the background instead of shrinking inside
     * it. Background alpha, count and badge are not animated.
     */
    public static class HoverShortcutHolder extends ShortcutHolder {
        public HoverShortcutHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void animateHoverShow() {
            Rect iconBound = new Rect();
            computeIconRect(iconBound);
            int iconWidth = iconBound.width();
            int iconHeight = iconBound.height();

            if (folderBackground == null && iconView == null) {
                addFolderBackground(iconBound.top, iconBound.left);
                addIconCopy(iconBound.top, iconBound.left);
            }

            titleView.setVisibility(View.GONE);

            float scale = 1.5f;
            int fullSizeIconWidth = (int) (iconWidth * scale);
            int fullSizeIconHeight = (int) (iconHeight * scale);
            int sparkHeight = sparkView.getHeight();
            int scaledSparkHeight = (int) (sparkHeight * scale);
            // x is half the width growth; y, like the base class, raises the spark by the icon's
            // height growth less the spark's own.
            float x = (fullSizeIconWidth - iconWidth) / 2;
            // lineup top
            float y = (scaledSparkHeight - sparkHeight) / 2 - (fullSizeIconHeight - iconHeight) / 2;

            AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(folderBackground, "scaleX", scale))
                                   .with(ObjectAnimator.ofFloat(folderBackground, "scaleY", scale))
                                   .with(ObjectAnimator.ofFloat(iconView, "scaleX", scale))
                                   .with(ObjectAnimator.ofFloat(iconView, "scaleY", scale))
                                   .with(ObjectAnimator.ofFloat(titleView, "alpha", 0f))
                                   .with(ObjectAnimator.ofFloat(sparkView, "scaleX", scale))
                                   .with(ObjectAnimator.ofFloat(sparkView, "scaleY", scale))
                                   .with(ObjectAnimator.ofFloat(sparkView, "translationX", x))
                                   .with(ObjectAnimator.ofFloat(sparkView, "translationY", y));
            anim.start();

            if (itemView.getTag(R.id.viewable_animator_drop_hide) != null) {
                Logger.debugMessage("Removing hideHoverOn");
                AnimatorSet hide = (AnimatorSet) itemView.getTag(R.id.viewable_animator_drop_hide);
                hide.removeAllListeners();
                hide.cancel();
            }
        }

        @Override
        public void animateHoverHide() {
            AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(folderBackground, "scaleX", 1))
                                   .with(ObjectAnimator.ofFloat(folderBackground, "scaleY", 1))
                                   .with(ObjectAnimator.ofFloat(iconView, "scaleX", 1))
                                   .with(ObjectAnimator.ofFloat(iconView, "scaleY", 1))
                                   .with(ObjectAnimator.ofFloat(titleView, "alpha", 1f))
                                   .with(ObjectAnimator.ofFloat(sparkView, "scaleX", 1))
                                   .with(ObjectAnimator.ofFloat(sparkView, "scaleY", 1))
                                   .with(ObjectAnimator.ofFloat(sparkView, "translationX", 0))
                                   .with(ObjectAnimator.ofFloat(sparkView, "translationY", 0));
            anim.addListener(hoverListener);
            itemView.setTag(R.id.viewable_animator_drop_hide, anim);
            anim.start();
        }

        /**
         * Press here returns every property to scale 1 and shows the title, rather than shrinking
         * the icon; hoverListener then removes the overlays.
         */
        @Override
        public void animatePressDown() {
            AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(folderBackground, "scaleX", 1))
                                   .with(ObjectAnimator.ofFloat(folderBackground, "scaleY", 1))
                                   .with(ObjectAnimator.ofFloat(iconView, "scaleX", 1))
                                   .with(ObjectAnimator.ofFloat(iconView, "scaleY", 1))
                                   .with(ObjectAnimator.ofFloat(titleView, "alpha", 1f))
                                   .with(ObjectAnimator.ofFloat(sparkView, "scaleX", 1))
                                   .with(ObjectAnimator.ofFloat(sparkView, "scaleY", 1))
                                   .with(ObjectAnimator.ofFloat(sparkView, "translationX", 0))
                                   .with(ObjectAnimator.ofFloat(sparkView, "translationY", 0));
            anim.addListener(hoverListener);
            itemView.setTag(R.id.viewable_animator_drop_hide, anim);
            anim.start();
        }
    }

    public static class DesktopShortcutHolder extends ShortcutHolder {
        public DesktopShortcutHolder(View itemView) {
            super(itemView);

            // Runs after the base constructor has turned long click on, so desktop shortcuts end
            // up not long-clickable.
            itemView.setLongClickable(false);
        }
    }

    /**
     * Group header row showing either a text header or a divider; both click and long click are
     * turned off after the base constructor enables them.
     */
    public static class ItemGroupHolder extends ViewableHolder
            implements DescriptionHolder {

        private TextView headerView;
        private View dividerView;

        public ItemGroupHolder(View itemView) {
            super(itemView);

            itemView.setClickable(false);
            itemView.setLongClickable(false);

            headerView = (TextView) itemView.findViewById(R.id.item_group_header);
            dividerView = itemView.findViewById(R.id.item_group_divider);
        }

        @Override
        public TextView getDescriptionView() {
            return headerView;
        }

        public View getDividerView(){
            return dividerView;
        }
    }

    /**
     * Widget preview row that shows its image in a separate ImageView rather than as a compound
     * drawable.
     */
    public static class WidgetPreviewHolder extends ViewableHolder
            implements DescriptionHolder, IconHolder, TitleHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView descriptionView;

        public WidgetPreviewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.desc);
        }

        @Override
        public TextView getDescriptionView() {
            return descriptionView;
        }

        @Override
        public Drawable getIconDrawable() {
            return iconView.getDrawable();
        }

        @Override
        public Bitmap createIconBitmap() {
            Drawable iconDrawable = getIconDrawable();
            Bitmap result = Bitmap.createBitmap(iconDrawable.getBounds().width(), iconDrawable.getBounds().height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            getIconDrawable().draw(canvas);
            return result;
        }

        @Override
        public TextView getTitleView() {
            return titleView;
        }

        @Override
        public void measureHitRect(Rect globalRectOut) {
            // The hit rect is the whole item in parent coordinates.
            itemView.getHitRect(globalRectOut);
        }

        @Override
        public void setIconDrawable(Drawable icon) {
            iconView.setImageDrawable(icon);
        }

        @Override
        public void getScreenLocation(int[] parentToView) {
            iconView.getLocationOnScreen(parentToView);
            // Centres the point on the drawable inside the view: a view 100 high with a drawable
            // 60 high adds 50 - 30 = 20 to y, and x is adjusted the same way.
            parentToView[1] = parentToView[1] + iconView.getHeight() / 2 - iconView.getDrawable().getIntrinsicHeight() / 2;
            parentToView[0] = parentToView[0] + iconView.getWidth() / 2 - iconView.getDrawable().getIntrinsicWidth() / 2;
        }

        @Override
        public void onIconLoaded(Drawable iconDrawable) {

        }
    }

    /**
     * Base holder that makes every item clickable and long-clickable; subclasses turn these off
     * where needed. The animation and geometry methods do nothing unless overridden.
     */
    public static abstract class ViewableHolder extends RecyclerView.ViewHolder {

        public ViewableHolder(View itemView) {
            super(itemView);

            itemView.setClickable(true);
            itemView.setLongClickable(true);
        }

        /**
         * Create a bitmap drawable of this viewable
         *
         * @return a bitmap
         */
        public Bitmap createIconBitmap() {
            // Returns null unless a subclass draws its own snapshot.
            return null;
        }

        public void animateHoverShow() {

        }

        public void animateHoverHide() {

        }

        public void animatePressDown() {

        }

        public void measureHitRect(Rect globalRectOut) {

        }

        public void getScreenLocation(int[] parentToView) {

        }
    }

    public static class PlaceholderHolder extends ViewableHolder
            implements BoundsMarker {

        public PlaceholderHolder(View view) {
            super(view);
        }

        @Override
        public Bitmap createIconBitmap() {
            // Snapshots the whole placeholder view at scale 1.0.
            return IconUtils.viewToBitmap(itemView, 1.0f);
        }

        @Override
        public void measureHitRect(Rect globalRectOut) {
            itemView.getHitRect(globalRectOut);
        }

        @Override
        public void getScreenLocation(int[] parentToView) {
            itemView.getLocationOnScreen(parentToView);
        }
    }

    /**
     * Inner, not static, class so it can read the adapter's iconLoads and iconSize. The holder is
     * held weakly so a pending task does not keep a recycled view alive.
     */
    class IconLoadTask extends AsyncTask<Void, Void, Drawable> {
        private final WeakReference<IconHolder> iconRef;
        private final LauncherItem item;

        public IconLoadTask(IconHolder viewHolder, LauncherItem item) {
            iconRef = new WeakReference<IconHolder>(viewHolder);
            this.item = item;
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            // Runs on the AsyncTask background thread; onPostExecute then applies the result on
            // the main thread.
            return loadIcon(voids);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            applyIcon(drawable);
        }

        protected Drawable loadIcon(Void... voids) {
            Drawable result = null;

            if (item != null) {
                result = item.getDefaultIcon();
                // Badging works on a new instance from the drawable's constant state. When that
                // state is null, the default icon is returned unbadged.
                if (result != null && result.getConstantState() != null) {
                    result = result.getConstantState().newDrawable();
                    result = IconManager.getInstance().getBadgedIcon(result);

                    // A bitmap result is rebuilt through IconUtils with the application's icon
                    // resources; any other drawable type is returned unchanged.
                    if (result != null && result instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) result).getBitmap();
                        result = IconUtils.bitmapToIconDrawable(bitmap, LauncherApplication.getInstance().getIconResources());
                    }
                }
            }

            return result;
        }

        protected void applyIcon(Drawable drawable) {
            if (drawable != null && item != null) {
                // The override is stored on the item even when the holder has since been rebound
                // to something else.
                item.setIconOverride(drawable);

                if (iconRef != null) {
                    IconHolder iconHolder = iconRef.get();
                    // Applies only when the holder still exists and this task is still its mapped
                    // load; a rebind removes or replaces the entry and fails this check.
                    if (iconHolder != null && iconLoads.get(iconHolder) == this) {
                        // Scale is read again at apply time, so a grid change made while the task
                        // ran is reflected in the bounds.
                        float scale = LauncherPreferences.getInstance(LauncherApplication.getContext()).getIconLayout().getScale();
                        int newIconSize = (int) (iconSize * scale);
                        drawable.setBounds(0, 0, newIconSize, newIconSize);
                        iconHolder.setIconDrawable(drawable);
                    }
                }
            }
        }
    }
}
