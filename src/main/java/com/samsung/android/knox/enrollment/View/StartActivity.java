/*
 * Hosts the enrollment screens as fragments and records the one on screen in currentFragment. That
 * value drives back navigation, is saved across recreation, and is passed to the presenter on
 * attach and detach. The presenter, built in onCreate from four repository singletons, drives
 * navigation through the EnrollmentNavigator callbacks. Each callback sets currentFragment first
 * and then has FragmentFactory show the fragment. Lifecycle order: onCreate creates and starts the
 * presenter, onStart attaches it, onStop detaches it and posts ActivityPausedEvent, and onDestroy
 * stops it.
 */
package com.samsung.android.knox.enrollment.View;

import static com.samsung.android.knox.enrollment.View.FragmentFactory.FragmentType.*;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Model.WifiRepoDb;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentLauncher;
import com.samsung.android.knox.enrollment.Presenter.StartPresenterImpl;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.View.FragmentFactory.FragmentType;
import com.samsung.android.knox.enrollment.auth.ActivityPausedEvent;

public class StartActivity extends AppCompatActivity implements EnrollmentNavigator {

    /**
     * Created with the activity object and handed to FragmentFactory, so both share the same
     * FlowControl.
     */
    private FlowControl flowControl = new FlowControl();
    private FragmentFactory fragmentNavigator = new FragmentFactory(flowControl);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("KDA:StartActivity", "~onSaveInstanceState~ : current frag : " + this.currentFragment);
        // onCreate reads these same two keys back. The token comes from the presenter, not from
        // the token field.
        outState.putSerializable("fragment_key", this.currentFragment);
        outState.putParcelable("token", presenter.getToken());
        super.onSaveInstanceState(outState);
    }

    /**
     * previousFragment is left alone here. So back from the license screen returns to
     * ABOUT_FRAGMENT, and a further back goes to the screen recorded when About opened.
     */
    public void onLicenseOpenClick(View view) {
        Log.d("KDA:StartActivity", "onLicenseOpenClick");
        currentFragment = OPENSOURCELIC_FRAGMENT;
        fragmentNavigator.showFragment(getFragmentManager(), OPENSOURCELIC_FRAGMENT, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("KDA:StartActivity", "@onCreateOptionsMenu");
        // Every item starts hidden. Fragments such as AboutFragment turn selected items back on in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_start, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        return true;
    }

    public void showAboutFragment() {
        Log.d("KDA:StartActivity", "showAboutFragment");
        // This is the only place previousFragment is set, and onBackPressed uses it to leave
        // About.
        previousFragment = currentFragment;
        currentFragment = ABOUT_FRAGMENT;
        fragmentNavigator.showFragment(getFragmentManager(), ABOUT_FRAGMENT, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow behaves exactly like the back key.
                onBackPressed();
                return true;

            case R.id.action_about:
                showAboutFragment();
                return true;

            case R.id.action_sign_out:
                // Sign-out only stops the presenter; any screen change is left to the presenter.
                presenter.stop();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Changes currentFragment to the screen that popping one back-stack entry will reveal.
        // Login and the deployment home are the exceptions: they move the task to the background
        // and pop nothing. Example: from BLE_DEPLOYMENT_FRAGMENT, currentFragment becomes
        // KNOX_DEPLOYMENT_FRAGMENT and one entry is popped.
        Log.d("KDA:StartActivity", "backpressed: #fragments in stack: " + getFragmentManager().getBackStackEntryCount());
        switch (currentFragment)
        {
            case LOGIN_FRAGMENT:
            case KNOX_DEPLOYMENT_FRAGMENT:
                // true lets the task move back even when this activity is not its root.
                this.moveTaskToBack(true);
                return;
            case OPENSOURCELIC_FRAGMENT:
                currentFragment = ABOUT_FRAGMENT;
                break;
            case ABOUT_FRAGMENT:
                currentFragment = previousFragment;
                break;
            case DEPLOYMENT_SELECTION_FRAGMENT:
            case SERVICE_SELECTION_FRAGMENT:
            case BLE_DEPLOYMENT_FRAGMENT:
            case NFC_DEPLOYMENT_FRAGMENT:
            case WIFI_DIRECT_DEPLOYMENT_FRAGMENT:
            case WIFI_SELECTION_FRAGMENT:
                currentFragment = KNOX_DEPLOYMENT_FRAGMENT;
                break;
            case SERVICE_PROFILE_FRAGMENT:
                // Go back to the service selection only if more than one service is available
                int count = 0;
                // Counts the stored services, e.g. "KME_KC" gives 2 and returns to
                // service selection, while "KC" alone gives 1 and goes to deployment.
                String services = presenter.getServices();
                // These are substring checks, so "KME_KC_AF" counts 3.
                if (services.contains("KME"))
                    count++;
                if (services.contains("KC"))
                    count++;
                if (services.contains("AF"))
                    count++;

                // A count of 0, with no known service, also goes to the deployment screen.
                if (count > 1)
                    currentFragment = SERVICE_SELECTION_FRAGMENT;
                else
                    currentFragment = KNOX_DEPLOYMENT_FRAGMENT;

                break;
            default:
                break;
        }
        // Exactly one entry is popped in every case that reaches here, including default, where
        // currentFragment is left unchanged.
        getFragmentManager().popBackStack();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated with AppTheme.
        setTheme(R.style.AppTheme);
        Log.d("KDA:StartActivity", "onCreate. SDK:" + Build.VERSION.SDK_INT);

        // Only below API 23 is the window told to draw the system bar background and colour the
        // status bar black.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_start);
        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setElevation(0.0F);
            // Starts hidden; AboutFragment shows it again.
            ab.hide();
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Context context = this.getApplicationContext();
        presenter = new StartPresenterImpl(ContextRepositoryImpl.getInstance(context),
                LogInRepositoryImpl.getInstance(context),
                MdmProfileRepoDb.getInstance(context),
                WifiRepoDb.getInstance(context));

        // On a fresh launch currentFragment is still NULL_FRAGMENT, so onStart calls start again.
        // On recreation, the token is handed over only after start.
        presenter.start();

        if (null != savedInstanceState) {
            // Restores the screen type written by onSaveInstanceState, so onStart attaches the
            // presenter to the same step.
            currentFragment =(FragmentFactory.FragmentType) savedInstanceState.getSerializable("fragment_key");
            Log.d("KDA:StartActivity", "onCreate:SavedInstanceState" + currentFragment);
            token = savedInstanceState.getParcelable("token");
            presenter.onTokenSaved(token);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // presenter is already null if exitApplication ran, and this check avoids stopping it
        // twice.
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }

        Log.d("KDA:StartActivity", "onDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("KDA:StartActivity", "onStop");

        // Skipped after exitApplication, which nulls the presenter. Otherwise subscribers on the
        // app event bus learn that the screen has left the foreground.
        if (presenter != null) {
            presenter.detach(currentFragment);
            KnoxDeploymentApp.getInstance().getEventBus().post(new ActivityPausedEvent());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("KDA:StartActivity", "onStart");

        // Assumes presenter is not null, which holds between onCreate and exitApplication or
        // onDestroy.
        if ((currentFragment == NULL_FRAGMENT) || (currentFragment == LOGIN_FRAGMENT)) {
            presenter.start();
        }

        presenter.attach(this, currentFragment);
    }

    ////////////////////////////////////////////////////////////////////
    // Navigator Interface Implementation

    @Override
    public void showScreen(int code, Bundle data) {

        // -1 selects NFC, -2 BLE and -3 Wi-Fi Direct. Any other code is ignored and leaves
        // currentFragment unchanged.
        if (code == -1) {
            currentFragment = NFC_DEPLOYMENT_FRAGMENT;
            fragmentNavigator.showFragment(getFragmentManager(), NFC_DEPLOYMENT_FRAGMENT, data);
        } else if (code == -2) {
            currentFragment = BLE_DEPLOYMENT_FRAGMENT;
            fragmentNavigator.showFragment(getFragmentManager(), BLE_DEPLOYMENT_FRAGMENT, data);
        } else if (code == -3) {
            currentFragment = WIFI_DIRECT_DEPLOYMENT_FRAGMENT;
            fragmentNavigator.showFragment(getFragmentManager(), WIFI_DIRECT_DEPLOYMENT_FRAGMENT, data);
        }
    }

    @Override
    public void finishEnrollment() {
        Log.d("KDA:StartActivity", "returnToDeployFrag");
        currentFragment = KNOX_DEPLOYMENT_FRAGMENT;
        Bundle data = new Bundle();
        // Reuses the flag stored by onLogInSuccess, so a first login is still reported after
        // enrollment.
        data.putBoolean("firstTimeLogin", firstTimeLogin);
        fragmentNavigator.popBackStackTo(getFragmentManager(), null);
        fragmentNavigator.showFragment(getFragmentManager(), KNOX_DEPLOYMENT_FRAGMENT, data);
    }

    @Override
    public void showServiceSelection(String services, String kgProfileId) {
        Log.d("KDA:StartActivity", "goServiceSelectionfromDeployFrag, services : " + services);
        currentFragment = SERVICE_SELECTION_FRAGMENT;
        Bundle data = new Bundle();
        // The fragment receives these under the keys "services" and "kg_profile_id".
        data.putString("services", services);
        data.putString("kg_profile_id", kgProfileId);
        fragmentNavigator.showFragment(getFragmentManager(), SERVICE_SELECTION_FRAGMENT, data);
    }

    @Override
    public void showWifiSelection() {
        Log.d("KDA:StartActivity", "goWifiSelectionfromDeployFrag");
        currentFragment = WIFI_SELECTION_FRAGMENT;
        fragmentNavigator.showFragment(getFragmentManager(), WIFI_SELECTION_FRAGMENT, null);
    }

    @Override
    public void showDeploymentTypeSelection() {
        Log.d("KDA:StartActivity", "goDeployTypeSelectionfromDeployFrag");
        currentFragment = DEPLOYMENT_SELECTION_FRAGMENT;
        fragmentNavigator.showFragment(getFragmentManager(), DEPLOYMENT_SELECTION_FRAGMENT, null);
    }

    @Override
    public void showServiceProfileSelection() {
        Log.d("KDA:StartActivity", "goServiceProfilefromDeployFrag");
        currentFragment = SERVICE_PROFILE_FRAGMENT;
        fragmentNavigator.showFragment(getFragmentManager(), SERVICE_PROFILE_FRAGMENT, null);
    }

    @Override
    public void showLogInScreen() {
        Log.d("KDA:StartActivity", "showLogInScreen");
        // Repeated calls while login is already shown do nothing, so the back stack is not
        // rebuilt.
        if (currentFragment != LOGIN_FRAGMENT) {
            currentFragment = LOGIN_FRAGMENT;
            fragmentNavigator.popBackStackTo(getFragmentManager(), null);
            fragmentNavigator.showFragment(getFragmentManager(), LOGIN_FRAGMENT, null);
        }
    }

    @Override
    public void exitApplication() {
        Log.d("KDA:StartActivity", "onexitApplication");

        // The bus is cleared before the presenter stops. currentFragment then returns to
        // NULL_FRAGMENT, so a later onStart would call start again.
        KnoxDeploymentApp.getInstance().clearEventBus();

        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }

        currentFragment = NULL_FRAGMENT;
        finish();
    }

    @Override
    public void onLogInSuccess(boolean firstTime) {
        Log.d("KDA:StartActivity", "onLogInSuccess, First time: " + firstTime);
        currentFragment = KNOX_DEPLOYMENT_FRAGMENT;
        Bundle data = new Bundle();
        data.putBoolean("firstTimeLogin", firstTime);
        // Kept for finishEnrollment, which sends the same flag again.
        firstTimeLogin = firstTime;
        fragmentNavigator.popBackStackTo(getFragmentManager(), null);
        fragmentNavigator.showFragment(getFragmentManager(), KNOX_DEPLOYMENT_FRAGMENT, data);
    }

    /**
     * Null before onCreate and after exitApplication or onDestroy. Callbacks other than onStop and
     * onDestroy use it without a null check.
     */
    private EnrollmentLauncher presenter;
    /**
     * Set only from saved state and passed to onTokenSaved; onSaveInstanceState reads the token
     * from the presenter instead.
     */
    private Token token;
    /**
     * Starts as NULL_FRAGMENT. Every navigation path sets it before showing a fragment, because
     * back handling relies on it.
     */
    private FragmentType currentFragment = NULL_FRAGMENT;
    /**
     * Written only by showAboutFragment and read only when leaving About.
     */
    private FragmentType previousFragment = NULL_FRAGMENT;
    private boolean firstTimeLogin = false;
}
