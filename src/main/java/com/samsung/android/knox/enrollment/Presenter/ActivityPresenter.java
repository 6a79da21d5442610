/*
 * Navigation requests, one method per destination screen; showScreen instead takes a screen id
 * with its arguments Bundle, and the last two end the flow.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.os.Bundle;

/**
 * Screen requests the fragments make; EnrollmentPresenterImpl forwards each to the navigator.
 */
public interface ActivityPresenter {
    void showLogInScreen();
    void showScreen(int id, Bundle bundle);
    void showServiceSelection(String services, String kgProfileId);
    void showServiceProfileSelection();
    void showDeploymentTypeSelection();
    void showWifiSelection();
    void finishEnrollment();
    void exitApplication();
}
