/*
 * Adapts two one-method interfaces to the support library's ViewPager: each setter wraps the
 * object it is given in the library's own type, and the wrapper forwards every call with its
 * arguments unchanged. Only page selection is forwarded; scroll and scroll-state events fall to
 * SimpleOnPageChangeListener's empty methods.
 */
package com.android.mc2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager with its own page-change listener and page transformer types, handed on to the
 * support library's ViewPager.
 */
public class NineOldViewPager extends ViewPager {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    public NineOldViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        super.setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }
        });
    }

    public void setPageTransformer(boolean reverseDrawingOrder, final PageTransformer transformer) {
        // reverseDrawingOrder goes to the library unchanged; position is the page's offset from
        // the current page, 0 when centred and -1 or 1 one page away.
        super.setPageTransformer(reverseDrawingOrder, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                transformer.transformPage(page, position);
            }
        });
    }
}
