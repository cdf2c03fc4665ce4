/*
 * Turns this pager's own child views into its pages and makes the second page narrower. The
 * anonymous adapter reports the child count and returns existing children instead of creating
 * views, so pages come from children such as those declared in layout XML. onFinishInflate
 * refreshes the adapter once those children exist. The listener object enables controls only
 * inside the child at a given index, and the transformer passes offsets to ViewHelper for pages
 * left of centre.
 */
package com.android.mc2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewHelper;

public class CalculatorPadViewPager extends NineOldViewPager {
    private final PagerAdapter pagerAdapter;
    private final NineOldViewPager.OnPageChangeListener pageChangeListener;
    private final NineOldViewPager.PageTransformer pageTransformer;

    public CalculatorPadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        final CalculatorPadViewPager pager = CalculatorPadViewPager.this;
        this.pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pager.getChildCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return pager.getChildAt(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                pager.removeViewAt(position);
            }

            @Override
            public float getPageWidth(int position) {
                // Page 1 is 7/9 of the pager width and every other page is full width, so on a 900
                // px pager page 1 is 700 px wide.
                return position == 1 ? 7.0f / 9.0f : 1.0f;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        this.pageChangeListener = new NineOldViewPager.OnPageChangeListener() {
            // Only leaf views get setEnabled; ViewGroups are recursed into and keep their own
            // enabled state.
            private void setChildrenEnabled(View view, boolean enabled) {
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        setChildrenEnabled(group.getChildAt(i), enabled);
                    }
                    return;
                }
                view.setEnabled(enabled);
            }

            @Override
            public void onPageSelected(int position) {
                // Does nothing once another adapter is set. For position 1, leaves in child 1 are
                // enabled and leaves in every other child are disabled.
                if (pager.getAdapter() == pagerAdapter) {
                    for (int childId = 0; childId < pager.getChildCount(); childId++) {
                        setChildrenEnabled(pager.getChildAt(childId), childId == position);
                    }
                }
            }
        };
        this.pageTransformer = new NineOldViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // At -0.25 on a 400 px pager, setTranslationX gets 100 and setAlpha gets 0.75; the
                // alpha stops at 0 from -1 onwards. Pages at 0 or to the right get 0 and 1.
                if (position < 0.0f) {
                    ViewHelper.setTranslationX(page, pager.getWidth() * (-position));
                    ViewHelper.setAlpha(page, Math.max(position + 1.0f, 0.0f));
                    return;
                }
                ViewHelper.setTranslationX(page, 0.0f);
                ViewHelper.setAlpha(page, 1.0f);
            }
        };
        setAdapter(this.pagerAdapter);
        setBackgroundColor(getResources().getColor(android.R.color.black));
        setOnPageChangeListener(this.pageChangeListener);
        setPageMargin(getResources().getDimensionPixelSize(R.dimen.pad_page_margin));
        setPageTransformer(false, this.pageTransformer);
    }

    public CalculatorPadViewPager(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children from XML are added after the constructor runs, when getCount was still 0, so
        // the adapter is told about them here.
        if (getAdapter() == this.pagerAdapter) {
            this.pagerAdapter.notifyDataSetChanged();
        }
    }
}
