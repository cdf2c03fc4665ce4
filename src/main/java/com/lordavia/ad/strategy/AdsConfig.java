/*
 * Holds an ad configuration: placements that map a position name to an AdStrategy, an update
 * cycle, app IDs per ad source, and keys allowed for analysis. A placement's display list can be
 * filled from a compact "key:value,key:value;..." string. string2AdDisplays rewrites that string
 * into JSON-style object text and passes it to Gson for conversion to AdDisplay.
 * getSampleAdConfiguration builds the built-in fallback with ten fixed positions and marks it as a
 * sample.
 */
package com.lordavia.ad.strategy;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告服务器配置，包含了多种广告类型的展现策略
 */

public class AdsConfig {
    private String  packageName;//配置所属的广告包名
    private List<AdPlacement> ads;//广告位置列表
    /**
     * There is no setter; getSampleAdConfiguration is the only shown code that sets this to true.
     */
    private boolean sample;//如果是否则默认配置
    private AdUpdateCycle updateCycle;
    private List<AdAppId> adAppIds;//各个广告源的应用ID
    private List<String> analysisAds;//在这里某个广告ID可以进行统计点击和下载

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<AdPlacement> getAds() {
        return ads;
    }

    public void setAds(List<AdPlacement> ads) {
        this.ads = ads;
    }

    public boolean isSample() {
        return sample;
    }


    public AdUpdateCycle getUpdateCycle() {
        // A missing cycle defaults to 1 day and is stored, so later calls return the same object.
        // The sample configuration uses 24 hours instead.
        if(updateCycle==null){
            updateCycle=new AdUpdateCycle();
            updateCycle.setUnit("day");
            updateCycle.setValue(1);
        }
        return updateCycle;
    }

    public void setUpdateCycle(AdUpdateCycle updateCycle) {
        this.updateCycle = updateCycle;
    }

    public List<AdAppId> getAdAppIds() {
        return adAppIds;
    }

    public void setAdAppIds(List<AdAppId> adAppIds) {
        this.adAppIds = adAppIds;
    }

    private AdStrategy findAdStrategy(String position){
        // Returns the strategy of the first placement whose position matches. It returns null when
        // the list is null, empty, or has no match.
        if(ads!=null&&ads.size()>0) {
            for (AdPlacement placement : ads) {
                if (placement.getPosition().equals(position)) {
                    return placement.getStrategy();

                }
            }
        }
        return null;
    }

    public void addStrategyDisplay(String position,String ads_strategy){
        AdStrategy strategy = findAdStrategy(position);
        // An unknown position gets a new placement appended to ads. Unlike updateStrategyDisplay,
        // the parsed list replaces the display even when it is empty.
        if(strategy==null){//如果还没有设置过，则设置为新值
            strategy = new AdStrategy();
            AdPlacement adPlacement=new AdPlacement();
            adPlacement.setPosition(position);
            adPlacement.setStrategy(strategy);
            if (ads == null) ads = new ArrayList<>();
            ads.add(adPlacement);
        }
        List<AdDisplay> displays= string2AdDisplays(ads_strategy);
        strategy.setDisplay(displays);

    }

    public void updateStrategyDisplay(String position,String ads_strategy){
        AdStrategy strategy = findAdStrategy(position);
        // An unknown position is ignored rather than added.
        if(strategy==null){
            return;
        }
        List<AdDisplay> displays= string2AdDisplays(ads_strategy);
        // A string that parses to no entries keeps the existing display.
        if(displays.size()>0){//如果没有配置，则还是使用旧的
            strategy.setDisplay(displays);
        }
    }
    /*
    将一行字符串转换成广告类型显示配置
     */
    private List<AdDisplay> string2AdDisplays(String str){
        List<AdDisplay> displays=new ArrayList<>();
        // Entries are separated by ';' and fields by ','. Each field splits at its first ':', so a
        // value may itself contain colons.
        String[] adStrs = str.split(";");
        for (String adStr : adStrs) {
            try {
                // A field without ':', an empty entry, a null result or any exception drops only
                // that entry; the remaining entries are still returned.
                String[] splits = adStr.split(",");
                StringBuilder builder=new StringBuilder();
                builder.append("{");
                int i=0;
                for (String split : splits) {
                    int pos = split.indexOf(":");
                    String key = split.substring(0, pos);
                    String value = split.substring(pos + 1);
                    builder.append("\"" + key + "\":");
                    // rate and useTopMost are written unquoted and every other value is quoted, so
                    // "adType:banner,rate:50" becomes {"adType":"banner","rate":50}.
                    if(key.equals("rate")||key.equals("useTopMost")){//整形直接值相加
                        builder.append(value);
                    }else{
                        builder.append("\"" + value + "\"");
                    }

                    if(i<splits.length-1){
                        builder.append(",");
                    }
                    i++;
                }
                builder.append("}");
                AdDisplay dis=new Gson().fromJson(builder.toString(),AdDisplay.class);
                if(dis!=null)displays.add(dis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return displays;
    }

    /**
     * 返回默认的内嵌配置
     * @param packageName 配置所属包名
     */
    public static AdsConfig getSampleAdConfiguration(String packageName){
        AdsConfig configuration=new AdsConfig();
        configuration.setPackageName(packageName);
        AdUpdateCycle cycle=new AdUpdateCycle();
        cycle.setUnit("hour");
        cycle.setValue(24);
        configuration.setUpdateCycle(cycle);
        List<AdPlacement> ads;
        ads=new ArrayList<>();
        String[] adnames=new String[]{"splash","main_banner","reward","exit_menu",
           "setting_page","item_list","interstitial","float_button","preview_banner","editor_banner"} ;
        // Every sample placement uses strategy "normal" with a single display built by
        // getAdDisplay.
        for(String name:adnames){
            AdPlacement ad=new AdPlacement();
            ad.setPosition(name);
            AdStrategy adStrategy=new AdStrategy();
            adStrategy.setName("normal");
            adStrategy.setDisplay(getAdDisplay(name));
            ad.setStrategy(adStrategy);
            "main_banner".equals(name);
            ads.add(ad);
        }
        configuration.setAds(ads);
        configuration.sample=true;
        return configuration;
    }

    private static List<AdDisplay> getAdDisplay(String adName){
        List<AdDisplay> displayList=new ArrayList<>();
        AdDisplay ad=new AdDisplay();
        // The checks run in order and the first matching substring wins. "main_banner" gets
        // banner, "item_list" and "exit_menu" get native_small, and "setting_page" gets
        // native_big. A name that matches none leaves the ad type unset.
        if(adName.contains("splash")){
            ad.setAdType("splash");
        }else if(adName.contains("banner")){
            ad.setAdType("banner");
        }else if(adName.contains("list")){
            ad.setAdType("native_small");
        }else if(adName.contains("setting")){
            ad.setAdType("native_big");
        }else if(adName.contains("exit")){
            ad.setAdType("native_small");
        }else if(adName.contains("interstitial")){
            ad.setAdType("interstitial");
        }else if(adName.contains("float")){
            ad.setAdType("float_button");
        }else if(adName.contains("reward")){
            ad.setAdType("reward");
        }
        // Only the exact name float_button, ignoring case, gets a fixed ad name; every other
        // position gets "*".
        if(adName.equalsIgnoreCase("float_button")){
            ad.setAdName("tuia");
        }else{
            ad.setAdName("*");
        }
        displayList.add(ad);
        return displayList;
    }

    public boolean canAnalysisAd(String key){
        // Returns false while analysisAds is null.
        return analysisAds!=null&&analysisAds.contains(key);
    }
}
