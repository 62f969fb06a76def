/*
 * Shows a full-screen dimmed layer with a highlight drawn for each target, a callout pointing at
 * the current target, and a dismiss button. The constructor builds one target from the hint plus
 * the two child views. onSizeChanged allocates the off-screen cutout bitmap. onLayout records the
 * overlay's screen offset, repositions the callout and starts the circular reveal once. draw
 * repaints the bitmap and puts the children back on top. Every dismissal path (button, Enter or
 * Escape, touching a target, or dismiss()) calls hide() first and then reports its own reason to
 * the listener.
 */
package com.garrobex.widget.uihints;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class HintOverlay extends RelativeLayout
        implements View.OnHoverListener, View.OnKeyListener, View.OnClickListener {

    private static final String LOG_TAG = "uihints.Overlay";
    private static final HighlightShape.Shape defaultShape = HighlightShape.Shape.CIRCLE;

    interface DismissListener {
        public void onDismiss(OverlayEvents.DismissReason reason);
    }

    /**
     * Highlighted targets, drawn in list order; touches are matched against them first to last.
     */
    ArrayList<Target> targets;

    /**
     * Paint using the CLEAR transfer mode, used to wipe the whole cutout bitmap to transparent
     * before each repaint.
     */
    Paint clearPaint;
    Paint scrimPaint;
    /**
     * Off-screen layer sized to the view, holding the scrim and highlights; null before the first
     * size change and after hide().
     */
    Bitmap cutoutBitmap;

    private Button dismissButton;
    private DismissListener dismissListener;
    /**
     * The overlay's own [x, y] position on screen, filled in onLayout and subtracted from target
     * screen locations to get overlay coordinates.
     */
    private int[] screenOffset;
    /**
     * Set after the first laid-out pass so the reveal animation runs only once.
     */
    private boolean revealed;

    /**
     * Reused callout anchor; set to null by hide(), which turns later updateCalloutPosition calls
     * into no-ops.
     */
    Point anchorPoint;
    CalloutView callout;

    /**
     * Index into targets of the one the callout and reveal centre on; the constructor sets it to
     * 0, so it stays valid while the list holds its one target.
     */
    int currentIndex;

    /**
     * Takes the largest squared distance to the four display corners and rounds its square root.
     * For example, on a 1080x1920 display with centre (100, 200), the bottom-right corner wins
     * with 980² + 1720² = 3918800, giving about 1979.6, which rounds to 1980.
     */
    private int maxRevealRadius(int centerX, int centerY) {
        // Distance from the center to the farthest screen corner, so the
        // reveal circle covers the whole screen.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        return (int)Math.round(Math.sqrt(
                Math.max(
                        Math.max(
                                Math.pow(centerX, 2) + Math.pow(centerY, 2),
                                Math.pow(screenWidth - centerX, 2) + Math.pow(centerY, 2)
                        ),
                        Math.max(
                                Math.pow(centerX, 2) + Math.pow(screenHeight - centerY, 2),
                                Math.pow(screenWidth - centerX, 2) + Math.pow(screenHeight - centerY, 2)
                        )
                )
        ));
    }

    private void startReveal() {
        int centerX;
        int centerY;

        // The reveal centre is the current target's highlight centre in overlay coordinates: its
        // screen location plus the bounds centre, minus screenOffset. A target at screen (40, 300)
        // with bounds centre (24, 24), in an overlay at screen (0, 63), gives (64, 261).
        if (targets.size() > 0) {
            Target target = targets.get(currentIndex);
            centerX = target.getScreenLocation().x + target.getHighlightBounds().centerX() - screenOffset[0];
            centerY = target.getScreenLocation().y + target.getHighlightBounds().centerY() - screenOffset[1];
        } else {
            // With no targets there is nothing to point at, so the reveal grows from the view
            // centre and the callout arrow is hidden.
            centerX = getMeasuredWidth() / 2;
            centerY = getMeasuredHeight() / 2;
            callout.setPointerVisible(false);
        }

        Animator reveal = ViewAnimationUtils.createCircularReveal(this,
                centerX,
                centerY,
                0,
                maxRevealRadius(centerX, centerY));
        reveal.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // When the reveal animation ends, animate the callout into place
                callout.animateIn(
                        getResources().getInteger(android.R.integer.config_shortAnimTime));
                // Ensure the callout gets positioned and shown last
                updateCalloutPosition();
                callout.bringToFront();
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        // Start any animations for setting a highlight target or
        // bringing it into focus
        for(Target target : targets) {
            target.animateHighlight(300);
        }

        reveal.start();
    }

    // Hide the HintOverlay and release the callout and the cutout bitmap
    private void hide() {
        // Hiding stops drawing; recycling the bitmap afterwards makes draw skip the scrim
        // entirely.
        setVisibility(GONE);
        callout.dismiss();
        anchorPoint = null;

        if (cutoutBitmap != null) {
            cutoutBitmap.recycle();
            cutoutBitmap = null;
        }
    }

    /**
     * Returns the index of the first target that contains the point, or -1 when none does or the
     * list is empty; onTouchEvent passes raw screen coordinates.
     */
    protected int findTargetIndex(int x, int y) {
        int index = 0;
        for (Target target : targets) {
            if (target.containsPoint(x, y)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * An overlay showing one hint: its target is highlighted and the callout points at it.
     */
    protected HintOverlay(Context context, CalloutHint hint) {
        super(context);
        Resources res = context.getResources();
        // A ViewGroup skips its own drawing by default; clearing that flag lets the draw override
        // paint the scrim.
        setWillNotDraw(false);

        targets = new ArrayList<>();
        targets.add(new Target(this, hint, defaultShape));
        currentIndex = 0;
        screenOffset = new int[2];
        anchorPoint = new Point();

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        scrimPaint = new Paint();
        scrimPaint.setColor(res.getColor(ResourceIds.Colors.base_dark));
        // Setting alpha after the colour replaces the colour's own alpha: 0xCC is 204 of 255,
        // about 80% opaque.
        scrimPaint.setAlpha(0xCC);

        callout = new CalloutView(context);
        callout.setText(hint.text);
        callout.setPointerVisible(hint.showArrow);
        addView(callout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        dismissButton = new Button(context);
        dismissButton.setText(R.string.uihints_dismiss);
        dismissButton.setOnClickListener(this);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.bottomMargin = res.getDimensionPixelSize(ResourceIds.Dimens.overlay_button_bottom_margin);
        buttonParams.rightMargin = res.getDimensionPixelSize(ResourceIds.Dimens.overlay_button_right_margin);
        addView(dismissButton, buttonParams);

        setOnHoverListener(this);
        setOnKeyListener(this);
        // Focus is required for onKey to receive key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    protected void updateCalloutPosition() {
        // The guard skips work after hide() has nulled anchorPoint and when currentIndex is
        // outside the list.
        if (anchorPoint != null && currentIndex > -1 && currentIndex < targets.size()) {
            Target t = targets.get(currentIndex);

            // Anchor the callout at the center of the target
            Point p = t.getScreenLocation();
            Rect c = t.getHighlightBounds();
            anchorPoint.set(p.x - screenOffset[0] + c.centerX(),
                    p.y - screenOffset[1] + c.centerY());
            callout.setAnchorPoint(anchorPoint.x, anchorPoint.y);

            float dp_padding = 7f;
            // Converts 7 dp with the scaled density, and the added 0.5 makes the int cast round to
            // nearest. At density 2.0 this gives 14.5, truncated to 14; a 48-pixel-tall highlight
            // then gets an anchor offset of 24 + 14 = 38.
            int pixels = (int)(dp_padding * getResources().getDisplayMetrics().scaledDensity
                                + 0.5f); // 0.5f rounds

            int targetHeight = t.getHighlightBounds().height();
            callout.setAnchorOffset((targetHeight / 2) + pixels);
        }
    }

    public void dismiss() {
        hide();
        if (dismissListener != null) {
            dismissListener.onDismiss(OverlayEvents.DismissReason.PROGRAMMATIC);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the children first; the bitmap drawn below covers them, which is why
        // both children are drawn again at the end.
        super.draw(canvas);

        if (cutoutBitmap != null) {
            Canvas cutoutCanvas = new Canvas(cutoutBitmap);

            // Clearing first stops the previous frame's highlights from surviving under the new
            // scrim.
            cutoutCanvas.drawPaint(clearPaint);
            cutoutCanvas.drawPaint(scrimPaint);

            // Shifts everything drawn next by the overlay's screen offset, matching the
            // subtraction used when placing the callout.
            cutoutCanvas.translate(-screenOffset[0], -screenOffset[1]);

            // Draw a highlight at the target location(s)

            if (targets.size() > 0) {
                for (Target target : targets) {
                    // Each target's translate and scale are undone with restoreToCount, so
                    // transforms do not pile up from one target to the next.
                    int saveCount = cutoutCanvas.save();
                    cutoutCanvas.translate(target.getX(), target.getY());
                    cutoutCanvas.scale(target.getHighlightScale(), target.getHighlightScale(),
                            target.getHighlightBounds().centerX(), target.getHighlightBounds().centerY());
                    target.draw(cutoutCanvas);
                    cutoutCanvas.restoreToCount(saveCount);
                }
            }

            // Draw the bitmap onto the HintOverlay's canvas
            canvas.drawBitmap(cutoutBitmap, 0, 0, null);
        }

        // Draw the callout over the translucent area
        drawChild(canvas, callout, 0);

        // Draw the dismiss button above the callout
        drawChild(canvas, dismissButton, 0);
    }

    @Override
    public void onClick(View view) {
        hide();
        if (dismissListener != null) {
            dismissListener.onDismiss(OverlayEvents.DismissReason.DISMISS_BUTTON);
        }
    }

    // Consume hover events that are outside the dismiss button.
    @Override
    public boolean onHover(View view, MotionEvent motionEvent) {
        Rect b = new Rect(dismissButton.getLeft(), dismissButton.getTop(),
                dismissButton.getRight(), dismissButton.getBottom());

        // Hover coordinates are relative to this view, matching the button's layout bounds.
        int x = (int)motionEvent.getX();
        int y = (int)motionEvent.getY();

        return !b.contains(x, y);
    }

    // Enter and Escape dismiss the overlay; all other keys are consumed.
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch(keyCode) {
            case (KeyEvent.KEYCODE_ENTER):
            case (KeyEvent.KEYCODE_ESCAPE):
                hide();
                if (dismissListener != null) {
                    dismissListener.onDismiss(OverlayEvents.DismissReason.DISMISS_BUTTON);
                }
                // Returning false leaves Enter and Escape unconsumed after the overlay hides; they
                // report the same reason as the button.
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Unchanged layouts keep the stored offsets and positions.
        if (!changed) {
            return;
        }

        for (Target target : targets) {
            target.updateLocation();
        }

        // The offset must be refreshed before updateCalloutPosition and startReveal, because both
        // subtract it.
        getLocationOnScreen(screenOffset);
        // Inform the CalloutView of the Y offset to its containing
        // view, so it can correctly position itself
        if (null != callout) {
            callout.setContainerOffsetY(screenOffset[1]);
        }

        updateCalloutPosition();

        // Reveal starts on the first changed layout, when measured size and target locations are
        // known.
        if (!revealed) {
            startReveal();
            revealed = true;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A new bitmap is made only for a real size change; the old one is recycled first so two
        // full-screen bitmaps are not held.
        if (width != oldWidth || height != oldHeight) {
            if (cutoutBitmap != null) {
                cutoutBitmap.recycle();
                cutoutBitmap = null;
            }

            cutoutBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cutoutBitmap.eraseColor(0); // transparent!
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Determine if the touch event is over one of the
        // targets; if so, dismiss the hint immediately.
        // We want to allow the event to be handled by
        // the appropriate widget/control, so we will NOT consume
        // the event.

        int rawX = (int)motionEvent.getRawX();
        int rawY = (int)motionEvent.getRawY();

        // Raw coordinates are used because targets are located in screen terms.
        int indx = findTargetIndex(rawX, rawY);

        if (indx != -1) {
            hide();
            if (dismissListener != null) {
                dismissListener.onDismiss(OverlayEvents.DismissReason.HIGHLIGHT_INTERACTION);
            }
            return false;
        } else {
            // Touches elsewhere are consumed, so views beneath the overlay do not receive them.
            return true;
        }
    }
}
