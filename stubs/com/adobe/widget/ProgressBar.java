// A stand-in for an outside progress bar widget library that cannot be had here: a platform
// progress bar configured from the app's ProgressBar styleable and theme style.
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import mx.org.cydemex.gaceta.R;

/**
 * Progress bar whose appearance comes from the app attributes (R.styleable.ProgressBar), with
 * its default style taken from the theme's progressBarStyle. max, progress, secondaryProgress,
 * indeterminate, indeterminateOnly, the two drawables, interpolator and the minimum and maximum
 * sizes are applied; indeterminateDuration, indeterminateBehavior and mirrorForRtl are kept by the
 * platform bar only for its own attributes, so they have no effect here.
 */
public class ProgressBar extends android.widget.ProgressBar {

    private int _minWidth = 0;
    private int _maxWidth = 0;
    private int _minHeight = 0;
    private int _maxHeight = 0;
    private boolean _indeterminateOnly = false;

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.progressBarStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, R.attr.progressBarStyle, 0);
        try {
            Drawable progressDrawable = a.getDrawable(R.styleable.ProgressBar_progressDrawable);
            if (progressDrawable != null) {
                setProgressDrawable(progressDrawable);
            }
            Drawable indeterminateDrawable = a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
            if (indeterminateDrawable != null) {
                setIndeterminateDrawable(indeterminateDrawable);
            }
            int interpolator = a.getResourceId(R.styleable.ProgressBar_interpolator, 0);
            if (interpolator != 0) {
                setInterpolator(context, interpolator);
            }

            _minWidth = a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, 0);
            _maxWidth = a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, 0);
            _minHeight = a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, 0);
            _maxHeight = a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, 0);

            setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
            setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
            setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));

            boolean indeterminateOnly = a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false);
            setIndeterminate(indeterminateOnly || a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
            _indeterminateOnly = indeterminateOnly;
        } finally {
            a.recycle();
        }
    }

    /**
     * An indeterminate-only bar stays indeterminate.
     */
    @Override
    public synchronized void setIndeterminate(boolean indeterminate) {
        super.setIndeterminate(indeterminate || _indeterminateOnly);
    }

    /**
     * The size the platform measures is kept within the styled minimum and maximum.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = clamp(getMeasuredWidth(), _minWidth, _maxWidth, getPaddingLeft() + getPaddingRight());
        int height = clamp(getMeasuredHeight(), _minHeight, _maxHeight, getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private static int clamp(int size, int min, int max, int padding) {
        if (max > 0) {
            size = Math.min(size, max + padding);
        }
        if (min > 0) {
            size = Math.max(size, min + padding);
        }
        return size;
    }
}
