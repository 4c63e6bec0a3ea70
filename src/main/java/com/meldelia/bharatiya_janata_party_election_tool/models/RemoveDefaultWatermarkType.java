/*
 * Lists the ways to remove the default watermark. Only the four paid options map to a SKU string
 * and an INR price, and from(String) turns their names back into constants.
 */
package com.meldelia.bharatiya_janata_party_election_tool.models;

public enum  RemoveDefaultWatermarkType {
    INVITE_FRIENDS_IN_CONTACTS,
    WATCH_REWARDED_VIDEO,
    SHARE_ABOUT_MTM_ON_FACEBOOK,
    ADS_ONLY_FOR_ONE_YEAR,
    BUY_PREMIUM_FOR_ONE_MONTH,
    BUY_PREMIUM_FOR_ONE_YEAR,
    BUY_PREMIUM_FOR_LIFE_TIME;


    /**
     * Only the four paid options have a SKU. INVITE_FRIENDS_IN_CONTACTS, WATCH_REWARDED_VIDEO and
     * SHARE_ABOUT_MTM_ON_FACEBOOK return null.
     */
    public String getSku(){
        String sku = null;
        switch (this){
            case ADS_ONLY_FOR_ONE_YEAR:
                sku = "rdwt.ads_only_for_one_year";
                break;
            case BUY_PREMIUM_FOR_ONE_MONTH:
                sku = "rdwt.month";
                break;
            case BUY_PREMIUM_FOR_ONE_YEAR:
                sku = "rdwt.year";
                break;
            case BUY_PREMIUM_FOR_LIFE_TIME:
                sku = "rdwt.life";
                break;
        }
        return sku;
    }

    public String getPriceInInr(){
        // Prices are whole-number strings; the three options without a SKU return an empty string
        // rather than null.
        String price = "";
        switch (this){
            case ADS_ONLY_FOR_ONE_YEAR:
                price = "70";
                break;
            case BUY_PREMIUM_FOR_ONE_MONTH:
                price = "15";
                break;
            case BUY_PREMIUM_FOR_ONE_YEAR:
                price = "150";
                break;
            case BUY_PREMIUM_FOR_LIFE_TIME:
                price = "250";
        }
        return price;
    }

    public static RemoveDefaultWatermarkType from(String name){
        RemoveDefaultWatermarkType removeDefaultWatermarkType = null;
        // Only the four paid names are recognised, and case must match exactly. Any other name,
        // including the other three constants, gives null, and a null name throws
        // NullPointerException.
        switch (name){
            case "ADS_ONLY_FOR_ONE_YEAR":
                removeDefaultWatermarkType = RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR;
                break;
            case "BUY_PREMIUM_FOR_ONE_MONTH":
                removeDefaultWatermarkType = RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_MONTH;
                break;
            case "BUY_PREMIUM_FOR_ONE_YEAR":
                removeDefaultWatermarkType = RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_ONE_YEAR;
                break;
            case "BUY_PREMIUM_FOR_LIFE_TIME":
                removeDefaultWatermarkType = RemoveDefaultWatermarkType.BUY_PREMIUM_FOR_LIFE_TIME;
                break;
        }
        return removeDefaultWatermarkType;
    }

    @Override
    public String toString() {
        // The names are already upper case, so this equals name() and round-trips through
        // from(String) for the four paid options.
        return name().toUpperCase();
    }
}
