/*
 * Drives home's Start button into the Bluetooth, NFC and Wi-Fi Direct deployment screens under
 * Robolectric and checks the enrollment link each one hands a nearby device: read from a GATT
 * characteristic, pushed as an NDEF record, or sent over a socket. freshAppWithRadiosOn and
 * homeWithChoices store the same profile, Wi-Fi, hour and pairing type, so storedChoicesLink is
 * the expected link on every channel. Helpers reach private fields (deploymentPresenter,
 * interactor, gattServer, nsdHelper, serverSocket) by reflection and act as the peer against them.
 * The P2pServices shadow keeps registered local services in a static list shared by all tests and
 * can hold back answers to service requests.
 */
package com.samsung.android.knox.enrollment;

import static com.samsung.android.knox.enrollment.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Model.WifiConfig;
import com.samsung.android.knox.enrollment.Model.WifiRepoDb;
import com.samsung.android.knox.enrollment.Utils.WifiP2pServiceHandler;
import com.samsung.android.knox.enrollment.View.BleDeployFragment;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.NfcDeployFragment;
import com.samsung.android.knox.enrollment.View.StartActivity;
import com.samsung.android.knox.enrollment.View.WifiDirectDeployFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Jobs 15-17 (Bluetooth, NFC and Wi-Fi Direct deployment), started with home's Start, and the
 * enrollment link each of them hands to a nearby device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeploymentJobsTest.P2pServices.class)
public class DeploymentJobsTest {

    /**
     * bluetoothLink looks the characteristic up by these two UUIDs, so they must match what the
     * Bluetooth screen registers; a mismatch makes getService return null there.
     */
    private static final UUID SERVICE = UUID.fromString("93FB4E84-CCF1-4ED9-BD24-053267701B25");
    private static final UUID CHARACTERISTIC = UUID.fromString("CD28E457-4026-4270-A99F-F9BC20182E15");
    /**
     * Every expected link starts with this prefix; the profile id and the optional parts follow
     * mdm_token=.
     */
    private static final String LINK = "smdm://umc.html?program=NFC_ENROLL&mdm_token=";

    @Before
    public void freshAppWithRadiosOn() throws Exception {
        // All three radios are switched on for every test so any deployment screen can start;
        // finishOrRadioOffLeadsHome then turns them off one at a time.
        AppDriver.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        wifi().setWifiEnabled(true);
        // answerRequests is static and outlives a test, so it is reset here after
        // wifiDirectRetriesEndWhenDiscoveryRestartsOrStops sets it false.
        P2pServices.answerRequests = true;
    }

    @Test
    public void bluetoothDeploymentAnswersTheLinkAndExpiresHome() throws Exception {
        // Type -2 opens the Bluetooth screen, as finishOrRadioOffLeadsHome asserts; -1 opens NFC
        // and -3 Wi-Fi Direct.
        StartActivity activity = homeWithChoices(-2);
        activity.findViewById(R.id.btn_start).performClick();
        BleDeployFragment ble = (BleDeployFragment) AppDriver.screen(activity);

        assertEquals("Office", text(activity, R.id.deployfrag_wifi_name));
        // The chosen hour: the first tick shows 00:59:59.
        assertEquals("00:59", text(activity, R.id.deployfrag_timer_hour) + ":" + text(activity, R.id.deployfrag_timer_min));
        // Exactly one service UUID may be advertised: the list must equal a one-item list holding
        // SERVICE.
        List<ParcelUuid> advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids();
        assertEquals(Collections.singletonList(new ParcelUuid(SERVICE)), advertised);
        assertEquals(storedChoicesLink(), bluetoothLink(ble));
        BluetoothGattServerCallback gatt = shadowOf(gattServer(ble)).getGattServerCallback();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // A second device, with an address other than the one bluetoothLink uses, stays connected
        // so the stop at the hour's end happens with a client attached.
        gatt.onConnectionStateChange(device, 0, BluetoothGatt.STATE_CONNECTED);

        // The stored deploy time is 3600 s: after 3599 s the Bluetooth screen is still shown, and
        // one more second ends it, so expiry falls exactly on the stored time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3599));
        assertEquals(BleDeployFragment.class, AppDriver.screen(activity).getClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("Bluetooth deployment stopped.", ShadowToast.getTextOfLatestToast());
        // A device that drops only after the stop finds the server closed.
        gatt.onConnectionStateChange(device, 0, BluetoothGatt.STATE_DISCONNECTED);
    }

    @Test
    public void nfcDeploymentPushesTheLinkAndFinishGoesHome() throws Exception {
        StartActivity activity = homeWithChoices(-1);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(NfcDeployFragment.class, AppDriver.screen(activity).getClass());
        assertEquals(storedChoicesLink(), nfcLink());

        activity.findViewById(R.id.nfc_finish_btn).performClick();
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        // Finish clears the NDEF push callback, so a device held to this one afterwards receives
        // nothing.
        assertNull(shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback());
    }

    @Test
    public void wifiDirectDeploymentAdvertisesAndSendsTheLinkAsGroupOwner() throws Exception {
        StartActivity activity = homeWithChoices(-3);
        activity.findViewById(R.id.btn_start).performClick();
        WifiDirectDeployFragment widi = (WifiDirectDeployFragment) AppDriver.screen(activity);

        // The location request shows up as a started activity whose intent carries the requested
        // permission names; exactly one permission is expected.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // dnsSd turns the registered local services back into text so the instance name, the
        // _presence type and the TXT entries can be searched.
        String service = dnsSd(P2pServices.local);
        assertTrue(service, service.contains("KES_WIFI_DIRECT_DEPLOYMENT") && service.contains("_presence"));
        // Pairing type 1 (automatic) is wpsSetup=0.
        assertTrue(service, service.contains("wpsSetup=0") && service.contains("serverPort=9999"));
        // wifiDirectLink forms a group with this device as owner, then connects to the app's port
        // and reads the link.
        assertEquals(storedChoicesLink(), wifiDirectLink(widi));

        activity.findViewById(R.id.widi_finish_btn).performClick();
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        // Finish must remove every local service it added, leaving the shared static list empty.
        assertEquals(Collections.emptyList(), P2pServices.local);
    }

    @Test
    public void wifiDirectDeploymentEndedBeforeAnyPeerFreesItsPort() throws Exception {
        StartActivity activity = homeWithChoices(-3);
        activity.findViewById(R.id.btn_start).performClick();
        WifiDirectDeployFragment widi = (WifiDirectDeployFragment) AppDriver.screen(activity);
        // deployer is the interactor; its serverSocket field is filled on the app's own thread
        // once a group forms, hence the polling loop below.
        Object deployer = field(field(widi, "deploymentPresenter"), "interactor");
        formGroup(widi);
        while (field(deployer, "serverSocket") == null) {
            Thread.sleep(20);
        }
        activity.findViewById(R.id.widi_finish_btn).performClick();
        // Finish closes the listening socket though no peer ever connected, freeing port 9999 for
        // the next deployment.
        assertTrue(((ServerSocket) field(deployer, "serverSocket")).isClosed());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wifiDirectRetriesEndWhenDiscoveryRestartsOrStops() throws Exception {
        P2pServices.answerRequests = false;   // the service request is not answered yet
        StartActivity activity = homeWithChoices(-3);
        activity.findViewById(R.id.btn_start).performClick();
        // nsdHelper is the WifiP2pServiceHandler; its timerTasks list holds the retries it
        // schedules while a service request stays unanswered.
        Object handler = field(field(field(AppDriver.screen(activity), "deploymentPresenter"), "interactor"), "nsdHelper");
        // A disconnected connection-change broadcast makes the handler restart discovery; with
        // requests unanswered it schedules a retry TimerTask.
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 13, 0, false, NetworkInfo.State.DISCONNECTED);
        Intent disconnected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, none).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo());
        activity.sendBroadcast(disconnected);
        ShadowLooper.idleMainLooper();
        // The task at index 0 after the first broadcast; the second broadcast restarts discovery
        // again and the task then at index 0 is taken as the second.
        TimerTask first = ((List<TimerTask>) field(handler, "timerTasks")).get(0);
        activity.sendBroadcast(disconnected);
        ShadowLooper.idleMainLooper();
        TimerTask second = ((List<TimerTask>) field(handler, "timerTasks")).get(0);
        activity.findViewById(R.id.widi_finish_btn).performClick();

        // TimerTask.cancel returns true only for a scheduled task not yet cancelled or run, so
        // false for both shows the restart or Finish already ended each retry.
        assertFalse(first.cancel());   // false: cancelled already
        assertFalse(second.cancel());
    }

    // Job 22's back-key map on a deployment screen: back goes home, and back on home stays there.
    @Test
    public void backFromWifiDirectDeploymentGoesHome() throws Exception {
        StartActivity activity = homeWithChoices(-3);
        startWith(activity, -3, WifiDirectDeployFragment.class);
        // The first back on a deployment screen ends it and shows home.
        activity.onBackPressed();
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        // Back on home moves the task to the back instead of leaving the screen, so home is still
        // the current fragment.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
    }

    // The screen asks for location once; resuming while that request is pending does not ask again.
    @Test
    public void wifiDirectAsksForLocationOnce() throws Exception {
        StartActivity activity = homeWithChoices(-3);
        // homeWithChoices only shows home; startWith taps Start so the screen's whole start
        // sequence runs once.
        startWith(activity, -3, WifiDirectDeployFragment.class);
        int asks = 0;
        // Drains every started intent and counts only permission requests, so a second request
        // anywhere in the start sequence breaks the expected count of 1.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            asks += started.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ? 1 : 0;
        }
        assertEquals(1, asks);
    }

    @Test
    public void finishOrRadioOffLeadsHome() throws Exception {
        StartActivity activity = homeWithChoices(-2);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(BleDeployFragment.class, AppDriver.screen(activity).getClass());
        activity.findViewById(R.id.ble_finish_btn).performClick();
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());

        // The stored type is still -2, so Start from home reopens the Bluetooth screen.
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(BleDeployFragment.class, AppDriver.screen(activity).getClass());
        // Both the shadow adapter state and the state broadcast are set by hand; the screen must
        // leave on the broadcast and show the same stop toast as on expiry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("Bluetooth deployment stopped.", ShadowToast.getTextOfLatestToast());

        // startWith stores type -1, returns home and taps Start, asserting the NFC screen before
        // the radio is turned off.
        startWith(activity, -1, NfcDeployFragment.class);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());

        // Same pattern for Wi-Fi Direct: disabling Wi-Fi and sending WIFI_STATE_DISABLED must lead
        // home.
        startWith(activity, -3, WifiDirectDeployFragment.class);
        wifi().setWifiEnabled(false);
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
    }

    /**
     * The link's optional parts, on all three channels: empty, null and "NULL" values are left out,
     * a Wearable profile also sends its service type as serviceType, and the email is URL-encoded.
     */
    @Test
    public void linkLeavesOutEmptyPartsAddsWearableTypeAndEncodesEmail() throws Exception {
        // The stub is chosen before launch and sign-in, as in homeWithChoices; the bundles below
        // replace the stored choices entirely.
        AppDriver.useStub();
        StartActivity activity = AppDriver.launch().get();
        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);

        // KME: no login is sent; empty model and product type, "null" Wi-Fi.
        Bundle kme = deployment(0, "kme-101", "US", "", "null", "us.admin@example.com", "");
        String kmeLink = LINK + "kme-101:CL&countryiso_code=US&service_type=KME";
        // KC watch: "NULL" country, empty Wi-Fi, '+' and '@' encoded, the service type twice.
        Bundle watch = deployment(-1, "seg-9", "NULL", "SM-R860", "", "ad+min@example.com", "Wearable");
        String watchLink = LINK + "seg-9:CL&model_number=SM-R860&email=ad%2Bmin%40example.com"
                + "&service_type=KC&serviceType=KC&deviceProductType=Wearable";
        // KG as home builds it: no model number and no product type (sent as Mobile).
        Bundle kg = deployment(-2, "kg-us-1001", "US", null, "", "us.admin@example.com", null);
        String kgLink = LINK + "kg-us-1001:CL&countryiso_code=US&email=us.admin%40example.com"
                + "&service_type=KG&deviceProductType=Mobile";

        // Each bundle is shown on all three channels in turn; finishEnrollment between them ends
        // the channel and returns home so the next showScreen starts fresh.
        Bundle[] bundles = {kme, watch, kg};
        String[] links = {kmeLink, watchLink, kgLink};
        for (int i = 0; i < bundles.length; i++) {
            activity.showScreen(-1, bundles[i]);
            AppDriver.screen(activity);
            // The first argument labels the channel in a failure message; the same expected link
            // applies to NFC, Bluetooth and Wi-Fi Direct.
            assertEquals("NFC", links[i], nfcLink());
            activity.finishEnrollment();

            activity.showScreen(-2, bundles[i]);
            assertEquals("Bluetooth", links[i], bluetoothLink((BleDeployFragment) AppDriver.screen(activity)));
            activity.finishEnrollment();

            activity.showScreen(-3, bundles[i]);
            assertEquals("Wi-Fi Direct", links[i], wifiDirectLink((WifiDirectDeployFragment) AppDriver.screen(activity)));
            activity.finishEnrollment();
        }
    }

    /** The bundle KnoxDeployFragment.startDeployment builds. */
    private static Bundle deployment(int serviceType, String profileId, String country, String model, String wifiInfo,
            String login, String productType) {
        // The keys must match those the screens read; a misspelt key would look like a missing
        // optional part and be left out of the link silently.
        Bundle b = new Bundle();
        b.putInt("serviceType", serviceType);
        b.putString("profileId", profileId);
        b.putString("countryCode", country);
        b.putString("modelNumber", model);
        b.putString("wifiInfo", wifiInfo);
        b.putString("loginId", login);
        b.putString("deviceProductType", productType);
        // Name and description never appear in any expected link; they are filled only because the
        // bundle carries them.
        b.putString("profileName", "Profile");
        b.putString("profileDescription", "advanced");
        b.putLong("deploymentTime", 1800);
        return b;
    }

    /** What the stored choices of homeWithChoices must give: the KC profile, US, the Wi-Fi and the login. */
    private static String storedChoicesLink() {
        // The Wi-Fi part comes from WifiRepoDb's own getConfigString, so the test does not fix how
        // the stored network is encoded, only that it is passed through.
        String wifi = WifiRepoDb.getInstance(RuntimeEnvironment.getApplication()).getConfigString("Office");
        // SM-T510 and TABLET come from the MdmProfile saved in homeWithChoices, US from the
        // signed-in login.
        return LINK + "seg-201:CL&countryiso_code=US&model_number=SM-T510&wifi_config=" + wifi
                + "&email=us.admin%40example.com&service_type=KC&deviceProductType=TABLET";
    }

    /** Signs in, stores a KC profile, the deployment type, 1 h, automatic pairing and a Wi-Fi as the selection screens do, and shows home again. */
    private static StartActivity homeWithChoices(int deploymentType) throws Exception {
        AppDriver.useStub();
        StartActivity activity = AppDriver.launch().get();
        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        Context context = activity.getApplicationContext();
        // One profile is saved under service type -1, which the expected links show as
        // service_type=KC.
        MdmProfileRepoDb.getInstance(context).saveServices(new ArrayList<>(Collections.singletonList(
                new MdmProfile("seg-201", "Field tablets", "DO", -1, "SM-T510", "TABLET"))), -1);
        WifiRepoDb.getInstance(context).save(new WifiConfig("Office", "secret1", 2));
        ContextRepository store = ContextRepositoryImpl.getInstance(context);
        store.setProfileId("seg-201");
        // 3600 is the hour the Bluetooth test runs out to.
        store.setDeployTime(3600);
        // Pairing type 1 is the automatic pairing whose wpsSetup=0 the Wi-Fi Direct test checks.
        store.setDeployPairingType(1);
        store.setWifiSsid("Office");
        // With no screen class, startWith stores the type and shows home without tapping Start.
        startWith(activity, deploymentType, null);
        return activity;
    }

    /** Stores the deployment type, shows home again and, given a screen, taps Start and expects it. */
    private static void startWith(StartActivity activity, int deploymentType, Class<? extends Fragment> screen) {
        ContextRepositoryImpl.getInstance(activity).setDeployType(deploymentType);
        // finishEnrollment shows home again, so the next Start reads the choices stored just
        // above.
        activity.finishEnrollment();
        AppDriver.screen(activity);
        if (screen != null) {
            activity.findViewById(R.id.btn_start).performClick();
            assertEquals(screen, AppDriver.screen(activity).getClass());
        }
    }

    /** What a nearby device reads from the advertised characteristic. */
    private static String bluetoothLink(BleDeployFragment ble) throws Exception {
        BluetoothGattServer server = gattServer(ble);
        // A fresh remote device reads the characteristic with request id 1 and offset 0, as a
        // client's first read would.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(device, 1, 0,
                server.getService(SERVICE).getCharacteristic(CHARACTERISTIC));
        // Responses accumulate in the shadow server, so the last one is this read's answer even
        // after earlier reads in the same test.
        List<byte[]> responses = shadowOf(server).getResponses();
        return new String(responses.get(responses.size() - 1), StandardCharsets.UTF_8);
    }

    private static BluetoothGattServer gattServer(BleDeployFragment ble) throws Exception {
        // The GATT server is reached through deploymentPresenter, then interactor, then its
        // gattServer field.
        return (BluetoothGattServer) field(field(field(ble, "deploymentPresenter"), "interactor"), "gattServer");
    }

    /** The URI record of the NDEF message pushed to a device held to this one. */
    private static String nfcLink() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        // The callback is asked for a message with no event; the link is the first record's URI.
        return shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0].toUri().toString();
    }

    /** A peer joins the group, connects to port 9999 and reads [0x200][length][link]. */
    private static String wifiDirectLink(WifiDirectDeployFragment widi) throws Exception {
        // The group must form first: the app opens port 9999 only after it sees itself as group
        // owner.
        formGroup(widi);
        try (Socket socket = connect(9999)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // DataInputStream reads big-endian ints: first the value 0x200, then the link's byte
            // length.
            assertEquals(0x200, in.readInt());
            byte[] link = new byte[in.readInt()];
            in.readFully(link);
            // After the link the app must close the stream; any further byte fails the check that
            // read returns -1.
            assertEquals(-1, in.read());
            return new String(link, StandardCharsets.UTF_8);
        }
    }

    /** A peer joins the group this device owns. */
    private static void formGroup(WifiDirectDeployFragment widi) throws Exception {
        // The handler's manager and channel are used to store connection info, so the app sees the
        // formed group from the manager as well as from the broadcast.
        WifiP2pServiceHandler handler = (WifiP2pServiceHandler) field(field(field(widi, "deploymentPresenter"), "interactor"), "nsdHelper");
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        shadowOf(handler.manager).setConnectionInfo(handler.channel, info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED);
        widi.getActivity().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        // Idling the main looper runs the broadcast receiver before returning, so callers can wait
        // for the socket right away.
        ShadowLooper.idleMainLooper();
    }

    /** The app opens its port on a thread of its own: retry briefly until it listens. */
    private static Socket connect(int port) throws Exception {
        // Up to 250 retries 20 ms apart, about 5 s, before the last ConnectException is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (ConnectException e) {
                if (i == 250) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** The DNS-SD records as text: the supplicant's "bonjour <query> <rdata>" entries, hex decoded. */
    private static String dnsSd(List<WifiP2pServiceInfo> services) {
        StringBuilder text = new StringBuilder();
        for (WifiP2pServiceInfo service : services) {
            for (String entry : service.getSupplicantQueryList()) {
                // Each entry is "bonjour <query> <rdata>": the prefix is dropped and each
                // space-separated part is decoded on its own.
                for (String part : entry.substring("bonjour ".length()).split(" ")) {
                    // Each hex pair becomes one char, so "6162" gives "ab"; a trailing odd digit
                    // is skipped, and a space separates decoded parts.
                    for (int i = 0; i + 1 < part.length(); i += 2) {
                        text.append((char) Integer.parseInt(part.substring(i, i + 2), 16));
                    }
                    text.append(' ');
                }
            }
        }
        return text.toString();
    }

    /**
     * Robolectric's WifiP2pManager has no DNS-SD calls (its Channel is empty): these keep the local
     * services and answer each request with success, as the framework does.
     */
    @Implements(WifiP2pManager.class)
    public static class P2pServices extends ShadowWifiP2pManager {
        /**
         * Static, so registered services are shared by every test and instance; clearLocalServices
         * and Finish's removals keep it in step.
         */
        static final List<WifiP2pServiceInfo> local = new ArrayList<>();
        /**
         * When false, addServiceRequest never calls its listener, neither success nor failure,
         * leaving the request pending.
         */
        static boolean answerRequests;

        @Implementation
        protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            // Every call below answers synchronously with onSuccess, so the app's listeners run
            // before the call returns.
            local.clear();
            listener.onSuccess();
        }

        @Implementation
        protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
            local.add(info);
            listener.onSuccess();
        }

        @Implementation
        protected void removeLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
            // Removal relies on WifiP2pServiceInfo equality; an unequal object leaves the entry in
            // the list.
            local.remove(info);
            listener.onSuccess();
        }

        @Implementation
        protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
            if (answerRequests) listener.onSuccess();
        }

        @Implementation
        protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        /**
         * The listeners are dropped, so no peer service or TXT responses ever reach the app.
         */
        @Implementation
        protected void setDnsSdResponseListeners(WifiP2pManager.Channel c,
                WifiP2pManager.DnsSdServiceResponseListener services, WifiP2pManager.DnsSdTxtRecordListener records) {
        }
    }

    private static WifiManager wifi() {
        // Uses the application context's WifiManager, the same one the radio-off test disables.
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
