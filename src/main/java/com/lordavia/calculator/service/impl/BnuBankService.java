/*
 * Scrapes BNU's rate table from every configured URL. Each data row gives up to four rates: the
 * row's currency against HKD and against MOP, each with two rate types. Results are saved through
 * FinanceDao under the bank name, and the inherited rateListener is notified when the list is
 * non-empty.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lordavia.calculator.dblib.Bank;
import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.FormatUtils;
import com.lordavia.calculator.util.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BnuBankService extends AbstractBankRateService {
    public BnuBankService(Context context) {
        super(context);

        bankName = "BNU";
    }

    /**
     * Returns an empty list when the bank record is missing or the table is not found. Individual
     * rows that are short or non-numeric are dropped, and parsing continues with the next row.
     */
    private List<BankRate> parseRatePage(String url) throws IOException {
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
            // Targets the fifth child table nested inside an outer table. A layout change that
            // moves it yields no rows.
            Elements tables = doc.select("table table:nth-child(5)");
            if (tables != null && tables.size() > 0) {
                Element table = tables.get(0);
                Elements trs = table.select("tr");
                // Each entry is {base flag, buy column, sell column, rate type}. A flag of 1 means
                // MOP and 0 means HKD, so columns 2/3 give HKD type 1, 4/5 give MOP type 1, 6/7
                // give HKD type 2 and 8/9 give MOP type 2.
                int columnIndex[][] = {{0, 2, 3, 1}, {1, 4, 5, 1},
                        {0, 6, 7, 2}, {1, 8, 9, 2}};
                // Stays at 1 for every row, so each rate is just the reciprocal of the price. For
                // example, a price of 7.8 gives about 0.128.
                double unitValue = 1;
                int rowIndex = -1;

                String maybeBaseCode = "";
                for (Element tr : trs) {
                    // A row that is too short or holds no number is skipped; the rows after it are
                    // still read.
                    try {
                        String comparedCode = "";
                        rowIndex++;
                        // The first three rows are headers.
                        if (rowIndex < 3) {
                            continue;
                        }
                        Elements tds = tr.children();
                        Element tdNation = tds.get(0);
                        comparedCode = tdNation.text().trim();
                        if (TextUtils.isEmpty(comparedCode) && maybeBaseCode.equals("USD")) {
                        }
                        for (int i = 0; i < columnIndex.length; i++) {
                            String baseCode = ""; //unitCode
                            if (columnIndex[i][0] == 1) {
                                baseCode = "MOP";
                            } else {
                                baseCode = "HKD";
                            }
                            // Skips a one-to-one rate against the base currency, and rows whose
                            // first cell is blank.
                            if (baseCode.equals(comparedCode) || TextUtils.isEmpty(comparedCode)) {
                                continue;
                            }
                            BankRate rate = new BankRate();
                            rate.setCodeSource(baseCode);
                            rate.setCodeTarget(comparedCode);
                            rate.setOriginalValue(unitValue);
                            // The unit amount is turned into text, from 1, for the comparison
                            // strings built by formatRate.
                            String ratio = FormatUtils.formatNumber(unitValue);//1
                            String targetValue = stripSeparators(tds.get(columnIndex[i][1]).text());
                            String spanSell = stripSeparators(tds.get(columnIndex[i][2]).text());
                            boolean hasBuy = true, hasSell = true;

                            if (!TextUtils.isEmpty(targetValue)) {
                                hasBuy = false;
                                rate.setBuyRate(1 / (Double.parseDouble(targetValue) / unitValue));
                                rate.setComparisonBuyRate(formatRate(comparedCode, ratio, baseCode, targetValue));
                            }
                            targetValue = spanSell;
                            if (!TextUtils.isEmpty(targetValue)) {
                                hasSell = false;
                                rate.setSellRate(1 / (Double.parseDouble(targetValue) / unitValue));
                                rate.setComparisonSellRate(formatRate(comparedCode, ratio, baseCode, targetValue));
                            }
                            rate.setRateType(columnIndex[i][3]);
                            // Kept when at least one of the buy or sell cells held a value.
                            if (hasBuy == false || hasSell == false) {
                                rates.add(rate);
                            }
                        }
                        maybeBaseCode = comparedCode;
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

    @Override
    public List<BankRate> getCachedRates() {
        return FinanceDao.getInstance(context).getBankRates(getBankName());
    }

    /**
     * Concatenates the rates from all URLs. An exception escaping parseRatePage stops the loop,
     * and rates already gathered are still saved. With no URLs configured it returns null.
     */
    @Override
    public List<BankRate> fetchRates() {
        List<BankRate> rates = new ArrayList<BankRate>();
        List<String> rateUrls = getRateUrls(getBankName());
        if (rateUrls == null || rateUrls.size() == 0) {
            return null;
        }
        try {
            for (String aUrl : rateUrls) {
                List<BankRate> temp = parseRatePage(aUrl);
                if (temp.size() > 0) {
                    rates.addAll(temp);
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug("BankRateResolveServiceImpl", e.getMessage());
        }
        if (rates.size() > 0) {
            FinanceDao.getInstance(context).saveBankRates(getBankName(), rates);
            //通知更新
            rateListener.onRatesLoaded(getBankName(), rates);
        }
        return rates;
    }
}
