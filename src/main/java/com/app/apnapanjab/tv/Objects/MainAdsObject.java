package com.app.apnapanjab.tv.Objects;

import java.util.ArrayList;

/**
 * The ad server's whole answer to the ad-list call, filled by Gson.
 */
public class MainAdsObject {

    private ArrayList<AdsDataObject> data;

    public ArrayList<AdsDataObject> getData() {
        return data;
    }
}
