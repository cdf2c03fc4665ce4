/*
 * Small RecyclerView helpers: one adds a horizontal divider drawable as an item decoration, the
 * other hit-tests a point, given in the parent's coordinates, against a child's translated bounds.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.lordavia.calculator.R;

/**
 * Helper class that provides helper method on RecyclerView
 */
public class RecyclerViewUtils {

    public static void addListDivider(final Context context, final RecyclerView recyclerView) {
        recyclerView.addItemDecoration(
                new SimpleListDividerDecorator(
                        ContextCompat.getDrawable(context, R.drawable.list_divider_h),
                        true)
        );
    }

    public static boolean isPointInView(final View view, final int sx, final int sy) {
        // Translations are rounded by adding 0.5 and truncating, and edges count as inside: left
        // 10, right 110 and translationX 4.6 give 15 to 115, so sx 115 hits.
        final int x = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        final int y = (int) (ViewCompat.getTranslationY(view) + 0.5f);
        int left = view.getLeft() + x;
        int right = x + view.getRight();
        int top = view.getTop() + y;
        int bottom = y + view.getBottom();

        if (sx >= left && sx <= right && sy >= top && sy <= bottom) {
            return true;
        }

        return false;
    }
}
