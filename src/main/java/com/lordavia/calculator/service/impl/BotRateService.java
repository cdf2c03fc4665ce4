/*
 * Scrapes "BOT" rates from every URL stored for that bank. In each table row, columns 1 and 2
 * become a pair of rate type 2, and columns 3 and 4 become a pair of rate type 1. The currency
 * code is taken from parentheses in the first cell when present. All quotes are per one unit and
 * are inverted, so the stored rates are foreign units per base unit. The merged list is saved
 * through FinanceDao and passed to the inherited listener, which stores it and broadcasts the
 * change.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BotRateService extends AbstractBankRateService {

    public BotRateService(Context context) {
        super(context);
        bankName = "BOT";
    }

    @Override
    public List<BankRate> getCachedRates() {
        return FinanceDao.getInstance(context).getBankRates(getBankName());
    }

    /**
     * Returns an empty list for an unknown bank or a missing table. Other errors are logged, and
     * rows parsed before the error are kept.
     */
    private List<BankRate> parseRatesPage(String rateUrl) throws IOException {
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
            // Takes only the first match: the second child table of the entry content under
            // #slice1.
            Elements elements = document.select("#slice1>div.entry-content>table:nth-child(2)");
            // Captures the first run of capital letters inside parentheses.
            Pattern pattern = Pattern.compile("\\(([A-Z]+)\\)");
            if (elements != null && elements.size() > 0) {
                Element element = elements.get(0);
                Elements rows = element.select("tr");
                int codeIndex = 0;
                // each entry: buy rate column, sell rate column, rate type
                int[][] codeRows = new int[][] { { 1, 2, 2 }, { 3, 4, 1 } };
                String baseCode = bank.getUnitCode();
                {
                    int i = -1;
                    Element row;
                    for (Iterator<Element> it = rows.iterator(); it.hasNext(); ) {
                        // A row that is too short or holds no number is skipped; the rows after it are
                        // still read.
                        try {
                            row = it.next();
                            i++;
                            // The first two rows are headers and are skipped.
                            if (i < 2) {
                                continue;
                            }
                            // A row with fewer than five cells throws on the column lookups, and the
                            // catch below skips it.
                            String code = row.child(codeIndex).text().trim();
                            //Check if code text is like "TO UNITED KINGDOM(GBP)", if it is then retrieve code "GBP"
                            Matcher matcher = pattern.matcher(code);
                            // Without parentheses, the trimmed cell text is used as the code.
                            if (matcher.find()) {
                                code = matcher.group(1);
                            }

                            int loopIndex = 0;
                            for (loopIndex = 0; loopIndex < codeRows.length; loopIndex++) {
                                // The base currency's row yields no pair for either entry.
                                if (baseCode.equals(code)) {
                                    continue;
                                }
                                BankRate pair = new BankRate();
                                pair.setCodeSource(baseCode);
                                pair.setCodeTarget(code);
                                pair.setOriginalValue(1);
                                String buyRate = stripSeparators(row.child(codeRows[loopIndex][0]).text());
                                String sellRate = stripSeparators(row.child(codeRows[loopIndex][1]).text());

                                // Quotes here are per one unit, so the unit amount is 1.
                                String originValueStr = FormatUtils.formatNumber(1.0);

                                boolean hasBuyRate = false;
                                if (!TextUtils.isEmpty(buyRate)) {
                                    hasBuyRate = true;
                                    // Inverts the quote: "35.20" gives 1 / 35.2 ≈ 0.02841 foreign
                                    // units per base unit.
                                    pair.setBuyRate(1.0 / (Double.parseDouble(buyRate) / 1.0));
                                    pair.setComparisonBuyRate(formatRate(code, originValueStr, baseCode, buyRate));
                                }

                                boolean hasSellRate = false;
                                if (!TextUtils.isEmpty(sellRate)) {
                                    hasSellRate = true;
                                    pair.setSellRate(1.0 / (Double.parseDouble(sellRate) / 1.0));
                                    pair.setComparisonSellRate(formatRate(code, originValueStr, baseCode, sellRate));
                                }

                                pair.setRateType(codeRows[loopIndex][2]);
                                // A row can yield zero, one or two pairs, depending on which
                                // columns hold values.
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
            // The stream is closed even after a parse error. A close failure reaches fetchRates.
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
        // Returns null when there are no URLs, and an empty list when the pages yield nothing.
        if (rateUrls == null || rateUrls.size() == 0) {
            return null;
        }
        try {
            List<BankRate> cache;
            // A close failure on one page stops the loop, and later URLs are skipped. Rates
            // already collected are still saved below.
            for(String rateUrl : rateUrls) {
                cache = parseRatesPage(rateUrl);
                if (cache.size() > 0) {
                    result.addAll(cache);
                }
            }
        } catch (Exception e) {
            DebugLog.logInfo("BankRateResolveServiceImpl", e.getMessage());
        }
        // An empty result is neither saved nor broadcast.
        if (result.size() > 0) {
            FinanceDao.getInstance(context).saveBankRates(getBankName(), result);
            rateListener.onRatesLoaded(getBankName(), result);
        }
        return result;
    }

}
