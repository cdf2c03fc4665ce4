/*
 * Describes a bank used as an exchange-rate source. It extends NativeAdItem and can be passed
 * between Android components as a Parcelable. It holds a name, titles, a logo address, a
 * comma-separated string of currency codes, an update time and a list of rate addresses.
 * getUnitCodes turns the currency string into a set, and getYahooBank builds a preset whose name
 * and titles are BANK_YAHOO with USD as its only currency. The parcel constructor must read fields
 * in exactly the order writeToParcel writes them.
 */
package com.lordavia.calculator.dblib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lordavia.calculator.provider.NativeAdItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Bank extends NativeAdItem implements Parcelable {
    public static final String BANK_YAHOO = "YAHOO";
    public static final String BANK_HSBC = "HSBC";
    public static final String BANK_HANG_SENG = "HANG SENG";
    public static final String BANK_BNU = "BNU";
    public static final String BANK_MEGA = "MEGA";
    public static final String BANK_BEA = "BEA";
    public static final String BANK_BOCHK = "BOCHK";
    public static final String BANK_BOT = "BOT";
    private String name;
    private String title;
    private String localDisplayTitle; //本地化显示标题
    private String logoUrl; //银行logo
    /**
     * May hold several currency codes joined by commas; getUnitCodes splits them apart.
     */
    private String unitCode; //所有的 货币
    private long lastUpdateTime;//最后更新时间
    private List<String> rateUrls;//汇率地址

    public Bank() {
    }

    /**
     * Reads five strings, then a flag byte that tells whether the rateUrls list follows. This
     * mirrors writeToParcel exactly, and reading in any other order would shift every later field.
     */
    protected Bank(Parcel in) {
        name = in.readString();
        title = in.readString();
        localDisplayTitle = in.readString();
        logoUrl = in.readString();
        unitCode = in.readString();
        // Only 0x01 means a list was written; any other byte leaves rateUrls null, so a null list
        // comes back null rather than empty.
        if (in.readByte() == 0x01) {
            rateUrls = new ArrayList<String>();
            in.readList(rateUrls, String.class.getClassLoader());
        } else {
            rateUrls = null;
        }
    }

    public Bank(String name, String title, String localDisplayTitle) {
        this.name = name;
        this.title = title;
        this.localDisplayTitle = localDisplayTitle;
    }

    /**
     * Returns a new instance on every call, so a caller that changes the result does not affect
     * later callers.
     */
    public static final Bank getYahooBank() {
        Bank bank = new Bank();
        bank.setUnitCode("USD");
        bank.setTitle(BANK_YAHOO);
        bank.setLocalDisplayTitle(BANK_YAHOO);
        bank.setName(BANK_YAHOO);
        return bank;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getLocalDisplayTitle() {
        return localDisplayTitle;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getName() {
        return name;
    }

    public List<String> getRateUrls() {
        return rateUrls;
    }

    public String getTitle() {
        return title;
    }

    public String getUnitCode() {
        return unitCode;
    }

    /**
     * Never returns null. A null or empty unitCode gives an empty set. For example, "USD,,HKD,USD"
     * splits into USD, "", HKD, USD; the empty piece is skipped and the duplicate collapses,
     * giving {USD, HKD}. Pieces are not trimmed, so " HKD" keeps its space.
     */
    public Set<String> getUnitCodes() {
        Set<String> simpleSets = new HashSet<>();
        if (!TextUtils.isEmpty(unitCode)) {
            String[] us = unitCode.split(",");
            for (String u : us) {
                if (!TextUtils.isEmpty(u)) {
                    simpleSets.add(u);
                }
            }
        }
        return simpleSets;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLocalDisplayTitle(String localDisplayTitle) {
        this.localDisplayTitle = localDisplayTitle;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRateUrls(List<String> rateUrls) {
        this.rateUrls = rateUrls;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(localDisplayTitle);
        dest.writeString(logoUrl);
        dest.writeString(unitCode);
        // A marker byte is written before the list so the reader can tell a null list from an
        // empty one.
        if (rateUrls == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(rateUrls);
        }
    }

    /**
     * createFromParcel and newArray delegate to parseBank and newBankArray, which call the
     * protected Parcel constructor and allocate the array.
     */
    public final static Creator<Bank> CREATOR = new Creator<Bank>() {
        @Override
        public Bank createFromParcel(Parcel in) {
            return parseBank(in);
        }

        @Override
        public Bank[] newArray(int size) {
            return newBankArray(size);
        }

        public Bank parseBank(Parcel in) {
            return new Bank(in);
        }

        public Bank[] newBankArray(int size) {
            return new Bank[size];
        }
    };
}
