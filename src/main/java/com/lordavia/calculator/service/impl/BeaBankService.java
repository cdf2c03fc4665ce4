/*
 * Scrapes BEA's rate table from up to two configured pages, one per rate type, into BankRate
 * records. The base currency is the bank's unit code, and each row's target currency is read from
 * the parenthesised code in its first cell. On a non-empty result it saves the rates through
 * FinanceDao and notifies the inherited rateListener. Stored rates are read back from the same DAO
 * under the bank name.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BeaBankService extends AbstractBankRateService {
    public BeaBankService(Context context) {
        super(context);
        // The factory and the DAO both key on this name, so it must match the string
        // BankServiceFactory tests and the name under which rates were saved.
        bankName = "BEA";
    }

    @Override
    public List<BankRate> getCachedRates() {
        return FinanceDao.getInstance(context).getBankRates(getBankName());
    }

    /**
     * Returns an empty list, never null, when the bank record is missing, the table is absent or
     * the download fails. Rows that fail to parse are dropped one at a time. Only an IOException
     * from closing the stream reaches the caller.
     */
    private List<BankRate> parseRatePage(String url, int type) throws IOException {
        InputStream inputStream = null;
        List<BankRate> rates = new ArrayList<BankRate>();
        try {
            Bank bank = getBank(getBankName());
            if (bank == null) {
                DebugLog.logDebug("BankRateResolveServiceImpl", "BankName:" + getBankName() + ", bank is null");
                return rates;
            }
            inputStream = HttpHelper.openStream(url);
            Document doc = Jsoup.parse(inputStream, "UTF-8", url);
            // The first direct table child of the main content area is the only one read.
            Elements tables = doc.select(".mainContentArea > table");
            // Pulls an upper-case code out of a label, e.g. "US Dollar (USD)" gives "USD". A label
            // without parentheses is used whole, after trimming.
            Pattern pattern = Pattern.compile("\\(([A-Z]+)\\)");
            if (tables != null && tables.size() > 0) {
                Element table = tables.get(0);
                Elements trs = table.select("tr");
                // Holds one entry, {buy column, sell column, rate type}, so each data row yields
                // at most one rate, tagged with the caller's type.
                int columnIndex[][] = {{2, 3, type}};

                int rowIndex = -1;
                String baseCode = bank.getUnitCode();
                for (Element tr : trs) {
                    // A row that is too short or holds no number is skipped; the rows after it are
                    // still read.
                    try {
                        rowIndex++;
                        double unitValue = 0;
                        // Row 0 is the header.
                        if (rowIndex < 1) {
                            continue;
                        }
                        Elements tds = tr.children();
                        if (tds.size() > 1) {
                            Element tdNation = tds.get(0);
                            String comparedCode = tdNation.text().trim();
                            Matcher matcher = pattern.matcher(comparedCode);
                            if (matcher.find()) {
                                comparedCode = matcher.group(1);
                            }
                            for (int i = 0; i < columnIndex.length; i++) {
                                // A row for the base currency itself would be a one-to-one rate,
                                // so it is skipped.
                                if (baseCode.equals(comparedCode)) {
                                    continue;
                                }
                                BankRate rate = new BankRate();
                                rate.setCodeSource(baseCode);
                                rate.setCodeTarget(comparedCode);
                                rate.setOriginalValue(1);
                                Element tdBuy = tds.get(columnIndex[i][0]);
                                Element tdSell = tds.get(columnIndex[i][1]);
                                // Column 1 holds the unit amount the prices refer to. A
                                // non-numeric value throws and drops the row.
                                String ratio = tds.get(1).text();
                                unitValue = Double.parseDouble(stripSeparators(ratio));
                                boolean hasBuy = true, hasSell = true;
                                String targetValue = stripSeparators(tdBuy.text());
                                if (!TextUtils.isEmpty(targetValue)) {
                                    hasBuy = false;
                                    // buyRate = unitValue / price. For example, a unit of 100 and
                                    // a buy price of 7.8 give 1 / (7.8 / 100), about 12.82.
                                    rate.setBuyRate(1 / (Double.parseDouble(targetValue) / unitValue));
                                    rate.setComparisonBuyRate(formatRate(comparedCode, ratio, baseCode, targetValue));
                                }
                                targetValue = stripSeparators(tdSell.text());
                                if (!TextUtils.isEmpty(targetValue)) {
                                    hasSell = false;
                                    rate.setSellRate(1 / (Double.parseDouble(targetValue) / unitValue));
                                    rate.setComparisonSellRate(formatRate(comparedCode, ratio, baseCode, targetValue));
                                }
                                rate.setRateType(columnIndex[i][2]);
                                // The flags turn false once a price is parsed, so the rate is kept
                                // when either the buy or the sell cell held a value.
                                if (hasBuy == false || hasSell == false) {
                                    rates.add(rate);
                                }
                            }
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        DebugLog.logInfo("BankRateResolveServiceImpl", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logInfo("BankRateResolveServiceImpl", e.getLocalizedMessage());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return rates;
    }

    /**
     * The first URL is parsed as rate type 1 and the second as type 2; any further URLs are
     * ignored. With no URLs configured it returns null rather than an empty list.
     */
    @Override
    public List<BankRate> fetchRates() {
        List<BankRate> rates = new ArrayList<BankRate>();
        List<String> rateUrls = getRateUrls(getBankName());
        if (rateUrls == null || rateUrls.size() == 0) {
            return null;
        }
        try {
            if (rateUrls.size() > 0) {
                String aUrl = rateUrls.get(0);
                List<BankRate> temp = parseRatePage(aUrl, 1);
                if (temp.size() > 0) {
                    rates.addAll(temp);
                }
            }
            if (rateUrls.size() > 1) {
                String aUrl = rateUrls.get(1);
                List<BankRate> temp = parseRatePage(aUrl, 2);
                if (temp != null) {
                    rates.addAll(temp);
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug("BankRateResolveServiceImpl", e.getMessage());
        }
        // Stores and notifies only when something was parsed, so an empty fetch leaves the cached
        // rates untouched.
        if (rates.size() > 0) {
            FinanceDao.getInstance(context).saveBankRates(getBankName(), rates);
            //通知更新
            rateListener.onRatesLoaded(getBankName(), rates);
        }
        return rates;
    }
}
