package com.android.mc2;

/**
 * Told when a calculator feedback animation has ended, so the action it shows can take place.
 */
public interface AnimationFinishedListener {
    void onAnimationFinished();
}
