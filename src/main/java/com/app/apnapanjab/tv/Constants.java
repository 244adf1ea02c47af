package com.app.apnapanjab.tv;

/**
 * Names and values of the ad server's ad-list call. URI_ENDPOINT points at the stand-in ad server
 * (stubs/adserver) on this machine.
 */
public class Constants {

    public static final String URI_ENDPOINT = "http://localhost:18089/api";

    // form fields of the call
    public static final String APPID = "appid";
    public static final String APPSECRET = "appsecret";
    public static final String ACTION = "action";

    public static final String APPID_VALUE = "apnapanjab.tv";
    public static final String APPSECRET_VALUE = "apnapanjab.tv.secret";
    public static final String ACTION_VALUE_ADLIST = "adlist";

    // keys and values of the answer
    public static final String RESULT = "result";
    public static final String SUCCESS = "success";
    public static final String DATA = "data";
}
