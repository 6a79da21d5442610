/*
 * Contract for the app's device-side state: deploy settings, remembered and forgotten login names,
 * profile and country values, hardware-capability flags, and requests for background token
 * renewal, logout, notification stop and session expiry. Most members come as getter and setter
 * pairs over one stored value.
 */
package com.samsung.android.knox.enrollment.Model;

public interface ContextRepository {

	void setDeployType(int deployType);

	void setDeployTime(long deployTime);
	
	void setForgetLogin(String login);

	void startAmsTokenRenew(String refreshToken, String kagServerUrl);

	void setForgetLoginCheckbox(boolean state);

	String getRememberLogin();

	void setDeployPairingType(int pairingType);

	void setRememberLogin(String login);

	void logOut(String refreshToken, String kagServerUrl);

	void setDismissCardView(boolean dismissed);

	void setProfileId(String profileId);

	void setFirstTimeLogin(boolean firstTimeLogin);

	boolean isForgetLoginCheckbox();

	void setCountryCode(String countryCode);

	void setDeployPairing(boolean pairing);

	boolean isDismissCardView();

	void startTokenRenew(String refreshToken);

	/**
	 * Pass true to start listening for connectivity changes and false to stop listening.
	 */
	void registerConnectivityReceiver(boolean register);

	boolean isFirstTimeLogin();

	String getProfileId();

	void setKgProfileId(String profileId);

	int getDeployType();

	void setServices(String services);

	long getDeployTime();

	void setWifiSsid(String ssid);

	void setServiceType(String type);

	boolean isDeployPairing();

	int getDeployPairingType();

	String getCountryCode();

	boolean isBluetoothAvailable();

	boolean isNfcAvailable();

	/**
	 * Must run before isBluetoothAvailable and isNfcAvailable give meaningful answers; in
	 * ContextRepositoryImpl both report false until it has been called.
	 */
	void checkHardwareFeatures();

	void stopNotification();

	void sessionExpired();

	String getKgProfileId();

	String getServices();

	String getWifiSsid();

	String getServiceType();

	String getForgetLogin();
	
}
