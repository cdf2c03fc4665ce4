/*
 * Lays out a single child view with an oval drawable background, sized from this view's diagonal.
 * The view takes whatever size its parent offers, and the child is measured as a square and placed
 * at the top-left.
 */
package com.android.mc2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewHelper;

public class RevealColorView extends ViewGroup {
    private ShapeDrawable circleDrawable;
    private View revealView;

    public RevealColorView(Context context) {
        this(context, null);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The child and its drawable are created only outside the layout editor.
        if (!isInEditMode()) {
            this.revealView = new View(context);
            addView(this.revealView);
            this.circleDrawable = new ShapeDrawable(new OvalShape());
            this.revealView.setBackground(this.circleDrawable);
            ViewHelper.setAlpha(this, 0.0f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.revealView.layout(l, t, this.revealView.getMeasuredWidth() + l, this.revealView.getMeasuredHeight() + t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The diameter is the diagonal times 2 over 8, which is a quarter of the diagonal: 300 by
        // 400 px gives a 500 px diagonal and a 125 px circle. The child gets exactly that size in
        // both directions.
        int diameterSpec = MeasureSpec.makeMeasureSpec((int) ((((float) Math.sqrt((width * width) + (height * height))) * 2.0f) / 8.0f), MeasureSpec.EXACTLY);
        this.revealView.measure(diameterSpec, diameterSpec);
    }

    /**
     * Returns, unstarted, a feedback in the given colour: the circle grows from (x, y) until it
     * covers this view (8 diameters are twice the diagonal), then the view fades out again.
     */
    public Animator reveal(int x, int y, int color) {
        circleDrawable.getPaint().setColor(color);
        revealView.setTranslationX(x - revealView.getLeft() - revealView.getWidth() / 2f);
        revealView.setTranslationY(y - revealView.getTop() - revealView.getHeight() / 2f);
        revealView.setScaleX(0f);
        revealView.setScaleY(0f);
        ViewHelper.setAlpha(this, 1.0f);
        AnimatorSet grow = new AnimatorSet();
        grow.playTogether(ObjectAnimator.ofFloat(revealView, "scaleX", 0f, 8f),
                ObjectAnimator.ofFloat(revealView, "scaleY", 0f, 8f));
        AnimatorSet feedback = new AnimatorSet();
        feedback.playSequentially(grow, ObjectAnimator.ofFloat(this, "alpha", 1f, 0f));
        feedback.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        return feedback;
    }
}
