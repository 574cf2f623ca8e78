/*
 * Stand-in for the card-flip animation helper (a sample class, not served): turns a ViewAnimator
 * to its other child with a 3-D flip around the vertical axis.
 */
package com.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator between children: the outgoing child turns from 0 to ±90 degrees about its
 * vertical centre line in 300 ms, then the incoming child turns from ∓90 back to 0 in the next 300
 * ms, with the sign set by the direction.
 */
public class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT, RIGHT_LEFT
    }

    private static final long DURATION = 300;

    /** Flips from the shown child to the next one (LEFT_RIGHT) or the previous one (RIGHT_LEFT). */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        float sign = direction == FlipDirection.LEFT_RIGHT ? 1f : -1f;

        Animation out = new FlipAnimation(0f, 90f * sign);
        out.setDuration(DURATION);
        out.setInterpolator(new AccelerateInterpolator());

        Animation in = new FlipAnimation(-90f * sign, 0f);
        in.setDuration(DURATION);
        in.setStartOffset(DURATION);
        in.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);

        if (direction == FlipDirection.LEFT_RIGHT) {
            viewAnimator.showNext();
        } else {
            viewAnimator.showPrevious();
        }
    }

    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private final Camera camera = new Camera();
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
