/*
 * Builds the Wi-Fi credential payload: generateWifiInfoString puts SSID, password and auth type
 * into a WifiInfo, serializes it to JSON through the shared GsonUtil instance, and Base64-encodes
 * that JSON as a single line.
 */
package com.samsung.android.knox.enrollment.Utils;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonParseException;

public class WifiUtils {

    private static String encodeWifiInfo(String wifiInfoString) {
        String wifiInfoQrcodeString = "";
        try {
            // NO_WRAP keeps the Base64 output on one line with no line breaks; only its length is
            // logged, never the content.
            wifiInfoQrcodeString =  Base64.encodeToString(wifiInfoString.getBytes(),
                    Base64.NO_WRAP);
        } catch (JsonParseException e) {
            Log.e("KDA:WifiUtils", "@encodeWifiInfo " + e.getMessage());
        }
        Log.d("KDA:WifiUtils", "@encodeWifiInfo: length " + wifiInfoQrcodeString.length());
        return wifiInfoQrcodeString;
    }

    public static String generateWifiInfoString(String ssid, String pass, String auth) {
        Log.d("KDA:WifiUtils", "@generateWifiInfoString");
        WifiInfo wifiInfo = WifiInfo.Builder.newBuilder()
                .setSsid(ssid)
                .setPassword(pass)
                .setAuthType(auth)
                .build();
        // The JSON is built from the whole WifiInfo, password included, before encoding.
        String wifiInfoString = GsonUtil.getInstance().toJson(wifiInfo);
        Log.d("KDA:WifiUtils", "@generateWifiInfoString - serialized");
        return encodeWifiInfo(wifiInfoString);
    }
}
