/*
 * Declares an enrollment flow's lifecycle calls, with attach and detach binding an
 * EnrollmentNavigator per FragmentType, alongside calls to save and read a Token.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.View.EnrollmentNavigator;
import com.samsung.android.knox.enrollment.View.FragmentFactory.FragmentType;

public interface EnrollmentLauncher {
    void start();
    void attach(EnrollmentNavigator view, FragmentType type);
    void onTokenSaved(Token token);
    void stop();
    void refresh();
    void detach(FragmentType type);
    Token getToken();
    String getServices();
}
