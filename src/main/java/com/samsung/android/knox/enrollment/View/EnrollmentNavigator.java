package com.samsung.android.knox.enrollment.View;

import android.os.Bundle;

/**
 * Class responsible for all the navigation tasks for the app. Everytime a screen needs to change,
 * this provides the specifics to switch to that screen or fragment.
 */

public interface EnrollmentNavigator {
    /**
     * Shows the deployment type selection screen.
     */
    void showDeploymentTypeSelection();

    /**
     * Generic function to show a specific screen based on the screen type given as the argument.
     * @param screenType
     * @param args
     */
    void showScreen(int screenType, Bundle args);

    /**
     * Clears the app-wide state and closes the app.
     */
    void exitApplication();

    /**
     * Shows the login screen on an emptied back stack.
     */
    void showLogInScreen();

    /**
     * Show the profile list screen. The hosting activity must implement this interface, because
     * the fragments cast getActivity() to it when building an EnrollmentPresenterImpl.
     */
    void showServiceProfileSelection();

    /**
     * Shows the Wi-Fi selection screen.
     */
    void showWifiSelection();

    /**
     * Shows the service selection screen for the given services.
     * @param services
     * @param kgProfileId
     */
    void showServiceSelection(String services, String kgProfileId);

    /**
     * Called after a successful login; shows the deployment screen on an emptied back stack.
     * @param firstTimeLogin true on the first login
     */
    void onLogInSuccess(boolean firstTimeLogin);

    /**
     * Returns to the deployment screen on an emptied back stack.
     */
    void finishEnrollment();
}
