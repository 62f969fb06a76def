package com.garrobex.blackberrylauncher.items;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Pair;

import com.garrobex.blackberrylauncher.data.LauncherPreferences;
import com.garrobex.blackberrylauncher.events.DelayedRunnableEvent;
import com.garrobex.blackberrylauncher.items.actions.ListRemover;
import com.garrobex.blackberrylauncher.items.actions.ViewableListRemover;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Used to represent a panel on the desktop.
 * Holds all the icons on the given panel.
 */
public class GridPanel extends ItemBase implements Iterable<LauncherItem>
{
   /**
    * Accepts exactly the values 0 through 4. Anything else, including negative values, is
    * rejected.
    */
   public static boolean isValidPanelType( int type )
   {
      switch( type )
      {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            return true;
         default:
            return false;
      }
   }

   private ArrayList<LauncherItem> viewables = null; // items on the panel
   private ArrayList<Completable> listeners;
   private ListRemover layoutPolicy = null; // removal policy/strategy for items in the panel
   private int rows = 0;
   private int columns = 0;
   private int pageIndex = 0;
   private int layoutType; // used to indicate which layout type to use
   /**
    * These scratch rectangles are reused by every bounds check, so their contents only mean
    * something inside the method that last set them.
    */
   private Rect tempRect = new Rect();
   private Rect panelBounds = new Rect();
   private boolean notifyEnabled = true;
   private boolean hasHint; // determines if we need to display hint text to user
   private String hintResource; // resource name of hint text

   /**
    * The builder's spacing value becomes the page index. A capacity of rows times columns is only
    * an initial list size, and nothing here limits how many items the panel holds.
    */
   private GridPanel(final GridPanel.Builder builder)
   {
      super(builder);
      rows = builder.rows;
      columns = builder.columns;
      pageIndex = builder.spacing;
      viewables = new ArrayList<LauncherItem>(rows * columns);
      listeners = new ArrayList<Completable>();
      layoutPolicy = builder.layoutPolicy;
      layoutType = builder.layoutType;
   }

   /* ==== PUBLIC ===================================== */

   /**
    * Checks if the specified item is contained in this panel or not
    * 
    * @param viewable
    * @return true if the specified item is present in this panel
    */
   public boolean contains(final LauncherItem viewable)
   {
      return viewables.contains(viewable);
   }

   /**
    * Returns the 0-based index of the first occurrence of the specified object, or -1 if the given
    * object isn't present in this panel.
    * 
    * @param viewable
    * @return -1 if not present, otherwise the zero-based index of the object in this panel
    */
   public int indexOfViewable(final LauncherItem viewable)
   {
      return viewables.indexOf(viewable);
   }

   /**
    * Inserts a LauncherItem at the given index into this panel.
    * 
    * @param index the position to insert the specified item in this panel
    * @param viewable the item to insert in this panel
    * @return true if successful, false otherwise
    */
   public boolean insertViewable(final int index, final LauncherItem viewable)
   {
      // Only an existing position is accepted, so index equal to size (an append) is rejected, and
      // an empty panel accepts no insert at all. Use addViewable to append.
      if(index < 0 || index >= viewables.size())
      {
         return false;
      }
      else if(viewable == null)
      {
         return false;
      }

      viewables.add(index, viewable);
      viewable.setParent(this);
      notifyListeners();

      return true;
   }

   /**
    * Adds the LauncherItem to this panel. It will be appended to the end of the panel's items.
    * 
    * @param viewable
    */
   public boolean addViewable(final LauncherItem viewable)
   {
      if(viewable == null)
      {
         return false;
      }

      // Adding through this method turns the hint off. insertViewable and addAll leave the hint as
      // it is.
      this.hasHint = false;
      this.hintResource = "";

      // add viewable to the back
      viewables.add(viewable);
      viewable.setParent(this);
      notifyListeners();

      return true;
   }

   /**
    * Removes an item from the panel, removes it according to the layout policy set.
    * 
    * @param viewable the item to remove from the page.
    */
   public boolean removeViewable(final LauncherItem viewable)
   {
      if(viewable == null)
      {
         return false;
      }

      // remove according to the policy set
      final boolean result = layoutPolicy.removeFrom(viewables, viewable);

      // Removal is delegated to the layout policy, and listeners hear about it only when the
      // policy reports that something changed.
      Logger.debugMessage("Remove viewable " + viewable.toString() + ", result is " + result);

      // if we happen to remove something, notify listeners
      if(result)
      {
         notifyListeners();
      }

      return result;
   }

   /**
    * Removes the specified item from the panel per the layout policy set.
    * 
    * @param index position of the item to be removed
    * @return null if the index is invalid, the item at the index otherwise.
    */
   @Override
   public ItemBase removeChildAt(final int index)
   {
      if(index < 0 || index >= viewables.size())
      {
         return null;
      }

      final LauncherItem result = viewables.get(index);

      // remove according to the policy set
      if(layoutPolicy.removeFrom(viewables, result))
      {
         notifyListeners();
      }

      return result;
   }

   /**
    * Uses the given index to relocate the specified item to the new position.
    * 
    * @param index the new position for the given item in the panel
    * @param viewable the item to relocate
    * @return true if we moved the item successfully, false otherwise
    */
   public boolean moveViewable(int index, final LauncherItem viewable)
   {
      // An index past the end is clamped to the last position. The clamp uses the size before
      // removal, so it lands exactly at the end of the shortened list: with 5 items, index 9
      // becomes 4 and the item moves to the back. An absent item, or one already at the target,
      // returns false with no notification.
      if(index < 0 || viewable == null)
      {
         return false;
      }
      else if(index >= viewables.size())
      {
         index = viewables.size() - 1;
      }

      final int currentIndex = viewables.indexOf(viewable);
      if(currentIndex == -1 || index == currentIndex)
      {
         return false;
      }

      // Removing first shifts the later items left by one, so the target index is applied to the
      // list without the item.
      viewables.remove(currentIndex);
      viewables.add(index, viewable);

      // notify listeners since we changed the item array
      notifyListeners();

      return true;
   }

   /**
    * Removes all of the items from the panel.
    */
   public void removeAll()
   {
      // set that item's parent to null
      for(final LauncherItem viewable : viewables)
      {
         // Parents are cleared while the items are still reachable, before the list is emptied.
         viewable.setParent((ItemBase)null);
      }

      // remove all viewables from the panel
      viewables.clear();
      notifyListeners();
   }

   /**
    * Copies the items, layout policy and layout type of the given panel into this panel.
    * 
    * @param other the panel to copy from
    */
   public void copyFrom(final GridPanel other)
   {
      if(other == null)
      {
         return;
      }

      // The items are shared, not duplicated. Both panels hold the same item objects afterwards,
      // and each item's parent now points at this panel. Rows, columns, page index and hint are
      // not copied.
      viewables.clear();
      viewables.addAll(other.viewables);
      for(final LauncherItem viewable : viewables)
      {
         viewable.setParent(this);
      }
      layoutPolicy = other.getLayoutPolicy();
      layoutType = other.layoutType;

      notifyListeners();
   }

   /**
    * Adds all LauncherItems contained in this collection to this panel. The items are appended to
    * the end of the panel's items.
    * 
    * @param viewables
    */
   public void addAll(final Collection<LauncherItem> viewables)
   {
      if(viewables == null)
      {
         return;
      }

      // set each viewable's parent to this panel
      for(final LauncherItem viewable : viewables)
      {
         viewable.setParent(this);
      }

      // add all viewables to the back
      this.viewables.addAll(viewables);
      notifyListeners();
   }

   /**
    * Checks if any item overlaps the bounds given.
    * 
    * @param cellX left upper column of the bounds
    * @param cellY left upper row of the bounds
    * @param width number of columns in width
    * @param height number of rows in height
    * @return true if an item overlaps the given bounds, false otherwise or if invalid
    *         bounds were given
    */
   public boolean isRegionOccupied(final int cellX, final int cellY, final int width, final int height)
   {
      // valid bounds?
      if(!isInBounds(cellX, cellY) || width < 1 || height < 1)
      {
         return false;
      }

      // Only the top-left cell of the query is bounds-checked, so the extent may run past the
      // panel edge. Cell rectangles have exclusive right and bottom edges, so touching edges do
      // not count. For example, an item at column 1 spanning 2 covers columns 1 and 2, and a query
      // at column 3 does not hit it.
      for(final LauncherItem viewable : viewables)
      {
         // check if bounds intersect with viewable bounds
         if(!(viewable.getSpanX() == 1 && viewable.getSpanY() == 1) || !(viewable.getCellX() == cellX && viewable.getCellY() == cellY))
         {
            // A single-cell item sitting exactly at the query origin counts as a hit without
            // building a rectangle. Every other item is tested by rectangle intersection.
            tempRect.set(viewable.getCellX(), viewable.getCellY(), viewable.getCellX() + viewable.getSpanX(), viewable.getCellY() + viewable.getSpanY());

            if(tempRect.intersects(cellX, cellY, cellX + width, cellY + height))
            {
               return true;
            }
         }
         else
         {
            // simple comparison
            return true;
         }
      }

      // no items intersect the bounds given
      return false;
   }

   /**
    * Finds a free spot for the given item, searching the rows from bottom to top, that does not
    * overlap the excluded item placed at the given cell.
    * 
    * @param item the item to fit
    * @param excluded the item whose area must stay uncovered
    * @param excludedRow row of the excluded item
    * @param excludedColumn column of the excluded item
    * @return the (row, column) pair of the spot found, or null if there is none
    */
   public Pair<Integer, Integer> findFreeSlot(final LauncherItem item, final LauncherItem excluded, final int excludedRow, final int excludedColumn)
   {
      if(item == null || excluded == null)
      {
         return null;
      }

      final Rect itemArea = new Rect();

      // Rows are scanned from the bottom up and columns left to right, so the lowest row with room
      // wins, and the leftmost spot within it. The returned pair is (row, column), the reverse of
      // the x, y order used by the cell methods.
      for(int y = rows - 1; y >= 0; y--)
      {
         for(int x = 0; x < columns; x++)
         {
            // skip spots overlapping the excluded item
            itemArea.set(x, y, item.getSpanX() + x, item.getSpanY() + y);
            // The excluded area is the excluded item's span placed at the given row and column,
            // not at that item's own cell position.
            if(itemArea.intersects(excludedColumn, excludedRow, excluded.getSpanX() + excludedColumn, excluded.getSpanY() + excludedRow))
            {
               continue;
            }

            // check for viewables taking up the free space
            final HashSet<LauncherItem> filledSpaces = getViewablesIn(x, y, item.getSpanX(), item.getSpanY());
            // A null set means the origin lies outside the panel.
            if(filledSpaces == null)
            {
               continue;
            }
            // The item itself is ignored, so an item already on this panel does not block a spot
            // it currently overlaps.
            filledSpaces.remove(item);

            // canFit rejects spots whose span would run past the right or bottom edge, which
            // getViewablesIn does not check.
            if(filledSpaces.isEmpty() && canFit(x, y, item.getSpanX(), item.getSpanY()))
            {
               return new Pair<Integer, Integer>(y, x);
            }
         }
      }

      return null;
   }

   @Override
   public int getChildCount()
   {
      return viewables.size();
   }

   @Override
   public ItemBase getChild(final int index)
   {
      if(index < 0 || index >= viewables.size())
      {
         return null;
      }

      return viewables.get(index);
   }

   /**
    * Returns the item at the given index, logging when the index is out of range.
    * 
    * @param index position of the item in this panel
    * @return the item at the index, or null if the index is invalid
    */
   public LauncherItem getViewable(final int index)
   {
      final int size = viewables.size();
      // This behaves like getChild, except that it logs when the index is out of range.
      if(index >= 0 && index < size)
      {
         return viewables.get(index);
      }

      Logger.debugMessage("Failed to get viewable by index " + index + ", size of current panel is " + size);
      return null;
   }

   @Override
   public Iterator<LauncherItem> iterator()
   {
      // The iterator walks the live list. Adding or removing items during iteration makes
      // ArrayList throw ConcurrentModificationException on the next step.
      return viewables.iterator();
   }

   /**
    * Checks if the given span of cells lies entirely within the panel's bounds.
    * 
    * @param cellX column in the panel to check
    * @param cellY row in the panel to check
    * @param widthSpan number of columns in width
    * @param heightSpan number of rows in height
    * @return true if the element can be fit in that span in the panel, false otherwise
    */
   public boolean canFit(final int cellX, final int cellY, final int widthSpan, final int heightSpan)
   {
      // validate bounds given
      if(!isInBounds(cellX, cellY) || widthSpan < 1 || heightSpan < 1)
      {
         return false;
      }

      // main panel bounds
      panelBounds.set(0, 0, getColumns(), getRows());
      // Rect.contains(Rect) includes the right and bottom edges. With 4 columns, a 2-wide item at
      // column 3 ends at 5 and does not fit, while at column 2 it ends at 4 and fits.
      tempRect.set(cellX, cellY, widthSpan + cellX, heightSpan + cellY);

      // are the bounds a subset?
      return panelBounds.contains(tempRect);
   }

   /**
    * Adds a new listener to this collection.
    * 
    * @param listener the listener to add
    */
   public void addListener(final Completable listener)
   {
      listeners.add(listener);
   }

   /**
    * Removes a listener to this collection.
    * 
    * @param listener the listener to remove
    */
   public void removeListener(final Completable listener)
   {
      listeners.remove(listener);
   }

   /**
    * Triggers the onComplete callback methods for all subscribed listeners.
    */
   public void notifyListeners()
   {
      // Each change posts its own runnable, so several edits in a row produce several rounds of
      // callbacks. While notifications are disabled, changes are dropped, and enabling them again
      // posts no catch-up round.
      if(!notifyEnabled || listeners.isEmpty())
      {
         return;
      }

      DelayedRunnableEvent.post(new Runnable()
      {
         @Override
         public void run()
         {
            // The listener list is read when the runnable runs, not when it is posted.
            for(final Completable listener : listeners)
            {
               listener.onComplete();
            }
         }
      });
   }

   /**
    * Checks to see if listeners should be notified once add/remove/move methods are called.
    * 
    * @param notify true to allow notifications, false otherwise
    */
   public void setNotifyEnabled(final boolean notify)
   {
      notifyEnabled = notify;
   }

   @Override
   public int getItemType()
   {
      // The value 1 marks a panel. PanelCollection reports 2, and getPanelContainer relies on
      // these values.
      return 1;
   }

   public int getRows()
   {
      return rows;
   }

   /**
    * Sets the rows in the grid.
    * 
    * @param rows
    */
   public void setRows(final int rows)
   {
      // A negative value is ignored. Existing items are neither moved nor checked against the new
      // size.
      if(rows < 0)
      {
         return;
      }

      this.rows = rows;
   }

   public int getColumns()
   {
      return columns;
   }

   /**
    * Sets the columns in the grid.
    * 
    * @param columns
    */
   public void setColumns(final int columns)
   {
      if(columns < 0)
      {
         return;
      }

      this.columns = columns;
   }

   /**
    * Returns a set of all viewables overlapping the rectangular bounds given.
    * 
    * @param cellX
    * @param cellY
    * @param widthSpan
    * @param heightSpan
    * @return null if bounds given are invalid, otherwise the set of viewables overlapping the
    *         given span
    */
   public HashSet<LauncherItem> getViewablesIn(final int cellX, final int cellY, final int widthSpan, final int heightSpan)
   {
      // validate bounds given
      if(!isInBounds(cellX, cellY) || widthSpan < 1 || heightSpan < 1)
      {
         // A null result means the origin is outside the panel or a span is below 1. An empty set
         // means the area is valid and free, so callers must tell the two apart.
         return null;
      }

      // check for overlaps
      final HashSet<LauncherItem> overlaps = new HashSet<LauncherItem>();
      for(final LauncherItem viewable : viewables)
      {
         // simple case
         if(!(viewable.getSpanX() == 1 && viewable.getSpanY() == 1) || !(viewable.getCellX() == cellX && viewable.getCellY() == cellY))
         {
            tempRect.set(viewable.getCellX(), viewable.getCellY(), viewable.getCellX() + viewable.getSpanX(), viewable.getCellY() + viewable.getSpanY());

            if(tempRect.intersects(cellX, cellY, cellX + widthSpan, cellY + heightSpan))
            {
               overlaps.add(viewable);
            }
         }
         else
         {
            overlaps.add(viewable);
         }
      }

      return overlaps;
   }

   public void setHint(final boolean hasHint, final String hintResource)
   {
      this.hasHint = hasHint;
      this.hintResource = hintResource;
   }

   public boolean isHintEnabled()
   {
      return hasHint;
   }

   public String getHintText()
   {
      if(hintResource == null || hintResource.length() <= 0)
      {
         return "";
      }

      // The name must be fully qualified as package:type/name. The text before the first colon
      // picks the package whose resources are loaded, and getIdentifier with a null type and
      // package needs the full form. A name without a colon makes substring throw.
      final int indexOfPackage = hintResource.indexOf(':');
      final String packageName = hintResource.substring(0, indexOfPackage);
      final PackageManager pkgMgr = LauncherApplication.getAppContext().getPackageManager();

      try
      {
         final Resources res = pkgMgr.getResourcesForApplication(packageName);
         return res.getString(res.getIdentifier(hintResource, null, null));
      }
      catch(final PackageManager.NameNotFoundException e)
      {
         // Only a missing package is handled here, and the hint falls back to empty text.
         Logger.errorMessage("Could not locate hint text package");
         return "";
      }
   }

   public String getHintResource()
   {
      return hintResource;
   }

   public int getLayoutType()
   {
      return layoutType;
   }

   public ListRemover getLayoutPolicy()
   {
      return layoutPolicy;
   }

   public int getPageIndex()
   {
      return pageIndex;
   }

   public void setPageIndex(final int position)
   {
      pageIndex = position;
   }

   /**
    * Returns the container this panel belongs to, through its panel collection.
    * 
    * @return the container, or null if this panel is not held by a panel collection inside one
    */
   public FolderItem getWorkspace()
   {
      // Only the chain panel, then collection (type 2), then container (type 4) is accepted. A
      // panel under any other parent yields null.
      final ItemBase parent = getParent();
      if(parent != null && parent.getItemType() == 2)
      {
         final ItemBase grandParent = parent.getParent();
         if(grandParent != null && grandParent.getItemType() == 4)
         {
            return (FolderItem)grandParent;
         }
      }

      return null;
   }

   /**
    * Checks whether the given bounds is within this panel's bounds.
    * 
    * @param x 0-based column index
    * @param y 0-based row index
    * @return true if bound is valid, false if invalid or out of bounds
    */
   private boolean isInBounds(final int x, final int y)
   {
      // With zero rows or columns nothing is in bounds, so every region query reports free, out of
      // range, or null.
      if(y < 0 || x < 0)
      {
         return false;
      }
      else if(y >= rows || x >= columns)
      {
         return false;
      }
      return true;
   }

   /**
    * Retrieves the viewable at a given spot in the panel
    * 
    * @param cellX column in the panel to find at
    * @param cellY row in the panel to find at
    * @return the viewable at that spot in the panel or null if no viewables exist there or the
    *         bounds are invalid
    */
   public LauncherItem getViewableAt(final int cellX, final int cellY)
   {
      // validate bounds
      if(!isInBounds(cellX, cellY))
      {
         return null;
      }

      // find viewable at bounds, begin comparison
      for(final LauncherItem viewable : viewables)
      {
         // simple comparison check
         if(viewable.getSpanX() == 1 && viewable.getSpanY() == 1 && viewable.getCellX() == cellX && viewable.getCellY() == cellY)
         {
            return viewable;
         }
         else
         {
            // "contains" comparison check
            tempRect.set(viewable.getCellX(), viewable.getCellY(), viewable.getCellX() + viewable.getSpanX(), viewable.getCellY() + viewable.getSpanY());
            // Items are checked in list order, so where items overlap, the earliest one is
            // returned. Rect.contains(x, y) excludes the right and bottom edges, so a 2-wide item
            // at column 1 contains columns 1 and 2 only.
            if(tempRect.contains(cellX, cellY))
            {
               return viewable;
            }
         }
      }

      // no viable found
      return null;
   }

   /**
    * Counts the number of empty cells in this panel
    * 
    * @return the number of empty cells in the panel
    */
   public int countEmptyCells()
   {
      // iterating through all columns and rows, if none are occupied increment the empty cells
      // counter
      int emptyCount = 0;
      // Each cell is tested as a 1x1 region, so the cost grows with rows times columns times
      // items. Cells under a multi-cell item count as occupied.
      for(int column = 0; column < columns; column++)
      {
         for(int row = 0; row < rows; row++)
         {
            if(!isRegionOccupied(column, row, 1, 1))
            {
               emptyCount++;
            }
         }
      }

      return emptyCount;
   }

   /**
    * Scales the given values by the first free cell of the panel, offset by half a cell.
    * 
    * @param cellX the value scaled by the free cell's first coordinate
    * @param cellY the value scaled by the free cell's second coordinate
    * @return the scaled values, or { -1, -1 } if no free cell was found
    */
   public int[] getCellCenter(final int cellX, final int cellY)
   {
      // Only the second coordinate is checked for the not-found marker. Example: free cell {2, 1}
      // with cellX 80 and cellY 100 gives 80 × 2.5 = 200 and 100 × 1.5 = 150. The cast truncates
      // any fraction.
      final int[] result = new int[] { -1, -1 };

      final int[] index = findFreeCell();
      if(index[1] < 0)
      {
         return result;
      }
      result[0] = (int)(cellX * (index[0] + 0.5));
      result[1] = (int)(cellY * (index[1] + 0.5));

      return result;
   }

   private int[] findFreeCell()
   {
      final int[] result = { -1, -1 };

      // An empty dimension returns the not-found marker without building a grid.
      if(columns <= 0 || rows <= 0)
      {
         return result;
      }

      final OccupancyGrid grid = new OccupancyGrid(columns, rows);

      for(final LauncherItem vl : viewables)
      {
         // Every item's full span is marked occupied before the search starts.
         grid.markRegion(vl.getCellX(), vl.getCellY(), vl.getSpanX(), vl.getSpanY(), true);
      }

      return grid.findFreeCell();
   }

   /**
    * Builder class for creating a GridPanel
    * 
    */
   public static class Builder extends ItemBase.ItemBaseBuilder<Builder>
   {
      private int rows, columns, spacing, layoutType;
      private ListRemover layoutPolicy;
      private final LauncherPreferences dataStore;

      public Builder()
      {
         // Rows and columns default to the stored icon layout, so building a panel reads
         // preferences. Layout type defaults to 0, and removal defaults to ViewableListRemover.
         dataStore = LauncherPreferences.getInstance(LauncherApplication.getAppContext());
         this.rows = dataStore.getIconLayout().getRows();
         this.columns = dataStore.getIconLayout().getColumns();
         this.layoutType = 0;
         this.layoutPolicy = new ViewableListRemover();
      }

      public Builder setLayoutPolicy(final ListRemover policy)
      {
         // A null policy is ignored, so a built panel always has one. removeViewable and
         // removeChildAt call it without a null check.
         if(policy == null)
         {
            return this;
         }
         layoutPolicy = policy;
         return this;
      }

      public Builder setColumns(final int columns)
      {
         if(columns < 0)
         {
            return this;
         }
         this.columns = columns;
         return this;
      }

      public Builder setRows(final int rows)
      {
         if(rows < 0)
         {
            return this;
         }
         this.rows = rows;
         return this;
      }

      public Builder setPageIndex(final int spacing)
      {
         // Negative values are ignored. The value is stored in spacing, which the panel
         // constructor uses as its page index.
         if(spacing < 0)
         {
            return this;
         }
         this.spacing = spacing;
         return this;
      }

      public Builder setLayoutType(final int layoutType)
      {
         this.layoutType = layoutType;
         return this;
      }

      public GridPanel build()
      {
         return new GridPanel(this);
      }
   }
}
