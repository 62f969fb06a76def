package com.garrobex.blackberrylauncher.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

/**
 * A touch handler that tracks touch events along one axis relative to an
 * initial down-point, with filtered velocity tracking.
 */
public class TouchDragTracker {

    /**
     * Measures movement along the Y axis.
     */
    public static final AxisDelta verticalAxis = new AxisDelta() {

        @Override
        float getAlongAxisDelta(MotionEvent ev, int pointerIndex, PointF downPoint) {
            return ev.getY(pointerIndex) - downPoint.y;
        }

        @Override
        float getAcrossAxisDelta(MotionEvent ev, int pointerIndex, PointF downPoint) {
            return Math.abs(ev.getX(pointerIndex) - downPoint.x);
        }
    };

    /**
     * Measures movement along the X axis.
     */
    public static final AxisDelta horizontalAxis = new AxisDelta() {
        @Override
        float getAlongAxisDelta(MotionEvent ev, int pointerIndex, PointF downPoint) {
            return ev.getX(pointerIndex) - downPoint.x;
        }

        @Override
        float getAcrossAxisDelta(MotionEvent ev, int pointerIndex, PointF downPoint) {
            return Math.abs(ev.getY(pointerIndex) - downPoint.y);
        }

    };

    /**
     * Receives drag, fling and settle callbacks.
     */
    public interface DragListener {
        boolean onDrag(float offset, float velocity);
        void onFling(float velocity, boolean begin);
        void onSettle(boolean scrolledOut);
    }

    /**
     * -1 means no pointer is tracked yet.
     */
    protected int activePointerId = -1;
    private final DragListener listener;
    private final float touchSlop;
    private final AxisDelta axis;
    private long lastEventTime;
    /** Whether settling can be stopped by a new touch. */
    private boolean canInterruptSettle;
    /** Bitmask of allowed drag directions: 2 for positive, 1 for negative displacement. */
    private int allowedDirections;
    private float lastOffset;
    private float displacement;
    private float slopOffset;
    private float velocity;

    private TouchState state = TouchState.IDLE;
    private final PointF downPoint = new PointF();
    private final PointF lastPoint = new PointF();

    public TouchDragTracker(final Context context, final DragListener listener, final AxisDelta axis) {
        this(ViewConfiguration.get(context).getScaledTouchSlop(), listener, axis);
    }

    protected TouchDragTracker(final float touchSlop, final DragListener listener, final AxisDelta axis) {
        this.touchSlop = touchSlop;
        this.listener = listener;
        this.axis = axis;
    }

    private static float rubberBand(final float value) {
        final float g = 15.915494f;         // 1 / (2 pi * 0.01)
        return value / (g + value);
    }

    /**
     * Performs basic linear interpolation between from and to.
     * @param from The start bound of the interpolation range
     * @param to The end bound of the interpolation range
     * @param pos Pos is in the range [0,1] and interpolates between the bounds
     * @return A value between from and to proportional to pos.
     */
    private static float lerp(final float from, final float to, final float pos) {
        return (1 - pos) * from + (pos * to);
    }

    /**
     * Computes a standard time-range for settling animations.
     * @param velocity The velocity of the motion.
     * @param displacement The distance that the animator will have to travel.
     * @return A suggested settling animation duration, in milliseconds, at least 100.
     */
    public static long computeSettleDuration(final float velocity, final float displacement) {
        final float gravity = 1200;
        // Velocity 4 px/ms gives linPart 2 and 600 ms before scaling; velocity 10 gives 240 ms.
        final float linPart = Math.max(Math.abs(0.5f * velocity), 2);   // Linear part of the duration formula, minimum 2.
        final float duration = gravity / linPart;
        // 240 ms at displacement 0.3 is 72 and clamps to 100. Displacements below 0.2 count as
        // 0.2.
        return (long) Math.max(100, duration * Math.max(0.2f, displacement));   // Scale by the displacement, at least 0.2.
    }

    /**
     * Sets the internal state and dispatches events based on a state change.
     * @param newState The new state to transition to (can be the same as current state).
     */
    private void setState(final TouchState newState) {
        if (newState == TouchState.DRAGGING) {
            updateSlopOffset();

            // The settle flag is inverted: a fresh touch down reports onSettle(true), and an
            // interrupted settle reports onSettle(false).
            if (state == TouchState.IDLE) {
                // Touch down
                notifySettling(false);
            } else if (state == TouchState.SETTLING) {
                // Interrupted settle
                notifySettling(true);
            }
        }

        // The fling is dispatched before the state changes, so isActive() is true during onFling.
        if (newState == TouchState.SETTLING) {
            // Touch up
            dispatchFling();
        }
        
        // Moving to IDLE dispatches nothing.
        state = newState;
    }

    private boolean isDragStarted(final MotionEvent event, final int pointerIndex) {
        // The across-axis delta is floored at the slop. Along-axis movement must exceed both the
        // slop and the across movement, and a tie does not start a drag.
        final float deltaX = Math.max(axis.getAcrossAxisDelta(event, pointerIndex, downPoint), touchSlop);
        if (deltaX > Math.abs(displacement)) {
            // The movement along the axis doesn't exceed the slop or the movement across it.
            return false;
        } else if (((allowedDirections & 2) > 0 && displacement > 0)
                || ((allowedDirections & 1) > 0 && displacement < 0)){
            // Delta is in an allowed direction
            return true;
        }
        return false;
    }

    private boolean notifySettling(final boolean interrupted) {
        listener.onSettle(!interrupted);
        // Always true.
        return true;
    }

    private void updateSlopOffset() {
        if (state == TouchState.SETTLING && canInterruptSettle) {
            slopOffset = 0;
            return;
        }
        // The offset follows the drag's sign so the reported offset starts near zero. With slop 8,
        // a displacement of 10 reports 2 and -10 reports -2.
        if (displacement > 0) {
            slopOffset = touchSlop;
        } else {
            slopOffset = -touchSlop;
        }
    }

    private boolean dispatchDrag() {
        // Only changed positions reach the listener. The onDrag result is not used by
        // onTouchEvent.
        if (displacement != lastOffset) {
            lastOffset = displacement;
            return listener.onDrag(displacement - slopOffset, velocity);
        }
        return true;
    }

    private void dispatchFling() {
        // begin is true only above 1 px/ms in either direction.
        listener.onFling(velocity, Math.abs(velocity) > 1);
    }

    /**
     * Updates the internal velocity approximation for this drag/swipe.  New samples
     * get more weight the further they are apart in time.
     * @param delta Delta is the displacement of the touch in pixels.
     * @param currentTime the time of the current touch event for this tracker
     * @return The updated velocity, in pixels/ms
     */
    public float updateVelocity(final float delta, final long currentTime) {
        final float dxdt;       // dx/dt, in pixels/ms
        final long time = lastEventTime;
        lastEventTime = currentTime;

        float position = currentTime - time;

        // No time passed: use a velocity of 0 for this sample.
        if (position > 0) {
            dxdt = delta/position;
        } else {
            dxdt = 0;
        }

        // Without a velocity yet, take the sample as it is.
        if (Math.abs(velocity) < 1e-3) {
            velocity = dxdt;
        } else {
            // Maps the gap into [0, 1): 16 ms gives about 0.50 weight for the new sample, and 100
            // ms about 0.86.
            position = rubberBand(position);
            velocity = lerp(velocity, dxdt, position);
        }
        return velocity;
    }

    public void setAllowedDirections(final int allowedDirections, final boolean canInterruptSettle) {
        this.allowedDirections = allowedDirections;
        this.canInterruptSettle = canInterruptSettle;
    }

    public boolean isActive() {
        return (state == TouchState.DRAGGING) || (state == TouchState.SETTLING);
    }

    /**
     * Track and filter touch/drag events and apply the appropriate state to the tracker.
     * @param event the raw touch event from the event stream
     * @return true if the event is handled.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer down is tracked.
                activePointerId = event.getPointerId(0);

                downPoint.set(event.getX(),event.getY());
                lastPoint.set(downPoint);

                // Clear motion state data
                displacement = lastOffset = velocity = 0;

                // A touch during a non-interruptible settle leaves the state SETTLING.
                if (state == TouchState.SETTLING && canInterruptSettle) {
                    setState(TouchState.DRAGGING);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:

                final int pointerIndex = event.getActionIndex();

                // Pointer currently being tracked?
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    // Falls back to pointer index 0 or 1, whichever did not lift.
                    final int newPointerId = (pointerIndex == 0) ? 1 : 0;

                    // Shift the reference points to the remaining pointer.
                    downPoint.set(
                            event.getX(newPointerId) - (lastPoint.x - downPoint.x),
                            event.getY(newPointerId) - (lastPoint.y - downPoint.y));
                    lastPoint.set(
                            event.getX(newPointerId),
                            event.getY(newPointerId));

                    activePointerId = event.getPointerId(newPointerId);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // -1 when the tracked pointer is not in this event; the move is ignored.
                final int activeIndex = event.findPointerIndex(activePointerId);
                if (activeIndex == -1) {
                    // No pointers.
                    return true;
                }

                // Displacement is measured from the down point; delta below is measured from the
                // previous move.
                displacement = axis.getAlongAxisDelta(event, activeIndex, downPoint);

                // Change in position for the touch event.
                final float delta = axis.getAlongAxisDelta(event, activeIndex, lastPoint);
                updateVelocity(delta, event.getEventTime());

                // Start dragging once the movement passes the slop in an allowed direction.
                if (state != TouchState.DRAGGING && isDragStarted(event, activeIndex)) {
                    setState(TouchState.DRAGGING);
                }
                if (state == TouchState.DRAGGING) {
                    dispatchDrag();
                }

                // Updated after the delta so the next move is measured from here.
                lastPoint.set(event.getX(activeIndex), event.getY(activeIndex));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP or CANCEL while idle or settling leaves the state unchanged.
                if (state == TouchState.DRAGGING) {
                    setState(TouchState.SETTLING);
                }
                break;
            default:
                break;
        }
        // Every event is reported as handled.
        return true;
    }

    public void cancel() {
        this.setState(TouchState.IDLE);
    }

    // Uses a stronger ease-out when the settle velocity exceeds 10.
    public static class SettleInterpolator implements Interpolator {
        boolean strongEase;
        public void setEaseForVelocity(final float velocity) {
            // Velocities above 10 switch from a cubic to a quintic curve.
            strongEase = velocity > 10F;
        }
        @Override
        public float getInterpolation(final float x) {
            // basic decelerator curve: ease-out with an exit velocity of 0.
            final float p = x - 1.0f;
            final float s = p * p;
            final float c = p * s;
            // At x = 0.5 the cubic gives 0.875 and the quintic gives about 0.969. Both reach 1 at
            // x = 1 with zero slope.
            final float result = strongEase ? (c * s) : c;
            return result + 1.0f;
        }
    }

    public abstract static class AxisDelta {
        // Get an axis-based delta between the reference point and the indicated point in the motion event.
        // This is determined by the axial dimension, i.e. the X or Y dimension.
        abstract float getAlongAxisDelta(final MotionEvent ev, final int pointerIndex, final PointF downPoint);

        // Get an axis-based delta between the reference point and the indicated point in the motion event.
        // This is determined by the perpendicular dimension to the axial dimension, i.e. the
        // Y (x-axial) or X (y-axial) dimension.  The absolute value is returned.
        abstract float getAcrossAxisDelta(final MotionEvent ev, final int pointerIndex, final PointF downPoint);
    }

    enum TouchState {
        IDLE,
        DRAGGING,
        SETTLING
    }
}
