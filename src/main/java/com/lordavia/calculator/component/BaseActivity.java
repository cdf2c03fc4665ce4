/*
 * Base for this app's activities. It sets the content view from the subclass's getLayoutId in
 * onCreate, and offers a typed view lookup and fragment display keyed by tag.
 */
package com.lordavia.calculator.component;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lordavia.calculator.R;

public abstract class BaseActivity extends AppCompatActivity {

    private boolean destroyed = false;

    protected abstract int getLayoutId();

    /**
     * The cast is unchecked, so asking for the wrong view type throws ClassCastException where the
     * caller assigns the result.
     */
    protected <V extends View> V findView(@IdRes int viewId) {
        return (V) findViewById(viewId);
    }

    /**
     * If a fragment already has this tag, it is shown and the fragment passed in is ignored, with
     * no new back-stack entry. Otherwise the fragment is added under the tag, and the back-stack
     * entry name equals the tag, which MainActivity relies on. With no existing fragment and a
     * null argument, nothing is committed.
     */
    protected void showFragment(int container, Fragment fragment, String tag, boolean addToBackStack, boolean animated) {
        Fragment tmpFragment = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        if (animated) {
            // The animations are given as enter, exit, pop-enter and pop-exit, so a pop slides the
            // screens back the other way.
            trx.setCustomAnimations(
                    R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        if (tmpFragment != null) {
            trx.show(tmpFragment).commit();
        } else if (fragment != null) {
            trx.add(container, fragment, tag);
            if (addToBackStack)
                trx.addToBackStack(tag);
            trx.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
