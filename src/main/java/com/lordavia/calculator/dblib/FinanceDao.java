/*
 * Reads and writes the finance.db tables created by FinanceDbHelper: calculations in t_calcu,
 * their currency processes in t_calcu_process, banks in t_bank and their quotes in t_bank_rate.
 * Calculations and processes are joined on the key string. Favorite currencies are process rows
 * under "__favorite__", the key FinanceDbHelper seeds into t_calcu on creation. Rates point at
 * banks through bank_id, and saveBankRates replaces a bank's whole rate set each time. Each query
 * closes its cursor in a finally block, and each write runs as its own statement.
 */
package com.lordavia.calculator.dblib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lordavia.calculator.provider.Currency;

import java.util.ArrayList;
import java.util.List;

public class FinanceDao {
    private SQLiteOpenHelper dbHelper;
    /**
     * Created lazily by getInstance. The public constructor also accepts any other
     * SQLiteOpenHelper.
     */
    private static FinanceDao instance;


    public FinanceDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The first call builds the DAO around the FinanceDbHelper singleton; later calls return that
     * same object and ignore their context.
     */
    public static final FinanceDao getInstance(Context context) {
        if (instance == null) {
            instance = new FinanceDao(FinanceDbHelper.getInstance(context));
        }
        return instance;
    }

    /**
     * Does no duplicate check; callers that need uniqueness call hasProcess first.
     */
    private void insertProcess(String calculationKey, String currencyCode) {
        ContentValues v = new ContentValues();
        v.put("_calculation_key", calculationKey);
        v.put("currency_iso_code", currencyCode);
        getDbHelper().getWritableDatabase().insert("t_calcu_process", null, v);
    }

    private void insertProcesses(List<Calculation.Process> processes) {
        if (processes == null) return;
        for (Calculation.Process process : processes) {
            insertProcess(process.getCalculationKey(), process.getCurrencyCode());
        }
    }

    /**
     * count(1) always yields one row, so the answer is true exactly when at least one row matches
     * both the key and the code.
     */
    private boolean hasProcess(String key, String currencyCode) {
        boolean has = false;
        Cursor cursor = null;
        try {
            String sql = "select count(1) from t_calcu_process where _calculation_key=? and currency_iso_code=?";
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{key, currencyCode});
            if (cursor.moveToNext()) {
                has = cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }

    private SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    private boolean hasCalculation(String key) {
        boolean has = false;
        Cursor cursor = null;
        try {
            String sql = "select count(1) from t_calcu where _calculation_key=?";
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{key});
            if (cursor.moveToNext()) {
                has = cursor.getInt(0) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }

    /**
     * 获取计算式信息，只返回至少有两个计算过程的计算式
     */
    private List<Calculation> queryCalculations(String key) {
        Cursor cursor = null;

        String where = "";
        String[] args = null;
        if (!TextUtils.isEmpty(key)) {
            where = where + " where _calculation_key=?";
            args = new String[]{key};
        }
        String sql = "select * from t_calcu" + where + " order by create_at";

        List<Calculation> calculations = new ArrayList<>();
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String calculationKey = cursor.getString(cursor.getColumnIndex("_calculation_key"));
                String unitCode = cursor.getString(cursor.getColumnIndex("unit_code"));
                int priceType = cursor.getInt(cursor.getColumnIndex("price_type"));
                int rateType = cursor.getInt(cursor.getColumnIndex("rate_type"));

                boolean isActive = cursor.getInt(cursor.getColumnIndex("is_active")) > 0;
                String bankName = cursor.getString(cursor.getColumnIndex("bank_name"));

                Calculation calculation = new Calculation();
                calculation.setId(id);
                calculation.setKey(calculationKey);
                calculation.setActive(isActive);

                calculation.setUnitCode(unitCode);
                calculation.setPriceType(priceType);
                calculation.setRateType(rateType);
                calculation.setBankName(bankName);

                calculations.add(calculation);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        List<Calculation> cals = new ArrayList<>();
        if (calculations.size() > 0) {
            for (Calculation cal : calculations) {
                // Runs one extra query per calculation row to load its processes.
                List<Calculation.Process> processes = queryProcesses(cal.getKey());
                if (processes != null && processes.size() >= 2) {
                    cal.setProcesses(processes);
                    cals.add(cal);
                }
            }
        }
        return cals;
    }

    /**
     * 获取计算过程信息
     */
    private List<Calculation.Process> queryProcesses(String calculationKey) {

        List<Calculation.Process> processes = new ArrayList<>();

        Cursor cursor = null;
        try {
            String sql = "select * from t_calcu_process where _calculation_key=?";
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{calculationKey});

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String currencyCode = cursor.getString(cursor.getColumnIndex("currency_iso_code"));

                Calculation.Process process = new Calculation.Process();
                process.setId(id);
                process.setCalculationKey(calculationKey);
                process.setCurrencyCode(currencyCode);

                processes.add(process);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return processes;

    }


    /**
     * Returns -1 when no bank has this name. bank_name is not unique, so when several rows match,
     * the first row the cursor returns wins.
     */
    private int queryBankId(String bankName) {
        Cursor cursor = null;
        try {
            String sql = "select _id from t_bank where bank_name=?";
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{bankName});
            int bankId = -1;
            if (cursor.moveToNext()) {
                bankId = cursor.getInt(0);
            }
            return bankId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when the key has no row or the row has fewer than two processes. An empty key
     * returns the earliest qualifying calculation by create_at.
     */
    public Calculation getCalculation(String key) {
        List<Calculation> lists = queryCalculations(key);
        return lists.size() > 0 ? lists.get(0) : null;
    }

    /**
     * Favorites are process rows stored under the "__favorite__" key.
     */
    public List<Calculation.Process> getFavoriteProcesses() {
        return queryProcesses("__favorite__");
    }

    /**
     * 更新计算过程
     */
    public void updateProcess(Calculation.Process process, Calculation.Process replace) {
        if (process == null) {
            //没有原来的计算过程时，新增一个货币
            if (!hasProcess(replace.getCalculationKey(), replace.getCurrencyCode())) {
                // 如果已经存在就不插入了。
                insertProcess(replace.getCalculationKey(), replace.getCurrencyCode());
            }
        } else {
            //用新的货币替换原来的货币
            String sql = "update t_calcu_process set currency_iso_code=? where _calculation_key=? and currency_iso_code=? ";
            getDbHelper().getWritableDatabase().execSQL(sql, new String[]{
                    replace.getCurrencyCode(),
                    process.getCalculationKey(),
                    process.getCurrencyCode()});
        }
    }

    /**
     * First clears every other key, then sets this one. If the key has no row, every row ends up
     * inactive.
     */
    public void setActiveCalculation(Calculation activeOne) {
        String sql = "update t_calcu set is_active=0 where _calculation_key!=?";
        getDbHelper().getWritableDatabase().execSQL(sql, new String[]{activeOne.getKey()});
        sql = "update t_calcu set is_active=1 where _calculation_key=?";
        getDbHelper().getWritableDatabase().execSQL(sql, new String[]{activeOne.getKey()});
    }

    /**
     * 保存计算式信息
     */
    public void saveCalculation(Calculation calculation, boolean putProcesses) {
        boolean has = hasCalculation(calculation.getKey());

        ContentValues v = new ContentValues();
        v.put("_calculation_key", calculation.getKey());
        v.put("is_active", calculation.isActive() ? 1 : 0);
        v.put("create_at", System.currentTimeMillis());
        v.put("unit_code", calculation.getUnitCode());
        v.put("price_type", calculation.getPriceType());
        v.put("rate_type", calculation.getRateType());
        v.put("bank_name", calculation.getBankName());

        if (!has) {
            getDbHelper().getWritableDatabase().insert("t_calcu", null, v);
        } else {
            getDbHelper().getWritableDatabase().update("t_calcu", v, "_calculation_key=?", new String[]{calculation.getKey()});
        }

        if (putProcesses) {
            getDbHelper().getWritableDatabase().execSQL("delete from t_calcu_process where _calculation_key=?", new String[]{calculation.getKey()});
            insertProcesses(calculation.getProcesses());
        }
    }

    /**
     * 收藏货币
     */
    public void setFavoriteCurrency(Currency currency, boolean collection) {
        boolean has = hasProcess("__favorite__", currency.getCode());
        if (collection && !has) {
            insertProcess("__favorite__", currency.getCode());
        } else if (!collection) {
            getDbHelper().getWritableDatabase().execSQL("delete from t_calcu_process where _calculation_key=? and currency_iso_code=?"
                    , new String[]{"__favorite__", currency.getCode()});
        }
    }

    /**
     * 保存银行报价信息
     */
    public void saveBankRates(String bankName, List<BankRate> rates) {
        long bankId = queryBankId(bankName);
        ContentValues v = new ContentValues();

        v.put("bank_name", bankName);
        v.put("last_update_time", System.currentTimeMillis());
        if (bankId > 0) {
            getDbHelper().getWritableDatabase().update("t_bank", v, "bank_name=?", new String[]{bankName});
        } else {
            bankId = getDbHelper().getWritableDatabase().insert("t_bank", null, v);
        }

        getDbHelper().getWritableDatabase().delete("t_bank_rate", "bank_id=?", new String[]{Long.toString(bankId)});

        for (BankRate rate : rates) {
            v = new ContentValues();
            v.put("bank_id", bankId);
            v.put("code_source", rate.getCodeSource());
            v.put("code_target", rate.getCodeTarget());
            v.put("buy_rate", rate.getBuyRate());
            v.put("sell_rate", rate.getSellRate());
            v.put("rate_type", rate.getRateType());
            v.put("original_value", rate.getOriginalValue());
            v.put("unit", rate.getUnit());
            v.put("extra_description", rate.getExtraDescription());
            v.put("comparison_buy_rate", rate.getComparisonBuyRate());
            v.put("comparison_sell_rate", rate.getComparisonSellRate());
            getDbHelper().getWritableDatabase().insert("t_bank_rate", null, v);
        }

    }

    /**
     * Returns 0 when no bank with this name has been saved.
     */
    public long getBankLastUpdateTime(String bankName) {
        String sql = "select last_update_time from t_bank where bank_name=?";
        Cursor cursor = null;
        long lastUpdateTime = 0L;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{bankName});
            if (cursor.moveToNext()) {
                lastUpdateTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastUpdateTime;

    }

    /**
     * 获取所有的银行信息
     */
    public List<Bank> getBanks() {
        List<Bank> banks = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sql = "select * from t_bank";
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String bankName = cursor.getString(cursor.getColumnIndex("bank_name"));
                long lastUpdateTime = cursor.getLong(cursor.getColumnIndex("last_update_time"));

                Bank bank = new Bank();
                bank.setName(bankName);
                bank.setLastUpdateTime(lastUpdateTime);

                banks.add(bank);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return banks;
    }

    /**
     * 获取银行的报价信息
     */
    public List<BankRate> getBankRates(String bankName) {
        List<BankRate> rates = new ArrayList<>();

        Cursor cursor = null;
        try {
            String sql = "select a.* from t_bank_rate as a inner join t_bank as b  on a.bank_id=b._id where  b.bank_name=? order by a._id asc ";
            cursor = getDbHelper().getReadableDatabase().rawQuery(sql, new String[]{bankName});

            while (cursor.moveToNext()) {
                BankRate rate = new BankRate();
                int rate_id = cursor.getInt(cursor.getColumnIndex("_id"));
                String code_source = cursor.getString(cursor.getColumnIndex("code_source"));
                String code_target = cursor.getString(cursor.getColumnIndex("code_target"));
                double buy_rate = cursor.getDouble(cursor.getColumnIndex("buy_rate"));
                double sell_rate = cursor.getDouble(cursor.getColumnIndex("sell_rate"));
                int rate_type = cursor.getInt(cursor.getColumnIndex("rate_type"));
                double original_value = cursor.getDouble(cursor.getColumnIndex("original_value"));
                double unit = cursor.getDouble(cursor.getColumnIndex("unit"));
                String extra_description = cursor.getString(cursor.getColumnIndex("extra_description"));
                String comparison_buy_rate = cursor.getString(cursor.getColumnIndex("comparison_buy_rate"));
                String comparison_sell_rate = cursor.getString(cursor.getColumnIndex("comparison_sell_rate"));

                rate.setRateId(rate_id);
                rate.setCodeSource(code_source);
                rate.setCodeTarget(code_target);
                rate.setBuyRate(buy_rate);
                rate.setSellRate(sell_rate);
                rate.setRateType(rate_type);
                rate.setOriginalValue(original_value);
                rate.setUnit(unit);
                rate.setExtraDescription(extra_description);
                rate.setComparisonBuyRate(comparison_buy_rate);
                rate.setComparisonSellRate(comparison_sell_rate);

                rates.add(rate);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rates;
    }
}
