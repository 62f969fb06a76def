package com.garrobex.blackberrylauncher;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * This ItemDecoration adds top spacing to the header items of a list.
 *
 * <p>This class assumes the headers are at the beginning of the UI element.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private int spacing;
  private int headerCount;

  public SpacingItemDecoration(final int headerCount, final int spacing) {
    super();
    this.headerCount = headerCount;
    this.spacing = spacing;
  }

  @Override
  public void getItemOffsets(
      final Rect outRect,
      final View view,
      final RecyclerView parent,
      final RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    // check if view is first header (view type 996 at position 0)
    final int position = parent.getChildAdapterPosition(view);
    // When this check against 996 holds, only position 0 is spaced and headerCount is ignored.
    if (parent.getAdapter().getItemViewType(0) == 996) {
      if (position == 0) {
        outRect.top = spacing;
      }
    } else if (position >= 0 && position < headerCount) {
      outRect.top = spacing;
    }
  }

}
