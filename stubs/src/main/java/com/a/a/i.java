/*
 * Stand-in for NineOldAndroids' ObjectAnimator (obfuscated as com.a.a.i): hands on to
 * android.animation.ObjectAnimator.
 */
package com.a.a;

import android.animation.ObjectAnimator;

public class i {
    final ObjectAnimator animator;

    private i(ObjectAnimator animator) {
        this.animator = animator;
    }

    /** ofFloat */
    public static i a(Object target, String propertyName, float... values) {
        return new i(ObjectAnimator.ofFloat(target, propertyName, values));
    }
}
