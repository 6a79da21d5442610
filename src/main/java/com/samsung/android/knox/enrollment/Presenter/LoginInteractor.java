package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.Token.Token;

import java.util.List;

public interface LoginInteractor {
    void saveLoginResults(Token token, List<String> errors);
    void setServerUrl(String url);
    /**
     * The flag set here is what isSessionValid reads back.
     */
    void setAutoLogin(boolean useSavedLogin);
    boolean isNetworkAvailable();
    String getUserName();
    void setUserName(String getEmailId);
    boolean isSessionValid();
}
