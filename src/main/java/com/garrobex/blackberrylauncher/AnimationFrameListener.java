/*
 * Holds a ValueAnimator near its start when few frames have been counted since its first update,
 * so the animation does not jump ahead. The listener registers itself for updates at construction
 * and again on start, and the first update records the wall-clock time and the shared static frame
 * counter as a baseline. Later updates compare against that baseline, but only while
 * frameCounterValid is set and the play time is below the duration.
 */
package com.garrobex.blackberrylauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class AnimationFrameListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
	
	//------------------------
    // Statics & Constants
    //------------------------

	private static boolean frameCounterValid = false;
	private static long frameCounter = 0;
	
	//------------------------
    // Members
    //------------------------
    
	private long startFrame;
	private long startTime = -1;
	private boolean skipped = false;
	
    private View view;
    private boolean adjusting;
    
    //------------------------
    // Construction
    //------------------------
	
	public AnimationFrameListener(ValueAnimator animator, View view) {
		this.view = view;
		animator.addUpdateListener(this);
	}
	
	@Override
	public void onAnimationStart(Animator animation) {
		final ValueAnimator animator = (ValueAnimator) animation;
		animator.addUpdateListener(this);
		onAnimationUpdate(animator);
	}

	@Override
	public void onAnimationUpdate(final ValueAnimator animator) {

		final long now = System.currentTimeMillis();

		// A startTime of -1 means no update has been seen yet.
		if (startTime == -1) {
			startTime = now;
			startFrame = frameCounter;
		}

		// Adjust animations that have dropped frames.
		// Adjusting changes the play time, which triggers further updates, so re-entrant updates are ignored while adjusting.
		if (!adjusting && frameCounterValid && animator.getCurrentPlayTime() < animator.getDuration()) {

			adjusting = true;

			long dropped = frameCounter - startFrame;

			// No frame counted within the first second: redraw the root view and hold the
			// animation at zero, e.g. startTime 1000, now 1400, dropped 0 resets the play time to
			// 0.
			if (dropped == 0 && now < startTime + 1000) {

				view.getRootView().invalidate();
				animator.setCurrentPlayTime(0);

			} else if (dropped == 1 && now < startTime + 1000 && !skipped && now > startTime + 16) {

				// One frame counted, more than 16 ms but under a second in: jump once to 16 ms,
				// and skipped stops this from repeating.
				animator.setCurrentPlayTime(16);
				skipped = true;

			} else if (dropped > 1) {

				// Two or more frames counted: stop adjusting; the listener removal is posted so it
				// runs after this callback returns.
				view.post(new Runnable() {
					public void run() {
						animator.removeUpdateListener(AnimationFrameListener.this);
					}
				});
			}

			adjusting = false;
		}
	}	
}
