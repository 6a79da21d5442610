/*
 * Stores every persisted value in one private SharedPreferences file, which each accessor reopens
 * by name. Token renewal, logout, notification-stop and session-expiry requests go to
 * KnoxDeploymentService as started-service intents, and the action string selects the operation.
 * Writes use apply, so they reach memory at once and disk asynchronously. The Bluetooth and NFC
 * flags are the only values kept in fields, and they stay false until checkHardwareFeatures has
 * run. One instance is shared through getInstance, and the Context passed on the first call is
 * used by every later call.
 */
package com.samsung.android.knox.enrollment.Model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.samsung.android.knox.enrollment.Service.KnoxDeploymentService;
import com.samsung.android.knox.enrollment.Service.NetworkReceiver;

public class ContextRepositoryImpl implements ContextRepository {

    /**
     * Created lazily in getInstance without synchronization; later calls ignore their Context
     * argument and return this object.
     */
    private static ContextRepository instance;

    /**
     * Kept so the same receiver object can be unregistered later; null until
     * registerConnectivityReceiver(true) runs.
     */
    private NetworkReceiver connectivityReceiver = null;
	private Context context;
	/**
	 * Both flags are only ever set to true, never reset, so a feature once detected stays reported
	 * for the life of this instance.
	 */
	private boolean bluetoothAvailable = false;
	private boolean nfcAvailable = false;
	
	private ContextRepositoryImpl(Context context) {
		this.context = context;
	}

	/**
	 * Example: getInstance(activityA) followed by getInstance(activityB) returns, both times, the
	 * object built around activityA's Context.
	 */
	public static ContextRepository getInstance(Context context) {
		if (instance == null) {
			instance = new ContextRepositoryImpl(context);
		}
		return instance;
	}

	@Override
	public String getForgetLogin() {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			return prefs.getString("forget_login_login", "");
			
	}	
	
	@Override
	public void setDeployType(int type) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			// apply queues the disk write and returns at once; a getDeployType right after still
			// sees the new value because the in-memory map is updated first.
			prefs.edit().putInt("deploytype", type).apply();
	}

	@Override
	public void setDeployTime(long time) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putLong("deploytime", time).apply();
	}

	@Override
	public void setForgetLogin(String login) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			// Stored trimmed, so " user " is saved as "user"; a null login throws
			// NullPointerException at trim before anything is written.
			prefs.edit().putString("forget_login_login", login.trim()).apply();
	}

	@Override
	public void startAmsTokenRenew(String refreshToken, String kagServerUrl) {
			// The country code read from preferences is both logged and sent as an extra, so it
			// should be set beforehand or an empty string is sent.
			Log.i("KDA:ContextRepo", "onStartAMSTokenRenew, getCountryCode() : " + getCountryCode());
			Intent service = new Intent(this.context, KnoxDeploymentService.class);
			// Only the action string and the extra country code set this intent apart from
			// logOut's, which carries the same refresh-token and server-URL extras.
			service.setAction("com.samsung.android.knox.enrollment.otherAMSTokenRenew");
			service.putExtra("com.samsung.android.knox.enrollment.otherRefreshToken", refreshToken);
			service.putExtra("com.samsung.android.knox.enrollment.kagServerURL", kagServerUrl);
			service.putExtra("com.samsung.android.knox.enrollment.countryCode", getCountryCode());
			// startService can throw, for example when the platform refuses a background start;
			// the failure is printed and swallowed, so callers get no sign that the request was
			// dropped.
			try {
				context.startService(service);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void setForgetLoginCheckbox(boolean isChecked) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			// The key must match the one read in isForgetLoginCheckbox exactly; renaming it in
			// only one place would make the box always read as unchecked.
			prefs.edit().putBoolean("forget_login_checbox", isChecked).apply();
	}

	@Override
	public String getRememberLogin() {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			// Returns an empty string when no login was remembered; stored values are already
			// trimmed by setRememberLogin.
			return prefs.getString("remember_login_login", "");
	}

	@Override
	public void setDeployPairingType(int type) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putInt("deploypairingtype", type).apply();
	}

	@Override
	public void setRememberLogin(String login) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("remember_login_login", login.trim()).apply();
	}

	@Override
	public void logOut(String refreshToken, String kagServerUrl) {
			Intent service = new Intent(this.context, KnoxDeploymentService.class);
			service.setAction("com.samsung.android.knox.enrollment.logOut");
			service.putExtra("com.samsung.android.knox.enrollment.otherRefreshToken", refreshToken);
			service.putExtra("com.samsung.android.knox.enrollment.kagServerURL", kagServerUrl);
			try {
				context.startService(service);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void setDismissCardView(boolean dismissed) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("dismisscardview", dismissed).apply();
	}

	@Override
	public void setProfileId(String profileId) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			// Stored as given, without trimming; getProfileId returns it, or an empty string if
			// nothing was stored.
			prefs.edit().putString("profileID", profileId).apply();
	}

	@Override
	public void setFirstTimeLogin(boolean isFirstTime) {
			// Marking a first-time login also clears the dismissed flag, so a card dismissed
			// earlier shows again; passing false leaves the dismissed flag as it was.
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			if (isFirstTime) {
				// Two separate apply calls, so the two keys are written in separate edits rather
				// than in one combined edit.
				prefs.edit().putBoolean("dismisscardview", !isFirstTime).apply();
			}
			prefs.edit().putBoolean("first_time_login", isFirstTime).apply();
	}

	@Override
	public boolean isForgetLoginCheckbox() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getBoolean("forget_login_checbox", false);
	}

	@Override
	public void setCountryCode(String code) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("countrycode", code).apply();
	}

	@Override
	public void setDeployPairing(boolean pairing) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("deploypairing", pairing).apply();
	}

	@Override
	public boolean isDismissCardView() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getBoolean("dismisscardview", false);
	}

	@Override
	public void startTokenRenew(String refreshToken) {
			Log.i("KDA:ContextRepo", "onStartTokenRenew, getCountryCode() : " + getCountryCode());
			Intent service = new Intent(this.context, KnoxDeploymentService.class);
			service.setAction("com.samsung.android.knox.enrollment.otherTokenRenew");
			service.putExtra("com.samsung.android.knox.enrollment.otherRefreshToken", refreshToken);
			service.putExtra("com.samsung.android.knox.enrollment.countryCode", getCountryCode());
			try {
				context.startService(service);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Unregistering acts on the receiver made by the most recent register call, so register and
	 * unregister calls should alternate.
	 */
	@Override
	public void registerConnectivityReceiver(boolean register) {
		// Failures such as unregistering a receiver that was never registered raise
		// IllegalArgumentException, which is printed and ignored here.
		try {
			if (register) {
				connectivityReceiver = new NetworkReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(connectivityReceiver, filter);
			} else {
				context.unregisterReceiver(connectivityReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean isFirstTimeLogin() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		// Defaults to true, so a device that has never stored the flag counts as a first-time
		// login.
		return prefs.getBoolean("first_time_login", true);
	}

	@Override
	public String getProfileId() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getString("profileID", "");
	}

	@Override
	public void setKgProfileId(String profileId) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("KGProfileID", profileId).apply();
	}

	@Override
	public int getDeployType() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		// Returns 0 when no deploy type has been stored.
		return prefs.getInt("deploytype", 0);
	}

	@Override
	public void setServices(String services) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("services", services).apply();
	}

	@Override
	public long getDeployTime() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		// Falls back to 1800 when no deploy time has been stored.
		return prefs.getLong("deploytime", 1800);
	}

	@Override
	public void setWifiSsid(String ssid) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("wifissid", ssid).apply();
	}

	@Override
	public void setServiceType(String type) {
			SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("service_type", type).apply();
	}

	@Override
	public boolean isDeployPairing() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getBoolean("deploypairing", false);
	}

	@Override
	public int getDeployPairingType() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getInt("deploypairingtype", 0);
	}

	@Override
	public String getCountryCode() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getString("countrycode", "");
	}

	@Override
	public boolean isBluetoothAvailable() {
		// Reflects only what checkHardwareFeatures found; false before that call.
		return bluetoothAvailable;
	}

	@Override
	public boolean isNfcAvailable() {
		return nfcAvailable;
	}

	/**
	 * Probes the hardware and latches the two flags; callers then ask isBluetoothAvailable and
	 * isNfcAvailable instead of repeating the checks.
	 */
	@Override
	public void checkHardwareFeatures() {
		BluetoothAdapter bluetoothAdapter;
		BluetoothManager bluetoothManager;
		NfcAdapter nfcAdapter;
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		// Bluetooth counts as available only when an adapter exists and the device declares
		// Bluetooth Low Energy support; an adapter without LE support leaves the flag false.
		if (bluetoothAdapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			bluetoothAvailable = true;
		}

		// getDefaultAdapter returns null on devices without NFC, which leaves the flag false.
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter != null) {
			nfcAvailable = true;
		}
	}

	/**
	 * Sends an intent that has an action and no extras; a failure to start the service is
	 * swallowed, as in the other service requests.
	 */
	@Override
	public void stopNotification() {
			Intent service = new Intent(this.context, KnoxDeploymentService.class);
			service.setAction("com.samsung.android.knox.enrollment.stopNotification");
			try {
				context.startService(service);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void sessionExpired() {
			// Same pattern as stopNotification: an action only, and errors are printed and
			// ignored.
			Intent service = new Intent(context, KnoxDeploymentService.class);
			service.setAction("com.samsung.android.knox.enrollment.sessionExpired");
			try {
				context.startService(service);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public String getKgProfileId() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		// Reads the key written by setKgProfileId; LogInRepositoryImpl.saveKgProfileId writes a
		// differently named key in the same file, which this getter does not read.
		return prefs.getString("KGProfileID", "");
	}

	@Override
	public String getServices() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getString("services", "");
	}

	@Override
	public String getWifiSsid() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getString("wifissid", "");
	}

	@Override
	public String getServiceType() {
		SharedPreferences prefs = this.context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
		return prefs.getString("service_type", "");
	}
}
