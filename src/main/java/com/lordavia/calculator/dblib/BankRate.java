/*
 * Plain holder for one quoted exchange rate between a source and a target currency code. It
 * carries buy and sell rates, a unit, an original value, a rate type and a row id, two comparison
 * values kept as strings, and a free-text note. FinanceDao.saveBankRates writes these fields to
 * t_bank_rate, and getBankRates reads them back, taking the id from the row's _id. No arithmetic
 * is done here.
 */
package com.lordavia.calculator.dblib;

public class BankRate {
    private String codeSource;  //买入 币种
    private String codeTarget;  //卖出 币种
    private double buyRate;
    private double sellRate;
    private String comparisonBuyRate; //与现在比较的买入汇率
    private String comparisonSellRate; //与现在比较的卖出汇率
    private double originalValue;//原始值
    /**
     * Starts at 1 for objects built without setUnit; rows read back by FinanceDao get whatever
     * value was stored.
     */
    private double unit = 1;//单位
    private int rateType;//汇率类型
    private int rateId;
    private String extraDescription;//附加说明

    public BankRate() {
    }

    /**
     * Gives buy and sell rates of 1 and a unit of 1. The currency codes stay null and rateType
     * stays 0.
     */
    public static final BankRate createDefault() {
        BankRate defaultRate = new BankRate();
        defaultRate.setBuyRate(1);
        defaultRate.setSellRate(1);
        defaultRate.setUnit(1);
        return defaultRate;
    }

    public int getRateId() {
        return rateId;
    }

    public void setOriginalValue(double originalValue) {
        this.originalValue = originalValue;
    }

    public void setRateId(int rateId) {
        this.rateId = rateId;
    }

    public void setCodeTarget(String codeTarget) {
        this.codeTarget = codeTarget;
    }

    public String getCodeTarget() {
        return codeTarget;
    }

    public void setUnit(double unit) {
        this.unit = unit;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }

    public void setCodeSource(String codeSource) {
        this.codeSource = codeSource;
    }

    public double getOriginalValue() {
        return originalValue;
    }

    public void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }

    public void setBuyRate(double buyRate) {
        this.buyRate = buyRate;
    }

    public String getCodeSource() {
        return codeSource;
    }

    public void setComparisonBuyRate(String comparisonBuyRate) {
        this.comparisonBuyRate = comparisonBuyRate;
    }

    public void setSellRate(double sellRate) {
        this.sellRate = sellRate;
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public void setComparisonSellRate(String comparisonSellRate) {
        this.comparisonSellRate = comparisonSellRate;
    }

    public double getUnit() {
        return unit;
    }

    public double getBuyRate() {
        return buyRate;
    }

    public double getSellRate() {
        return sellRate;
    }

    public int getRateType() {
        return rateType;
    }

    /**
     * Joins source, target and type with slashes, so USD, HKD and type 2 give "USD/HKD/2". Null
     * codes appear as "null". Two rates that differ only in their buy or sell values share a key.
     */
    public String getRateKey() {
        return codeSource + "/" + codeTarget + "/" + rateType;
    }

    public String getComparisonBuyRate() {
        return comparisonBuyRate;
    }

    public String getComparisonSellRate() {
        return comparisonSellRate;
    }
}
