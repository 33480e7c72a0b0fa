/*
 * Wraps an edge-effect object behind a static strategy, passing each call to IMPL together with
 * the stored effect handle. IMPL is always DefaultEdgeEffectImpl, which creates a null handle and
 * does nothing. Pulls, animation checks and draws report false, setSize and release have no
 * effect, and isFinished always reports true.
 */
package com.elmetia.support.v4.overscroll;

import android.content.Context;
import android.graphics.Canvas;

public class EdgeEffectCompat {

    public EdgeEffectCompat(Context context) {
        effect = IMPL.create(context);
    }

    /**
     * Pulls the effect by the given distance.
     *
     * @param deltaDistance The pulled distance.
     */
    public boolean onPull(float deltaDistance) {
        return IMPL.onPull(effect, deltaDistance);
    }

    public boolean isAnimating() {
        return IMPL.isAnimating(effect);
    }

    /**
     * @return true if animation is finished
     */
    public boolean isFinished() {
        return IMPL.isFinished(effect);
    }

    public void release() {
        IMPL.release(effect);
    }

    /**
     * Set size of view
     *
     * @param width  view width
     * @param height view height
     */
    public void setSize(int width, int height) {
        IMPL.setSize(effect, width, height);
    }

    /**
     * Draws the effect on the given canvas.
     *
     * @param canvas canvas to draw on.
     */
    public boolean draw(Canvas canvas) {
        return IMPL.draw(effect, canvas);
    }

    /**
     * Holds whatever IMPL.create returned; with the default it stays null, and every method passes
     * it back to IMPL unchanged.
     */
    public Object effect;

    /**
     * Methods take the handle as Object, so the interface depends on no particular effect class.
     */
    static interface EdgeEffectImpl {
        public Object create(Context context);

        public boolean onPull(Object edgeEffect, float deltaDistance);

        public boolean isAnimating(Object edgeEffect);

        public boolean draw(Object edgeEffect, Canvas canvas);

        public boolean isFinished(Object edgeEffect);

        public void setSize(Object edgeEffect, int width, int height);

        public void release(Object edgeEffect);
    }

    static class DefaultEdgeEffectImpl implements EdgeEffectImpl {
        @Override
        public Object create(Context context) {
            return null;
        }

        @Override
        public boolean onPull(Object edgeEffect, float deltaDistance) {
            return false;
        }

        @Override
        public boolean isAnimating(Object edgeEffect) {
            return false;
        }

        @Override
        public boolean draw(Object edgeEffect, Canvas canvas) {
            return false;
        }

        @Override
        public boolean isFinished(Object edgeEffect) {
            // With this default, isFinished on the wrapper is always true while isAnimating is
            // always false.
            return true;
        }

        @Override
        public void setSize(Object edgeEffect, int width, int height) {
        }

        @Override
        public void release(Object edgeEffect) {
        }
    }

    public static final EdgeEffectImpl IMPL;

    static {
        // IMPL is final and set once in the static initializer, so every instance shares the same
        // no-op behaviour.
        IMPL = new DefaultEdgeEffectImpl();
    }
}
