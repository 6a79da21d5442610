/*
 * Runs the deployment screen for one profile through a DeploymentPresenterImpl that onCreateView
 * builds from the fragment arguments, packed into a LoginInfo with the pairing type. In the same
 * call it registers a Wi-Fi state receiver on the application context and asks for fine location
 * permission and location settings on API 23 and later, then starts the presenter. onDestroyView
 * unregisters the receiver, stops the presenter and disconnects any location client. Wi-Fi turning
 * off while resumed, Wi-Fi found off in onResume, and the Finish button each call finishEnrollment
 * on an EnrollmentPresenterImpl. The paused flag is driven by onPause and onResume, and
 * locationPermissionRequested is cleared by onStop.
 */
package com.samsung.android.knox.enrollment.View;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LoginInfo;
import com.samsung.android.knox.enrollment.Presenter.ActivityPresenter;
import com.samsung.android.knox.enrollment.Presenter.DeploymentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.ProgressPresenter;
import com.samsung.android.knox.enrollment.Presenter.WifiDirectDeployPresenter;
import com.samsung.android.knox.enrollment.R;

/**
 * Deployment screen for a selected profile over Wi-Fi Direct (KME, KC or KG).
 * The deployment itself is driven by DeploymentPresenterImpl; the Finish button
 * stops it and hands control back to the activity presenter.
 */

public class WifiDirectDeployFragment extends Fragment implements WifiDirectDeployPresenter.OnSendFinishedListener, StepListener{
    private static String TAG = "KDA:WiFiDirectDeployFrag";

    private ActivityPresenter enrollmentPresenter;
    /**
     * Null until onCreateView builds it; onResume checks for null, but the focus listener, the
     * Finish button and onDestroyView call it directly.
     */
    private ProgressPresenter deploymentPresenter;
    private String profileId = null;
    private String modelNumber = null;
    private String profileName = null;
    private String deviceProductType = null;
    /**
     * Read from "deploymentPairingType"; Bundle.getInt gives 0 when the key is absent, and the
     * value goes to DeploymentPresenterImpl unchanged.
     */
    private int pairingType;
    private String countryCode = null;
    private String wifiInfo = null;
    /**
     * True from onPause until onResume; while it is set, the Wi-Fi receiver ignores Wi-Fi-off
     * broadcasts.
     */
    private boolean paused = false;
    /**
     * Set once a permission prompt has been issued and cleared in onStop, so each start-stop cycle
     * prompts at most once.
     */
    private boolean locationPermissionRequested = false;
    /**
     * "KME", "KC" or "KG" for serviceType 0, -1 or -2; any other value leaves it empty. It is
     * passed into LoginInfo.
     */
    private String serviceLabel = null;
    /**
     * Created on the first settings check and reused by later ones; onDestroyView disconnects it
     * only if it exists.
     */
    private GoogleApiClient locationClient = null;

    /**
     * Application context set in onCreateView; the receiver is registered and unregistered on it
     * rather than on the activity.
     */
    private Context appContext = null;
    // notifies the presenter when Wi-Fi is being turned off while the fragment is not paused
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // With DISABLED as the default, a broadcast without the extra counts as Wi-Fi
                // being off.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_DISABLED);
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        // Changes that happen while paused are not acted on here; onResume checks
                        // isWifiEnabled to catch them.
                        if(!paused){
                            enrollmentPresenter.finishEnrollment();
                        }
                        break;
                }
            }
        }
    };

    /**
     * The bundle must hold the keys read in onCreateView. When serviceType is neither 0 nor -2,
     * "profileDescription" is dereferenced, so it must be present.
     */
    public static WifiDirectDeployFragment newInstance(Bundle bundle) {
        WifiDirectDeployFragment wifiDirectDeployFragment = new WifiDirectDeployFragment();
        wifiDirectDeployFragment.setArguments(bundle);
        return wifiDirectDeployFragment;
    }

    /**
     * Builds a low-power request with a 5000 ms interval and a 1000 ms fastest interval, then asks
     * the settings client whether current settings satisfy it. Only RESOLUTION_REQUIRED is
     * handled, by launching the system dialog; other failures are dropped.
     */
    private void requestLocationSettings(final Context context) {
        // request user to enable location service; one client is kept and connected for each
        // check, and onDestroyView disconnects it
        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();
        }
        // connect() is asynchronous, and the settings check below goes through the settings client
        // without waiting for it.
        locationClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());
        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows the task's ApiException so its status code can be
                    // switched on; on success it just returns.
                    task.getResult(ApiException.class);
                    // All location settings are satisfied.
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult().
                                resolvable.startResolutionForResult(getActivity(), 1);

                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * On API 23 and later it prompts only when no prompt was issued yet and fine location is not
     * granted, and it also starts a settings check. Either way it then starts the presenter
     * without waiting for the answer. It needs deploymentPresenter to be built first.
     */
    private void requestLocationPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // requesting location permission only once until the fragment is stopped
            if(!locationPermissionRequested){
                if ((androidx.core.content.ContextCompat.checkSelfPermission(
                        getActivity().getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    requestLocationSettings(appContext);
                    locationPermissionRequested = true;
                }
            }
        }
        // Reached on every call, whatever the permission state or the user's answer.
        deploymentPresenter.start();

    }

    /**
     * Like requestLocationPermissions, this asks only while locationPermissionRequested is clear,
     * so a request still pending is not repeated; unlike it, it never starts the presenter. It is
     * called on every resume.
     */
    private void requestLocationPermissionIfNeeded(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationPermissionRequested) {
            if ((androidx.core.content.ContextCompat.checkSelfPermission(
                    getActivity().getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                // Depends on appContext, which onCreateView has set before the first call.
                requestLocationSettings(appContext);
                locationPermissionRequested = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        pairingType = getArguments().getInt("deploymentPairingType");
        countryCode = getArguments().getString("countryCode");
        profileId = getArguments().getString("profileId");
        modelNumber = getArguments().getString("modelNumber");
        profileName = getArguments().getString("profileName");
        final String wifiSsid = getArguments().getString("wifiSsid");
        // A missing key gives 0 here, which selects the KME branch below.
        int serviceType = getArguments().getInt("serviceType");
        wifiInfo = getArguments().getString("wifiInfo");
        deviceProductType = getArguments().getString("deviceProductType");
        // Defaults to "Mobile"; only "Wearable" changes the suffix shown in the profile line.
        if (deviceProductType == null){
            deviceProductType = "Mobile";
        }
        String profileDescription = getArguments().getString("profileDescription");

        String loginId= "";
        // The login id is only read for services other than KME; for KME it stays the empty
        // string.
        if(serviceType != 0){

            loginId = getArguments().getString("loginId");
        }

        serviceLabel = "";
        View rootView = inflater.inflate(R.layout.fragment_wifi_direct_deploy, container,
                false);
        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver
                .OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                Log.d(TAG, "window  FocusChanged : " + hasFocus);
                // Only focus gains reach the presenter; losses are just logged.
                if (hasFocus){
                    deploymentPresenter.onWindowFocusChanged(hasFocus);
                }
            }
        });
        // Stays "KnoxConfigure" with an empty serviceLabel when serviceType is not 0, -1 or -2.
        String fragmentTitle = "KnoxConfigure";
        if(serviceType == 0){

            fragmentTitle = getString(R.string.title_kme);
            serviceLabel = "KME";
        }
        else if (serviceType == -1){

            fragmentTitle = getString(R.string.title_kc);
            serviceLabel = "KC";
        }else if (serviceType == -2){

            fragmentTitle = getString(R.string.title_kg);
            serviceLabel = "KG";
        }
        final TextView tvProfileName = rootView
                .findViewById(R.id.deployfrag_profile_name);
        TextView tvWifiTitle = (TextView)rootView.findViewById(R.id.deployfrag_wifi_title);
        TextView tvWifiName = rootView
                .findViewById(R.id.deployfrag_wifi_name);
        // A null or empty SSID hides both the title and the name rows.
        if(wifiSsid == null || wifiSsid.isEmpty()){
            tvWifiTitle.setVisibility(View.GONE);
            tvWifiName.setVisibility(View.GONE);
        }
        else{
            tvWifiTitle.setVisibility(View.VISIBLE);
            tvWifiName.setVisibility(View.VISIBLE);
        }
        tvProfileName.setText(profileName);
        // Appends the service title, the setup mode and the device product type
        String productType = " | Phone/Tablet";
        // For serviceType -1, description "advanced" and product "Wearable", the text becomes
        // name, newline, KC title + " | Dynamic | Watch". KME adds only the title, and KG adds
        // nothing. An unknown description leaves the mode empty, giving "title | " followed by the
        // product suffix.
        if(serviceType != -2){
            tvProfileName.append(System.getProperty("line.separator"));
            if(serviceType != 0) {
                String modeLabel = "";
                if (profileDescription.equals("basic")){
                    modeLabel = "Setup";
                }else if (profileDescription.equals("advancedEE")){
                    modeLabel = "Dynamic EE";
                }else if (profileDescription.equals("advanced")){
                    modeLabel = "Dynamic";
                }
                tvProfileName.append(fragmentTitle + " | " + modeLabel);

                if (deviceProductType.equals("Wearable")) {
                    productType = " | Watch";
                }
                tvProfileName.append(productType);
            } else {
                tvProfileName.append(fragmentTitle);
            }
        }

        tvWifiName.setText(wifiSsid);
        //This is needed to initialize from the fragment code
        enrollmentPresenter = new EnrollmentPresenterImpl((EnrollmentNavigator)getActivity());
        Button finishDeploymentButton = (Button)rootView.findViewById(R.id.widi_finish_btn);

        finishDeploymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops the deployment before handing control back. The new presenter is built
                // from the activity that hosts the fragment at click time.
                deploymentPresenter.stop();
                enrollmentPresenter = new EnrollmentPresenterImpl((EnrollmentNavigator)getActivity());
                enrollmentPresenter.finishEnrollment();
            }
        });
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Set before the receiver is registered and before the presenter is built, because both
        // use it.
        appContext = getActivity().getApplicationContext();

        // It stays registered until onDestroyView unregisters it, so broadcasts reach it while the
        // view exists.
        appContext.registerReceiver(wifiStateReceiver,filter);

        // Needed so the framework calls onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.show();
            actionBar.setTitle(getString(R.string.wifi_direct_title));
        }

        appContext = getActivity().getApplicationContext();
        LoginInfo.LoginInfoBuilder builder = new LoginInfo.LoginInfoBuilder(profileId);
        LoginInfo loginInfo = builder
                .setValues(modelNumber,countryCode,wifiInfo,loginId,serviceLabel,deviceProductType)
                .build();
        DeploymentPresenterImpl deploymentPresenterImpl = new DeploymentPresenterImpl(appContext,loginInfo,pairingType,this);
        deploymentPresenter = deploymentPresenterImpl;
        // register() comes before start(), which requestLocationPermissions calls next.
        deploymentPresenterImpl.register();
        // check and request permission
        requestLocationPermissions();
        return rootView;
    }

    @Override
    public void onDestroyView() {

        Log.d(TAG, "OnDestroyView");
        super.onDestroyView();
        // unregisterReceiver throws if the receiver is not registered; the error is logged and
        // teardown continues.
        try {
            appContext.unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // Runs after the receiver is removed, so a Wi-Fi change during teardown no longer triggers
        // finishEnrollment.
        deploymentPresenter.stop();
        if (locationClient != null) {
            locationClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        Log.d(TAG, "@onPrepareOptionsMenu");

        // Sets the account item's title to the stored forget-login text, greyed, and makes the
        // about, sign-out and account items visible; other items keep their visibility.
        ContextRepository contextRepositoryImpl = ContextRepositoryImpl.getInstance(getActivity().getApplicationContext());

        SpannableString forgetLogin = new SpannableString(contextRepositoryImpl.getForgetLogin());
        // The span covers the whole string, from 0 to its length.
        forgetLogin.setSpan(new ForegroundColorSpan(Color.GRAY), 0, forgetLogin.length(), 0);
        MenuItem accountItem = menu.findItem(R.id.action_account);
        accountItem.setTitle(forgetLogin);
        for(int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == R.id.action_about ||
                    menuItem.getItemId() == R.id.action_sign_out ||
                    menuItem.getItemId() == R.id.action_account ) {
                menuItem.setVisible(true);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 1 is used by both request methods, so both prompts end up here.
        if (requestCode == 1) {
            // An empty result, as when the prompt is cancelled, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // allowed

            } else {
                // redirect user to the app settings screen when no rationale should be shown
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION );
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again. In that case the app's details page in Settings is opened
                // with an explanatory toast.
                if (! showRationale) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    Toast toast = Toast.makeText(getActivity(), "KDA requires you to allow location permission to use its features.", Toast.LENGTH_SHORT);
                    // Centred horizontally, 550 pixels down from the top.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0 , 550);
                    toast.show();

                }
                // Every denial leaves this screen, whether or not Settings was opened.
                getActivity().onBackPressed();

            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag lets the next start or resume prompt again if permission is still
        // missing.
        locationPermissionRequested = false;
    }

    /**
     * Notifies the presenter if Wi-Fi is off when the fragment resumes and
     * checks the location permission again.
     */
    @Override
    public void onResume() {

        super.onResume();
        paused = false;
        // Re-attaches this fragment as the presenter's view after each pause.
        if(deploymentPresenter != null){
            deploymentPresenter.attachView(this);
        }
        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Finishes enrollment when Wi-Fi is found off at resume, which covers changes the
            // receiver ignored while paused.
            if (!wifiManager.isWifiEnabled()) {
                enrollmentPresenter.finishEnrollment();
            }
        }
        requestLocationPermissionIfNeeded();
    }

    /**
     * Finished sends are not acted on in this fragment.
     */
    @Override
    public void onSendFinished() {

    }

    /**
     * Completed steps are not acted on in this fragment.
     */
    @Override
    public void onStepDone() {

    }
}
