package com.app.apnapanjab.tv.Objects;

/**
 * One ad of the ad server's answer, filled by Gson. A position of "top" (any case) puts it on the
 * top banner; every other position on the bottom one.
 */
public class AdsDataObject {

    private String adsPosition;
    private String adsImage;
    private String adsLink;

    public String getAdsPosition() {
        return adsPosition;
    }

    public String getAdsImage() {
        return adsImage;
    }

    public String getAdsLink() {
        return adsLink;
    }
}
