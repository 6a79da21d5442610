/*
 * Robolectric tests that sign in against the stub server and then drive the home screen's
 * deployment row (row 1) and Wi-Fi row (row 2). They check which screen, dialog and toast follow
 * each tap and what ends up in ContextRepositoryImpl and WifiRepoDb. Every test starts and ends in
 * a fresh app process, so stores and their databases never carry over. Helpers build list rows
 * straight from adapters, lay out the Wi-Fi RecyclerView by hand so its rows exist, and decode the
 * Base64 JSON Wi-Fi info to compare its ssid, password and authType.
 */
package com.samsung.android.knox.enrollment;

import static com.samsung.android.knox.enrollment.AppDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Model.WifiConfig;
import com.samsung.android.knox.enrollment.Model.WifiRepo;
import com.samsung.android.knox.enrollment.Model.WifiRepoDb;
import com.samsung.android.knox.enrollment.Presenter.WifiPresenterImpl;
import com.samsung.android.knox.enrollment.View.BleDeployFragment;
import com.samsung.android.knox.enrollment.View.DeploymentSelectFragment;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.NfcDeployFragment;
import com.samsung.android.knox.enrollment.View.StartActivity;
import com.samsung.android.knox.enrollment.View.WifiDirectDeployFragment;
import com.samsung.android.knox.enrollment.View.WifiSelectionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeploymentAndWifiTest {

    private Application app;

    /**
     * Runs both before and after each test: before, so no earlier state leaks in; after, so this
     * test's stores close their databases.
     */
    @Before
    @After
    public void dropAppStatics() throws Exception {
        // app is read again each time because Robolectric builds a new Application for every test.
        app = RuntimeEnvironment.getApplication();
        AppDriver.newProcess();
    }

    @Test
    public void deploymentTypeChoiceIsStoredAndShownOnHome() throws Exception {
        StartActivity activity = signedIn();
        ContextRepository store = ContextRepositoryImpl.getInstance(app);

        // Home row 1 opens the deployment type list, whose rows are Bluetooth, NFC and Wi-Fi
        // Direct in that order.
        tapRow(activity, R.id.Deployment_ListView, 1);
        assertEquals(DeploymentSelectFragment.class, AppDriver.screen(activity).getClass());
        ListView types = types(activity);
        assertEquals("Bluetooth", rowText(types, 0, R.id.deploytype_name));
        // With nothing stored yet, the Bluetooth row shows the defaults: 30 minutes and manual
        // pairing.
        assertEquals("Duration: 30 minutes, manual pairing", rowText(types, 0, R.id.ble_timepicker_description));
        assertEquals("NFC", rowText(types, 1, R.id.deploytype_name));
        assertEquals("Wi-Fi Direct", rowText(types, 2, R.id.deploytype_name));

        // Bluetooth: duration and auto-pairing dialog.
        tapRow(activity, R.id.DeployType_ListView, 0);
        // The settings dialog is the latest one shown; rb_2 picks 3 hours and the checkbox turns
        // on automatic pairing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup_timepicker)).check(R.id.rb_2);
        ((CheckBox) dialog.findViewById(R.id.checkbox_ble_pairing)).setChecked(true);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals("Bluetooth selected", ShadowToast.getTextOfLatestToast());
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("Bluetooth, 3 hours", homeRow(activity, 1));
        // Deploy types are stored as negative codes: -2 for Bluetooth here, -3 for Wi-Fi Direct
        // and -1 for NFC below.
        assertEquals(-2, store.getDeployType());
        // Time is stored in seconds: 3 hours is 3 × 3600 = 10800.
        assertEquals(10800L, store.getDeployTime());
        assertTrue(store.isDeployPairing());

        // Wi-Fi Direct: pairing-mode dialog.
        tapRow(activity, R.id.Deployment_ListView, 1);
        tapRow(activity, R.id.DeployType_ListView, 2);
        // On the Wi-Fi Direct dialog, rb_1 is automatic pairing, stored as pairing type 1.
        dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup_pairing)).check(R.id.rb_1);
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals("Wi-Fi Direct, Automatic pairing", homeRow(activity, 1));
        assertEquals(-3, store.getDeployType());
        assertEquals(1, store.getDeployPairingType());

        // NFC: stored at once, no dialog. The list now shows the stored settings.
        tapRow(activity, R.id.Deployment_ListView, 1);
        // Reopening the list shows the stored choices in each row's description, not the defaults.
        assertEquals("Duration: 3 hours, automatic pairing", rowText(types(activity), 0, R.id.ble_timepicker_description));
        assertEquals("Automatic pairing", rowText(types(activity), 2, R.id.ble_timepicker_description));
        // NFC has no settings dialog: one tap stores it and returns home.
        tapRow(activity, R.id.DeployType_ListView, 1);
        assertEquals("NFC selected", ShadowToast.getTextOfLatestToast());
        assertEquals("NFC", homeRow(activity, 1));
        assertEquals(-1, store.getDeployType());
        // Choosing NFC leaves the earlier Bluetooth duration in place.
        assertEquals(10800L, store.getDeployTime());
    }

    @Test
    public void addedWifiIsSavedPickedAndForgotten() throws Exception {
        StartActivity activity = signedIn();
        // Wi-Fi is off, so the list has no scanned networks, only the turn-on prompt under
        // Available networks.
        wifi(false);
        tapRow(activity, R.id.Deployment_ListView, 2);
        assertEquals("[Available networks, Turn on Wi-Fi to see available networks., Add network]", wifiRows(activity));

        // Add a network: OK only once the SSID and, for a secured type, the password are filled.
        tapWifi(activity, "Add network");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button ok = dialog.findViewById(R.id.btn_dialog_ok);
        assertFalse(ok.isEnabled());
        ((Spinner) dialog.findViewById(R.id.spinner_security_type)).setSelection(2);
        // Spinner selection callbacks are posted, so the main looper must run before the dialog
        // reacts; index 2 is the WPA type.
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.edittext_ssid)).setText("Lab");
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.edittext_password)).setText("lab-key");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals("Lab selected", ShadowToast.getTextOfLatestToast());
        assertEquals("Lab", homeRow(activity, 2));
        // Adding a network also selects it, storing its SSID as the current Wi-Fi.
        assertEquals("Lab", ContextRepositoryImpl.getInstance(app).getWifiSsid());

        // The same SSID again: "already added", nothing new saved.
        tapRow(activity, R.id.Deployment_ListView, 2);
        // A saved network now heads the list under its own Saved networks header.
        assertEquals("[Saved networks, Lab, Available networks, Turn on Wi-Fi to see available networks., Add network]", wifiRows(activity));
        tapWifi(activity, "Add network");
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_ssid)).setText("Lab");
        // The security type is open by default, so OK is enabled with only the SSID filled, and
        // the duplicate check on the SSID is what rejects it.
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("Lab is already saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, WifiRepoDb.getInstance(app).getAll().size());

        // Pick the saved network: its dialog shows type and password; OK selects it.
        tapWifi(activity, "Lab");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("WPA/WPA2/FT PSK", text(dialog, R.id.tv_security_type));
        assertEquals("lab-key", text(dialog, R.id.tv_password));
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("Lab", homeRow(activity, 2));

        // Forget it: the list drops it and the removal toast follows.
        tapRow(activity, R.id.Deployment_ListView, 2);
        tapWifi(activity, "Lab");
        // Idling lets the list rebuild before it is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_forget).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[Available networks, Turn on Wi-Fi to see available networks., Add network]", wifiRows(activity));
        assertTrue(WifiRepoDb.getInstance(app).getAll().isEmpty());
        // The removal toast is delayed; moving the clock on by 3 seconds lets it appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Lab removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addNetworkOkTurnsOffWhenASecuredTypeIsPickedWithoutPassword() throws Exception {
        StartActivity activity = signedIn();
        wifi(false);
        tapRow(activity, R.id.Deployment_ListView, 2);
        tapWifi(activity, "Add network");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lets the spinner's initial selection settle before typing.
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.edittext_ssid)).setText("Guest");
        // Open type by default, so a non-empty SSID enables OK with no password.
        assertTrue(dialog.findViewById(R.id.btn_dialog_ok).isEnabled());
        ((Spinner) dialog.findViewById(R.id.spinner_security_type)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Switching to WPA while the password is still empty turns OK off again.
        assertFalse(dialog.findViewById(R.id.btn_dialog_ok).isEnabled());
    }

    @Test
    public void scannedWifiConnectsWithItsPasswordAndEapShowsNotice() throws Exception {
        StartActivity activity = signedIn();
        // One PSK and one EAP network, both found by the scan; the capabilities strings decide the
        // security type.
        wifi(true, scan("Office", "[WPA2-PSK-CCMP][ESS]"), scan("Corp", "[WPA2-EAP-CCMP][ESS]"));
        tapRow(activity, R.id.Deployment_ListView, 2);
        // Scanned networks appear in scan order under Available networks.
        assertEquals("[Available networks, Office, Corp, Add network]", wifiRows(activity));

        tapWifi(activity, "Corp");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Corp", text(dialog, R.id.tv_network_title));
        // EAP gets a notice dialog without a password field, and its OK only dismisses it.
        assertNull(dialog.findViewById(R.id.edittext_password));
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertFalse(dialog.isShowing());

        tapWifi(activity, "Office");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("WPA/WPA2/FT PSK", text(dialog, R.id.tv_security_type));
        Button connect = dialog.findViewById(R.id.btn_dialog_ok);
        // Connect stays disabled until a password is typed.
        assertFalse(connect.isEnabled());
        ((EditText) dialog.findViewById(R.id.edittext_password)).setText("office-key");
        assertTrue(connect.isEnabled());
        connect.performClick();
        assertEquals("Office selected", ShadowToast.getTextOfLatestToast());
        assertEquals("Office", homeRow(activity, 2));
        // The picked network is saved as well, and its stored config carries authType WPA.
        assertWifiInfo(WifiRepoDb.getInstance(app).getConfigString("Office"), "Office", "office-key", "WPA");
    }

    /**
     * Uses the P2pServices shadows defined in DeploymentJobsTest, so opening the Wi-Fi Direct
     * screen runs against shadowed services.
     */
    @Test
    @Config(shadows = DeploymentJobsTest.P2pServices.class)
    public void startAsksForTheRadioThenOpensTheStoredDeployment() throws Exception {
        StartActivity activity = signedIn();
        // A KC profile and a Wi-Fi network, stored as the profile list and Wi-Fi screen store them.
        List<MdmProfile> profiles = new ArrayList<>(Arrays.asList(
                new MdmProfile("seg-201", "Field tablets", "DO", -1, "SM-T510", "TABLET")));
        // saveServices with -1 stores the list as KC profiles, and setting the profile id makes
        // seg-201 the current profile.
        MdmProfileRepoDb.getInstance(app).saveServices(profiles, -1);
        ContextRepositoryImpl.getInstance(app).setProfileId("seg-201");
        // Security type 2 gives authType WPA in the info handed on, as checked at the end.
        new WifiPresenterImpl(ContextRepositoryImpl.getInstance(app), WifiRepoDb.getInstance(app))
                .addWifiConfig("Office", "office-key", 2);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        // NFC off: the NFC dialog; on: the NFC deployment screen.
        chooseDeploymentType(activity, 1, 0);
        shadowOf(nfc).setEnabled(false);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(app.getString(R.string.dialog_enable_nfc_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(nfc).setEnabled(true);
        assertEquals(NfcDeployFragment.class, start(activity).getClass());
        // Back returns to home, ready for the next deployment type.
        activity.onBackPressed();

        // Bluetooth off: the enable request; once the user turns it on, the Bluetooth screen.
        chooseDeploymentType(activity, 0, R.id.rb_2);
        shadowOf(bluetooth).setEnabled(false);
        activity.findViewById(R.id.btn_start).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(bluetooth).setEnabled(true);
        // receiveResult hands the request back to the activity with RESULT_OK, as the system would
        // after the user agrees.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        Fragment ble = AppDriver.screen(activity);
        assertEquals(BleDeployFragment.class, ble.getClass());
        // The Bluetooth screen gets the stored duration, in seconds, as its deploymentTime
        // argument.
        assertEquals(10800L, ble.getArguments().getLong("deploymentTime"));
        activity.onBackPressed();

        // Wi-Fi Direct off: the Wi-Fi dialog; on: its screen with the stored choices.
        chooseDeploymentType(activity, 2, R.id.rb_1);
        wifi.setWifiEnabled(false);
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(app.getString(R.string.dialog_enable_wifi_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        wifi.setWifiEnabled(true);
        Fragment direct = start(activity);
        assertEquals(WifiDirectDeployFragment.class, direct.getClass());
        // The Wi-Fi Direct screen's arguments carry the current profile's fields from the profile
        // store, the stored pairing type, the login, and the current Wi-Fi with its encoded info.
        Bundle args = direct.getArguments();
        assertEquals("seg-201", args.getString("profileId"));
        assertEquals(-1, args.getInt("serviceType"));
        assertEquals("Field tablets", args.getString("profileName"));
        assertEquals("SM-T510", args.getString("modelNumber"));
        assertEquals(1, args.getInt("deploymentPairingType"));
        assertEquals("US", args.getString("countryCode"));
        assertEquals(AppDriver.US_LOGIN, args.getString("loginId"));
        assertEquals("Office", args.getString("wifiSsid"));
        assertWifiInfo(args.getString("wifiInfo"), "Office", "office-key", "WPA");
    }

    @Test
    public void securityTypeDecidesTheWifiDialogsAndTheHandedOnAuthType() throws Exception {
        StartActivity activity = signedIn();
        // Four scan results: WEP, open, a hidden network with an empty SSID, and the open one
        // again.
        wifi(true, scan("Home", "[WEP][ESS]"), scan("Cafe", "[ESS]"), scan("", "[WPA2-PSK-CCMP][ESS]"),
                scan("Cafe", "[ESS]"));
        tapRow(activity, R.id.Deployment_ListView, 2);
        // The hidden network is left out and the twice-scanned one listed once.
        assertEquals("[Available networks, Home, Cafe, Add network]", wifiRows(activity));

        // Open: no password row, connect enabled at once.
        tapWifi(activity, "Cafe");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A scan with only [ESS] in its capabilities is labelled None.
        assertEquals("None", text(dialog, R.id.tv_security_type));
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_password).getVisibility());
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // Connecting to an open network stores an empty password and authType NONE.
        assertWifiInfo(WifiRepoDb.getInstance(app).getConfigString("Cafe"), "Cafe", "", "NONE");

        // WEP: a blank password does not enable connect.
        tapRow(activity, R.id.Deployment_ListView, 2);
        // Once saved, Cafe moves from Available networks to Saved networks.
        assertEquals("[Saved networks, Cafe, Available networks, Home, Add network]", wifiRows(activity));
        tapWifi(activity, "Home");
        dialog = ShadowDialog.getLatestDialog();
        // [WEP] in the capabilities gives the WEP label.
        assertEquals("WEP", text(dialog, R.id.tv_security_type));
        EditText password = dialog.findViewById(R.id.edittext_password);
        password.setText("   ");
        assertFalse(dialog.findViewById(R.id.btn_dialog_ok).isEnabled());
        password.setText("wep-key");
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // WEP gives authType WEP in the stored info.
        assertWifiInfo(WifiRepoDb.getInstance(app).getConfigString("Home"), "Home", "wep-key", "WEP");

        // A saved open network shows no password; the add dialog asks for one only when secured.
        tapRow(activity, R.id.Deployment_ListView, 2);
        tapWifi(activity, "Cafe");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("None", text(dialog, R.id.tv_security_type));
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_password).getVisibility());
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        tapWifi(activity, "Add network");
        dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_password).getVisibility());
        ((EditText) dialog.findViewById(R.id.edittext_ssid)).setText("Guest");
        assertTrue(dialog.findViewById(R.id.btn_dialog_ok).isEnabled());
        ((Spinner) dialog.findViewById(R.id.spinner_security_type)).setSelection(1);
        // Index 1 is WEP; the password field shows only after the posted selection callback runs.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_password).getVisibility());
        ((EditText) dialog.findViewById(R.id.edittext_ssid)).setText("Guest1");
        // Editing the SSID checks the form again, and with a secured type and no password OK turns
        // off.
        assertFalse(dialog.findViewById(R.id.btn_dialog_ok).isEnabled());
        ((EditText) dialog.findViewById(R.id.edittext_password)).setText("guest-key");
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertWifiInfo(WifiRepoDb.getInstance(app).getConfigString("Guest1"), "Guest1", "guest-key", "WEP");
    }

    @Test
    public void wifiRepoKeepsNewestFirstAndEncodesTheConfig() {
        WifiRepo repo = WifiRepoDb.getInstance(app);
        // WifiConfig takes an SSID, a password and a security type index; 0, 1 and 2 become NONE,
        // WEP and WPA.
        repo.save(new WifiConfig("Open", "", 0));
        // The quote and the backslash check that the password survives the JSON and Base64 round
        // trip unchanged.
        repo.save(new WifiConfig("Lab", "k\"e\\y", 1));
        repo.save(new WifiConfig("Office", "pa ss:;,", 2));
        // getAll lists the newest first.
        assertEquals("[Office, Lab, Open]", ssids(repo));

        // Picking a saved network moves it to the top and keeps its values.
        repo.moveToFront(repo.getAll().get(2));
        // Moving the oldest row, Open, to the front keeps the other two in their previous order.
        assertEquals("[Open, Office, Lab]", ssids(repo));
        assertWifiInfo(repo.getConfigString("Open"), "Open", "", "NONE");
        assertWifiInfo(repo.getConfigString("Lab"), "Lab", "k\"e\\y", "WEP");
        assertWifiInfo(repo.getConfigString("Office"), "Office", "pa ss:;,", "WPA");

        repo.deleteBySsid("Lab");
        assertEquals("[Open, Office]", ssids(repo));
        // A deleted or unknown SSID gives a null config string.
        assertNull(repo.getConfigString("Lab"));
    }

    // ---- helpers ----

    private StartActivity signedIn() throws Exception {
        // Declares Bluetooth LE and NFC hardware before launch, because the deployment tests
        // expect both to exist.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        AppDriver.useStub();
        return AppDriver.signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
    }

    /** Home row 1, then the type row; a settings dialog gets the radio button and OK. */
    private static void chooseDeploymentType(StartActivity activity, int row, int radioId) {
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        tapRow(activity, R.id.Deployment_ListView, 1);
        tapRow(activity, R.id.DeployType_ListView, row);
        // radioId 0 means the chosen type opens no dialog.
        if (radioId != 0) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((RadioButton) dialog.findViewById(radioId)).setChecked(true);
            dialog.findViewById(R.id.dialog_ok).performClick();
        }
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
    }

    private static Fragment start(StartActivity activity) {
        activity.findViewById(R.id.btn_start).performClick();
        return AppDriver.screen(activity);
    }

    private static ListView types(StartActivity activity) {
        return activity.findViewById(R.id.DeployType_ListView);
    }

    private static String rowText(ListView list, int position, int textId) {
        // Builds the row with a null convertView, so it shows the adapter's current data even
        // though the list was never laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    private static String homeRow(StartActivity activity, int position) {
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        // Each home row shows its current value in tv_description_deploymentfrag.
        return rowText(activity.findViewById(R.id.Deployment_ListView), position, R.id.tv_description_deploymentfrag);
    }

    private void wifi(boolean on, ScanResult... results) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        // Scan results reach the app only with fine location granted, so the permission is granted
        // here as well.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static ScanResult scan(String ssid, String capabilities) {
        // Fixed BSSID, a signal of -50 dBm and 2412 MHz, which is channel 1 of the 2.4 GHz band;
        // only the SSID and capabilities vary.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, 2412);
    }

    private static RecyclerView wifiList(StartActivity activity) {
        assertEquals(WifiSelectionFragment.class, AppDriver.screen(activity).getClass());
        RecyclerView list = activity.findViewById(R.id.RecyclerView_wifirecords);
        // RecyclerView creates child rows only during layout, so it is measured and laid out by
        // hand; 4000 px is tall enough for every row to become a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The text each Wi-Fi row shows: header title, network or action name. */
    private static String wifiRows(StartActivity activity) {
        RecyclerView list = wifiList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(rowLabel(list.getChildAt(i)));
        }
        return rows.toString();
    }

    private static String rowLabel(View row) {
        // Section headers are plain TextViews.
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        TextView name = row.findViewById(R.id.wifi_name);
        // A row hides the network name when it shows the turn-on-Wi-Fi prompt instead.
        return (name.getVisibility() == View.VISIBLE ? name : (TextView) row.findViewById(R.id.tv_turn_on_wifi)).getText().toString();
    }

    private static void tapWifi(StartActivity activity, String label) {
        RecyclerView list = wifiList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(rowLabel(list.getChildAt(i)))) {
                list.getChildAt(i).performClick();
                // Lets the dialog the tap opens appear before the caller reads it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A label that matches none of the laid-out rows fails the test.
        fail("no Wi-Fi row " + label);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String ssids(WifiRepo repo) {
        StringBuilder s = new StringBuilder();
        for (WifiConfig c : repo.getAll()) {
            s.append(s.length() == 0 ? "" : ", ").append(c.getSsid());
        }
        return "[" + s + "]";
    }

    private static void assertWifiInfo(String base64, String ssid, String password, String authType) {
        // Decodes the Base64 config as UTF-8 JSON, then compares each of the three fields.
        JsonObject json = JsonParser.parseString(
                new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(ssid, json.get("ssid").getAsString());
        assertEquals(password, json.get("password").getAsString());
        assertEquals(authType, json.get("authType").getAsString());
    }
}
