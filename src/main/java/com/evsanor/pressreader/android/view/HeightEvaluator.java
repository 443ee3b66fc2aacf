package com.evsanor.pressreader.android.view;

import android.animation.TypeEvaluator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's layout height: each evaluated value is also applied to the view's layout
 * params, so a ValueAnimator over two heights resizes the view frame by frame.
 */
public class HeightEvaluator implements TypeEvaluator<Integer> {
    private final View mView;

    public HeightEvaluator(View view) {
        mView = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int height = Math.round(startValue + (endValue - startValue) * fraction);
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        params.height = height;
        mView.setLayoutParams(params);
        return height;
    }
}
