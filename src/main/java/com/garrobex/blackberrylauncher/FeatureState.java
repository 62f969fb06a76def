package com.garrobex.blackberrylauncher;

/**
 * Whether the promo feature is switched on regardless of the subscription. It is off in this
 * build.
 */
public class FeatureState {

  private static FeatureState instance;

  private final boolean enabled;

  private FeatureState(boolean enabled) {
    this.enabled = enabled;
  }

  public static synchronized FeatureState getInstance() {
    if (instance == null) {
      instance = new FeatureState(false);
    }
    return instance;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
