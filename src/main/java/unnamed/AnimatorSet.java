/*
 * Starts a list of ViewPropertyAnimatorCompat animations in one call, applying an optional shared
 * duration and interpolator, and forwards the group's first start and last end to a single
 * listener. An inner adapter is set on each animator. It counts end callbacks and, when the count
 * reaches the list size, notifies the listener and clears the started flag so the set can be
 * configured and started again.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;

/**
 * Starts a group of view property animations together and reports one start and one end for the whole group.
 * Setters and add are ignored while started.
 */
public final class AnimatorSet {
    ViewPropertyAnimatorListener listener;

    /**
     * Applied in start as each animator's duration, not as a delay; -1 leaves every animator's own
     * duration unchanged.
     */
    private long startDelay = -1;
    private Interpolator interpolator;

    private boolean started;

    /**
     * Its size is the number of end callbacks the adapter waits for before reporting the group's
     * end.
     */
    final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<>();

    // fire the end listener once the last animation completes

    private final ViewPropertyAnimatorListenerAdapter animatorListener = new ViewPropertyAnimatorListenerAdapter() {
        private boolean fired = false;
        private int count = 0;

        @Override
        public final void onAnimationStart(View view) {
            // Each animator reports its own start; only the first one since the last reset reaches
            // the listener.
            if (fired) {
                return;
            }

            fired = true;

            if (listener != null) {
                // The listener gets null as its view because the event covers the whole set.
                listener.onAnimationStart(null);
            }
        }

        @Override
        public final void onAnimationEnd(View view) {
            ++count;

            // With three animators, the third end callback fires the listener and resets; the
            // first two only count.
            if (count == animators.size()) {
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }

                reset();
            }
        }

        private void reset() {
            count = 0;
            fired = false;

            resetStarted();
        }
    };

    public final AnimatorSet add(ViewPropertyAnimatorCompat animator) {
        if (!started) {
            animators.add(animator);
        }

        return this;
    }

    public final AnimatorSet playSequentially(ViewPropertyAnimatorCompat first, ViewPropertyAnimatorCompat second) {
        animators.add(first);
        // The delay is read from first's duration at this call, so a duration applied later by
        // start does not move second's start.
        second.setStartDelay(first.getDuration());
        animators.add(second);

        return this;
    }

    public final void start() {
        if ( started)
            return;

        for (ViewPropertyAnimatorCompat animator : animators) {
            if (startDelay >= 0) {
                animator.setDuration(startDelay);
            }

            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }

            // Without a listener the adapter is not attached, so nothing counts ends and started
            // stays set until cancel.
            if (listener != null) {
                animator.setListener(animatorListener);
            }

            animator.start();
        }

        started = true;
    }

    final void resetStarted() {
        started = false;
    }

    public final void cancel() {
        if (!started) {
            return;
        }

        for (final ViewPropertyAnimatorCompat animator : animators) {
            animator.cancel();
        }

        started = false;
    }

    public final AnimatorSet setDefaultDuration() {
        if (!started) {
            startDelay = 250;
        }

        return this;
    }

    public final AnimatorSet setInterpolator(Interpolator interpolator) {
        if (!started) {
            this.interpolator = interpolator;
        }

        return this;
    }

    public final AnimatorSet setListener(ViewPropertyAnimatorListener listener) {
        if (!started) {
            this.listener = listener;
        }

        return this;
    }
}
