/*
 * Shows a deployment screen for a profile passed in as fragment arguments, and runs a deployment
 * presenter while the view exists. onCreateView reads the arguments, fills the profile and Wi-Fi
 * text, starts an animation and registers a receiver for NFC adapter state. It then builds a
 * LoginInfo and starts the deployment presenter with it. Enrollment ends through the enrollment
 * presenter in three cases: the finish button is pressed, the adapter turns off while the fragment
 * is not paused, or the adapter is found disabled on resume. onDestroyView unregisters the
 * receiver, stops the animation and stops the deployment presenter.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LoginInfo;
import com.samsung.android.knox.enrollment.Presenter.ActivityPresenter;
import com.samsung.android.knox.enrollment.Presenter.DeploymentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.ProgressPresenter;
import com.samsung.android.knox.enrollment.R;

public class NfcDeployFragment extends Fragment {

    private static String TAG = "KDA:NFCDeployFrag";
    /**
     * Set in onCreateView and nulled by the finish button after it is stopped there, so
     * onDestroyView does not stop it a second time.
     */
    private ProgressPresenter deploymentPresenter;
    /**
     * Set in onPause and cleared in onResume. While it is true the receiver ignores the adapter
     * turning off, and onResume checks the adapter again instead.
     */
    private boolean paused = false;
    private ActivityPresenter nfcPresenter;
    private AnimationDrawable animationDrawable;
    /**
     * The application context the receiver is registered on; the same context is used to
     * unregister it.
     */
    private Context appContext;
    /**
     * Only STATE_OFF acts, and only while the fragment is not paused. The turning-off and on
     * states do nothing. Because the default passed to getIntExtra is STATE_OFF, an intent missing
     * the state extra is treated as off.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                return;
            }

            switch (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
                case NfcAdapter.STATE_OFF:
                    if (!paused)
                        nfcPresenter.finishEnrollment();
                    break;
                case NfcAdapter.STATE_TURNING_OFF:
                case NfcAdapter.STATE_ON:
                    break;
            }
        }
    };

    /**
     * The bundle becomes the arguments that onCreateView reads, under the keys used there.
     */
    public static NfcDeployFragment newInstance(Bundle info) {
        NfcDeployFragment fragment = new NfcDeployFragment();
        fragment.setArguments(info);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        String countryCode = getArguments().getString("countryCode");
        String profileId = getArguments().getString("profileId");
        String modelNumber = getArguments().getString("modelNumber");
        String profileName = getArguments().getString("profileName");
        String wifiSSID = getArguments().getString("wifiSsid");
        // Stays empty for service type 0; every other type reads it from the arguments.
        String loginId = "";
        // service type: 0 = KME, -1 = KnoxConfigure, -2 = KG
        int serviceType = getArguments().getInt("serviceType");
        String wifiDetail = getArguments().getString("wifiInfo");
        String productType = getArguments().getString("deviceProductType");
        // A missing product type defaults to "Mobile", which later shows as " | Phone/Tablet".
        String deviceType = (productType != null) ? productType : "Mobile";
        String profileDescription = getArguments().getString("profileDescription");
        String serviceLabel = "";
        String serviceTitle = "KnoxConfigure";
        if (serviceType != 0) {
            loginId = getArguments().getString("loginId");
        }

        View rootView = inflater.inflate(R.layout.fragment_nfc_deploy, container, false);

        // An unknown type keeps "KnoxConfigure" and an empty service label.
        if (serviceType == 0) {
            serviceTitle = getString(R.string.title_kme);
            serviceLabel = "KME";
        } else if (serviceType == -1) {
            serviceTitle = getString(R.string.title_kc);
            serviceLabel = "KC";
        } else if (serviceType == -2) {
            serviceTitle = getString(R.string.title_kg);
            serviceLabel = "KG";
        }

        TextView tvProfileName = (TextView) rootView.findViewById(R.id.deployfrag_profile_name);
        TextView tvWiFiTitle = (TextView) rootView.findViewById(R.id.deployfrag_wifi_title);
        TextView tvWiFiSSID = (TextView) rootView.findViewById(R.id.deployfrag_wifi_name);
        // The Wi-Fi title and name are hidden together when the SSID is null or empty.
        boolean emptySsid = wifiSSID == null || wifiSSID.isEmpty();
        int visibility = emptySsid ? View.GONE : View.VISIBLE;

        tvWiFiTitle.setVisibility(visibility);
        tvWiFiSSID.setVisibility(visibility);

        tvProfileName.setText(profileName);
        // Type -2 shows only the profile name. Type 0 adds its title on a new line. Any other type
        // adds the title, a mode word taken from the description, and the device kind. For
        // example, description "advanced" with product "Wearable" gives the title followed by " |
        // Dynamic | Watch". An unlisted description adds no mode word.
        if (serviceType != -2) {
            tvProfileName.append(System.getProperty("line.separator"));
            if (serviceType == 0)
                tvProfileName.append(serviceTitle);
            else {
                tvProfileName.append(serviceTitle + " | ");
                if (profileDescription.equals("basic"))
                    tvProfileName.append("Setup");
                else if (profileDescription.equals("advancedEE"))
                    tvProfileName.append("Dynamic EE");
                else if (profileDescription.equals("advanced"))
                    tvProfileName.append("Dynamic");

                tvProfileName.append(deviceType.equals("Wearable") ? " | Watch" : " | Phone/Tablet");
            }
        }
        tvWiFiSSID.setText(wifiSSID);

        this.nfcPresenter = new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity());

        Button finishButton = (Button) rootView.findViewById(R.id.nfc_finish_btn);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deploymentPresenter != null) {
                    deploymentPresenter.stop();
                }
                deploymentPresenter = null;
                nfcPresenter.finishEnrollment();
            }
        });

        // Registered on the application context and removed in onDestroyView, so the receiver is
        // active only while this view exists.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        appContext = getActivity().getApplicationContext();
        appContext.registerReceiver(adapterStateReceiver, filter);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.nfc_animation);

        imageView.setBackgroundResource(R.drawable.animation_nfc);

        // The drawable set as the background from the animation resource is cast to
        // AnimationDrawable and started here; onDestroyView stops it.
        animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();

        // Lets onPrepareOptionsMenu show the account, about and sign-out items.
        setHasOptionsMenu(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.show();
            actionBar.setTitle(R.string.title_nfc_deployment);
        }

        // For a service type outside 0, -1 and -2, the service label passed here stays empty.
        LoginInfo.LoginInfoBuilder builder = new LoginInfo.LoginInfoBuilder(profileId);
        LoginInfo info = builder.setValues(modelNumber, countryCode, wifiDetail,
                loginId, serviceLabel, deviceType).build();

        // register is called through the concrete type before start is called through the
        // ProgressPresenter field.
        DeploymentPresenterImpl presenterImpl = new DeploymentPresenterImpl(this.getActivity(), info);
        deploymentPresenter = presenterImpl;
        presenterImpl.register();
        deploymentPresenter.start();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Unregistering throws if the receiver is not registered, so the error is only logged and
        // teardown continues.
        try {
            appContext.unregisterReceiver(adapterStateReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        animationDrawable.stop();

        if (deploymentPresenter != null) {
            deploymentPresenter.stop();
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

        SpannableString str = new SpannableString(ContextRepositoryImpl.getInstance(getActivity().getApplicationContext()).getForgetLogin());
        str.setSpan(new ForegroundColorSpan(Color.GRAY), 0, str.length(), 0);

        MenuItem item = menu.findItem(R.id.action_account);
        item.setTitle(str);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem itm = menu.getItem(i);

            if (itm.getItemId() == R.id.action_about || itm.getItemId() == R.id.action_sign_out
                    || itm.getItemId() == R.id.action_account)
                itm.setVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        NfcManager manager = (NfcManager) appContext.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        if (adapter != null && !adapter.isEnabled()) {
            nfcPresenter.finishEnrollment();
        }
    }
}
