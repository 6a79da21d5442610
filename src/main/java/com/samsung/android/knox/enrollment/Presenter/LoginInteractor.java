/*
 * Declares the login-side storage calls: saving token results with server URLs, the account name,
 * the save-ID checkbox, the remembered user name and a network check.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.Token.Token;

import java.util.List;

public interface LoginInteractor {
    void saveLoginResults(Token token, List<String> serverUrls);
    void setAccountName(String accountName);
    void setSaveIdChecked(boolean checked);
    boolean isNetworkAvailable();
    String getUserName();
    void setUserName(String userName);
    boolean isSaveIdChecked();
}
