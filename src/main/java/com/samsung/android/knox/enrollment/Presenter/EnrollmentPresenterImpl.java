package com.samsung.android.knox.enrollment.Presenter;

import android.os.Bundle;

import com.samsung.android.knox.enrollment.View.EnrollmentNavigator;

/**
 * Forwards enrollment screen requests to the navigator view.
 */

public class EnrollmentPresenterImpl implements ActivityPresenter{
    /**
     * Only field; every method forwards to it unchanged, so a null view makes each call throw
     * NullPointerException.
     */
    private EnrollmentNavigator view;

    public EnrollmentPresenterImpl(EnrollmentNavigator mView) {
        this.view = mView;
    }

    @Override
    public void showProfileSelection() {
        view.showProfileSelection();
    }

    @Override
    public void showScreen(int id, Bundle bundle) {
        view.showScreen(id, bundle);
    }

    /**
     * Credentials are passed through as given, with no checks here.
     */
    @Override
    public void onCredentialsEntered(String username, String password) {
        view.onCredentialsEntered(username, password);
    }

    @Override
    public void showProfileList(){
        view.showProfileList();
    }

    @Override
    public void showLoginScreen() {

        view.showLoginScreen();
    }

    @Override
    public void showErrorScreen() {
        view.showErrorScreen();
    }

    @Override
    public void finishEnrollment() {
        view.finishEnrollment();
    }


    /**
     * finishEnrollment2 through finishEnrollment7 all end in the same view.finishEnrollment call,
     * so they behave exactly like finishEnrollment.
     */
    @Override
    public void finishEnrollment2() {
        view.finishEnrollment();
    }

    @Override
    public void finishEnrollment3() {
        view.finishEnrollment();
    }

    @Override
    public void finishEnrollment4() {
        view.finishEnrollment();
    }

    @Override
    public void finishEnrollment5() {
        view.finishEnrollment();
    }

    @Override
    public void finishEnrollment6() {
        view.finishEnrollment();
    }

    @Override
    public void finishEnrollment7() {
        view.finishEnrollment();
    }

    @Override
    public void showServiceSelection() {
        view.showServiceSelection();
    }


}
