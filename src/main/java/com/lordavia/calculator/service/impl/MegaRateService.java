/*
 * Loads exchange rates for the MEGA bank in two HTTP steps. fetchRates requests the first
 * configured URL only to collect its session cookies. fetchRatesWithCookie then sends those
 * cookies to the second URL and parses the '#'-separated text reply into BankRate objects. Parsed
 * rates are written to FinanceDao, which getCachedRates reads back, and passed to rateListener
 * only when at least one rate was parsed.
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MegaRateService extends AbstractBankRateService {

	public MegaRateService(Context context) {
		super(context);
		bankName = "MEGA";
	}

	@Override
	public List<BankRate> getCachedRates() {
		return FinanceDao.getInstance(context).getBankRates(getBankName());
	}

	@Override
	public List<BankRate> fetchRates() {
		List<BankRate> result = new ArrayList<BankRate>();
		List<String> rateUrls = getRateUrls(getBankName());
		// Exactly two URLs are required, the cookie page first and the rate page second; any other
		// count returns null rather than an empty list.
		if(rateUrls != null && rateUrls.size() == 2) {
			try {
				HttpURLConnection conn = HttpHelper.openConnection(rateUrls.get(0), null);
				String ASPSESSIONID = null;
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Map<String, List<String>> headerFields = conn.getHeaderFields();
					List<String> setCookies = new ArrayList<String>();
					for(String key : headerFields.keySet())
					{
						// Header names are case-insensitive, e.g. "Set-cookie" counts too.
						if("Set-Cookie".equalsIgnoreCase(key)) {
							setCookies.addAll(headerFields.get(key));
						}
					}
					// Keep only the name=value part of each cookie
					StringBuilder cookie = new StringBuilder();
					for(String c : setCookies) {
						cookie.append(c.split(";")[0] + ";");
					}
					// Drops the final ';', so cookies "a=1; path=/" and "b=2" become "a=1;b=2".
					ASPSESSIONID = cookie.toString().substring(0, cookie.length() - 1);
				}
				conn.disconnect();
				// A non-OK status leaves this null, so the method returns null before the rate
				// page is requested.
				if(TextUtils.isEmpty(ASPSESSIONID)) {
					return null;
				}
				List<BankRate> rates = fetchRatesWithCookie(rateUrls.get(1), ASPSESSIONID);
				if(rates.size() > 0) {
					result.addAll(rates);
				}
			} catch (Exception e) {
				DebugLog.logInfo("BankRateResolveServiceImpl", e.getMessage());
			}

			// An exception above leaves the list empty, so nothing is saved or announced and the
			// empty list is returned.
			if (result.size() > 0) {
				FinanceDao.getInstance(context).saveBankRates(getBankName(), result);
				rateListener.onRatesLoaded(getBankName(), result);
			}
		} else {
			result = null;
		}
		return result;
	}

	private List<BankRate> fetchRatesWithCookie(String urlString, String rate_set_cookie) throws IOException {
		InputStream rateStream = null;
		List<BankRate> result = new ArrayList<BankRate>();
		try {
			Bank bank = getBank(getBankName());
			if(bank == null){
				DebugLog.logInfo("BankRateResolveServiceImpl", "BankName:" + getBankName() + ", bank is null");
				return result;
			}
			// The random query value makes each request URL differ.
			String localUrlString = urlString + "?random=" + Math.random();
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Cookie", rate_set_cookie);
			rateStream = HttpHelper.openStreamWithHeaders(localUrlString, requestHeaders);

			String str = FormatUtils.readStreamAsString(rateStream);

			// Currency code written in square brackets, e.g. [USD]
			Pattern p = Pattern.compile("\\[([A-Z]+)\\]");
			// Each entry: buy column, sell column, rate type
			int[][] buyIndexs = new int[][]{{1, 5, 2}, {4, 2, 1}};
			// The bank's own unit code is the source of every rate; records whose target equals it
			// produce nothing.
			String codeSource = bank.getUnitCode();

			if(!TextUtils.isEmpty(str)) {
				String[] rates = str.split("#");

				for(String rate : rates)
				{
					// A record that is too short or holds no number is skipped; the records after it
					// are still read.
					try {
						String[] subRates = rate.split(";");

						// Field 3 holds the target as key=value; a bracketed code such as "[USD]"
						// inside the value is reduced to "USD", otherwise the whole value is kept.
						String codeTarget = subRates[3].split("=")[1];
						Matcher m = p.matcher(codeTarget);
						if(m.find()) {
							codeTarget = m.group(1);
						}

						// Each record yields up to two rates: buy from field 1 and sell from field
						// 5 with type 2, then buy from field 4 and sell from field 2 with type 1.
						for(int[] buyIndex : buyIndexs) {
							if(codeSource.equals(codeTarget)) {
								continue;
							}

							BankRate bankRate = new BankRate();
							bankRate.setCodeSource(codeSource);
							bankRate.setCodeTarget(codeTarget);
							bankRate.setOriginalValue(1);
							String buyRate = subRates[buyIndex[0]].split("=")[1];
							String sellRate = subRates[buyIndex[1]].split("=")[1];

							buyRate = stripSeparators(buyRate);
							sellRate = stripSeparators(sellRate);

							boolean isBuyRateEmpty = true;
							boolean isSellRateEmpty = true;
							String originalValueFormatted = FormatUtils.formatNumber(1.0);
							String formatReferenceRate;
							// A value made only of dashes counts as missing.
							if(!TextUtils.isEmpty(buyRate.replaceAll("-", ""))) {
								isBuyRateEmpty = false;
								// The quote is inverted, so 30.5 is stored as 1/30.5, about
								// 0.0328, while the comparison text keeps the raw 30.5.
								bankRate.setBuyRate(1.0 / (Double.parseDouble(buyRate) / 1.0));
								formatReferenceRate = buyRate;
								bankRate.setComparisonBuyRate(formatRate(codeTarget, originalValueFormatted, codeSource, formatReferenceRate));
							}
							if(!TextUtils.isEmpty(sellRate.replaceAll("-", ""))) {
								isSellRateEmpty = false;
								bankRate.setSellRate(1.0 / (Double.parseDouble(sellRate) / 1.0));
								formatReferenceRate = sellRate;
								bankRate.setComparisonSellRate(formatRate(codeTarget, originalValueFormatted, codeSource, formatReferenceRate));
							}

							bankRate.setRateType(buyIndex[2]);
							// A rate is kept when either side parsed; if the second column set
							// throws, the rate from the first set stays in the list.
							if(!isSellRateEmpty || !isBuyRateEmpty) {
								result.add(bankRate);
							}
						}
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
						DebugLog.logInfo("BankRateResolveServiceImpl", e.getMessage());
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			// An IOException from close escapes to fetchRates, whose catch logs it.
			if(rateStream != null) {
				rateStream.close();
			}
		}

		return result;
	}
}
