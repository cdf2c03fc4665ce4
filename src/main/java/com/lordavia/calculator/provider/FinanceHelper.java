/*
 * Loads currency and bank lists from app assets and combines them with per-bank cached rates to
 * build editable currency rows for a calculation. Currencies come from a JSON asset parsed with
 * Gson into a code lookup and a country-to-code lookup. Banks come from an encrypted hex asset,
 * are cached in a static list, and get a Yahoo quote bank prepended. Rates are fetched through
 * BankServiceFactory and stored per bank name by rate key. getEditableCurrencies drives the flow:
 * it reloads currencies and rates first, then prices each process of the calculation.
 */
package com.lordavia.calculator.provider;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lordavia.calculator.R;
import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.Calculation;
import com.lordavia.calculator.service.BankServiceFactory;
import com.lordavia.calculator.util.AesHexDecryptor;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.FormatUtils;
import com.lordavia.calculator.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FinanceHelper {

  private static final String ASSETS_BANK = "banks";
  private static final String ASSETS_CURRENCY = "currencies";
  private static final String TAG = "FinanceHelper";
  private static FinanceHelper mInstance;
  /**
   * Static, so once loaded the bank list is shared by every FinanceHelper instance and is not
   * reloaded.
   */
  static List<Bank> mBanks = null;
  private List<Currency> mCurrencies;
  private Map<String, Currency> mCurrencyDict = new LinkedHashMap<String, Currency>();
  private Map<String, String> mCountryCurrencyMapping = new HashMap<String, String>();
  /**
   * Bank name to a map of rate key to rate; updateBankRates replaces a bank's inner map as a
   * whole.
   */
  private Map<String, Map<String, BankRate>> mBankRates = new HashMap<String, Map<String, BankRate>>();
  private Context mContext;

  public FinanceHelper(Context context) {
    mContext = context ;
  }
  /**
   * Reads the asset only while the list is null or empty, so repeated calls are cheap once loaded.
   * A read or parse error is logged, not rethrown; only closing the stream can throw IOException.
   */
  private void getAllCurrencies() throws IOException {
    if ((mCurrencies == null) || (mCurrencies.size() == 0)){
      InputStream inputStream = null;
      try {
        inputStream = mContext.getResources().getAssets().open(ASSETS_CURRENCY);
        String str = FormatUtils.readStreamAsString(inputStream);
        Type type = new TypeToken<List<Currency>>(){}.getType();
        Gson gson = new Gson();
        mCurrencies = gson.fromJson(str, type);
      } catch (Exception ex) {
        DebugLog.logDebug(TAG, ex.getMessage());
      } finally {
        if (inputStream != null){
          inputStream.close();
        }
      }

    	// Both maps are rebuilt from the list; a repeated currency code or country code keeps the
    	// entry from the later currency.
    	mCurrencyDict.clear();
    	mCountryCurrencyMapping.clear();
    	for (Currency currency: mCurrencies){
    		mCurrencyDict.put(currency.getCode(), currency);
    		mCountryCurrencyMapping.put(currency.getCountryCode(), currency.getCode());
    	}

    }
  }
  /**
   * The instance is built from the first caller's application context; later calls ignore their
   * argument and return the same object.
   */
  public static final FinanceHelper getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new FinanceHelper(context.getApplicationContext());
    }

    return mInstance;
  }

  /**
   * Looks up a rate keyed as unit code, process currency code and rate type joined by "/", e.g.
   * "USD/EUR/" followed by the rate type. With no stored rate, a default rate is returned only
   * when both codes match; otherwise the result is null.
   */
  private BankRate getRateForCurrency(Calculation calculation, Calculation.Process process, String bankName){
    String code = calculation.getUnitCode();
    String slaveCode = process.getCurrencyCode();
    BankRate bankRate = null;
    if (mBankRates.get(bankName) != null) {
      Map<String, BankRate> rates = mBankRates.get(bankName);
      String key = code + "/" + slaveCode + "/" + calculation.getRateType();
      if (rates.containsKey(key)) return rates.get(key);
    }

    if (code.equals(slaveCode)){
      bankRate = BankRate.createDefault();
      bankRate.setCodeSource(code);
      bankRate.setCodeTarget(slaveCode);
    }
    return bankRate;
  }

  public List<Bank> getBanks() throws IOException {
    if (mBanks != null){
      return mBanks;
    }

    // A failure to open or read the asset propagates and leaves mBanks null, so the next call
    // tries again.
    InputStream inputStream = null;
    try {
      inputStream = mContext.getResources().getAssets().open(ASSETS_BANK);
      String str = FormatUtils.readStreamAsString(inputStream);
      String decodedString = null ;
      try {
        decodedString = AesHexDecryptor.decryptHexString("YOUR_DECRYPTION_KEY", str);
      } catch (Exception e) {
        DebugLog.logDebug(TAG, e.getMessage());
      }

      // An empty or failed decryption leaves mBanks null, which the next step turns into an empty
      // list, so the cache then holds only the Yahoo entry.
      if (!TextUtils.isEmpty(decodedString)){
        Type type = new TypeToken<List<Bank>>() {
        }.getType();
        Gson gson = new Gson();
        mBanks = gson.fromJson(decodedString, type);
      }

      if (mBanks == null) mBanks = new ArrayList<Bank>();
      for (Bank bank : mBanks) {
        if (TextUtils.isEmpty(bank.getLocalDisplayTitle())) {
          bank.setLocalDisplayTitle(getStringResource(bank.getName()));
        }
      }
      Bank yahoo = Bank.getYahooBank();
      yahoo.setTitle(mContext.getResources().getString(R.string.yahoo_finance));
      yahoo.setLocalDisplayTitle(mContext.getResources().getString(R.string.yahoo_finance_quote));
      // Yahoo is inserted at index 0, so it always leads the list ahead of the asset banks.
      mBanks.add(0,yahoo);
    } finally {
      if (inputStream != null){
        inputStream.close();
      }
    }
    return mBanks;
  }

  /**
   * Each process shares the new random key and one currency code, in the same order as the input
   * list.
   */
  public Calculation getCalculation(List<Currency> currencies) {
    Calculation calculation = new Calculation();
    calculation.setKey(UUID.randomUUID().toString());

    List<Calculation.Process> processes = new ArrayList<Calculation.Process>();
    for (Currency currency: currencies){
      Calculation.Process process = new Calculation.Process();
      process.setCalculationKey(calculation.getKey());
      process.setCurrencyCode(currency.getCode());
      processes.add(process);
    }
    calculation.setProcesses(processes);
    return calculation;
  }

  public Currency getCurrency(String key){
    return mCurrencyDict.get(key);
  }

  public String getCurrencyCode(String countryCode){
    return mCountryCurrencyMapping.get(countryCode);
  }

  /**
   * Ensures banks are loaded, then returns the first bank whose name matches exactly; an empty
   * name gives null.
   */
  public Bank getBank(String name) throws IOException {
    getBanks();
    if ((mBanks == null) || (TextUtils.isEmpty(name))) return null;
    for (Bank bank : mBanks) {
      if (bank.getName().equals(name)) return bank;
    }
    return null;
  }

  public List<BankRate> getBankSupportedRates(String bankName) {
    // Reloads currencies and the bank service's cached rates before filtering.
    loadBankRates(bankName);
    List<BankRate> rates = new ArrayList<BankRate>();
    if (mBankRates.get(bankName) != null) {
      for (BankRate bankRate : mBankRates.get(bankName).values()) {
        String code = bankRate.getCodeSource();
        if (mCurrencyDict.containsKey(code)) {
          rates.add(bankRate);
        }
      }
    }
    // Rates whose source code is not a known currency were dropped above; the rest are ordered by
    // ascending rate id. The result is an empty list, not null, when the bank has no rates.
    Collections.sort(rates, new Comparator<BankRate>() {
      @Override
      public int compare(BankRate lhs, BankRate rhs) {
        return lhs.getRateId() - rhs.getRateId();
      }
    });
    return rates;
  }
/**
 * Always returns an object; an unknown currency code leaves currency null and price 0.0. Price
 * type 1 selects the buy rate, any other value the sell rate.
 */
public EditableCurrency getEditableCurrency(Calculation calculation, Calculation.Process process, String bankName){
    String code = process.getCurrencyCode();
    EditableCurrency editableCurrency = new EditableCurrency();
    Currency currency = getCurrency(code);
    if (currency != null) {
      editableCurrency.setCurrency(currency);
      BankRate bankRate = getRateForCurrency(calculation, process, bankName);
      if (bankRate != null) editableCurrency.setPrice(calculation.getPriceType() == 1 ? bankRate.getBuyRate() : bankRate.getSellRate());
    }
    return editableCurrency;
  }
  public List<EditableCurrency> getEditableCurrencies(Calculation calculation, String bankName){
    List<EditableCurrency> editableCurrencies = new ArrayList<EditableCurrency>();
    // Called for its side effect of reloading currencies and this bank's rates before each process
    // is priced.
    List<BankRate> rates = getBankSupportedRates(bankName);
    if (rates == null) return null;

    for (Calculation.Process process : calculation.getProcesses()) {
      EditableCurrency editableCurrency = getEditableCurrency(calculation, process, bankName);
        if (editableCurrency != null) editableCurrencies.add(editableCurrency);
    }
    return editableCurrencies;
  }
  /**
   * Builds a resource name such as "Central Bank" to "bank_central_bank" by lowercasing and
   * turning each whitespace character into an underscore.
   */
  String getStringResource(String codeName){
    return ResourceUtils.getStringResource(mContext, "bank_" + codeName.toLowerCase().replaceAll("\\s", "_"));
  }

  /**
   * An IOException from loading currencies is printed and ignored, so rates are still taken from
   * the bank service's cache.
   */
  public void loadBankRates(String bankName) {
    try {
      getAllCurrencies();
    } catch (IOException e) {
      e.printStackTrace();
    }
    updateBankRates(bankName, BankServiceFactory.getBankService(mContext, bankName).getCachedRates());
  }

  /**
   * Null rates or an empty bank name leave any stored map untouched; among rates sharing a key,
   * the last one wins.
   */
  public void updateBankRates (String bankName, List<BankRate> rates){
    if ((rates != null) && (!TextUtils.isEmpty(bankName))) {
      Map<String, BankRate> ratesDict = new HashMap<String, BankRate>();
      for (BankRate rate: rates) ratesDict.put(rate.getRateKey(), rate);
      mBankRates.put(bankName, ratesDict);
    }
  }
}
