package com.garrobex.blackberrylauncher.items;

import com.garrobex.blackberrylauncher.events.DelayedRunnableEvent;
import com.garrobex.blackberrylauncher.model.Completable;
import com.garrobex.blackberrylauncher.model.ContainerType;
import com.garrobex.common.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An object model that represents the desktop. It contains a collection of the desktop's panels.
 */
public class PanelCollection extends ItemBase implements Iterable<GridPanel>
{
   private GridPanel homePanel; // the current home panel
   private ContainerType screenType = null;
   private ArrayList<GridPanel> panels = new ArrayList<GridPanel>();
   private Set<Completable> listeners = new HashSet<Completable>();
   private boolean notifyEnabled = true;
   /**
    * This lock guards the panel list and the home panel. It is reentrant, and a thread holding the
    * write lock may also take the read lock, which removePanel relies on when it calls getPanel.
    * The reverse, taking the write lock while holding the read lock, would block forever.
    */
   private ReadWriteLock lock = new ReentrantReadWriteLock();

   private Lock acquireReadLock()
   {
      final Lock acquiredLock = lock.readLock();
      acquiredLock.lock();
      return acquiredLock;
   }

   private Lock acquireWriteLock()
   {
      final Lock acquiredLock = lock.writeLock();
      acquiredLock.lock();
      return acquiredLock;
   }

   /**
    * Builder class for creating a PanelCollection
    * 
    */
   public static class Builder extends ItemBase.ItemBaseBuilder<Builder>
   {
      private ContainerType screenType;

      public Builder(final ContainerType screenType)
      {
         // A null screen type falls back to DESKTOP.
         if(screenType != null)
         {
            this.screenType = screenType;
         }
         else
         {
            this.screenType = ContainerType.DESKTOP;
         }
      }

      public PanelCollection build()
      {
         return new PanelCollection(this);
      }
   }

   private PanelCollection(final PanelCollection.Builder builder)
   {
      super(builder);

      this.screenType = builder.screenType;
      this.setProperty("persistable", true);

   }

   /**
    * Returns a GridPanel given an index in the collection (0-based).
    * 
    * @param index
    * @return the panel at the index, or null if the index is invalid
    */
   public GridPanel getPanel(final int index)
   {
      Lock acquiredLock = acquireReadLock();
      try
      {
         if(index < 0 || index >= panels.size())
         {
            return null;
         }
         return panels.get(index);
      }
      finally
      {
         acquiredLock.unlock();
      }
   }

   public boolean addPanel(final GridPanel panel)
   {
      if(panel == null)
      {
         return false;
      }

      Lock acquiredLock = acquireWriteLock();
      try
      {
         // TODO could support another way to add a new page to indicate the desired position
         // ex: to the beginning or the end or a certain fixed position
         if(!panels.contains(panel))
         {
            // A panel already in the collection is not added again and no notification is sent,
            // yet the call still returns true, so false only ever means a null panel. New panels
            // go at the end, and their page index is left as it was.
            panels.add(panel);
            panel.setParent(this);
            notifyListeners();
         }
      }
      finally
      {
         acquiredLock.unlock();
      }
      return true;
   }

   /**
    * Removes the given panel from the collection, along with all items it contains.
    * 
    * @param panel the panel to remove
    * @return true if removal is successful, false otherwise
    */
   public boolean removePanel(final GridPanel panel)
   {
      // cannot remove a null panel
      if(panel == null)
      {
         return false;
      }

      Lock acquiredLock = acquireWriteLock();
      try
      {
         if(!panels.contains(panel))
         {
            return false;
         }

         // new page parent and position to nothing
         panel.setParent((ItemBase)null);
         panel.setPageIndex(-1);
         // The index must be read before removal so the home panel can be replaced by position.
         int index = panels.indexOf(panel);
         boolean result = panels.remove(panel);

         // if we removed the current home page we must choose a new one
         if(homePanel == panel)
         {
            // Example: with [A, B, C] and home B removed, index 1 now holds C, which becomes home.
            // If home C is removed, index 2 equals the new size, so the last panel, B, is chosen.
            // Removing the only panel leaves home null, since getPanel(-1) returns null.
            if(index < panels.size())
            {
               homePanel = getPanel(index);
            }
            else
            {
               homePanel = getPanel(panels.size() - 1);
            }
         }

         notifyListeners();
         return result;
      }
      finally
      {
         acquiredLock.unlock();
      }
   }

   /**
    * Swaps the contents of the two supplied panels, and all their items.
    * 
    * @param panelA one of the two panels to swap
    * @param panelB , the other of the two panels to swap
    */
   public void swapPanels(final GridPanel panelA, final GridPanel panelB)
   {
      // cannot switch around a null panel
      if(panelA == null || panelB == null)
      {
         return;
      }

      Lock acquiredLock = acquireWriteLock();
      try
      {
         // swap the panel data
         GridPanel tempPanel = new GridPanel.Builder().build();
         // Three copies through a scratch panel move the contents and leave parents correct. After
         // the last copy, A's former items report B as their parent and B's former items report A.
         // The scratch panel only carries item references, since copyFrom copies no rows or
         // columns.
         tempPanel.copyFrom(panelA);
         panelA.copyFrom(panelB);
         panelB.copyFrom(tempPanel);

         // entire panels swapped, but if one was home, need to swap that appropriately
         if(panels.contains(panelA) && panels.contains(panelB) && (homePanel == panelA || homePanel == panelB))
         {
            // The home reference follows the contents, so the same items stay on the home panel.
            // Only each panel's own listeners are notified, through copyFrom, and collection
            // listeners are not.
            homePanel = homePanel == panelA ? panelB : panelA;
         }
      }
      finally
      {
         acquiredLock.unlock();
      }
   }

   @Override
   public Iterator<GridPanel> iterator()
   {
      // No lock is taken here, and the iterator reads the live list.
      return panels.iterator();
   }

   @Override
   public int getChildCount()
   {
      Lock acquiredLock = acquireReadLock();
      try
      {
         return panels.size();
      }
      finally
      {
         acquiredLock.unlock();
      }
   }

   @Override
   public ItemBase getChild(final int index)
   {
      return getPanel(index);
   }

   @Override
   public int getItemType()
   {
      return 2;
   }

   public ContainerType getScreenType()
   {
      return screenType;
   }

   public GridPanel getHomePanel()
   {
      // When no home is set, the first panel becomes home. On an empty collection getPanel(0) is
      // null, which setHomePanel rejects with a warning, so null is returned.
      Lock acquiredLock = acquireWriteLock();
      try
      {
         if(homePanel == null)
         {
            setHomePanel(getPanel(0));
         }

         return homePanel;
      }
      finally
      {
         acquiredLock.unlock();
      }
   }

   public void setHomePanel(final GridPanel panel)
   {
      Lock acquiredLock = acquireWriteLock();
      try
      {
         // only assign if its actually a child of this collection
         if(panels.contains(panel))
         {
            // Setting the current home again sends no notification.
            if(homePanel != panel)
            {
               homePanel = panel;
               notifyListeners();
            }
         }
         else
         {
            Logger.warnMessage("Attempt to make a panel that doesn't belong to this panel collection the home panel.");
         }
      }
      finally
      {
         acquiredLock.unlock();
      }
   }

   /**
    * Adds a new listener to this collection.
    * 
    * @param listener the listener to add
    */
   public void addListener(final Completable listener)
   {
      // Null listeners are ignored, and the set keeps each listener only once.
      if(listener != null)
      {
         listeners.add(listener);
      }
   }

   /**
    * Removes a listener to this collection.
    * 
    * @param listener the listener to remove
    */
   public void removeListener(final Completable listener)
   {
      if(listener != null)
      {
         listeners.remove(listener);
      }
   }

   /**
    * Clears all listeners from this collection.
    */
   public void clearListeners()
   {
      listeners.clear();
   }

   /**
    * Triggers the onComplete callback methods for all subscribed listeners.
    */
   public void notifyListeners()
   {
      if(!notifyEnabled || listeners.isEmpty())
      {
         return;
      }

      DelayedRunnableEvent.post(new Runnable()
      {
         @Override
         public void run()
         {
            // Set order is unspecified, and the set is read when the runnable runs rather than
            // when it is posted.
            for(final Completable listener : listeners)
            {
               listener.onComplete();
            }
         }
      });
   }

   /**
    * Checks to see if listeners should be notified once add/remove methods are called.
    * 
    * @param notify true to allow notifications, false otherwise
    */
   public void setNotifyEnabled(final boolean notify)
   {
      notifyEnabled = notify;
   }
}
