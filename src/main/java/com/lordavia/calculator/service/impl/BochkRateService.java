/*
 * Scrapes the rate table for "BOCHK" from the first two URLs stored for that bank. The first page
 * is read as rate type 1 and the second as rate type 2. Each currency row becomes one BankRate
 * whose source is the bank's unit code. Quotes are normalised by a per-currency unit amount. CNY
 * and CNH quotes are divided by that amount, and every other currency's quote is inverted. The
 * merged list is saved through FinanceDao and handed to the inherited listener. Cached rates are
 * read back from FinanceDao by bank name.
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
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BochkRateService extends AbstractBankRateService {

    public BochkRateService(Context context) {
        super(context);
        // Must be set before any other call, because it keys the bank lookup, the URL list, the
        // DAO rows and the broadcast.
        bankName = "BOCHK";
    }

    @Override
    public List<BankRate> getCachedRates() {
        return FinanceDao.getInstance(context).getBankRates(getBankName());
    }

    /**
     * Returns an empty list when the bank is unknown or the table is missing. Errors other than
     * the stream close are logged, and whatever rows were parsed before the error are returned.
     */
    private List<BankRate> parseRatesPage(String rateUrl, int rateType) throws IOException {
        InputStream inputStream = null;
        List<BankRate> result = new ArrayList<>();
        try {
            Bank bank = getBank(getBankName());
            if (bank == null) {
                DebugLog.logInfo("BankRateResolveServiceImpl", "BankName:" + getBankName() + ", bank is null");
                return result;
            }
            inputStream = HttpHelper.openStream(rateUrl);
            Document document = Jsoup.parse(inputStream, "UTF-8", rateUrl);
            // Only the first table with class import-data inside a form is read.
            Elements elements = document.select("form table.import-data");
            if (elements != null && elements.size() > 0) {
                Element element = elements.get(0);
                Elements rows = element.select("tr");
                int codeIndex = 0;
                // each entry: buy rate column, sell rate column, rate type
                int[][] codeRows = new int[][] { { 1, 2, rateType } };
                String baseCode = bank.getUnitCode();
                {
                    int i = -1;
                    Element row;
                    for (Iterator<Element> it = rows.iterator(); it.hasNext();) {
                        // A row that is too short or holds no number is skipped; the rows after it are
                        // still read.
                        try {
                            row = it.next();
                            i++;
                            // Skips the first row, which is the header.
                            if (i < 1) {
                                continue;
                            }
                            // Rows with one cell or none hold no rates and are skipped.
                            if (row.children().size() <= 1) {
                                continue;
                            }
                            String code = row.child(codeIndex).text().trim();
                            int loopIndex = 0;
                            for (loopIndex = 0; loopIndex < codeRows.length; loopIndex++) {
                                // The bank's own currency row yields no pair.
                                if (baseCode.equals(code)) {
                                    continue;
                                }
                                BankRate pair = new BankRate();
                                pair.setCodeSource(baseCode);
                                pair.setCodeTarget(code);
                                pair.setOriginalValue(1);
                                String buyRate = stripSeparators(row.child(codeRows[loopIndex][0]).text());
                                String sellRate = stripSeparators(row.child(codeRows[loopIndex][1]).text());
                                // Quotes are per 100 units, and per 10000 units for JPY, IDR and
                                // KRW. For example, a quote of "780.50" for 100 units gives 7.805
                                // units of base currency per foreign unit.
                                double originValue = 100;
                                if ("JPY".equals(code) || "IDR".equals(code) || "KRW".equals(code)) {
                                    originValue = 10000;
                                }
                                String originValueStr = FormatUtils.formatNumber(originValue);
                                boolean hasBuyRate = false;
                                // For non-CNY codes, the rate is inverted to give foreign units
                                // per base unit. With the quote "780.50", 1 / (780.50 / 100) ≈
                                // 0.1281. The comparison text puts the foreign currency first.
                                if (!"CNY".equals(code) && !"CNH".equals(code)) {
                                    if (!TextUtils.isEmpty(buyRate)) {
                                        hasBuyRate = true;
                                        pair.setBuyRate(1.0 / (Double.parseDouble(buyRate) / originValue));
                                        pair.setComparisonBuyRate(formatRate(code, originValueStr, baseCode, buyRate));
                                    }
                                } else {
                                    // For CNY and CNH, the quote is divided but not inverted, so
                                    // "87.10" gives 0.871. The comparison text puts the base
                                    // currency first.
                                    if (!TextUtils.isEmpty(buyRate)) {
                                        hasBuyRate = true;
                                        pair.setBuyRate(Double.parseDouble(buyRate) / originValue);
                                        pair.setComparisonBuyRate(formatRate(baseCode, originValueStr, code, buyRate));
                                    }
                                }

                                boolean hasSellRate = false;
                                if (!"CNY".equals(code) && !"CNH".equals(code)) {
                                    if (!TextUtils.isEmpty(sellRate)) {
                                        hasSellRate = true;
                                        pair.setSellRate(1.0 / (Double.parseDouble(sellRate) / originValue));
                                        pair.setComparisonSellRate(formatRate(code, originValueStr, baseCode, sellRate));
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(sellRate)) {
                                        hasSellRate = true;
                                        pair.setSellRate(Double.parseDouble(sellRate) / originValue);
                                        pair.setComparisonSellRate(formatRate(baseCode, originValueStr, code, sellRate));
                                    }
                                }

                                pair.setRateType(codeRows[loopIndex][2]);
                                // A pair is kept only when at least one side has a value.
                                if (hasSellRate || hasBuyRate) {
                                    result.add(pair);
                                }
                            }
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            DebugLog.logInfo("BankRateResolveServiceImpl", e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug("BankRateResolveServiceImpl", e.getLocalizedMessage());
        } finally {
            // The stream is closed even after a parse error. A failure to close is thrown to
            // fetchRates.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return result;
    }

    @Override
    public List<BankRate> fetchRates() {
        List<BankRate> result = new ArrayList<>();
        List<String> rateUrls = getRateUrls(getBankName());
        // Returns null when there are no URLs, including for an unknown bank. Returns an empty
        // list when the pages yield nothing.
        if (rateUrls == null || rateUrls.size() == 0) {
            return null;
        }
        try {
            List<BankRate> cache;
            if (rateUrls.size() > 0) {
                cache = parseRatesPage(rateUrls.get(0), 1);
                if (cache.size() > 0) {
                    result.addAll(cache);
                }
            }
            if (rateUrls.size() > 1) {
                // Only the first two URLs are read. Any further URLs are ignored.
                cache = parseRatesPage(rateUrls.get(1), 2);
                if (cache.size() > 0) {
                    result.addAll(cache);
                }
            }
        } catch (Exception e) {
            DebugLog.logInfo("BankRateResolveServiceImpl", e.getMessage());
        }
        // Nothing is saved or broadcast for an empty result, so this call does not overwrite the
        // stored rates.
        if (result.size() > 0) {
            FinanceDao.getInstance(context).saveBankRates(getBankName(), result);
            rateListener.onRatesLoaded(getBankName(), result);
        }
        return result;
    }

}
