/*
 * Callbacks a login screen offers its presenter: failure, progress, network and authentication.
 */
package com.samsung.android.knox.enrollment.View;

public interface LogInView {

    void showLoginFailure(final int cause);
    void startAuthenticating(String adminId, String password);
    void showProgress();
    void showNetworkDialog() ;
    void showAccountExpired();
}
