/*
 * Holds the linear layout that native ad views are placed into, looked up from the row view.
 */
package com.lordavia.calculator.adapter;

import android.view.View;
import android.widget.LinearLayout;

import com.lordavia.calculator.R;

public class AdViewHolder extends BaseViewHolder {

    LinearLayout adContainer = (LinearLayout) findView(R.id.ad_container);

    public AdViewHolder(View view) {
        super(view);
    }
}
