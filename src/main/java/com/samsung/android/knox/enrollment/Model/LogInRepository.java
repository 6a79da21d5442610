/*
 * Contract for the login session: holding the token, recording the server URLs returned at login,
 * reporting login and network state, and clearing session data.
 */
package com.samsung.android.knox.enrollment.Model;

import com.samsung.android.knox.enrollment.Model.Token.Token;

import java.util.List;

public interface LogInRepository {

	void setToken(Token token);

	void saveLoginResults(Token token, List<String> serverURLs);

	void setLoggedIn(boolean loggedIn);

	boolean isConnected();

	String getKagServerUrl();

	String getKcServerUrl();

	String getKmeServerUrl();

	Token getToken();

	void clearData();

	void clearToken();

	boolean isLoggedIn();

}
