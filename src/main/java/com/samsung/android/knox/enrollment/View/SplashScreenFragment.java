/*
 * Builds the welcome view and sends sign-in clicks to a presenter that asks the host activity to
 * show the login screen. Everything is set up in onCreateView. That method casts the host activity
 * both to AppCompatActivity and to EnrollmentNavigator, so a host that is not both fails with a
 * ClassCastException. On API 23 and later it also colours the status bar from a colour resource.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.Presenter.ActivityPresenter;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.R;

/**
 * Welcome screen with a sign-in button; the action bar is hidden while it is shown.
 */
public class SplashScreenFragment extends Fragment{
    private ActivityPresenter presenter;

    public static SplashScreenFragment newInstance() {
        return new SplashScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast fails if the host is not an AppCompatActivity; the null check covers activities
        // whose theme has no support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getActivity().getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so the flag must be added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(getActivity(),R.color.white_one));
        }
        Log.d("KDA:WelcomeScreen", "onCreateView");
        // A new presenter is built each time the view is created, and the click listener reads
        // this field when clicked, so it uses the latest one.
        presenter = new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity());
        View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        Button btnLogin = view.findViewById(R.id.btn_signin_splashhome);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showLogInScreen();
            }
        });
        return view;
    }

}
