package com.samsung.android.knox.enrollment.Presenter;

import android.os.Bundle;

/**
 * Screen requests the fragments make; EnrollmentPresenterImpl forwards each to the navigator.
 */
public interface ActivityPresenter {
    void showProfileSelection();
    void showScreen(int id, Bundle bundle);
    void onCredentialsEntered(String username, String password);
    void showProfileList();
    void showLoginScreen();
    void showErrorScreen();
    void finishEnrollment();
    void finishEnrollment2();
    void finishEnrollment3();
    void finishEnrollment4();
    void finishEnrollment5();
    void finishEnrollment6();
    void finishEnrollment7();
    void showServiceSelection();
}
