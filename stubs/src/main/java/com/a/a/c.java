/*
 * Stand-in for NineOldAndroids' AnimatorSet (obfuscated as com.a.a.c): hands on to
 * android.animation.AnimatorSet.
 */
package com.a.a;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.animation.Interpolator;

public class c {
    private final AnimatorSet set = new AnimatorSet();

    /** playTogether */
    public void a(i... animators) {
        Animator[] items = new Animator[animators.length];
        for (int n = 0; n < animators.length; n++) {
            items[n] = animators[n].animator;
        }
        set.playTogether(items);
    }

    /** setDuration */
    public void b(long duration) {
        set.setDuration(duration);
    }

    /** setInterpolator */
    public void a(Interpolator interpolator) {
        set.setInterpolator(interpolator);
    }

    /** start */
    public void a() {
        set.start();
    }
}
