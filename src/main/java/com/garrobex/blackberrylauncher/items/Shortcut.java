/*
 * Models a launcher shortcut backed by an Intent and tied to a user by serial number. The Builder
 * gathers the fields. The constructor then builds the click and info actions from the intent, or
 * from the ShortcutInfo when one is given, and may copy a numeric shortcut_id extra into
 * account_id. The disabled, suspended and pending-install setters share one flags bitmask using
 * bits 1, 2 and 4. They swap the icon and call notifyChanged only when the result leaves that bit
 * set alone or no bits at all. Availability, launchability and removal permission are worked out
 * on each call from system services, the app cache and the current user's serial.
 */
package com.garrobex.blackberrylauncher.items;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.blackberrylauncher.items.actions.AppInfoAction;
import com.garrobex.blackberrylauncher.items.actions.IntentLaunchAction;
import com.garrobex.blackberrylauncher.util.AppRemover;
import com.garrobex.blackberrylauncher.util.BlockActionsConfig;
import com.garrobex.blackberrylauncher.util.IconUtils;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;

/**
 * Describes a shortcut item, such as a shortcut to an application, backed by an intent.
 */
public class Shortcut extends LauncherItem
{
   /**
    * May stay null. getIntent hands out a placeholder in that case, but getPermission,
    * setDisabledMessage and toString read this field directly.
    */
   private Intent intent = null;
   private final long userSerial;
   private long popupWidgetId;
   private boolean enabled;
   private boolean visible;
   private boolean isLocked;
   private final long itemId;
   private double weight;
   private int priority;
   private boolean dimmed;
   private String label;
   /**
    * Bitmask of item states: bit 1 for disabled, bit 2 for suspended and bit 4 for pending
    * install, as used by the three state setters below.
    */
   private int flags;
   private ShortcutInfo shortcutInfo;
   /**
    * Set only in the constructor, from the intent's "shortcut_id" extra; stays null when there is
    * no intent or no title.
    */
   private String shortcutId;

   /**
    * Builder class for creating a Shortcut
    * 
    */
   public static class Builder extends LauncherItem.LauncherItemBuilder<Shortcut.Builder>
   {
      private Intent intent;
      private long userSerial;
      private long popupWidgetId;
      private String label;
      private long itemId;
      private double weight;
      private ShortcutInfo shortcutInfo;

      private boolean visible;
      private boolean locked;
      private int priority;
      private boolean dimmed;
      private int flags;

      /**
       * Fields not set here keep Java defaults, so weight, userSerial, itemId and flags start at
       * zero and intent and label at null.
       */
      public Builder()
      {
         locked = false;
         priority = 0;
         dimmed = false;
         shortcutInfo = null;
         visible = true;
         popupWidgetId = 0;
      }

      public Shortcut.Builder setWeight(final double weight)
      {
         this.weight = weight;

         return this;
      }

      public Shortcut.Builder setPriority(final int priority)
      {
         this.priority = priority;

         return this;
      }

      public Shortcut.Builder setShortcutInfo(final ShortcutInfo shortcutInfo)
      {
         this.shortcutInfo = shortcutInfo;

         return this;
      }

      public Shortcut.Builder setUserSerial(final long userSerial)
      {
         this.userSerial = userSerial;
         return this;
      }

      public Shortcut.Builder setIntent(final Intent intent)
      {
         this.intent = intent;

         return this;
      }

      public Shortcut.Builder setVisible(final boolean visible)
      {
         this.visible = visible;

         return this;
      }

      public Shortcut build()
      {
         return new Shortcut(this);
      }

      public Shortcut.Builder setPopupWidgetId(final long appWidgetId)
      {
         popupWidgetId = appWidgetId;
         return this;
      }

      public Shortcut.Builder setLabel(final String label)
      {
         this.label = label;

         return this;
      }

      public Shortcut.Builder setLocked(final boolean locked)
      {
         this.locked = locked;
         return this;
      }

      public Shortcut.Builder setItemId(final long itemId)
      {
         this.itemId = itemId;
         return this;
      }

      public Shortcut.Builder setDimmed(boolean dimmed)
      {
         this.dimmed = dimmed;
         return this;
      }
   }

   protected Shortcut(final Shortcut.Builder builder)
   {
      super(builder);

      // The same Intent object is kept, not a copy, so the account_id extra added below also shows
      // up on the builder's intent.
      intent = builder.intent;
      userSerial = builder.userSerial;
      popupWidgetId = builder.popupWidgetId;
      // A new shortcut always starts disabled whatever the builder holds.
      enabled = false;
      visible = builder.visible;
      isLocked = builder.locked;
      itemId = builder.itemId;
      weight = builder.weight;
      priority = builder.priority;
      dimmed = builder.dimmed;

      label = builder.label;
      shortcutInfo = builder.shortcutInfo;

      flags = builder.flags;

      // A ShortcutInfo, when present, is passed to the click action along with the intent; the
      // info action is always built from the intent and serial alone.
      if(shortcutInfo == null)
      {
         this.setClickAction(new IntentLaunchAction(intent, userSerial));
      }
      else
      {
         this.setClickAction(new IntentLaunchAction(shortcutInfo, intent, userSerial));
      }

      this.setInfoAction(new AppInfoAction(intent, userSerial));

      // Worked example: a shortcut_id of "42" with no account_id extra adds account_id 42L. "-1"
      // adds nothing, and a non-numeric id such as "abc" is caught below and leaves the intent as
      // it was.
      if(intent != null && getTitle() != null)
      {
         // Fix up shortcutId
         shortcutId = intent.getStringExtra("shortcut_id");
         if(shortcutId != null && !intent.hasExtra("account_id"))
         {
            try
            {
               // A numeric shortcut id doubles as the account id when that extra is missing
               long accountId = Long.parseLong(shortcutId);
               if(accountId != -1)
               {
                  intent.putExtra("account_id", accountId);
               }
            }
            catch(final NumberFormatException e)
            {
               // Non-numeric shortcut ids leave the intent unchanged
            }
         }
      }
   }

   public void setWeight(final double weight)
   {
      this.weight = weight;
   }

   public void setIntent(final Intent intent)
   {
      this.intent = intent;

      // Both actions are rebuilt from the intent only, so a click action built earlier from a
      // ShortcutInfo is replaced by an intent-only one.
      this.setClickAction(new IntentLaunchAction(this.intent, userSerial));
      this.setInfoAction(new AppInfoAction(this.intent, userSerial));
   }

   public void setEnabled(final boolean enabled)
   {
      // notifyChanged fires only on a real change, so repeated calls with the same value stay
      // quiet.
      if(enabled != this.enabled)
      {
         this.enabled = enabled;
         notifyChanged();
      }
   }

   public void setPriority(final int priority)
   {
      this.priority = priority;
   }

   public void setVisible(final boolean visible)
   {
      if(visible != this.visible)
      {
         this.visible = visible;
         notifyChanged();
      }
   }

   public void setPopupWidgetId(final long popupWidgetId)
   {
      // Unlike the enabled and visible setters, this stores the id without calling notifyChanged.
      if(popupWidgetId != this.popupWidgetId)
      {
         this.popupWidgetId = popupWidgetId;
      }
   }

   public void setDisabledMessage(final String message)
   {
      if(message == null)
      {
         return;
      }

      intent.putExtra("com.garrobex.shortcuts.EXTRA_DISABLED_MESSAGE", message);
   }

   public void setDisabledState(final boolean isDisabled)
   {
      if(isDisabled && flags != 0)
      {
         this.addFlags(1);
      }
      else if(!isDisabled && (flags & 1) != 1)
      {
         // Currently not disabled, need to do nothing
         return;
      }

      if(isDisabled)
      {
         addFlags(1);
      }
      else
      {
         removeFlags(1);
      }

      // The icon changes only when disabled is the sole flag or no flag is left. Example: with
      // flags 2 (suspended), disabling gives 3 and returns here, so the icon and listeners are
      // left alone. With flags 1, enabling gives 0, so the default icon is restored and
      // notifyChanged runs.
      if(flags != 1 && flags != 0)
      {
         return;
      }

      if(isDisabled)
      {
         applyDrawableIcon();
      }
      else
      {
         refreshIcon();
      }
      notifyChanged();
   }

   public void setSuspended(final boolean isSuspended)
   {
      if(isSuspended && flags != 0)
      {
         this.addFlags(2);
      }
      else if(!isSuspended && (flags & 2) != 2)
      {
         // Currently not suspended, need to do nothing
         return;
      }

      if(isSuspended)
      {
         addFlags(2);
      }
      else
      {
         removeFlags(2);
      }

      // Same rule for bit 2. With flags 6, clearing suspension leaves 4 and returns here. With
      // flags 2 it leaves 0 and refreshes the icon.
      if(flags != 2 && flags != 0)
      {
         return;
      }

      if(isSuspended)
      {
         applyDrawableIcon();
      }
      else
      {
         refreshIcon();
      }
      notifyChanged();
   }

   public void setPendingInstall(final boolean isInstalling)
   {
      if(isInstalling && flags != 0)
      {
         this.addFlags(4);
      }
      else if(!isInstalling && (flags & 4) != 4)
      {
         // Currently not pending install, need to do nothing
         return;
      }

      if(isInstalling)
      {
         addFlags(4);
      }
      else
      {
         removeFlags(4);
      }

      // Same rule for bit 4. A pending install that is also disabled (flags 5) gets no icon change
      // here.
      if(flags != 4 && flags != 0)
      {
         return;
      }

      if(isInstalling)
      {
         applyDrawableIcon();
      }
      else
      {
         refreshIcon();
      }
      notifyChanged();
   }

   public void setLabel(final String label)
   {
      this.label = label;
   }

   public void setLocked(final boolean locked)
   {
      isLocked = locked;
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public boolean isAvailable()
   {
      // Both checks must pass. hasWidgets queries the system on every call, so this result is not
      // cached.
      return hasWidgets() && visible;
   }

   /**
    * Whether the app of this shortcut has a widget provider for the shortcut's user.
    */
   public boolean hasWidgets()
   {
      final Context context = LauncherApplication.getAppContext();
      // The stored serial is mapped back to a UserHandle; an unknown serial gives null, and the
      // method then reports no widgets.
      final UserHandle user = ((UserManager)context.getSystemService(Context.USER_SERVICE)).getUserForSerialNumber(userSerial);
      return user != null && !AppWidgetManager.getInstance(context).getInstalledProvidersForPackage(getPackageName(), user).isEmpty();
   }

   @Override
   public int getItemType()
   {
      return 0;
   }

   public int getPriority()
   {
      return priority;
   }

   /**
    * Gets the package name for the intent component
    * 
    * @return The package name if the intent has a valid component, an empty string of it doesn't
    */
   public String getPackageName()
   {
      final Intent intent = getIntent();
      final String packageName;

      if(intent != null)
      {
         // An explicit package on the intent wins. Only when it is null is the component's package
         // used. Example: no package and a component in package p gives "p", and neither gives "".
         packageName = intent.getPackage();

         if(packageName == null)
         {
            final ComponentName componentName = intent.getComponent();

            if(componentName != null)
            {
               return componentName.getPackageName();
            }
         }
      }
      else
      {
         packageName = null;
      }

      return packageName == null ? "" : packageName;
   }

   public long getPopupWidgetId()
   {
      return popupWidgetId;
   }

   public boolean isVisible()
   {
      return visible;
   }

   /**
    * Checks if the enhanced item is configured as a launchable item or not.
    * 
    * @param item - the enhanced item in question
    * @return true if the item is a valid launchable app, false otherwise
    */
   public static boolean isLaunchable(final Shortcut item)
   {
      if(item == null)
      {
         return false;
      }

      // getIntent never returns null. Its placeholder has an empty component and ACTION_MAIN, so
      // it passes the checks below and the result rests on the cache count for an empty package
      // name.
      final Intent intent = item.getIntent();

      // only if the item at least has an intent with both a component name and the main action name is it considered launchable
      if(intent == null || intent.getComponent() == null || !Intent.ACTION_MAIN.equals(intent.getAction()))
      {
         return false;
      }
      // Launchable only when the app cache holds at least one entry for this package under the
      // shortcut's own user serial.
      final int count = LauncherApplication.getInstance().getAppCache().countForPackage(intent.getComponent().getPackageName(), item.getUserSerial());

      return count > 0;
   }

   /**
    * Refreshes the default icon for the application represented by this shortcut.
    */
   private void refreshIcon()
   {
      // The override is cleared first because an override icon would otherwise keep hiding the
      // default icon set on the next line.
      setIconOverride((Drawable)null); // Remove previous icon overriding
      setIcon(getDefaultIcon());
   }

   /**
    * Applies a disabled icon to the shortcut
    */
   private void applyDrawableIcon()
   {
      final Drawable drawable = getDefaultIcon();
      // With no default icon there is nothing to grey out, so any current icon is kept.
      if(drawable == null)
      {
         return;
      }
      setIconOverride(IconUtils.createDisabledIcon(drawable));
   }

   @Override
   public AppRemover.RemovalPermission getPermission(final Context context)
   {
      if(intent != null)
      {
         final ComponentName component = intent.getComponent();
         if(component != null && !isLocked())
         {
            final UserHandle user = android.os.Process.myUserHandle();
            final UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
            final long currentUserSerial = userManager.getSerialNumberForUser(user);

            // Removal is delegated to AppRemover only when the shortcut belongs to the user
            // running this process and its package is not blocked under "disableable". A shortcut
            // for another profile's serial always gets NOT_ALLOWED.
            return userSerial == currentUserSerial && !BlockActionsConfig.getInstance().isBlocked("disableable", intent.getComponent().getPackageName()) ? AppRemover
                  .getRemovalPermission(intent.getComponent()) : AppRemover.RemovalPermission.NOT_ALLOWED;
         }
         else
         {
            return AppRemover.RemovalPermission.NOT_ALLOWED;
         }
      }
      else
      {
         return AppRemover.RemovalPermission.NOT_ALLOWED;
      }
   }

   public long getItemId()
   {
      return itemId;
   }

   public double getWeight()
   {
      return weight;
   }

   public Intent getIntent()
   {
      // A new placeholder is built and logged on every call while the intent is null; it is never
      // stored back into the field.
      if(intent == null)
      {
         final Intent unloaded = new Intent();
         unloaded.setComponent(new ComponentName("", ""));
         unloaded.setAction(Intent.ACTION_MAIN);
         Logger.infoMessage("Unexpected null intent found. Label=\"" + getTitle() + "\"");
         return unloaded;
      }

      return intent;
   }

   public ShortcutInfo getShortcutInfo()
   {
      return shortcutInfo;
   }

   public int getFlags()
   {
      return flags;
   }

   public int addFlags(final int flagsMask)
   {
      // Returns the updated mask. Example: flags 1 with mask 4 gives 5.
      flags = flags | flagsMask;
      return flags;
   }

   public int removeFlags(final int flagsMask)
   {
      // Clears only the bits in the mask. Example: flags 5 with mask 1 gives 4, and a bit that is
      // not set is left clear.
      flags = flags & (~flagsMask);
      return flags;
   }

   public int setFlags(final int newFlags)
   {
      // Replaces the whole mask with no icon update or notifyChanged, unlike the state setters
      // above.
      flags = newFlags;
      return flags;
   }

   public boolean hasFlags()
   {
      return flags != 0;
   }

   public long getUserSerial()
   {
      return userSerial;
   }

   public String getLabel()
   {
      return label;
   }

   public boolean isDimmed()
   {
      return dimmed;
   }

   public void setDimmed(boolean dimmed)
   {
      this.dimmed = dimmed;
   }

   public boolean isLocked()
   {
      return isLocked;
   }

   public String getShortcutId()
   {
      return shortcutId;
   }

   @Override
   public String toString()
   {
      // Prints the raw intent field, so a missing intent shows as "null" rather than as the
      // placeholder from getIntent.
      return "Shortcut [name=" + (super.getTitle() == null ? "null" : super.getTitle())
            + ", mIntent=" + (intent == null ? "null" : intent)
            + ", id=" + String.valueOf(getId())
            + ", x=" + String.valueOf(super.getCellX())
            + ", y=" + String.valueOf(super.getCellY())
            + ", spanX=" + String.valueOf(super.getSpanX())
            + ", spanY=" + String.valueOf(super.getSpanY())
            + ", flags=" + String.valueOf(flags)
            + "]";
   }
}
