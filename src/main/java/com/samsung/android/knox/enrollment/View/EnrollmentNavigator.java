package com.samsung.android.knox.enrollment.View;

import android.os.Bundle;

/**
 * Class responsible for all the navigation tasks for the app. Everytime a screen needs to change,
 * this provides the specifics to switch to that screen or fragment.
 */

public interface EnrollmentNavigator {
    /**
     * Shows to Service Login Screen, as the Presenter prompts the user to login with the profile
     * selection phase.
     */
    void showLoginScreen();

    /**
     * Generic function to show a specific screen based on the screen type given as the argument.
     * @param screenType
     * @param args
     */
    void showScreen(int screenType, Bundle args);

    /**
     * Show the Service Selection screen where the user will select the MDM Service to select
     * profiles from.
     */
    void showServiceSelection();

    /**
     * Show the Profile Selection screen where the user will select the profile
     */
    void showProfileSelection();

    /**
     * Show the profile list screen. The hosting activity must implement this interface, because
     * the fragments cast getActivity() to it when building an EnrollmentPresenterImpl.
     */
    void showProfileList();

    /**
     * Display the Screen which handles account related error handling
     */
    void showErrorScreen();

    /**
     * Called when the user has entered the login credentials. The activity calls the presenter so
     * that the presenter can handle the specific login details.
     * @param username
     * @param password
     */
    void onCredentialsEntered(String username, String password);

    /**
     * Sets the progress bar visibility state. This is responsible for showing or hiding the progress
     * bar from the UI.
     * @param active true if we show the progress bar
     */
    void setProgressVisible(boolean active);

    /**
     * Closes the current enrollment activity. Stops the application.
     */
    void finishEnrollment();
}
