/*
 * Builds currency rates from Yahoo quote XML. fetchRates downloads and parses the live feed.
 * getCachedRates reads rates saved in FinanceDao and falls back to the bundled yahoo_quote asset
 * when none are stored. Both paths turn each Quote into a BankRate through toExchangeRate, and
 * only fetchRates saves results and notifies rateListener.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;

import com.lordavia.calculator.dblib.BankRate;
import com.lordavia.calculator.dblib.FinanceDao;
import com.lordavia.calculator.provider.Quote;
import com.lordavia.calculator.provider.QuoteXmlParser;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class YahooRateService extends AbstractBankRateService {

	public YahooRateService(Context context) {
		super(context);
		bankName = "YAHOO";
	}

	@Override
	public List<BankRate> getCachedRates() {
		List<BankRate> result = FinanceDao.getInstance(context).getBankRates(getBankName());
		// The asset fallback is not saved, so it is parsed again on each call until a fetch stores
		// rates; if the DAO returned null and the asset fails to parse, null is returned.
		if(result == null || result.size() == 0) {
			try {
				List<Quote> quotes = loadLocalQuotes();

				if (quotes != null) {
					if (result == null) {
						result = new ArrayList<BankRate>();
					}

					for (Quote quote : quotes) {
						BankRate exchangeRate = toExchangeRate(quote);
						if (exchangeRate != null) {
							result.add(exchangeRate);
						}
					}
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public List<BankRate> fetchRates() {
		List<Quote> quotes;
		try {
			quotes = fetchQuotes("http://finance.yahoo.com/webservice/v1/symbols/allcurrencies/quote");
		} catch (XmlPullParserException | IOException e) {
			// fetchQuotes logs and swallows its own parse and network errors and returns null, so
			// this catch mostly sees a failure while closing the stream.
			DebugLog.logDebug("BankRateResolveServiceImpl", e.getMessage());
			quotes = null;
		}

		List<BankRate> result = new ArrayList<BankRate>();
		if (quotes != null && quotes.size() > 0) {
			for (Quote quote : quotes) {
				BankRate exchangeRate = toExchangeRate(quote);
				if(exchangeRate != null) {
					result.add(exchangeRate);
				}
			}
		}

		// The returned list is never null; when it is empty nothing is saved and the listener is
		// not called.
		if (result.size() > 0) {
			FinanceDao.getInstance(context).saveBankRates(getBankName(), result);
		}

		if (result.size() > 0) {
			rateListener.onRatesLoaded(getBankName(), result);
		}

		return result;
	}

	private List<Quote> fetchQuotes(String urlString) throws XmlPullParserException, IOException {
		QuoteXmlParser quoteXmlParser = new QuoteXmlParser();
		List<Quote> quotes = null;
		InputStream in = null;
		try {
			in = HttpHelper.openStream(urlString);

			quotes = quoteXmlParser.parse(in);
		} catch (Exception e) {
			DebugLog.logCurrency(e.getMessage());
		} finally {
			if (in != null)
				in.close();
		}
		return quotes;
	}

	private List<Quote> loadLocalQuotes() throws IOException {
		QuoteXmlParser quoteXmlParser = new QuoteXmlParser();
		List<Quote> quotes = null;
		InputStream in = null;
		try {
			in = context.getResources().getAssets().open("yahoo_quote");

			quotes = quoteXmlParser.parse(in);
		} catch (Exception e) {
			DebugLog.logCurrency(e.getMessage());
		} finally {
			if (in != null)
				in.close();
		}
		return quotes;
	}

	private BankRate toExchangeRate(Quote quote) {
		BankRate exchangeRate = new BankRate();
		exchangeRate.setRateType(3);

		// The name must contain '/' after at least one character, as in "USD/EUR", which becomes
		// source USD and target EUR.
		if(quote.getName().indexOf("/") > 0) {
			String[] ss = quote.getName().split("/");

			// 如果卖方和买方的符号相同，则抛弃
			if(ss[0].equals(ss[1])) {
				exchangeRate = null;
			} else {
				exchangeRate.setCodeSource(ss[0]);
				exchangeRate.setCodeTarget(ss[1]);
				exchangeRate.setOriginalValue(1);
				// The single quoted price serves as both buy and sell.
				exchangeRate.setBuyRate(quote.getPrice());
				exchangeRate.setSellRate(quote.getPrice());

				// The comparison text is built for 1 unit of the source, with the price as a
				// decimal string; for example, a price of 0.92 is passed as "0.92".
				String formatReferenceRate = formatRate(exchangeRate.getCodeSource(), "1", exchangeRate.getCodeTarget(), Double.toString(exchangeRate.getBuyRate()));

				exchangeRate.setComparisonBuyRate(formatReferenceRate);
				exchangeRate.setComparisonSellRate(formatReferenceRate);
			}
		} else {
			exchangeRate = null;
		}
		return exchangeRate;
	}
}
