/*
 * Holds one currency row for editing: the currency, its bank price and an entered amount that
 * setTextValue parses from text and getTextValue formats back.
 */
package com.lordavia.calculator.provider;

import android.text.TextUtils;

import com.lordavia.calculator.util.FormatUtils;

public class EditableCurrency extends SwipeableData {

  private Currency mCurrency;
  private double mPrice = 0.0;
  private double mValue;
  private boolean isHintText;
  public Currency getCurrency() {
    return mCurrency;
  }

  public double getPrice() {
    return mPrice;
  }

  public String getTextValue() {
    return FormatUtils.formatDouble(mValue);
  }

  public double getValue() {
    return mValue;
  }

  public boolean isHintText() {
    return isHintText;
  }

  public void setCurrency(Currency currency) {
    mCurrency = currency;
  }

  public void setPrice(double price) {
    mPrice = price;
  }

  public void setTextValue(String text){
    if (TextUtils.isEmpty(text)) text = "";
    isHintText = false;
    if (TextUtils.isEmpty(text)){
      isHintText = true;
      text = Integer.toString(100);
    }
    if (text.startsWith("\u2212")) {
      setValue(- Double.parseDouble(text.substring(1)));
    } else{
      setValue(Double.parseDouble(text));
    }
  }

  public void setValue(double value) {
    mValue = value;
  }
}
