/*
 * Models a saved conversion setup: a key, a base currency code, a rate type and a price type, the
 * chosen bank name, an active flag and an ordered list of Process entries, each tying the key to
 * one currency code. Calculation and its nested Process are both Parcelable, and writeList parcels
 * each Process through its own writeToParcel. FinanceDao stores calculations in t_calcu and
 * processes in t_calcu_process, matched on the key string rather than the numeric id.
 * createDefault builds an in-memory preset under "__default__", and copy clones the settings
 * without the processes.
 */
package com.lordavia.calculator.dblib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Calculation implements Parcelable {
    private int id;
    private String key;
    private String unitCode; //currency_iso_code
    private int rateType; //汇率
    private int priceType; //买入卖出

    private String bankName;//选中的银行
    /**
     * FinanceDao.setActiveCalculation sets this to 1 for one key and to 0 for every other row.
     */
    private boolean active; //激活状态
    private List<Process> processes;
    /**
     * Set only by createDefault through the private setDefault; objects read from the database or
     * from a parcel leave it false.
     */
    private boolean defaultFlag = false;

    public Calculation() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The active flag comes back from a
     * single byte, and a second byte says whether a process list follows.
     */
    protected Calculation(Parcel in) {
        id = in.readInt();
        key = in.readString();
        unitCode = in.readString();
        rateType = in.readInt();
        priceType = in.readInt();
        bankName = in.readString();
        active = in.readByte() != 0;
        if (in.readByte() == 0x01) {
            processes = new ArrayList<Process>();
            // Passing Process's class loader lets readList find Process.CREATOR for each element.
            in.readList(processes, Process.class.getClassLoader());
        } else {
            processes = null;
        }
    }

    public Calculation(String key) {
        this.key = key;
    }

    /**
     * Copies the key, unit code, rate type, price type and bank name. The id, the active flag and
     * the processes are not copied, so the result has a null process list and is inactive.
     */
    public static final Calculation copy(Calculation cal) {
        Calculation calculation = new Calculation(cal.getKey());
        calculation.setUnitCode(cal.getUnitCode());
        calculation.setRateType(cal.getRateType());
        calculation.setPriceType(cal.getPriceType());
        calculation.setBankName(cal.getBankName());
        return calculation;
    }

    private void setDefault(boolean b) {
        this.defaultFlag = b;
    }

    /**
     * Adds currencies in the fixed order shown and stops once the list reaches size. For size 3
     * that gives USD, EUR and CNY, and any size above 9 gives all nine. The check runs after each
     * add, so size 0 or a negative size still yields one process, USD.
     */
    public static final Calculation createDefault(int size) {
        Calculation calculation = new Calculation("__default__");
        calculation.setRateType(3);
        calculation.setPriceType(1);
        calculation.setUnitCode("USD");
        calculation.setBankName(Bank.BANK_YAHOO);
        calculation.setDefault(true);

        List<Process> processes = new ArrayList<>();
        String[] currencys = new String[]{"USD", "EUR", "CNY", "JPY", "HKD", "TWD", "GBP", "KRW", "IDR"};
        for (String currency : currencys) {
            processes.add(new Process("__default__", currency));
            if (processes.size() >= size) {
                break;
            }
        }

        calculation.setProcesses(processes);
        return calculation;
    }

    public String getKey() {
        return key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setProcesses(List<Process> processes) {
        this.processes = processes;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public boolean isActive() {
        return active;
    }

    public List<Calculation.Process> getProcesses() {
        return processes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(key);
        dest.writeString(unitCode);
        dest.writeInt(rateType);
        dest.writeInt(priceType);
        dest.writeString(bankName);
        dest.writeByte((byte) (active ? 0x01 : 0x00));
        if (processes == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(processes);
        }
    }

    public static final Creator<Calculation> CREATOR = new Creator<Calculation>() {
        @Override
        public Calculation createFromParcel(Parcel in) {
            return parseCalculation(in);
        }

        @Override
        public Calculation[] newArray(int size) {
            return newCalculationArray(size);
        }

        public Calculation parseCalculation(Parcel in) {
            return new Calculation(in);
        }

        public Calculation[] newCalculationArray(int size) {
            return new Calculation[size];
        }
    };

    public int getRateType() {
        return rateType;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getBankName() {
        return bankName;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    /**
     * Returns the same literal key that createDefault assigns.
     */
    public String getDefaultKey() {
        return "__default__";
    }


    /**
     * One currency entry of a calculation, linked through calculationKey to Calculation.key.
     * FinanceDao also stores favorite currencies as Process rows under the "__favorite__" key.
     */
    public static final class Process implements Parcelable {
        private int id;
        private String calculationKey;
        private String currencyCode;  //currency_iso_code

        public Process() {
        }

        public Process(String key, String code) {
            this.calculationKey = key;
            this.currencyCode = code;
        }

        /**
         * Reads the id, key and code in the same order writeToParcel writes them.
         */
        protected Process(Parcel in) {
            id = in.readInt();
            calculationKey = in.readString();
            currencyCode = in.readString();
        }

        public String getCalculationKey() {
            return calculationKey;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setCalculationKey(String calculationKey) {
            this.calculationKey = calculationKey;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(calculationKey);
            dest.writeString(currencyCode);
        }

        public final static Creator<Process> CREATOR = new Creator<Process>() {
            @Override
            public Process createFromParcel(Parcel in) {
                return parseProcess(in);
            }

            @Override
            public Process[] newArray(int size) {
                return newProcessArray(size);
            }

            public Process parseProcess(Parcel in) {
                return new Process(in);
            }

            public Process[] newProcessArray(int size) {
                return new Process[size];
            }
        };
    }


}
