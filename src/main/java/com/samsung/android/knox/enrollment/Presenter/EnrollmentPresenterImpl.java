/*
 * Turns each screen request into the same-named call on the EnrollmentNavigator given at
 * construction, passing arguments through unchanged and adding no state or checks of its own. The
 * navigator cannot be replaced or dropped afterwards, so the presenter keeps that view referenced
 * for as long as it lives.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.os.Bundle;

import com.samsung.android.knox.enrollment.View.EnrollmentNavigator;

/**
 * Forwards enrollment screen requests to the navigator view.
 */

public class EnrollmentPresenterImpl implements ActivityPresenter{
    private EnrollmentNavigator view;

    public EnrollmentPresenterImpl(EnrollmentNavigator mView) {
        this.view = mView;
    }

    @Override
    public void showLogInScreen() {
        view.showLogInScreen();
    }

    @Override
    public void showScreen(int id, Bundle bundle) {
        view.showScreen(id, bundle);
    }

    @Override
    public void showServiceSelection(String services, String kgProfileId) {
        view.showServiceSelection(services, kgProfileId);
    }

    @Override
    public void showServiceProfileSelection(){
        view.showServiceProfileSelection();
    }

    @Override
    public void showDeploymentTypeSelection() {

        view.showDeploymentTypeSelection();
    }

    @Override
    public void showWifiSelection() {
        view.showWifiSelection();
    }

    @Override
    public void finishEnrollment() {
        view.finishEnrollment();
    }

    @Override
    public void exitApplication() {
        view.exitApplication();
    }


}
