/*
 * Offers an enrollment URI to a nearby device by NFC NDEF push: start registers this object as the
 * activity's push-message callback, the system then calls createNdefMessage to build an smdm URI
 * from the LoginInfo fields, and stop unregisters all three push hooks for the activity.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.enrollment.Model.LoginInfo;

import java.net.URLEncoder;

/**
 * Handles NFC-based deployment actions.
 */
class NfcDeployerImpl implements NfcAdapter.CreateNdefMessageCallback, NfcDeployer {

    private Activity activity;
    private NfcAdapter nfcAdapter;
    private LoginInfo info;

    NfcDeployerImpl(Activity activity, LoginInfo info) {
        this.activity = activity;
        this.info = info;
        // The default adapter is null on a device without NFC, and start, stop and
        // isNdefPushEnabled call it without a check, so this object is only usable where an
        // adapter exists.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
    }

    @Override
    public void start() {
        Log.d("KDA:NFCDeploy", "Start Deployment");
        nfcAdapter.setNdefPushMessageCallback(this, activity);

    }

    @Override
    public void stop() {
        Log.d("KDA:NFCDeploy", "Stop Deployment");
        nfcAdapter.setNdefPushMessageCallback(null, activity);
        nfcAdapter.setOnNdefPushCompleteCallback(null, activity);
        nfcAdapter.setNdefPushMessage(null, activity, activity);
    }

    @Override
    public void onResumeCheck() {
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        Log.d("KDA:NFCDeploy", "@createNdefMessage");
        try {
            StringBuilder smdmStringBuilder = new StringBuilder();
            smdmStringBuilder.append("smdm://umc.html?program=NFC_ENROLL&mdm_token=");
            smdmStringBuilder.append(info.profileId).append(":CL");
            smdmStringBuilder
                    .append(isNullOrEmpty(info.countryCode) ? "" : "&countryiso_code=" + info.countryCode);
            smdmStringBuilder
                    .append(isNullOrEmpty(info.modelNumber) ? "" : "&model_number=" + info.modelNumber);
            smdmStringBuilder
                    .append(isNullOrEmpty(info.wifiConfig) ? "" : "&wifi_config=" + info.wifiConfig);
            smdmStringBuilder
                    .append(isNullOrEmpty(info.email) ? "" : "&email=" + URLEncoder.encode(info.email, "utf-8"));
            smdmStringBuilder
                    .append(isNullOrEmpty(info.serviceType) ? "" : "&service_type=" + info.serviceType);
            // Only when deviceProductType is Wearable, the serviceType value is also sent as
            // serviceType.
            smdmStringBuilder
                    .append(isNullOrEmpty(info.deviceProductType)? "" : info.deviceProductType.equals("Wearable")? "&serviceType=" + info.serviceType: "");
            smdmStringBuilder
                    .append(isNullOrEmpty(info.deviceProductType) ? "" : "&deviceProductType=" + info.deviceProductType);

            String data = new String(smdmStringBuilder);
            // The enrollment URI is pushed as a single NDEF URI record.
            return new NdefMessage(NdefRecord.createUri(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isNdefPushEnabled() {
        return nfcAdapter.isNdefPushEnabled();
    }

    /**
     * Treats the literal text NULL, in any letter case, like an empty or null string, so "null"
     * and "Null" both count as missing.
     */
    private boolean isNullOrEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        } else if (str.equalsIgnoreCase("NULL")) {
            return true;
        }
        return false;
    }
}
