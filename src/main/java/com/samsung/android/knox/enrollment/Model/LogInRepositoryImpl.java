/*
 * Keeps the login session. The token and logged-in flag live only in memory, while the server URLs
 * returned at login are held in fields and also written to the preferences file the rest of the
 * app uses. saveLoginResults sorts the URL list by the kind of account, judged from the first
 * entry. The URL getters fall back to preferences when their field is null, and clearData drops
 * the token and most stored URLs. One instance is shared through getInstance.
 */
package com.samsung.android.knox.enrollment.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Utils.CredentialUtils;

import java.util.List;

public class LogInRepositoryImpl implements LogInRepository {

	/**
	 * Created on the first getInstance call without locking; the first Context passed is kept for
	 * all later preference and connectivity access.
	 */
	private static LogInRepository instance;

	private Context context;
	private String kagServerUrl;
	private String kmeServerUrl;
	private String kcServerUrl;
	private String kgServerUrl;
	/**
	 * Held only in memory, so it is lost on process restart even though the URLs persist.
	 */
	private Token token;
	private String kgProfileId;
	private boolean loggedIn;

	private LogInRepositoryImpl(Context context) {
		this.context = context;
	}

	public static LogInRepository getInstance(Context context) {
		Log.d("KDA:LogInRepositoryImpl", "getInstance()");
		if (instance == null) {
			instance = new LogInRepositoryImpl(context);
		}
		return instance;
	}

	@Override
	public void setToken(Token token) {
		this.token = token;
	}

	@Override
	public void saveLoginResults(Token token, List<String> serverURLs) {
		Log.d("KDA:LogInRepositoryImpl", "saveLoginResults()");
		this.token = token;
		if (serverURLs != null) {
			kagServerUrl = serverURLs.get(0);
			if (kagServerUrl != null) {
				saveKagServerUrl(kagServerUrl);
			}
			Log.d("KDA:LogInRepositoryImpl", "KagServerUrl : " + kagServerUrl);
			if (serverURLs.get(0).contains("kg-portal")) {
				Log.d("KDA:LogInRepositoryImpl", "KG account");
				kgServerUrl = serverURLs.get(0);
				if (kgServerUrl != null) {
					saveKgServerUrl(kgServerUrl);
				}
			} else {
				kmeServerUrl = serverURLs.get(0);
				kcServerUrl = serverURLs.get(1);
				if (kmeServerUrl != null) {
					saveKmeServerUrl(kmeServerUrl);
				}
				if (kcServerUrl != null) {
					saveKcServerUrl(kcServerUrl);
				}
			}
		}
		// Set even when serverURLs is null, so a token alone marks the session logged in; the
		// credential hook runs last, after the URL writes have been queued.
		loggedIn = true;
		CredentialUtils.onLoginSaved(context);
	}

	public void saveKagServerUrl(String url) {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("kag_server_url", url).apply();
	}

	@Override
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * True as soon as any network reports CONNECTED; a missing ConnectivityManager or network list
	 * yields false.
	 */
	@Override
	public boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null) {
				for (NetworkInfo networkInfo : info) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public String getKagServerUrl() {
		// When the field is null, the stored value, or an empty string if none exists, is loaded
		// and cached; a cached empty string is not null, so it is not reloaded later.
		if (kagServerUrl == null) {
			kagServerUrl = loadKagServerUrl();
		}
		return kagServerUrl;
	}

	public void saveKmeServerUrl(String url) {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("kme_server_url", url).apply();
	}

	@Override
	public String getKcServerUrl() {
		if (kcServerUrl == null) {
			kcServerUrl = loadKcServerUrl();
		}
		return kcServerUrl;
	}

	public void saveKcServerUrl(String url) {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("kc_server_url", url).apply();
	}

	@Override
	public String getKmeServerUrl() {
		if (kmeServerUrl == null) {
			kmeServerUrl = loadKmeServerUrl();
		}
		return kmeServerUrl;
	}

	public void saveKgServerUrl(String url) {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("kg_server_url", url).apply();
	}

	@Override
	public Token getToken() {
		return token;
	}

	public void saveKgProfileId(String profileId) {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			prefs.edit().putString("kg_profile_id", profileId).apply();
	}

	@Override
	public void clearData() {
		Log.d("KDA:LogInRepositoryImpl", "clearData()");
		if (token != null) {
			token.deactivate();
		}
		token = null;
		// Fields and stored copies are cleared together; putString with null removes the key, so
		// getKmeServerUrl afterwards loads an empty string instead of the old URL. The KAG URL is
		// left in place in both.
		kmeServerUrl = null;
		kcServerUrl = null;
		kgServerUrl = null;
		kgProfileId = null;
		saveKmeServerUrl(null);
		saveKcServerUrl(null);
		saveKgServerUrl(null);
		saveKgProfileId(null);

		setLoggedIn(true);
	}

	@Override
	public void clearToken() {
		this.token = null;
	}

	@Override
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Returns an empty string when nothing is stored; getKagServerUrl caches whatever this
	 * returns.
	 */
	public String loadKagServerUrl() {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			return prefs.getString("kag_server_url", "");
	}

	public String loadKmeServerUrl() {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			return prefs.getString("kme_server_url", "");
	}

	public String loadKcServerUrl() {
			SharedPreferences prefs = context.getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
			return prefs.getString("kc_server_url", "");
	}
}
