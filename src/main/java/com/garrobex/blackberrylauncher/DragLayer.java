package com.garrobex.blackberrylauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layer over the launcher that holds the dragged image (drag_view) and the two page-switch
 * edges. The dragged image is the anchor of what a drop starts, e.g. the app info screen.
 */
public class DragLayer extends FrameLayout {

    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getAnchorView() {
        return findViewById(R.id.drag_view);
    }
}
