/*
 * Stand-in for NineOldAndroids' ViewHelper (obfuscated as com.b.c.a_2): hands on to the View's own
 * properties.
 */
package com.b.c;

import android.view.View;

public class a_2 {
    /** setAlpha */
    public static void a(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /** setTranslationX */
    public static void b(View view, float translationX) {
        view.setTranslationX(translationX);
    }
}
