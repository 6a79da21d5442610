/*
 * Implements the NfcDeployer contract by sending an enrollment token over Wi-Fi Direct. start()
 * begins service discovery. When the P2P handler reports a formed group, a worker thread opens a
 * TCP server, accepts one client, writes one length-prefixed message built from the LoginInfo and
 * notifies the listener. stop(), which a connection timeout also calls, shuts the handler down and
 * closes the server socket it shares with that thread.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.knox.enrollment.Model.LoginInfo;
import com.samsung.android.knox.enrollment.Utils.WifiP2pServiceHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

public class WifiDirectDeployPresenter implements WifiP2pServiceHandler.ConnectionCallback, NfcDeployer {
    private WifiP2pServiceHandler nsdHelper;
    private OnSendFinishedListener listener;
    private Context context;
    private Socket clientSocket;
    /**
     * Volatile because the worker thread assigns it while stop() reads and closes it from another
     * thread.
     */
    private volatile ServerSocket serverSocket;
    private LoginInfo profile;

    WifiDirectDeployPresenter(final Context ctx, final LoginInfo profile, final int wpsMode, final OnSendFinishedListener listener)
    {
        this.profile = profile;
        // Passes this object as the connection callback, so onGroupOwnerFormed and
        // onConnectionTimeout come from the handler.
        nsdHelper = new WifiP2pServiceHandler(ctx, "KES_WIFI_DIRECT_DEPLOYMENT", "_presence._tcp", wpsMode, this);
        this.listener = listener;
        context = ctx;
    }

    /**
     * Treats null, empty and "NULL" in any case as absent, so such LoginInfo fields add no query
     * parameter.
     */
    private boolean isEmptyValue(String value) { return TextUtils.isEmpty(value) || value.equalsIgnoreCase("NULL"); }

    private void startServer(){
        Runnable connectRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // The port is fixed at 9999, so a second startServer while one is still bound
                    // fails here with an IOException that the catch below only logs.
                    serverSocket = new ServerSocket(9999);
                    // Blocks until one peer connects; only this single client is served, and then
                    // the finally block closes both sockets.
                    clientSocket = serverSocket.accept();
                    Log.d("KDA:WiDiDeployInterImpl", "====== Start sending file to server... ");
                    // Message layout: 4-byte command, 4-byte token length, token bytes
                    byte[] commandToken = ByteBuffer.allocate(4).putInt(0x200).array();
                    Log.d("KDA:WiDiDeployInterImpl", "Profile id: " + profile.profileId);
                    byte[] mdmToken;
                    StringBuilder tokenStr = new StringBuilder();
                    tokenStr.append("smdm://umc.html?program=NFC_ENROLL&mdm_token=");
                    tokenStr.append(profile.profileId).append(":CL");
                    tokenStr.append(isEmptyValue(profile.countryCode)? "" : "&countryiso_code="+profile.countryCode);
                    tokenStr.append(isEmptyValue(profile.modelNumber)? "" : "&model_number="+profile.modelNumber);
                    tokenStr.append(isEmptyValue(profile.wifiConfig)? "" : "&wifi_config="+profile.wifiConfig);
                    // Only the email is URL-encoded; every other value is appended as it is.
                    tokenStr.append(isEmptyValue(profile.email)? "" : "&email="+ URLEncoder.encode(profile.email, "utf-8"));
                    tokenStr.append(isEmptyValue(profile.serviceType)? "" : "&service_type="+profile.serviceType);
                    // When deviceProductType is exactly "Wearable", serviceType is appended a
                    // second time under the key serviceType, in addition to service_type above.
                    tokenStr.append((isEmptyValue(profile.deviceProductType)||!profile.deviceProductType.equals("Wearable"))? "" : "&serviceType="+profile.serviceType);
                    tokenStr.append(isEmptyValue(profile.deviceProductType)? "" : "&deviceProductType="+profile.deviceProductType);
                    // getBytes() uses the platform default charset, and the length prefix below
                    // counts these bytes, not characters.
                    mdmToken = (tokenStr.toString()).getBytes();
                    // Example: a 90-byte token gives the length bytes 00 00 00 5A and a 98-byte
                    // message.
                    byte[] mdmTokenLength = ByteBuffer.allocate(4).putInt(mdmToken.length).array();
                    byte[] msgToSend = new byte[commandToken.length+mdmTokenLength.length+mdmToken.length];
                    System.arraycopy(commandToken, 0, msgToSend, 0, commandToken.length);
                    System.arraycopy(mdmTokenLength, 0, msgToSend, commandToken.length, mdmTokenLength.length);
                    System.arraycopy(mdmToken, 0, msgToSend, commandToken.length+mdmTokenLength.length, mdmToken.length);
                    OutputStream os = clientSocket.getOutputStream();
                    os.write(msgToSend);
                    os.close();

                    Log.d("KDA:WiDiDeployInterImpl","====== Finished sending file to the server!");
                    // Runs on this worker thread, not the UI thread, and only after the whole
                    // message has been written.
                    listener.onSendFinished();
                    clientSocket.close();
                } catch (IOException e) {
                    Log.d("KDA:WiDiDeployInterImpl","exception inside run :"+e.getLocalizedMessage());
                    e.printStackTrace();
                } finally {
                    try {
                        if(clientSocket != null) {
                            clientSocket.close();
                        }
                        if(serverSocket != null) {
                            serverSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread connectThread = new Thread(connectRunnable);
        Log.d("KDA:WiDiDeployInterImpl", "Start Thread!");
        connectThread.start();
    }

    public interface OnSendFinishedListener {
        void onSendFinished();
    }


    @Override
    public void start() {
        nsdHelper.startServiceDiscovery();
    }


    @Override
    public void stop() {
        // Closing the server socket makes a blocked accept() throw, so the worker thread leaves
        // through its catch and finally blocks.
        nsdHelper.shutdown();
        try {
            if(serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResumeCheck() {
        Log.d("KDA:WiDiDeployInterImpl", "onResuecheck");
        // Only asks the handler to schedule its confirmation timeout; no socket state changes
        // here.
        nsdHelper.scheduleConfirmTimeout();
    }


    @Override
    public boolean isNdefPushEnabled() {
        return false;
    }

    @Override
    public void onGroupOwnerFormed() {
        startServer();
    }

    @Override
    public void onConnectionTimeout() {
        stop();
    }
}
