/*
 * Runs a Bluetooth deployment screen. It counts down a deployment window while a deployment
 * presenter runs, and ends enrollment when Bluetooth turns off or the user taps finish.
 * onCreateView reads the deployment arguments, builds the profile text, the notification and a
 * DeploymentPresenterImpl, then calls registerReceivers to start the presenter, the
 * Bluetooth-state and connectivity receivers, and the CountDownTimer. Each tick stores the time
 * left in remainingMillis and redraws the HH:MM:SS views; while paused and online it also mirrors
 * the time into ongoing notification 1. When the time runs out, on finish, or in onDestroyView,
 * unregisterReceivers tears all of this down. The paused flag decides whether a Bluetooth shutdown
 * finishes enrollment and whether the notification is refreshed.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LoginInfo;
import com.samsung.android.knox.enrollment.Presenter.ActivityPresenter;
import com.samsung.android.knox.enrollment.Presenter.DeploymentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.ProgressPresenter;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.Service.NetworkReceiver;
import com.samsung.android.knox.enrollment.auth.BluetoothTimerExpiredEvent;
import com.squareup.otto.Bus;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BleDeployFragment extends Fragment implements StepListener {

    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    /**
     * colon0View is dimmed together with the hour view and colon1View together with the minute
     * view, as each unit drops to zero.
     */
    private TextView colon0View;
    private TextView colon1View;

    private AnimationDrawable animationDrawable;
    private NetworkReceiver networkReceiver;
    /**
     * Set in onPause and cleared in onResume; while true, the notification mirrors the timer and a
     * Bluetooth shutdown does not call finishEnrollment.
     */
    private boolean paused = false;
    private CountDownTimer countdownTimer;
    /**
     * Defaults to 30 minutes but is overwritten in onCreateView from the "deploymentTime"
     * argument; it keeps the time left across timer restarts.
     */
    private long remainingMillis = TimeUnit.SECONDS.toMillis(1800L);
    private Context context;
    private ActivityPresenter blePresenter;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private ProgressPresenter deploymentPresenter;
    /**
     * Stops the deployment when Bluetooth turns off and restarts it when Bluetooth turns back on;
     * the transitional TURNING states are ignored.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        stopCountdown();
                        showToast(R.string.msg_bluetooth_deployment_stopped);
                        deploymentPresenter.stop();
                        // Enrollment is finished only while the screen is in the foreground; when
                        // paused, onResume later sees the adapter is off and finishes it there.
                        if(!paused) {
                            blePresenter.finishEnrollment();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    // A new timer starts from the stored remainingMillis, so the window resumes
                    // where it stopped instead of starting over at full length.
                    case BluetoothAdapter.STATE_ON:
                        deploymentPresenter.start();
                        startCountdown();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    public static BleDeployFragment newInstance(Bundle deploymentInfo) {
        BleDeployFragment fragment = new BleDeployFragment();
        fragment.setArguments(deploymentInfo);
        return fragment;
    }

    private void showToast(int resourceId) {
        Toast.makeText(getActivity(), resourceId, Toast.LENGTH_SHORT).show();
    }
    /**
     * The presenter starts before the receivers are registered, and the countdown starts last, so
     * the first tick runs once everything it touches exists.
     */
    private void registerReceivers() {
        deploymentPresenter.start();
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, stateFilter);

        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, networkFilter);

        startCountdown();
    }
    /**
     * Can run more than once (finish tap, expiry, then onDestroyView); the null checks skip timer
     * and presenter on later calls, and unregistering a receiver twice throws
     * IllegalArgumentException, which is caught and logged here.
     */
    private void unregisterReceivers() {
        notificationManager.cancel(1);
        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if(deploymentPresenter != null) {
            deploymentPresenter.stop();
            // The presenter is stopped, refreshed and then dropped, so later calls such as
            // onResume's attachView skip it.
            deploymentPresenter.refresh();
            deploymentPresenter = null;
        }
        try {
            context.unregisterReceiver(stateReceiver);
            context.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            Log.e("KDA:BLEDeployFrag", e.getMessage());
        }
    }
    /**
     * Splits remainingMillis into fields, e.g. 3,725,400 ms gives 3725 s, h = 1, remainder 125, m
     * = 2, s = 5, shown as 01:02:05.
     */
    private void updateCountdownDisplay() {
        long remainder = (remainingMillis /1000);
        int h = (int) remainder / 3600;
        remainder %= (60 * 60);
        int m = (int) remainder / 60;
        remainder %= 60;
        int s = (int) remainder;

        hourView.setText(String.format(Locale.getDefault(), "%02d", h));
        minuteView.setText(String.format(Locale.getDefault(), "%02d", m));
        secondView.setText(String.format(Locale.getDefault(), "%02d", s));

        // The notification is refreshed only while the fragment is paused and the network is
        // connected; onResume cancels it again.
        if(paused && networkReceiver.isNetworkConnected(context)) {
            notificationBuilder.setContentText(getString(R.string.dialog_BLE_title) + ": " + String.format(Locale.getDefault(), "%02d", h) + ":" + String.format(Locale.getDefault(), "%02d", m) + ":" + String.format(Locale.getDefault(), "%02d", s));
            notificationManager.notify(1, notificationBuilder.build());
        }
        // Below one hour the hour field and first colon are dimmed to half alpha; nothing here
        // restores full alpha.
        if(remainingMillis < (1 * 60 * 60 * 1000)) {
            hourView.setAlpha(0.5f);
            colon0View.setAlpha(0.5f);
        }
        if(remainingMillis < (1 * 60 * 1000)) {
            minuteView.setAlpha(0.5f);
            colon1View.setAlpha(0.5f);
        }
        // Reached on onFinish, which forces remainingMillis to 0; the deployment is torn down and
        // expiry is posted as a BluetoothTimerExpiredEvent.
        if(remainingMillis <= 0) {
            secondView.setAlpha(0.5f);
            showToast(R.string.msg_bluetooth_deployment_stopped);
            unregisterReceivers();
            // Announce the expired deployment window on the app-wide bus
            Bus bus = KnoxDeploymentApp.getInstance().getEventBus();
            bus.register(this);
            bus.post(new BluetoothTimerExpiredEvent());
        }
    }
    /**
     * Each call builds a fresh one-second CountDownTimer from the current remainingMillis and
     * replaces the stored reference.
     */
    void startCountdown() {
        countdownTimer = new CountDownTimer(remainingMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                updateCountdownDisplay();
            }
            public void onFinish() {
                remainingMillis = 0;
                updateCountdownDisplay();
            }
        }.start();
    }
    /**
     * Cancels the timer but leaves remainingMillis as it was, so a later startCountdown continues
     * from the same point.
     */
    void stopCountdown() {
        Log.d("KDA:BLEDeployFrag", "Stopping countdown");
        countdownTimer.cancel();
        notificationManager.cancel(1);
    }
    /**
     * Called through StepListener; the presenter gets this fragment as its view via attachView in
     * onResume.
     */
    @Override
    public void onStepDone() {
        showToast(R.string.msg_bluetooth_deployment_active);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("KDA:BLEDeployFrag", "onCreate");
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        Log.d("KDA:BLEDeployFrag", "onCreateView");
        networkReceiver = new NetworkReceiver();

        String countryCode = getArguments().getString("countryCode");
        String profileId = getArguments().getString("profileId");
        String modelInfo = getArguments().getString("modelNumber");

        String profileName = getArguments().getString("profileName");
        String wifiName = getArguments().getString("wifiSsid");
        int profileType = getArguments().getInt("serviceType");
        String deviceType = getArguments().getString("deviceProductType");
        // A missing product type is treated as "Mobile", which selects the phone/tablet label and
        // the non-watch description below.
        if(deviceType == null) {
            deviceType = "Mobile";
        }
        // The argument is in seconds and is converted to milliseconds, e.g. 1800 becomes
        // 1,800,000.
        remainingMillis = getArguments().getLong("deploymentTime");
        remainingMillis = TimeUnit.SECONDS.toMillis(remainingMillis);

        String wifiInfo = getArguments().getString("wifiInfo");
        String profilePolicy = getArguments().getString("profileDescription");
        String userId = "";
        // The login id is read only for non-zero profile types; type 0 keeps an empty userId.
        if (profileType != 0) {
            userId = getArguments().getString("loginId");
        }
        View view = inflater.inflate(R.layout.fragment_ble_deploy, container, false);

        TextView profileNameText = (TextView) view.findViewById(R.id.deployfrag_profile_name);
        TextView wifiSsidKeyText = (TextView) view.findViewById(R.id.deployfrag_wifi_title);
        TextView wifiSsidText = (TextView) view.findViewById(R.id.deployfrag_wifi_name);
        // The Wi-Fi title and value are both hidden when no SSID is given, and both shown
        // otherwise.
        if(wifiName == null || wifiName.isEmpty()) {
            wifiSsidKeyText.setVisibility(View.GONE);
            wifiSsidText.setVisibility(View.GONE);
        } else {
            wifiSsidKeyText.setVisibility(View.VISIBLE);
            wifiSsidText.setVisibility(View.VISIBLE);
        }
        // The hosting activity must implement EnrollmentNavigator, or this cast throws.
        blePresenter = new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity());
        Button finish = (Button) view.findViewById(R.id.ble_finish_btn);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewArg) {
                // Receivers and the timer are released before leaving, so no tick or broadcast
                // reaches a finished enrollment.
                unregisterReceivers();
                blePresenter.finishEnrollment();
            }
        });

        hourView = (TextView) view.findViewById(R.id.deployfrag_timer_hour);
        minuteView = (TextView) view.findViewById(R.id.deployfrag_timer_min);
        secondView = (TextView) view.findViewById(R.id.deployfrag_timer_sec);

        colon0View = (TextView) view.findViewById(R.id.deployfrag_timer_colon_0);
        colon1View = (TextView) view.findViewById(R.id.deployfrag_timer_colon_1);

        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        final ImageView animationImage = (ImageView) view.findViewById(R.id.ble_animation);
        animationImage.setBackgroundResource(R.drawable.animation_ble);
        animationDrawable = (AnimationDrawable) animationImage.getBackground();
        animationDrawable.start();

        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.show();
            actionBar.setTitle(R.string.title_bluetooth_deployment);
        }

        // Profile type 0 maps to "KME", -1 to "KC" and -2 to "KG"; any other value keeps an empty
        // service name and the default title.
        String serviceName = "";
        String title = "KnoxConfigure";
        if (profileType == 0) {
            serviceName = "KME";
            title = getString(R.string.title_kme);
        } else if (profileType == -1) {
            serviceName = "KC";
            title = getString(R.string.title_kc);
        } else if (profileType == -2) {
            serviceName = "KG";
            title = getString(R.string.title_kg);
        }

        profileNameText.setText(profileName);
        // Type -2 shows only the name; type 0 adds a line with the title; other types add a line
        // like "title | Dynamic | Watch".
        if (profileType != -2) {
            profileNameText.append(System.getProperty("line.separator"));
            if (profileType == 0) {
                profileNameText.append(title);
            } else {
                profileNameText.append(title + " | ");
                // Only "basic", "advancedEE" and "advanced" add a policy label; any other value
                // adds nothing between the separators.
                if( profilePolicy.equals("basic")) {
                    profileNameText.append("Setup");
                } else if (profilePolicy.equals("advancedEE")){
                    profileNameText.append("Dynamic EE");
                } else if(profilePolicy.equals("advanced")) {
                    profileNameText.append("Dynamic");
                }

                if(deviceType.equals("Wearable")) {
                    profileNameText.append(" | Watch");
                } else {
                    profileNameText.append(" | Phone/Tablet");
                }
            }
        }

        wifiSsidText.setText(wifiName);
        // The application context is used to register and unregister the receivers, so both sides
        // use the same context and it outlives the activity.
        context = getActivity().getApplicationContext();
        LoginInfo loginInfo = new LoginInfo.LoginInfoBuilder(profileId)
                .setValues(modelInfo, countryCode, wifiInfo, userId, serviceName, deviceType)
                .build();
        DeploymentPresenterImpl presenter = new DeploymentPresenterImpl(context, loginInfo, ContextRepositoryImpl.getInstance(context));
        deploymentPresenter = presenter;

        // The presenter is registered here but only started later in registerReceivers.
        presenter.register();

        String description;
        // Watch deployments get the plural text with a count of 5; otherwise the description shows
        // a web address chosen by profile type -2, -1 or any other value.
        if(profileType != -2 && deviceType.equals("Wearable")) {
            description = getResources().getQuantityString(R.plurals.ble_for_watch, 5, 5);
        } else if(profileType == -2) {
            description = String.format(getString(R.string.ble_description), "https://guard.samsungknox.com");
        } else {
            if(profileType == -1){
                description = String.format(getString(R.string.ble_description), "https://configure.samsungknox.com");
            } else {
                description = String.format(getString(R.string.ble_description), "https://me.samsungknox.com");
            }
        }
        TextView messageView = (TextView) view.findViewById(R.id.ble_introduction);
        messageView.setText(description);

        // Only configured here; the notification is posted from updateCountdownDisplay and
        // cancelled by id 1 in onResume, stopCountdown and unregisterReceivers.
        notificationBuilder = new Notification.Builder(getActivity())
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getResources().getString(R.string.title_bluetooth_deployment))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH);

        // Tapping the notification opens StartActivity.
        Intent intent = new Intent(context, StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notificationBuilder.setGroup("KDA_NOTIFICATION_GROUP")
                .setSortKey("2")
                .setContentIntent(pendingIntent);

        // From Android O, notifications need a channel, so the low-importance, badge-free "KDA"
        // channel is created and assigned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("KDA", channelName, importance);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId("KDA");
        }
        // Runs last because the timer's first tick uses the views, the notification builder and
        // the presenter set up above.
        registerReceivers();

        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("KDA:BLEDeployFrag", "OnDestroyView");
        unregisterReceivers();

        animationDrawable.stop();
    }
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d("KDA:BLEDeployFrag", "@onPrepareOptionsMenu");

        SpannableString forgetLogin = new SpannableString(ContextRepositoryImpl.getInstance(getActivity().getApplicationContext()).getForgetLogin());
        forgetLogin.setSpan(new ForegroundColorSpan(Color.GRAY), 0, forgetLogin.length(), 0);
        MenuItem accountItem = menu.findItem(R.id.action_account);
        accountItem.setTitle(forgetLogin);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_about || item.getItemId() == R.id.action_sign_out || item.getItemId() == R.id.action_account) {
                item.setVisible(true);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(deploymentPresenter != null) {
            deploymentPresenter.attachView(this);
        }
        notificationManager.cancel(1);
        paused = false;
        Log.d("KDA:BLEDeployFrag", "OnResume");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            blePresenter.finishEnrollment();

        }
    }
}
