/*
 * Binds currency rate rows and native ad rows into a recycler list, showing either buy or sell
 * rates multiplied by an amount. Each rate row shows the flag, upper-cased code and currency name,
 * a location icon for the selected code, a like button reflecting the favorites set, the scaled
 * rate with its symbol, and an optional comparison rate. Favorites, rate side, amount and selected
 * code are plain fields read during binding, so a change appears only on rows bound after it. Like
 * button clicks go to the select listener with only the clicked view.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.SearchableBankRate;
import com.lordavia.calculator.util.FormatUtils;

import java.util.HashSet;
import java.util.Set;

public class RateListAdapter extends NativeAdAdapter {

    private Set<String> favorites = new HashSet<>();
    private boolean buyRate = true;
    private Drawable locationIcon = null;
    private String selectedCode;
    /**
     * Created once and shared by all rows; the receiver gets the like button view, not a position.
     */
    private View.OnClickListener likeClickListener = null;
    private int amountMultiplier = 1;

    public RateListAdapter(Context context) {
        super(context);
        likeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectListener != null) {
                    selectListener.onSelect(view);
                }
            }
        };
        locationIcon = ContextCompat.getDrawable(context, R.drawable.location);
        locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
    }

    /**
     * Walks up from the child through each parent and returns the first RelativeLayout ancestor,
     * or null once the root is passed without finding one.
     */
    public View findRelativeLayoutParent(View child) {
        ViewParent parent = child.getParent();

        while (parent != null) {
            if (parent instanceof RelativeLayout) {
                return (View) parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    @Override
    public BaseViewHolder newViewHolder(View view, int viewType) {
        if (viewType == 1) {
            return new AdViewHolder(view);
        }
        return new RateViewHolder(view);
    }

    public void setAmount(int amount) {
        // A negative amount falls back to 1, while 0 is kept and makes every shown rate zero.
        amountMultiplier = amount < 0 ? 1 : amount;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, int position) {
        final SearchableBankRate searchableBankRate = getItem(position);
        if (searchableBankRate.isAd()) {
            bindAd(holder, searchableBankRate);
            return;
        }
        RateViewHolder rateViewHolder = (RateViewHolder) holder;

        Currency currency = searchableBankRate.getCurrency();
        rateViewHolder.flagImage.setImageDrawable(Currency.getFlag(context, currency.getCountryCode()));
        String code = currency.getCode().toUpperCase();
        rateViewHolder.currencyNameText.setText(code);
        rateViewHolder.countryNameText.setText(Currency.getCurrencyName(context, code));
        // The code is upper-cased before this check, so the selected code must be upper case to
        // get the location icon.
        if (code.equals(selectedCode)) {
            rateViewHolder.countryNameText.setCompoundDrawables(locationIcon, null, null, null);
        } else {
            rateViewHolder.countryNameText.setCompoundDrawables(null, null, null, null);
        }

        // Favorites are looked up by the currency code as stored, not the upper-cased form shown
        // in the row.
        String currencyCode = currency.getCode();
        rateViewHolder.likeButton.setSelected(isFavorite(currencyCode));
        rateViewHolder.likeButton.setOnClickListener(likeClickListener);

        BankRate bankRate = searchableBankRate.getBankRate();

        // The flag picks one side of the rate; with a buy rate of 7.1 and an amount of 100, the
        // value formatted is 710.0.
        double rate = buyRate ? bankRate.getBuyRate() : bankRate.getSellRate();
        String amount = FormatUtils.formatNumber(rate * amountMultiplier);
        rateViewHolder.symbolText.setText(String.format("%1$s %2$s", amount, currency.getSymbol()));

        String sp = buyRate ? bankRate.getComparisonBuyRate() : bankRate.getComparisonSellRate();
        // An empty or null comparison text removes the label with GONE, so it takes no space in
        // the row.
        rateViewHolder.comparisonRateText.setVisibility(TextUtils.isEmpty(sp) ? View.GONE : View.VISIBLE);
        rateViewHolder.comparisonRateText.setText(sp);
    }

    public void setFavorite(String code, boolean isFavorite) {
        if (isFavorite) {
            favorites.add(code);
        } else {
            favorites.remove(code);
        }
    }

    /**
     * Keeps the caller's set itself, so later setFavorite calls change that same set.
     */
    public void setFavorites(Set<String> favorites) {
        this.favorites = favorites;
    }

    public void setBuyRate(boolean buyRate) {
        this.buyRate = buyRate;
    }

    public boolean isFavorite(String code) {
        return favorites.contains(code);
    }

    @Override
    public int[] getLayoutIds() {
        return new int[]{R.layout.item_bank_rate, R.layout.item_native_ad};
    }

    /**
     * Returns the live set used for binding, not a copy.
     */
    public Set<String> getFavorites() {
        return favorites;
    }

    public void setSelectedCode(String selectedCode) {
        this.selectedCode = selectedCode;
    }

    private final class RateViewHolder extends BaseViewHolder {

        ImageView flagImage = findView(R.id.flag);
        TextView currencyNameText = findView(R.id.currency_name);
        TextView countryNameText = findView(R.id.country_name);
        TextView symbolText = findView(R.id.symbol);
        ImageView likeButton = findView(R.id.list_item_like);
        TextView comparisonRateText = findView(R.id.comparison_rate);

        public RateViewHolder(View view) {
            super(view);
        }
    }
}
