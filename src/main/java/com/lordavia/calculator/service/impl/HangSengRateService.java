/*
 * Scrapes "HANG SENG" rates from the first two URLs stored for that bank, and each page uses its
 * own column layout. The first page is rate type 1, with the code in column 1 and the buy and sell
 * quotes in columns 2 and 3. The second page is rate type 2, with the code taken from parentheses
 * in column 0 and the quotes in columns 1 and 2. Quotes are per unit, except JPY, which is per
 * 1000, and all quotes are inverted to foreign units per base unit. The merged list is saved
 * through FinanceDao and passed to the inherited listener.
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

public class HangSengRateService extends AbstractBankRateService {

    public HangSengRateService(Context context) {
        super(context);
        bankName = "HANG SENG";
    }

    @Override
    public List<BankRate> getCachedRates() {
        return FinanceDao.getInstance(context).getBankRates(getBankName());
    }

    /**
     * Returns an empty list for an unknown bank or a missing table. Other errors are printed, and
     * rows parsed before the error are returned.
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
            // Reads only the first rvp_rateTable that is the first child of its parent inside a
            // form.
            Elements elements = document.select("form table.rvp_rateTable:nth-child(1)");
            Pattern pattern = Pattern.compile("\\(([A-Z]+)\\)");
            if (elements != null && elements.size() > 0) {
                Element element = elements.get(0);
                Elements rows = element.select("tr");
                // Type 1 pages have an extra leading column, so the code and rate columns all
                // shift right by one.
                int codeIndex = rateType == 1 ? 1 : 0;
                // each entry: buy rate column, sell rate column, rate type
                int[][] codeRows = new int[][] { { rateType == 1 ? 2 : 1, rateType == 1 ? 3 : 2, rateType } };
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
                            // Rows with one cell or none are skipped.
                            if (row.children().size() <= 1) {
                                continue;
                            }
                            String code = null;
                            // Type 1 uses the cell text as the code. Type 2 extracts it from
                            // parentheses when present.
                            if (rateType == 1) {
                                code = row.child(codeIndex).text().trim();
                            } else {
                                code = row.child(codeIndex).text().trim();
                                //Check if code text is like "TO UNITED KINGDOM(GBP)", if it is then retrieve code "GBP"
                                Matcher matcher = pattern.matcher(code);
                                if (matcher.find()) {
                                    code = matcher.group(1);
                                }
                            }

                            int loopIndex = 0;
                            for (loopIndex = 0; loopIndex < codeRows.length; loopIndex++) {
                                // The base currency's row yields no pair.
                                if (baseCode.equals(code)) {
                                    continue;
                                }
                                BankRate pair = new BankRate();
                                pair.setCodeSource(baseCode);
                                pair.setCodeTarget(code);
                                pair.setOriginalValue(1);
                                String buyRate = stripSeparators(row.child(codeRows[loopIndex][0]).text());
                                String sellRate = stripSeparators(row.child(codeRows[loopIndex][1]).text());

                                double originValue = 1;
                                // JPY is quoted per 1000 units. A quote of "6.85" gives 6.85 /
                                // 1000 = 0.00685 base units per yen, so the stored rate is about
                                // 146.0 yen per base unit.
                                if ("JPY".equals(code)) {
                                    originValue = 1000;
                                }
                                String originValueStr = FormatUtils.formatNumber(originValue);

                                boolean hasBuyRate = false;
                                if (!TextUtils.isEmpty(buyRate)) {
                                    hasBuyRate = true;
                                    // Inverts the per-unit quote. For other currencies, "7.80"
                                    // gives 1 / 7.80 ≈ 0.1282.
                                    pair.setBuyRate(1.0 / (Double.parseDouble(buyRate) / originValue));
                                    pair.setComparisonBuyRate(formatRate(code, originValueStr, baseCode, buyRate));
                                }

                                boolean hasSellRate = false;
                                if (!TextUtils.isEmpty(sellRate)) {
                                    hasSellRate = true;
                                    pair.setSellRate(1.0 / (Double.parseDouble(sellRate) / originValue));
                                    pair.setComparisonSellRate(formatRate(code, originValueStr, baseCode, sellRate));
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
            e.printStackTrace();
        } finally {
            // The stream is closed even after a parse error. A close failure is thrown to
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
        // Returns null when there are no URLs, and an empty list when the pages yield nothing.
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
                // The second URL is read with the type 2 layout. Any URLs after it are ignored.
                cache = parseRatesPage(rateUrls.get(1), 2);
                if (cache.size() > 0) {
                    result.addAll(cache);
                }
            }
        } catch (Exception e) {
            DebugLog.logInfo("BankRateResolveServiceImpl", e.getMessage());
        }

        // An empty result is neither saved nor broadcast, so this call leaves the stored rates as
        // they were.
        if (result.size() > 0) {
            FinanceDao.getInstance(context).saveBankRates(getBankName(), result);
            rateListener.onRatesLoaded(getBankName(), result);
        }
        return result;
    }

}
