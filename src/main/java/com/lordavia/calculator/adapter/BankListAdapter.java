/*
 * Binds bank rows and native ad rows into a recycler list and uses the base adapter's item list
 * and listeners. Each bank row shows its name, titles and last update time, and is highlighted
 * when its position equals the selected index. Ad rows go to the shared ad binding in the parent
 * adapter. The calculate button on every row reports to the select listener, which gets only the
 * clicked view and no position.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.util.FormatUtils;

public class BankListAdapter extends NativeAdAdapter {

    /**
     * Position of the highlighted row; -1 matches no position, so no row is highlighted until a
     * caller sets one.
     */
    private int selectedIndex = -1;

    /**
     * A single listener instance is shared by all rows, so the receiver must work out the row from
     * the clicked view itself.
     */
    private View.OnClickListener calculateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectListener != null) {
                selectListener.onSelect(view);
            }
        }
    };

    public BankListAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder newViewHolder(View view, int viewType) {
        // Type 1 is what the parent adapter reports for ad items, and it inflates the second
        // layout id, item_native_ad.
        if (viewType == 1) {
            return new AdViewHolder(view);
        }
        return new BankViewHolder(view);
    }

    /**
     * Only stores the index; rows already on screen keep their old highlight until they are bound
     * again.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, final int position) {

        final Bank bank = getItem(position);
        if (bank.isAd()) {
            bindAd(holder, bank);
        } else {
            BankViewHolder viewHolder = (BankViewHolder) holder;
            viewHolder.nameText.setText(bank.getName());
            viewHolder.titleText.setText(bank.getTitle());
            viewHolder.subtitleText.setText(bank.getLocalDisplayTitle());
            // A time of 0 hides the label with INVISIBLE, which keeps its space in the row; the
            // text is still set from the zero time.
            viewHolder.updateTimeText.setVisibility(bank.getLastUpdateTime() == 0 ? View.INVISIBLE : View.VISIBLE);
            viewHolder.updateTimeText.setText(context.getString(R.string.last_update_at, FormatUtils.formatDateTime(bank.getLastUpdateTime())));
            viewHolder.calculateButton.setOnClickListener(calculateClickListener);
            viewHolder.itemView.setSelected(selectedIndex == position);
        }
    }

    @Override
    public int[] getLayoutIds() {
        return new int[]{R.layout.item_bank, R.layout.item_native_ad};
    }

    private final class BankViewHolder extends BaseViewHolder {

        TextView nameText = findView(R.id.name);
        TextView titleText = findView(R.id.title);
        TextView subtitleText = findView(R.id.subTitle);
        TextView updateTimeText = findView(R.id.updateTime);
        View calculateButton = findView(R.id.btn_calculate);

        public BankViewHolder(View itemView) {
            super(itemView);
        }
    }
}
