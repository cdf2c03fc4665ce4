/*
 * Reports a country code at once, preferring the last resolved code stored in default
 * SharedPreferences and falling back to the device locale's country. When the network is up and
 * more than 24 whole hours have passed since the last stored result, getGeoCountryCode also starts
 * a background task. That task uses the most accurate last-known location and Google's geocoding
 * reply, or an IP lookup when no location is known. A non-empty result is stored together with the
 * current time, then a broadcast is sent so listeners can re-read the code. The stored time
 * changes only on success, so a failed attempt is retried on the next eligible call.
 */
package com.lordavia.calculator.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordavia.calculator.config.ConfigManager;
import com.lordavia.calculator.service.CountryCodeProvider;
import com.lordavia.calculator.util.AsyncTaskUtils;
import com.lordavia.calculator.util.DebugLog;
import com.lordavia.calculator.util.FormatUtils;
import com.lordavia.calculator.util.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class GeoCodeServiceImpl implements CountryCodeProvider {

    static final String TAG = "GeoCodeServiceImpl";
    /**
     * Holds epoch milliseconds of the last successful lookup. A missing value reads as 0, which
     * always counts as due for an update.
     */
    static final String KEY_LAST_UPDATED_TIME = "_location_last_update_time";//上次保存国家代码的时候
    static final String KEY_LAST_COUNTRY_CODE = "_location_last_country_code";//上次找到的国家代码
    static final String IP_API_URL = "http://ip-api.com/json/?fields=countryCode";
    /**
     * Created lazily with the first context passed in; later calls reuse it and ignore their own
     * context.
     */
    static GeoCodeServiceImpl _instance;
    private Context mContext;
    private LocationManager mLocationManager = null;

    public GeoCodeServiceImpl(Context context) {
        mContext = context;
    }

    public static final GeoCodeServiceImpl getInstance(Context context) {
        if (_instance == null) {
            _instance = new GeoCodeServiceImpl(context);
        }
        return _instance;
    }

    /**
     * Picks the fix with the smallest accuracy radius across all enabled providers. It returns
     * null when none holds a fix. Without location permission the call can throw
     * SecurityException, which the task catches.
     */
    private Location getLastKnownLocation() {
        mLocationManager = (LocationManager) mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    /**
     * Integer division truncates the result. Elapsed 24h59m gives hours = 24, which is not above
     * 24, so a refresh needs at least 25 full hours. With no stored time, lastTime is 0 and the
     * check passes.
     */
    boolean checkCanUpdate() {
        //检查最后一次，与现在的时间差是否超过24小时（取整数值），如果超过24小时表示，可以进行升级
        long lastTime = getLastUpdateTime();
        long currentTime = System.currentTimeMillis();
        long difference = currentTime - lastTime;
        difference = difference / 1000;//算出秒
        long hours = difference / 3600;//算出hour
        if (hours > 24) {
            return true;
        }
        return false;
    }

    /**
     * Returns before the task finishes. A newly found code is only seen on a later call, after the
     * broadcast.
     */
    public String getGeoCountryCode() {
        String countryCode = getLocalCountryCode();
        if (HttpHelper.isNetworkAvailable(mContext) && checkCanUpdate()) {
            AsyncTaskUtils.executeTask(new LocationCountryTask(mContext));
        }
        return countryCode;
    }

    /**
     * Returns null on any network or parse failure. Gson fills countryCode by matching the JSON
     * key name.
     */
    IpApiResponse getFromIPApi() {
        IpApiResponse ipResponse = null;
        InputStream inputStream = null;
        try {
            inputStream = HttpHelper.openStream(IP_API_URL);
            //读取文本内容
            String jocStr = FormatUtils.readStreamAsString(inputStream);
            //解析json数据
            Gson gson = new Gson();
            ipResponse = gson.fromJson(jocStr, IpApiResponse.class);
        } catch (Exception e) {
            DebugLog.logInfo(TAG, e.getLocalizedMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    DebugLog.logInfo(TAG, e.getLocalizedMessage());
                }
            }
        }
        return ipResponse;
    }

    class LocationCountryTask extends AsyncTask {
        private Context context;

        LocationCountryTask(Context context) {
            this.context = context;
        }

        /**
         * A location with latitude or longitude exactly 0 is neither geocoded nor sent to the IP
         * lookup, so it yields no code. The IP lookup runs only when there is no location at all.
         */
        protected String resolveCountryCode(Double... args) {
            String countryCode = "";
            Location location = null;
            try {
                location = getLastKnownLocation();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
            if (location != null) {
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                if (latitude != 0 && longitude != 0) {
                    GeoCodeResult geoCodeResult = getGoogleGeoCode(latitude, longitude);
                    if (geoCodeResult != null && geoCodeResult.getAddressName() != null) {
                        String shortName = geoCodeResult.getAddressName().getShortName();
                        if (!TextUtils.isEmpty(shortName)) {
                            countryCode = shortName;
                        }
                    }
                }
            } else {
                IpApiResponse ipApiResponse = getFromIPApi();
                if (ipApiResponse != null) {
                    countryCode = ipApiResponse.countryCode;
                }
            }

            // An empty result stores nothing and keeps the old timestamp.
            if (!TextUtils.isEmpty(countryCode)) {
                onServiceCountryCodeFind(countryCode);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objs) {
            return resolveCountryCode((Double[]) objs);
        }
    }

    /**
     * Returns null when no API key is configured, when the status is not "OK" in any case, when
     * there are no results, or on any exception.
     */
    public GeoCodeResult getGoogleGeoCode(double lat, double lng) {
        GeoCodeResult geoCodeResult = null;
        InputStream inputStream = null;
        String key = ConfigManager.getInstance(mContext).getConfiguration().getGoogleMapApiKey();
        if (TextUtils.isEmpty(key)) return geoCodeResult;
        //多个key用;号隔开
        if (key.contains(";")) {
            // Several keys may be configured separated by ";"; only the first is used.
            key = key.split(";")[0];
        }
        String url = "https://maps.googleapis.com/maps/api/geocode/json?key=" + key + "&latlng=%1$s";
        // Double-to-string concatenation fills %1$s with text such as "22.3,114.1", whatever the
        // device locale.
        url = String.format(url, lat + "," + lng);
        try {
            inputStream = HttpHelper.openStream(url);
            //读取文本内容
            String jocStr = FormatUtils.readStreamAsString(inputStream);
            //解析json数据
            Gson gson = new Gson();
            GeocodeResponse response = gson.fromJson(jocStr, GeocodeResponse.class);
            if (response != null && !TextUtils.isEmpty(response.getStatus()) && response.getStatus().equalsIgnoreCase("OK")) {
                if (response.getResults().size() == 0) return geoCodeResult;
                GeocodeResponse.GeocodeResultItem resultItem = response.getResults().get(0);
                geoCodeResult = new GeoCodeResult();
                geoCodeResult.setFormattedAddress(resultItem.getFormattedAddress());
                List<GeocodeResponse.AddressComponent> addressComps = resultItem.getAddressComponents();
                GeoCodeResult.AddressName addressName = new GeoCodeResult.AddressName();
                // Takes the first address component tagged "country". If none is tagged, the names
                // stay null, and the caller's empty check then keeps countryCode empty.
                for (GeocodeResponse.AddressComponent comp : addressComps) {
                    int compIndex = comp.getTypes().indexOf("country");
                    if (compIndex >= 0) {
                        addressName.setLongName(comp.getLongName());
                        addressName.setShortName(comp.getShortName());
                        break;
                    }
                }
                geoCodeResult.setAddressName(addressName);
            } else {
                geoCodeResult = null;
            }
        } catch (Exception e) {
            geoCodeResult = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return geoCodeResult;
    }

    String getLastCountryCode(String defaultVal) {
        return getPreference().getString(KEY_LAST_COUNTRY_CODE, defaultVal);
    }

    long getLastUpdateTime() {
        return getPreference().getLong(KEY_LAST_UPDATED_TIME, 0);
    }

    /**
     * A stored code wins over the locale. For example, locale en_US with "HK" stored returns "HK".
     */
    @Override
    public String getLocalCountryCode() {
        //默认取本地区域
        Locale current = mContext.getResources().getConfiguration().locale;
        String country = current.getCountry();
        return getLastCountryCode(country);
    }

    SharedPreferences getPreference() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    void onServiceCountryCodeFind(String countryCode) {
        // Time and code are written in one commit so they stay paired. Receivers of the broadcast
        // below can then read the new value immediately.
        getPreference().edit().putLong(KEY_LAST_UPDATED_TIME, System.currentTimeMillis()).putString(KEY_LAST_COUNTRY_CODE, countryCode).commit();
        //更新后，发出广播
        Intent intent = new Intent();
        intent.setAction("com.lordavia.calculator.country_code_changed");
        mContext.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * JSON target for the geocoding reply; Gson maps fields by name, so they keep the reply's keys.
     */
    static final class GeocodeResponse {

        private List<GeocodeResultItem> results;
        private String status;

        public List<GeocodeResultItem> getResults() {
            return results;
        }

        public String getStatus() {
            return status;
        }

        public static class GeocodeResultItem {
            private List<AddressComponent> address_components;
            private String formatted_address;

            public List<AddressComponent> getAddressComponents() {
                return address_components;
            }

            public String getFormattedAddress() {
                return formatted_address;
            }
        }

        public static class AddressComponent {
            private String long_name;
            private String short_name;
            private List<String> types;

            public String getLongName() {
                return long_name;
            }

            public String getShortName() {
                return short_name;
            }

            public List<String> getTypes() {
                return types;
            }
        }
    }

    /**
     * The field name must stay "countryCode" to match the IP service's JSON key.
     */
    final class IpApiResponse {
        private String countryCode;
    }

    static final class GeoCodeResult implements Serializable {
        private static final long serialVersionUID = 1L;
        private AddressName addressName;
        private String formattedAddress;

        public GeoCodeResult() {

        }

        public AddressName getAddressName() {
            return addressName;
        }

        public void setAddressName(AddressName addressName) {
            this.addressName = addressName;
        }

        public void setFormattedAddress(String formattedAddress) {
            this.formattedAddress = formattedAddress;
        }

        public static final class AddressName implements Serializable {
            private static final long serialVersionUID = 1L;
            private String shortName;
            private String longName;

            public String getShortName() {
                return shortName;
            }

            public void setShortName(String shortName) {
                this.shortName = shortName;
            }

            public void setLongName(String longName) {
                this.longName = longName;
            }
        }
    }
}
