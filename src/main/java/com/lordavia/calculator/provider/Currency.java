package com.lordavia.calculator.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lordavia.calculator.util.ResourceUtils;

import java.util.Locale;

/**
 * One currency as read by Gson from the "currencies" asset: ISO code, the country it belongs to
 * and its symbol.
 */
public class Currency {
  private String code;
  private String countryCode;
  private String symbol;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public String getSymbol() {
    return symbol;
  }

  /**
   * The flag drawable is named after the country code, e.g. "US" gives flag_us; null when there
   * is none.
   */
  public static Drawable getFlag(Context context, String countryCode) {
    return ResourceUtils.getDrawableResource(context, "flag_" + countryCode);
  }

  /**
   * The country's name in the device's language, e.g. "US" gives "United States" in English.
   */
  public static String getCountryName(Context context, String countryCode) {
    return new Locale("", countryCode).getDisplayCountry(getLocale(context));
  }

  /**
   * The currency's name in the device's language; an unknown code is returned as it stands.
   */
  public static String getCurrencyName(Context context, String currencyCode) {
    try {
      return java.util.Currency.getInstance(currencyCode).getDisplayName(getLocale(context));
    } catch (IllegalArgumentException e) {
      return currencyCode;
    }
  }

  private static Locale getLocale(Context context) {
    return context.getResources().getConfiguration().locale;
  }
}
