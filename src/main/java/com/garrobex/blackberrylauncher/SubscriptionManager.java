package com.garrobex.blackberrylauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrobex.blackberrylauncher.events.UserLabelEvent;
import com.garrobex.blackberrylauncher.events.UserPackageEvent;
import com.garrobex.blackberrylauncher.events.UserStringEvent;
import com.garrobex.common.LauncherApplication;
import com.garrobex.common.Logger;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.DependencyGraph;
import com.garrobex.concierge.ModuleListener;
import com.garrobex.concierge.SubscriptionState;

/** Class responsible for managing the subscription state and the promo / upsell requirements. */
public class SubscriptionManager {

  /**
   * A non-null MIME type for this content URI is taken to mean the concierge service is installed.
   */
  private static final Uri MODULES_URI =
      Uri.parse("content://com.garrobex.concierge.service/modules");

  /**
   * Created lazily by getInstance, so all subscription state lives in one object.
   */
  private static SubscriptionManager instance;

  private ModuleListener moduleListener = null;

  /**
   * Feeds computeEnabled. It is set true whenever services turn out to be unavailable.
   */
  private boolean subscriptionPending = false;
  private boolean preloaded = false;

  /**
   * Written by ServicesCheckTask. Every call into concierge below checks it first.
   */
  private boolean servicesAvailable = false;
  private boolean subscribed = false;
  private SubscriptionState subscriptionState = SubscriptionState.INIT;

  private LauncherEvent promoController;

  /**
   * Private constructor for singleton class.
   *
   * <p>Initialises the module listener and registers with the event bus.
   */
  private SubscriptionManager() {
    moduleListener =
        new ModuleListener() {
          @Override
          public void onModuleChanged(String packageName) {
            // Only changes to this launcher's own module trigger a re-read; other packages are
            // ignored.
            if ("com.garrobex.blackberrylauncher".equals(packageName)) {
              handleSubscriptionState();
            }
          }
        };

    // Must be read before computeEnabled below, because it gates the pending-subscription branch.
    preloaded = LauncherUtils.isPreloaded();

    // subscriptionPending is still false here, so the initial value comes from FeatureState alone.
    promoController = new LauncherEvent(computeEnabled());
    // Forced because servicesAvailable is still false here. Unforced, a check that also finds no
    // services would compare false with false and apply nothing.
    refreshServicesState(true, servicesAvailable);

    LauncherApplication.getEventBus().register(this);
  }

  public static SubscriptionManager getInstance() {
    if (instance == null) {
      instance = new SubscriptionManager();
    }
    return instance;
  }

  private void showPromptDialog(final Context context, int messageId) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    alertDialogBuilder.setTitle(R.string.hubplus_prompt_title);
    alertDialogBuilder.setMessage(messageId).setCancelable(false);
    alertDialogBuilder.setPositiveButton(
        R.string.hubplus_prompt_ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            context.startActivity(
                new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.garrobex.infrastructure")));
          }
        });
    alertDialogBuilder.setNegativeButton(
        R.string.hubplus_prompt_cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  /**
   * Check services state and register / unregister subscription state change listener if required.
   */
  private void refreshServicesState(boolean forced, boolean prevServicesAvailable) {
    // The content resolver probe runs off the main thread, and its result is applied in
    // onPostExecute.
    new ServicesCheckTask(forced, prevServicesAvailable).execute();
  }

  /**
   * Evaluate whether promo should be enabled: either the feature state is enabled, or the app is
   * not preloaded and a subscription is pending.
   */
  private boolean computeEnabled() {
    // For example, a preloaded build with the feature disabled stays disabled even while a
    // subscription is pending.
    return ( FeatureState.getInstance().isEnabled()
            || (!preloaded && subscriptionPending) );
  }

  /** Read the subscription state from concierge manager and update the local variables. */
  private void handleSubscriptionState() {

    SubscriptionState state =
        ConciergeManager.getInstance()
            .getSubscriptionState(LauncherApplication.getAppContext(), "com.garrobex.blackberrylauncher");

    Logger.infoMessage("Handling subscription state (" + state + ")");

    // Kept so getTrialDaysLeft can test for TRIAL without querying concierge again.
    subscriptionState = state;

    switch (state) {

      case INIT:
        subscriptionPending = true;
        subscribed = true;
        break;

      case NOT_PAID:
        subscriptionPending = true;
        subscribed = false;
        com.garrobex.blackberrylauncher.colorfilter.IconManager.getInstance().reapplyBbIconPack(false);
        break;

      case PAID:
        subscriptionPending = false;
        subscribed = true;
        break;

      // Every other state, TRIAL included, clears both flags and reapplies the icon pack.
      default:
        subscriptionPending = false;
        subscribed = false;
        com.garrobex.blackberrylauncher.colorfilter.IconManager.getInstance().reapplyBbIconPack(false);
        break;
    }

    // Update the promo controller
    promoController.setEnabled(computeEnabled());
  }

  /**
   * Explore available apps within the BlackBerry services.
   *
   * @param context the context of the calling view.
   */
  public void openAvailableApps(Context context) {
    if (!servicesAvailable) {
      showPromptDialog(context, R.string.hubplus_prompt_description_explore);
    } else {
      Intent intent = new Intent("com.garrobex.intent.action.SHOW_AVAILABLE_APPS");
      intent.putExtra(
          "com.garrobex.extra.PACKAGE_NAME", "com.garrobex.blackberrylauncher");
      context.startActivity(intent);
    }
  }

  /** Unregister from the event bus and the concierge module listener. */
  public void unregister() {
    LauncherApplication.getEventBus().unregister(this);

    // The module listener is only added while services are available, so it is only removed then.
    if (servicesAvailable) {
      ConciergeManager.getInstance().removeModuleListener(moduleListener);
    }
  }

  /**
   * Start subscription activity in order to begin a subscription.
   *
   * @param context from the calling activity.
   */
  public void startSubscription(Context context) {
    if (!servicesAvailable) {
      showPromptDialog(context, R.string.hubplus_prompt_description_subscribe);
    } else {
      context.startActivity(
          ConciergeManager.getInstance().getSubscriptionIntent(context, "com.garrobex.blackberrylauncher", true));
    }
  }

  /**
   * Expose the promo controller for event registration.
   *
   * @return The instance of the promo controller.
   */
  public LauncherEvent getPromoController() {
    return promoController;
  }

  /**
   * Getter for the calculated subscribed value.
   *
   * @return Whether or not the app is subscribed.
   */
  public boolean isSubscribed() {
    return subscribed;
  }

  /**
   * Get the amount of trial days left for the trial.
   *
   * @return The number of trial days left, or -1 if not in trial.
   */
  public int getTrialDaysLeft() {
    // Any state other than TRIAL, or unavailable services, returns -1 without querying concierge.
    if (servicesAvailable && (subscriptionState == SubscriptionState.TRIAL)) {
      return ConciergeManager.getInstance()
          .getTrialDaysRemaining(LauncherApplication.getAppContext(), "com.garrobex.blackberrylauncher");
    } else {
      return -1;
    }
  }

  /**
   * Event listener entry.
   *
   * <p>Re-evaluates the services state on event receipt.
   *
   * @param event the received event; not used.
   */
  public void onEventAsync(UserStringEvent event) {
    // The current value is captured now, so the task applies its result only if availability
    // changed.
    refreshServicesState(false, servicesAvailable);
  }

  /**
   * Event listener entry.
   *
   * <p>Re-evaluates the services state on event receipt.
   *
   * @param event the received event; not used.
   */
  public void onEventAsync(UserPackageEvent event) {
    refreshServicesState(false, servicesAvailable);
  }

  /**
   * Event listener entry.
   *
   * <p>Re-evaluates the services state on event receipt.
   *
   * @param event the received event; not used.
   */
  public void onEventAsync(UserLabelEvent event) {
    refreshServicesState(false, servicesAvailable);
  }

  /** Class representing an async task that checks to see if bbservices is available */
  class ServicesCheckTask extends AsyncTask<Void, Void, Void> {
    private boolean forced;
    private boolean previousAvailable;

    /**
     * Create a new instance of the services check task.
     *
     * @param forced whether or not the result needs to be forced to apply.
     * @param previousAvailable whether or not services was previously available.
     */
    public ServicesCheckTask(boolean forced, boolean previousAvailable) {
      this.forced = forced;
      this.previousAvailable = previousAvailable;
    }

    /**
     * Check to see if BlackBerry services is installed / available.
     *
     * @param nothing not used.
     * @return nothing.
     */
    protected Void checkServices(Void... nothing) {
      boolean match = false;

      try {
        // A null type and any exception are both treated as services absent.
        if (LauncherApplication.getAppContext()
                .getContentResolver()
                .getType(MODULES_URI)
            != null) {
          match = true;
        }
      } catch (Exception e) {
        Logger.infoMessage(
            "Failed to get content resolver from concierge service: " + e.toString());
      } finally {
        // Also reached when getType returns null without throwing, so every failed probe is
        // logged.
        if (!match) {
          Logger.infoMessage("Failed to get content resolver from concierge service!");
        }
      }

      if (match) {
        DependencyGraph dependencyGraph =
            ConciergeManager.getInstance().getDependencyGraph(LauncherApplication.getAppContext());
        // When the probe fails this field is not written and keeps its previous value.
        servicesAvailable = dependencyGraph.isIncludeTest();
      }

      return null;
    }

    /**
     * Apply the checkServices result to the state variable.
     *
     * <p>Sets up the module listener if services available.
     *
     * @param nothing nothing.
     */
    protected void applyServicesResult(Void nothing) {
      // For example, false then true reads the subscription state and adds the listener. False
      // then false, unforced, does nothing.
      if (forced || servicesAvailable != previousAvailable) {
        Logger.infoMessage(
            "Handling BlackBerry Services state change - "
                + servicesAvailable
                + ")");

        if (servicesAvailable) {
          handleSubscriptionState();
          ConciergeManager.getInstance().addModuleListener(moduleListener);
        } else {
          // Without services the subscription counts as pending, so the promo can enable when the
          // app is not preloaded.
          subscriptionPending = true;
          // On the forced first run no listener has been added yet, so there is nothing to remove.
          if (!forced) {
            ConciergeManager.getInstance().removeModuleListener(moduleListener);
          }
        }

        promoController.setEnabled(computeEnabled());
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      return checkServices(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Runs on the main thread, so state changes and listener updates are applied there.
      applyServicesResult(aVoid);
    }
  }
}
