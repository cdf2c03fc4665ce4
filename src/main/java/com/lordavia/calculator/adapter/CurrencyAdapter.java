/*
 * Plain list adapter for currency rows, also used for the drop-down view, built from the shared
 * bank rate layout. Each row shows the flag, upper-cased code and currency name, marks the
 * selected code with a location icon, hides the like button, and shows the multiplier amount with
 * the currency symbol. Rates and the multiplier are set before the owning view asks for rows.
 * Until setRates is called the count is 0.
 */
package com.lordavia.calculator.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.calculator.R;
import com.lordavia.calculator.provider.Currency;
import com.lordavia.calculator.provider.SearchableBankRate;

import java.util.ArrayList;
import java.util.List;

public class CurrencyAdapter extends BaseAdapter {
    private List<SearchableBankRate> rates;
    private LayoutInflater inflater;
    private Drawable locationIcon = null;
    private String selectedCode;
    private int amountMultiplier = 1;
    private Context context;

    public CurrencyAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set once
        // here to its own size.
        locationIcon = ContextCompat.getDrawable(this.context, R.drawable.location);
        locationIcon.setBounds(0, 0, locationIcon.getIntrinsicWidth(), locationIcon.getIntrinsicHeight());
    }

    public SearchableBankRate getRate(int position) {
        return rates.get(position);
    }

    public void setSelectedCode(String selectedCode) {
        this.selectedCode = selectedCode;
    }

    /**
     * Copies into its own list, so later changes to the passed list are not seen; the argument
     * must not be null because addAll would throw.
     */
    public void setRates(List<SearchableBankRate> rates) {
        if (this.rates == null) {
            this.rates = new ArrayList<>();
        }
        this.rates.clear();
        this.rates.addAll(rates);
    }

    public void setAmount(int amount) {
        // A negative amount falls back to 1, while 0 is kept and shows a zero amount.
        amountMultiplier = amount < 0 ? 1 : amount;
    }

    @Override
    public int getCount() {
        return rates == null ? 0 : rates.size();
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        return getRate(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field is set below to clear values from its
        // previous currency.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bank_rate, parent, false);
        }
        SearchableBankRate bankRate = getRate(position);
        Currency currency = bankRate.getCurrency();

        ((ImageView) convertView.findViewById(R.id.flag)).setImageDrawable(Currency.getFlag(context, currency.getCountryCode()));
        String code = currency.getCode().toUpperCase();
        ((TextView) convertView.findViewById(R.id.currency_name)).setText(code);
        TextView countryNameView = (TextView) convertView.findViewById(R.id.country_name);
        countryNameView.setText(Currency.getCurrencyName(context, code));
        // The code was upper-cased above, so the selected code must be given in upper case to
        // match.
        if (code.equals(selectedCode)) {
            countryNameView.setCompoundDrawables(locationIcon, null, null, null);
        } else {
            countryNameView.setCompoundDrawables(null, null, null, null);
        }

        convertView.findViewById(R.id.list_item_like).setVisibility(View.INVISIBLE);

        // Shows the multiplier itself, not a converted rate: with multiplier 5 the text is "5.0"
        // followed by the currency symbol.
        double amount = 1.0F * amountMultiplier;

        ((TextView) convertView.findViewById(R.id.symbol)).setText(String.format("%1$s %2$s",
                amount, currency.getSymbol()));

        return convertView;
    }


}
