package com.garrobex.widget.alertview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * 
 * AlertView is a FrameLayout which is responsible for gating access to
 * the AlertLayout currently being shown. Since there can only be one
 * Alert on screen at any one time, the AlertView will automatically
 * handle clearing out the previous Alert if a new one is requested.
 *
 */
public final class AlertView extends AlertContainerLayout {

    private static final String TAG = AlertView.class.getSimpleName();

    // Enables debug logging of the applied style values
    private final boolean debugLog = false;

    // True if the application is debuggable
    private final boolean debuggable;

    private ShadowView shadowView;
    private final ClosedBar closedBar;
    private boolean alertVisible;

    /**
     * Basic constructor, see the full variant below for more details.
     */
    public AlertView(final Context context) {
        this(context, null);
    }

    /**
     * Full constructor, can be used to inflate the AlertView via XML.
     * Supports the following attributes:
     * app:closedHeight - The height in pixels of the 'closed' state.
     * app:closedColor - The color of the 'closed' state.
     * @param context   The context to inflate with
     * @param attrs     The attribute set to read properties from
     */
    public AlertView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Full constructor.
     * @param context   The context to inflate with
     * @param attrs     The attribute set to read properties from
     * @param defStyle  The default style resource
     */
    public AlertView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip drawing by default; this turns drawing back on for this container.
        setWillNotDraw(false);
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Initialise views and properties
        closedBar = new ClosedBar(getContext());

        // Pull in values from XML
        // We should pull out closedHeight and closedColor attrs from the AlertView node directly or indirectly
        final TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs,
                        AlertViewResources.Styleable.AlertView,
                        0,
                        AlertViewResources.Style.AlertView);
        // closedBar is created above because applyStyle sets its height and color.
        applyStyle(a);
        // The TypedArray must not be read after recycle().
        a.recycle();

        // Initialise and add a view to the end of the ViewGroup - drawn above all Alerts
        addView(closedBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Removes the current alert.
     */
    @Override
    public void clearCurrentAlert() {
        super.clearCurrentAlert();
        this.alertVisible = false;
    }

    /**
     * Applies the relevant style attributes from the AlertView XML set.
     * @param a The style attributes to be iterated over.
     */
    @Override
    void applyStyle(final TypedArray a) {
        // -1 marks "not read yet" for the fallback check below.
        int height = -1;
        // In edit mode, or when closedHeight is unset, the height comes from the theme's list
        // divider. A missing divider gives 0.
        if (!isInEditMode() && a.getType(AlertViewResources.Styleable.AlertView_closedHeight) != TypedValue.TYPE_NULL) {
            height = a.getDimensionPixelSize(AlertViewResources.Styleable.AlertView_closedHeight, height);
        } else {
            // Read the divider height and use it for the AlertView height
            int[] attr = {android.R.attr.listDivider};
            TypedArray listDividerAttr = getContext().obtainStyledAttributes(attr);
            Drawable listDivider = listDividerAttr.getDrawable(0);
            // getIntrinsicHeight() returns -1 for drawables without an intrinsic size, which leads
            // to the fallback below.
            height = listDivider != null ? listDivider.getIntrinsicHeight() : 0;
            listDividerAttr.recycle();
        }

        if (height == -1) {
            Log.e(TAG, "WARNING - Could not read closedHeight attribute from style, defaulting to 2dp height");
            height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getContext().getResources().getDisplayMetrics()));
        }
        setClosedHeight(height);

        // Used when closedColor is absent from the style.
        int defaultColor = Color.MAGENTA;
        int color = a.getColor(AlertViewResources.Styleable.AlertView_closedColor,
                defaultColor);
        setClosedColor(color);

        if (debugLog) {
            Log.d(TAG, "closedHeight: " + height);
            Log.d(TAG, "closedColor: " + Integer.toHexString(color));
        }

        // The base class reads the alert appearance ids from the same array, so this must run
        // before the caller recycles it.
        super.applyStyle(a);
    }

    /**
     * Attempts to obtain the shadow view, creating one if it does not exist.
     * @return The reference for the shadow view.
     */
    public View getShadowView() {
        // Created lazily. Its height is seeded from the last measure, which is 0 before the first
        // measure pass.
        if (shadowView == null) {
            shadowView = new ShadowView(getContext());
            shadowView.setHeight(getMeasuredHeight());
        }

        return shadowView;
    }

    /**
     * Measures with an exact width and keeps the shadow view at the same height.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The width is always measured as EXACTLY the given size, so an AT_MOST width is filled
        // completely. The height spec passes through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                heightMeasureSpec);

        // Keeps the invisible shadow the same height as this view on every measure.
        if (shadowView != null) {
            shadowView.setHeight(getMeasuredHeight());
        }
    }

    /**
     * Sets the color of the 'closed' state bar.
     * Default is #FF00FF - opaque magenta.
     * @param color The color to use
     */
    public void setClosedColor(final int color) {
        closedBar.setColor(color);
    }

    /**
     * Sets the height of the 'closed' state bar.
     * @param height    The height to use, in pixels
     * @exception IllegalArgumentException The height was not a positive value.
     */
    public void setClosedHeight(final int height) {
        // Zero is accepted; only negative values throw.
        if (height < 0) {
            throw new IllegalArgumentException("The height must be a positive number");
        }
        closedBar.setMinimumHeight(height);
    }

    /**
     * Sets the current alert.
     * @param alert The Alert instance you have already created
     */
    @Override
    public void setCurrentAlert(final Alert alert) {
        super.setCurrentAlert(alert);

        // If null, show nothing.
        if (alert == null) {
            clearCurrentAlert();
            return;
        }

        // alertVisible mirrors the alert's animated flag and is reset by clearCurrentAlert().
        this.alertVisible = alert.isAnimated();
    }

    /**
     * Applies a new style to this AlertView.
     * @param resId The resId of the AlertView style to use
     */
    public void setStyle(final int resId) {
        // Zero and negative ids are rejected before any theme lookup.
        if (resId <= 0) {
            throw new IllegalArgumentException("Resource ID is not valid");
        }

        final TypedArray a =
                getContext().getTheme().obtainStyledAttributes(resId, AlertViewResources.Styleable.AlertView);

        applyStyle(a);
        a.recycle();
    }

    /**
     * Invisible view which takes the measured height of the AlertView, acting as
     * the "shadow" of the alert view.
     */
    private static class ShadowView extends View {

        private int height;

        ShadowView(final Context context) {
            super(context);
            // INVISIBLE rather than GONE, so the view still takes up its measured space.
            if (getVisibility() == VISIBLE) {
                setVisibility(INVISIBLE);
            }
        }

        void setHeight(final int height) {
            this.height = height;
            // requestLayout() is skipped during a layout pass, where the request would only be
            // deferred.
            if (!isInLayout()) {
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Only the height is overridden; the width comes from the normal measure.
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    /**
     * Represents the permanent bar which sits at the bottom of the AlertView.
     * This bar serves as a visual indicator to the user that a space where alerts are shown, even when
     * no alerts are present.
     */
    private static class ClosedBar extends View {

        private final Paint paint;

        ClosedBar(final Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        /**
         * Sets the color this View should paint and makes it visible.
         */
        void setColor(final int color) {
            setWillNotDraw(false);
            paint.setColor(color);
            setVisibility(VISIBLE);
            invalidate();
        }

        @Override
        @SuppressLint("DrawAllocation")
        protected void onDraw(final Canvas canvas) {
            // getClipBounds() allocates a Rect on every draw, which is why the allocation lint is
            // suppressed.
            canvas.drawRect(canvas.getClipBounds(), paint);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The width fills the spec size; the height is the minimum height set through
            // setClosedHeight.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMinimumHeight());
        }

    }
}
