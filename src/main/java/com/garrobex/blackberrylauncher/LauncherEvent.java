package com.garrobex.blackberrylauncher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The promo controller: an on/off state that tells its listeners whenever it changes.
 */
public class LauncherEvent {

  public interface LauncherEventListener {
    void onEvent(LauncherEvent event);
  }

  private final List<LauncherEventListener> listeners = new CopyOnWriteArrayList<>();
  private boolean enabled;

  public LauncherEvent(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /** The listeners are told only when the state changes. */
  public void setEnabled(boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }
    this.enabled = enabled;
    for (LauncherEventListener listener : listeners) {
      listener.onEvent(this);
    }
  }

  public void addListener(LauncherEventListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(LauncherEventListener listener) {
    listeners.remove(listener);
  }
}
