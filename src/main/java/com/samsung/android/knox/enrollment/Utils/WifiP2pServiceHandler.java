/*
 * Advertises a DNS-SD service over Wi-Fi P2P and keeps discovering until this device becomes group
 * owner of a P2P group, then reports that through ConnectionCallback. startServiceDiscovery must
 * run first: it starts the handler thread used by the confirm timeout, registers the broadcast
 * receiver, publishes the local service record and adds a service request whose success starts
 * discovery. Connection broadcasts drive the loop: a connect asks for connection info and stops
 * discovery, a disconnect restarts it, and discovery failures and retry tasks every 120000 ms
 * restart it too. The discovering flag and the timerTasks list are shared by main-looper callbacks
 * and timer threads, so the discovery methods lock the instance. shutdown stops discovery,
 * withdraws the service, removes a group this device owns and unregisters the receiver.
 */
package com.samsung.android.knox.enrollment.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WifiP2pServiceHandler implements WifiP2pManager.ConnectionInfoListener {

    private static final String TAG = "KDA:GenericWifiHandler";
    /**
     * Static, so one value is shared by every instance; set true only when connection info shows
     * this device as group owner, and reset by the constructor and on disconnect.
     */
    private static boolean confirmed = false;

    /**
     * Public together with channel; the channel is created once in the constructor and used by
     * every platform call below.
     */
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;
//    functionality
    private BroadcastReceiver p2pReceiver;
    private Context context;
    private ConnectionCallback callback;
    /**
     * The published service info; set null when clearing, adding or removing fails or is
     * requested, so removeLocalService acts only while it is non-null.
     */
    private WifiP2pDnsSdServiceInfo localService;
    /**
     * The latest request added; clearServiceRequests sets it null only after a successful clear of
     * that same request.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;
    private String instanceName;
    private String serviceType;
    /**
     * Used only for the wpsSetup record entry: 0 maps to "2", any other value to "0".
     */
    private int wpsMode;
    /**
     * Set on a connected broadcast and cleared on a later disconnect or when removing the owned
     * group succeeds.
     */
    private boolean p2pConnected;

// handler
    private HandlerThread handlerThread = new HandlerThread("WD_search_thread");
    /**
     * Null until startHandlerThread runs; the confirm timeout and the disconnect path post to it
     * and remove from it.
     */
    private Handler handler;
    /**
     * Pending retry tasks of the current chain: a new list per continuouslyDiscoverServices call,
     * set null by stopServiceDiscovery after cancelling its tasks.
     */
    private List<DiscoveryRetryTask> timerTasks; // every 120 sec do discover
    /**
     * Set true by discoverServices before the platform call answers and cleared only by
     * stopServiceDiscovery, so a second start attempt is refused until a stop.
     */
    private boolean discovering = false;

// listener
    private boolean dnsSdListenersRegistered = false;

// runnable
    private Runnable connectionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "connection timeout");
            callback.onConnectionTimeout();
        }
    };

    /**
     * Runs 20000 ms after scheduleConfirmTimeout; if no group-owner confirmation arrived by then,
     * it tears discovery down and starts a new chain. Disconnect and group-owner confirmation
     * remove it first.
     */
    private Runnable confirmTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "confirm timeout");
            handler.removeCallbacks(connectionTimeoutTask);
            if (!confirmed) {
                stopServiceDiscovery();
                continuouslyDiscoverServices();
            }
        }
    };

    public interface ConnectionCallback {
        /**
         * Called on the main looper from onConnectionInfoAvailable, once per connection info that
         * shows this device as group owner.
         */
        void onGroupOwnerFormed();

        void onConnectionTimeout();
    }

    /**
     * BroadcastReceiver to handle state changes to Wi-Fi P2P on the device.
     */
    private class P2pStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the handler's own state, not the Context passed in.
            dispatchIntent(intent);
        }
    }

/**
 * handle P2pRequest
 *
 * 1.When service started, we Do
 *      a. add fields to service record by registerLocalService and broadcast it by addLocalService
 *      b. register dns sd service request by addServiceRequest
 *      c. registerServiceDiscoveryListeners
 *
 * 2.when addServiceRequest succeeds
 *      a. call discoverServices
 *
 * 3. when connected
 *      a. request connection information, return to onConnectionInfoAvailable
 *            call stopServiceDiscovery
 *    when disconnected, call continuouslyDiscoverServices
 *
 * 4. onConnectionInfoAvailable
 *      a. when device is group owner, stop discovery and notify the callback
 *      b. when not group owner, don't care
 *
 * 5. when stopServiceDiscovery, call clearServiceRequests
 *
 * 6. when discover service fails, restart discovery; discovery is retried every 120sec
 */
    public WifiP2pServiceHandler(Context context,
                                 String instanceName, String serviceType,
                                 int wpsMode, ConnectionCallback callback) {
        this.context = context;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the main looper makes every ActionListener and info listener below run on the
        // main thread, while DiscoveryRetryTask runs on its Timer thread; that mix is why the
        // discovery methods are synchronized.
        channel = manager.initialize(context, context.getMainLooper(), null);
        this.instanceName = instanceName;
        this.serviceType = serviceType;
        this.callback = callback;
        this.wpsMode = wpsMode;
        this.p2pConnected = false;
        this.confirmed = false;
    }

    private void dispatchIntent(Intent intent) {
        String action = intent.getAction();
        // Only connection changes and discovery-state changes act; the other listed actions are
        // accepted and ignored.
        if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            handleConnectionChanged(intent);
        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)){
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            handleDiscoveryState(intent);
        }
    }

    private void handleDiscoveryState(Intent intent){
        // A missing extra yields 10000, which matches no discovery state, so it is logged as
        // stopped.
        int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 10000);
        if(discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED)
            Log.d(TAG,"WIFI_P2P_DISCOVERY_STARTED");
        else{
            Log.d(TAG,"WIFI_P2P_DISCOVERY_Stoped state" + discoveryState);
        }
    }
    private void handleConnectionChanged(Intent intent) {
        Log.i(TAG, "Wi-Fi P2P Connection Changed");
        // Nothing below runs without a manager, since it both answers the info request and drives
        // discovery.
        if (manager == null) {
            return;
        }
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        Log.d(TAG, "NetworkInfo = " + networkInfo.toString());
        Log.d(TAG, "State = " + networkInfo.getDetailedState().name());
        WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        Log.d(TAG, "P2pInfo = " + wifiP2pInfo.toString());


        // The group details come back later in onConnectionInfoAvailable; discovery stops
        // meanwhile so it does not run while connected.
        if (networkInfo.isConnected()) {

            Log.i(TAG, "Connected to P2P network. Requesting connection info");
            manager.requestConnectionInfo(channel, this);

            stopServiceDiscovery();
            this.p2pConnected = true;
        } else {
            if(this.p2pConnected){
                Log.e(TAG, "p2p disconnect");
                this.p2pConnected = false;
            }

            // Stopping first clears discovering; without it continuouslyDiscoverServices would
            // only log and return. This needs the handler, so startHandlerThread must have run.
            stopServiceDiscovery();
            confirmed = false;
            handler.removeCallbacks(confirmTimeoutTask);
            continuouslyDiscoverServices();

        }
    }

    private void registerLocalService() {
        Map<String, String> serviceRecord = new HashMap<>();
        // serverPort is fixed at 9999; with wpsMode 0 the record reads {serverPort=9999,
        // wpsSetup=2}, with wpsMode 1 wpsSetup=0.
        serviceRecord.put("serverPort", String.valueOf(9999));
        serviceRecord.put("wpsSetup", String.valueOf(wpsMode == 0 ? 2 : 0));

        localService = WifiP2pDnsSdServiceInfo.newInstance(instanceName, serviceType, serviceRecord);
        // Clearing first leaves this channel advertising just the new record; the add runs only
        // once the clear has succeeded, and a failure of either step drops localService.
        manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                manager.addLocalService(channel, localService, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Local service added");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.e(TAG, "Failure adding local service: " + reason);
                        localService = null;
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "Failure clearing local services: " + reason);
                localService = null;
            }
        });
    }

    private void addServiceRequest() {
        // Each call creates a new request and replaces the reference. Success starts discovery; on
        // failure nothing here starts it, only a retry task from continuouslyDiscoverServices
        // would.
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(instanceName, serviceType);
        manager.addServiceRequest(channel, serviceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "addServiceRequest onSuccess");
                        discoverServices();
                    }

                    @Override
                    public void onFailure(int code) {
                        Log.d(TAG, "addServiceRequest onFailure");
                    }
                });
    }

    private void registerServiceDiscoveryListeners() {
        Log.i(TAG, "registerServiceDiscoveryListeners");

        // Both listeners only log what they receive; service responses change no state here.
        manager.setDnsSdResponseListeners(channel,
                new WifiP2pManager.DnsSdServiceResponseListener() {
                    @Override
                    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice dev) {
                        Log.d(TAG, "instanceName : " + instanceName);
                    }
                },
                new WifiP2pManager.DnsSdTxtRecordListener() {
                    @Override
                    public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> txtRecord, WifiP2pDevice device) {
                        Log.d(TAG, "onDnsSdTxtRecordAvailable" + fullDomain + txtRecord.toString() );
                    }
                }
        );
    }

    /**
     * Each task owns its Timer, so cancelling or finishing a task ends that Timer's thread as
     * well.
     */
    private class DiscoveryRetryTask extends TimerTask {
        // One Timer per task, cancelled with the task or once it has run, so its thread ends.
        private final Timer timer = new Timer();

        @Override
        public boolean cancel() {
            timer.cancel();
            return super.cancel();
        }

        public void run() {
            // Locks the same monitor as the synchronized methods, so a stop cannot interleave.
            // Inside this lock discoverServices always leaves discovering true, so the next retry
            // is scheduled unless Wi-Fi is off; the task then drops itself from the list.
            synchronized (WifiP2pServiceHandler.this) {
                discoverServices();
                if( discovering)
                    scheduleDiscoveryRetry();
                if(timerTasks!=null)
                    timerTasks.remove(this);
            }
            timer.cancel();
        }
    }

    /**
     * The flag is set before the asynchronous call, so overlapping callers see discovering at
     * once. A failed start tears down and starts a fresh chain, stopping first so that discovering
     * is false again.
     */
    private synchronized void discoverServices() {
        if (discovering) {
            Log.d(TAG, "already discovering");
            return;
        }
        discovering = true;
        manager.discoverServices(channel,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Service discovery initiated");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.e(TAG, "Failure initiating service discovery: " + reason);
                        stopServiceDiscovery();
                        continuouslyDiscoverServices();
                    }
                });
    }

    /**
     * The reference is dropped right after the request, without waiting for its answer, so a
     * second call only logs a warning.
     */
    private void removeLocalService() {
        if (localService != null) {
            Log.i(TAG, "Removing local service");
            manager.removeLocalService(channel, localService,
                    new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            localService = null;
                            Log.i(TAG, "Local service removed");
                        }

                        @Override
                        public void onFailure(int reason) {
                            Log.e(TAG, "Failure removing local service: " + reason);
                        }
                    });
            localService = null;
        } else {
            Log.w(TAG, "No local service to remove");
        }
    }

    /**
     * Asks for the current group and removes it only if this device owns it; a peer-side group is
     * left alone.
     */
    private void removeGroup() {
        if (manager != null && channel != null) {
            manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    if (group != null && manager != null && channel != null
                            && group.isGroupOwner()) {
                        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "removeGroup onSuccess");
                                p2pConnected = false;
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.d(TAG, "removeGroup onFailure" + reason);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    private void unregisterP2pReceiver() {
        if (p2pReceiver != null) {
            context.unregisterReceiver(p2pReceiver);
            p2pReceiver = null;
            Log.i(TAG, "P2P BroadcastReceiver unregistered");
        }
    }

    /**
     * Schedules one discovery attempt after 2 * 60 * 1000 = 120000 ms, on the new task's own Timer.
     * Nothing is scheduled while Wi-Fi is disabled, which ends the retry chain.
     */
    private void scheduleDiscoveryRetry() {
        Log.i(TAG, "Submitting service discovery task");
        // Reads Wi-Fi state through the application context's WifiManager on every scheduling
        // attempt.
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        Log.i(TAG, "wifiManager.isWifiEnabled() = " + wifiMgr.isWifiEnabled());

        if (!wifiMgr.isWifiEnabled()) {
            return;
        }

        DiscoveryRetryTask task = new DiscoveryRetryTask();
        task.timer.schedule(task, 2 * 60 * 1000);

        // Only tasks in the current list can be cancelled by stopServiceDiscovery.
        if (timerTasks != null)
            timerTasks.add(task);
    }

    private void registerP2pReceiver() {
        p2pReceiver = new P2pStateReceiver();
        IntentFilter intents = new IntentFilter();
        intents.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intents.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intents.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intents.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // Only the four P2P actions in this filter reach dispatchIntent through this receiver.
        context.registerReceiver(p2pReceiver, intents);
        Log.i(TAG, "P2P BroadcastReceiver registered");
    }

    /**
     * Call at most once per instance, since a thread can be started only once; handler is created
     * from the new thread's looper.
     */
    public void startHandlerThread(){
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * The thread starts first because later callbacks post to handler. Discovery itself starts in
     * the addServiceRequest success callback, and no retry chain exists until
     * continuouslyDiscoverServices.
     */
    public void startServiceDiscovery() {
        startHandlerThread();
        registerP2pReceiver();
        registerLocalService();
        addServiceRequest();  // when callback success, discoverService
        registerServiceDiscoveryListeners();
    }

    public void scheduleConfirmTimeout() {
        // Only acts while discovering and unconfirmed; removing first makes each call restart the
        // 20000 ms wait from now.
        if (discovering && !confirmed) {
            Log.d(TAG, "need confirmWating 20 sec  here");
            handler.removeCallbacks(confirmTimeoutTask);
            handler.postDelayed(confirmTimeoutTask, 20000);
        }
    }

    public void shutdown() {
        // Quitting the looper first discards any pending confirm timeout, so it cannot restart
        // discovery during teardown.
        handlerThread.quit();

        stopServiceDiscovery();
        removeLocalService();

        Log.d(TAG,"Disconnecting P2P connection");
        removeGroup();
        unregisterP2pReceiver();
    }

    /**
     * Registers the listeners at most once through this path, then starts a new chain only when
     * not already discovering. The result is the flag at return: true if discovery was already
     * running, and for a fresh start normally false, as the request's success callback sets it
     * later.
     */
    public synchronized boolean continuouslyDiscoverServices() {
        Log.i(TAG, "Continuously Discover services called");

        if(!dnsSdListenersRegistered){
            Log.i(TAG, "Setting up service discovery");
            registerServiceDiscoveryListeners();
            dnsSdListenersRegistered = true;
        }
        if (discovering) {
            Log.w(TAG, "Services are still discovering, do not need to make this call");
        } else {
            addServiceRequest(); // register P2pService request
            confirmed = false;

            // A new list for the new chain, created before its first retry task is scheduled so
            // that task is tracked.
            timerTasks = new ArrayList<>();
            scheduleDiscoveryRetry();
        }

        return discovering;
    }

    /**
     * serviceRequest becomes null only after the clear succeeds, and only if no new request was
     * added meanwhile. On failure it keeps the old request.
     */
    public void clearServiceRequests() {
        if (serviceRequest != null) {
            final WifiP2pDnsSdServiceRequest cleared = serviceRequest;
            manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (serviceRequest == cleared)
                        serviceRequest = null;
                    Log.i(TAG, "Service discovery requests cleared");
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "Failure clearing service discovery requests: " + reason);
                }
            });
        }
    }

    /**
     * Cancels pending retry tasks, also those of a restart whose service request was not accepted.
     * If discovering, it also clears the flag and clears the service requests.
     */
    public synchronized void stopServiceDiscovery() {
        // Cancels every tracked retry task and drops the list, even when discovering is already
        // false.
        Log.i(TAG, "Stopping service discovery");
        if (timerTasks != null)
            for (DiscoveryRetryTask task : timerTasks) {
                task.cancel();
            }
        timerTasks = null;
        if (discovering) {
            discovering = false;
            Log.i(TAG, "Service discovery stopped");
            clearServiceRequests();
        }
    }

// callback
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

        // Discovery stops once any group forms, owner or not; as a peer it stays stopped until a
        // disconnect broadcast restarts it.
        if (info.groupFormed) {
            Log.d(TAG, "Group formed");
            stopServiceDiscovery();
            if (info.isGroupOwner) {
                Log.d(TAG, "Connected as group owner");
                // Setting confirmed and removing the pending timeout keeps confirmTimeoutTask from
                // restarting discovery after success.
                confirmed = true;
                handler.removeCallbacks(confirmTimeoutTask);
                callback.onGroupOwnerFormed();
            } else {
                Log.d(TAG, "Error!!, connected as peer");
            }
        }
    }

}
