package com.lordavia.calculator.provider;

import com.lordavia.calculator.dblib.BankRate;

/**
 * A row of the rate list: the rate with its currency and the names the search filter matches.
 */
public class SearchableBankRate extends NativeAdItem {
  private Currency currency;
  private BankRate bankRate;
  private String countryName;
  private String currencyName;

  public Currency getCurrency() {
    return currency;
  }

  public void setCurrency(Currency currency) {
    this.currency = currency;
  }

  public BankRate getBankRate() {
    return bankRate;
  }

  public void setBankRate(BankRate bankRate) {
    this.bankRate = bankRate;
  }

  public String getCountryName() {
    return countryName;
  }

  public void setCountryName(String countryName) {
    this.countryName = countryName;
  }

  public String getCurrencyName() {
    return currencyName;
  }

  public void setCurrencyName(String currencyName) {
    this.currencyName = currencyName;
  }
}
