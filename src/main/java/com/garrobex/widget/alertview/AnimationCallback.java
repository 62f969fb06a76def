package com.garrobex.widget.alertview;

/**
 * The delegate for doing per frame animation updates.
 *
 */
public interface AnimationCallback {
    /**
     * This event is sent every animation frame of a change in the entrance
     * or exit of an alert view.
     * @param progress Progress recieved
     */
    void onProgress(AnimationProgress progress);

    /**
     * The animation progress for a single tick. We have two different phases
     * for entering and exiting the alert view which can be used for doing independent
     * animations.
     *
     */
    final class AnimationProgress {

        private float progress;
        private float secondPhase;
        private float firstPhase;

        /**
         * Package-private, so only this package creates progress objects.
         */
        AnimationProgress() {
            // hide constructor
        }

        /**
         * Get the first phase of the progress. The 'first' phase will progress
         * from 0 to 1 over 80% of the total animation.
         *
         * @return 'first' phase, a value from 0 to 1
         */
        public float getFirstPhase() {
            return firstPhase;
        }

        /**
         * Get the second phase of the progress. The 'second' phase will progress
         * from 0 to 1 over the last 20% of the total animation.
         *
         * @return 'second' phase, a value from 0 to 1
         */
        public float getSecondPhase() {
            return secondPhase;
        }

        /**
         * Set the currently progress
         *
         * @param progress base progress
         */
        void setProgress(final float progress) {
            this.progress = progress;
            // Example: progress 0.4 gives a first phase of 0.5 and a second of 0. Progress 0.9
            // gives a first phase of 1 and a second of 0.5. On exit, progress runs from 1 to 0, so
            // both phases run backward.
            this.firstPhase = Math.min(progress / 0.8f, 1f);
            this.secondPhase = Math.min(Math.max(this.progress - 0.8f, 0f) / 0.2f, 1f);
        }
    }
}
