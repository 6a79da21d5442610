package com.samsung.android.knox.enrollment.Presenter;

/**
 * The ID field's text is held as one string through setUserName and getUserName.
 */
public interface AccountPresenter {
    void validateCredentials(String username, String password);
    void onDestroy();
    void setAccountName(String accountName);
    boolean isSaveIdChecked();
    void setSaveIdChecked(boolean checked);
    void checkNetwork();
    void setUserName(String userName);
    String getUserName();
}
