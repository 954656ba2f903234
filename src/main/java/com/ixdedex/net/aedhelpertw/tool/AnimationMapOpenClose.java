/*
 * Animates a view's layout height from one value to another by rewriting its layout params on each
 * frame. Duration, fill-after and a linear interpolator are set in initialize, so they override
 * any values set on the object before the animation starts.
 */
package com.ixdedex.net.aedhelpertw.tool;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class AnimationMapOpenClose extends Animation {

    private View mViewTarget;
    private int mDuration;
    private int mFromHeight;
    private int mToHeight;

    public AnimationMapOpenClose(View v, int duration, int fromHeight, int toHeight) {

        this.mViewTarget = v;
        this.mDuration = duration;
        this.mFromHeight = fromHeight;
        this.mToHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        ViewGroup.LayoutParams params = this.mViewTarget.getLayoutParams();
        // Linear blend cast to int: going from 0 to 300, an interpolatedTime of 0.5 gives 150, and
        // the cast drops any fraction.
        params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        // Setting the params again requests a new layout, which makes the height change show on
        // screen.
        this.mViewTarget.setLayoutParams(params);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        setDuration(this.mDuration);
        // Keeps the final transformation after the end; the height itself already stays at
        // toHeight because the params were changed.
        setFillAfter(true);
        setInterpolator(new LinearInterpolator());
    }


}
