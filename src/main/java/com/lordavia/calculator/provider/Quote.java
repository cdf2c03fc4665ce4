package com.lordavia.calculator.provider;

/**
 * One entry of the quote feed read by QuoteXmlParser; name is the pair, e.g. "USD/EUR".
 */
public class Quote {
  private String symbol;
  private String name;
  private double price;
  private long ts;
  private String utctime;

  public String getName() {
    return name;
  }

  public double getPrice() {
    return price;
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPrice(double price) {
    this.price = price;
  }

  public void setTs(long ts) {
    this.ts = ts;
  }

  public void setUtctime(String utctime) {
    this.utctime = utctime;
  }
}
