/*
 * An ImageButton that draws a ring in its overlay, fills it over a given time and then clicks
 * itself. A linear ValueAnimator runs from 0 to 360 degrees; each update sets the ring's sweep,
 * and the end listener marks the button finished and calls performClick unless the view is
 * detached. Attaching to a window starts the animator and detaching cancels it. dismiss stops the
 * ring and strips the listeners, but only when the button was built with auto-dismiss.
 */
package com.garrobex.widget.alertview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

@SuppressLint("ViewConstructor")
class CountdownButton extends ImageButton {
  /**
   * The animated value is the ring's sweep in degrees. For example, with millis 4000 the value is
   * 90 after 1000 ms, which draws a quarter ring.
   */
  private final ValueAnimator animator;
  private final RingDrawable ring;
  private boolean finished;
  private boolean cancelled;
  private boolean autoDismiss;
  /**
   * Cancelling a ValueAnimator also delivers onAnimationEnd, so this flag stops a detach from
   * counting as a finished countdown.
   */
  private boolean detached;

  CountdownButton(Context context, int color, long millis, boolean dismiss) {
    super(context);

    ring = new RingDrawable(color);
    // The ring is drawn in the overlay so it sits above the icon without replacing the image
    // drawable.
    getOverlay().add(ring);

    animator = ValueAnimator.ofFloat(0f, 360f);
    animator.setDuration(millis);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float progress = (Float) animator.getAnimatedValue();
            ring.setProgress(progress);
          }
        });
    animator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (detached) {
              return;
            }
            finished = true;
            performClick();
          }
        });
    autoDismiss = dismiss;
  }

  private void cancelAnimation() {
    // Listeners are removed before cancel, so the end callback that cancel triggers neither sets
    // finished nor clicks.
    animator.removeAllListeners();
    animator.removeAllUpdateListeners();
    animator.cancel();
  }

  public boolean isFinished() {
    return finished;
  }

  /**
   * Stops the countdown if this button was created to dismiss automatically.
   */
  public void dismiss() {
    // A button built with dismiss false ignores this call and keeps counting.
    if (!autoDismiss) {
      return;
    }
    cancelled = true;
    ring.stop();
    cancelAnimation();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    detached = false;
    // start begins again at 0 on each attach, so a re-attached button restarts its full countdown.
    animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    detached = true;
    animator.cancel();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (changed) {
      ring.setBounds(left, top, right, bottom);
    }
  }

  private static class RingDrawable extends Drawable {
    private final int strokeWidth = 8;
    private final Paint paint;
    private final RectF arcBounds;
    private float progress = 0;
    private boolean stopped = false;

    RingDrawable(int color) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
      arcBounds = new RectF();
    }

    public void stop() {
      stopped = true;
      invalidateSelf();
    }

    void setProgress(float progress) {
      this.progress = progress;
      invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
      // Once stopped, the ring draws nothing from then on, even though setProgress still
      // invalidates it.
      if (stopped) return;

      int alpha = paint.getAlpha();
      // Background ring for remaining part.
      paint.setAlpha(alpha / 10);
      canvas.drawArc(arcBounds, -90, 360, false, paint);

      // Draw progress arc.
      paint.setAlpha(alpha);
      // The arc starts at -90 degrees, the top of the circle, and grows clockwise as progress
      // rises.
      canvas.drawArc(arcBounds, -90, progress, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
      super.onBoundsChange(bounds);
      // The arc is fitted into a centred square inset by the stroke width. For example, 100x60
      // bounds give size 60, horizontal 20 and vertical 0, so the arc rect is (28, 8, 72, 52).
      int size = Math.min(bounds.width(), bounds.height());
      int horizontal = bounds.width() - size;
      int vertical = (bounds.height() - size) / 2;
      horizontal /= 2;
      arcBounds.set(
          horizontal + strokeWidth,
          vertical + strokeWidth,
          bounds.width() - horizontal - strokeWidth,
          bounds.height() - vertical - strokeWidth);
    }
  }
}
