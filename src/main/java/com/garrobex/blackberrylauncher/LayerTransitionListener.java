/*
 * Keeps a view in a hardware layer while a transition runs. The layer type in use at construction
 * is saved, switched to hardware and built at start, and restored at end.
 */
package com.garrobex.blackberrylauncher;

import android.transition.Transition;
import android.view.View;

public class LayerTransitionListener extends SimpleTransitionListener {
  View view;
  int savedLayerType;

  public LayerTransitionListener(View v) {
    view = v;
    savedLayerType = v.getLayerType();
  }

  @Override
  public void onTransitionEnd(Transition transition) {
    super.onTransitionEnd(transition);
    view.setLayerType(savedLayerType, null);
  }

  @Override
  public void onTransitionStart(Transition transition) {
    // Render the view into a hardware layer while the transition runs.
    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    view.buildLayer();
    super.onTransitionStart(transition);
  }
}
