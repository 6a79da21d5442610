/*
 * Shows the home screen for setting up a Knox deployment: a list of rows for the service or
 * profile, the deployment method and the Wi-Fi network, a start button, and a welcome card.
 * onCreateView loads every stored choice from a DeviceStateFacadeImpl into fields. It clears
 * stored profile or Wi-Fi ids that no longer resolve, then builds the list, and the inner adapter
 * draws each row from those fields. Tapping a row asks an EnrollmentPresenterImpl to open the
 * matching selection screen. Tapping start checks the radio for the chosen method, prompts the
 * user to turn it on if needed, then packs the fields into a Bundle for the presenter. The hosting
 * activity must be an AppCompatActivity that also implements EnrollmentNavigator, since both casts
 * are made unchecked.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Model.WifiRepoDb;
import com.samsung.android.knox.enrollment.Presenter.ActivityPresenter;
import com.samsung.android.knox.enrollment.Presenter.DeviceStateFacade;
import com.samsung.android.knox.enrollment.Presenter.DeviceStateFacadeImpl;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.R;

import java.util.ArrayList;

/**
 * The fragment is its own list item-click listener; onCreateView registers it on the ListView, so
 * onItemClick receives taps by row position.
 */
public class KnoxDeployFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult treats all three alike, so only
     * their being distinct from other codes matters.
     */
    private static final int ENABLE_BT_REQUEST = 3;
    private static final int CONNECT_WIFI_REQUEST = 4;
    private static final int GO_BACK_FROM_SETTINGS = 5;
    private String profileId;
    private String kgProfileId = "";
    /**
     * Loaded only when profileId names a profile other than Knox Guard and the lookup succeeds;
     * the service row and startDeployment read it only on that path.
     */
    private MdmProfile profile;
    private long deploymentTime;
    /**
     * 0 and 1 select the manual and automatic pairing texts in getPairingText; any other value
     * falls back to manual.
     */
    private int pairingType;
    /**
     * Method codes as used here: -1 NFC, -2 Bluetooth, -3 Wi-Fi Direct; 0 disables the start
     * button, and 0 or any unlisted value shows the select-type prompt.
     */
    private int deploymentType;
    private String wifiInfo;
    private String wifiSsid;
    private String countryCode;
    private String loginId;
    private String services = "";
    /**
     * At most one of these three flags gets set, by the services check in onCreateView; each needs
     * its own marker present and the other two absent.
     */
    private boolean kmeOnly = false;
    private boolean kcOnly = false;
    private boolean kgOnly = false;
    /**
     * Holds the most recently shown Wi-Fi or NFC prompt so onDestroyView can dismiss it; each new
     * prompt overwrites the reference.
     */
    private AlertDialog dialog = null;
    /**
     * Rebuilt on each onCreateView; it is both where the fields are loaded from and where cleared
     * ids and the card dismissal are written back.
     */
    private DeviceStateFacade deviceState;

    private Button startButton;
    private RelativeLayout welcomeCard;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of this fragment.
     */
    public static KnoxDeployFragment newInstance(Bundle bundle) {
        // The bundle is attached as the fragment's arguments, so the framework can hand it back
        // when it recreates the fragment.
        KnoxDeployFragment fragment = new KnoxDeployFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void startDeployment() {
        Log.d("KDA:KnoxDeployFrag", "@startDeployment");

        // A fresh presenter for each call, bound to the hosting activity through the
        // EnrollmentNavigator cast.
        ActivityPresenter presenter = new EnrollmentPresenterImpl(
                ((EnrollmentNavigator) getActivity()));

        Bundle b = new Bundle();
        b.putString("countryCode", countryCode);
        b.putLong("deploymentTime", deploymentTime);
        b.putInt("deploymentPairingType", pairingType);

        // The Knox Guard branch runs when the selected id is the Knox Guard title or the services
        // hold only the AF marker, and it never reads profile, which stays null without a regular
        // profile. Example: services "AF" with an empty profileId still sends kgProfileId with
        // service type -2.
        if (profileId.equals(getString(R.string.title_kg)) || kgOnly == true) {
            b.putString("profileId", kgProfileId);
            b.putInt("serviceType", -2);
            b.putString("profileName", "Knox Guard");
            b.putString("wifiInfo", "");
            b.putString("loginId", loginId);
        } else {
            b.putString("profileId", profileId);
            b.putInt("serviceType", profile.getServiceType());
            b.putString("modelNumber", profile.getModelNumber());
            b.putString("profileName", profile.getProfileName());
            b.putString("profileDescription", profile.getProfileDescription());
            b.putString("wifiInfo", wifiInfo);
            b.putString("wifiSsid",wifiSsid);
            b.putString("loginId", loginId);
            b.putString("deviceProductType", profile.getDeviceProductType());
        }

        // deploymentType is passed as the screen selector, so the screen that follows matches the
        // chosen method.
        presenter.showScreen(deploymentType, b);
    }

    private void showWifiDialog() {

        // The built dialog is kept in the dialog field; cancel only dismisses it, while the
        // settings button opens the system Wi-Fi settings for a result.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);

        builder.setMessage(R.string.dialog_enable_wifi_message)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // Launching for a result brings control back to onActivityResult, which
                        // resumes the deployment once the radio checks as on.
                        startActivityForResult(intent, CONNECT_WIFI_REQUEST);
                        dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    private void showNfcDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);

        builder.setMessage(R.string.dialog_enable_nfc_message);

        // Add the buttons
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                // The NFC settings screen reuses the Wi-Fi request code; onActivityResult checks
                // the radio for the current deploymentType, not for the code, so NFC is still the
                // radio rechecked.
                startActivityForResult(intent, CONNECT_WIFI_REQUEST);
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        dialog = builder.create();
        dialog.show();
    }

    public void disableStart() {
        Log.d("KDA:KnoxDeployFrag", "disableStart()");
        // Both clickability and a 20% alpha are changed; nothing in this class restores either, so
        // enabling again would need both undone.
        startButton.setClickable(false);
        startButton.setAlpha((float) .2);
    }

    public String getDurationText() {
        String text;

        // The branches pair values with texts as seconds: 1800 / 60 = 30 gives the 30-minute text,
        // 10800 / 3600 = 3 gives three hours; any unlisted value, 0 included, falls back to the
        // 30-minute text.
        if(deploymentTime == 1800)
        {
            text = this.getResources().getString(R.string.duration_30mins);
        }
        else if(deploymentTime == 3600)
        {
            text = this.getResources().getString(R.string.duration_1hr);
        }
        else if(deploymentTime == 10800)
        {
            text = this.getResources().getString(R.string.duration_3hrs);
        }
        else if(deploymentTime == 18000)
        {
            text = this.getResources().getString(R.string.duration_5hrs);
        }
        else if(deploymentTime == 28800)
        {
            text = this.getResources().getString(R.string.duration_8hrs);
        }
        else
        {
            text = this.getResources().getString(R.string.duration_30mins);
        }

        return text;
    }

    public String getPairingText() {
        String text;
        if(pairingType == 0)
        {
            text = this.getResources().getString(R.string.wifi_direct_manual_pairing);
        }
        else if(pairingType == 1)
        {
            text = this.getResources().getString(R.string.wifi_direct_automatic_pairing);
        }
        else
        {
            // Any code other than 0 or 1, for example -1, is shown as manual pairing.
            text = this.getResources().getString(R.string.wifi_direct_manual_pairing);
        }

        return text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // All three request codes resume the deployment the same way: on RESULT_OK, or with the
            // radio now on, since the settings screens answer RESULT_CANCELED. Otherwise the
            // screen stays as it was.
            case CONNECT_WIFI_REQUEST:
            case ENABLE_BT_REQUEST:
            case GO_BACK_FROM_SETTINGS:
                if(resultCode == Activity.RESULT_OK || deviceState.isRadioEnabled(deploymentType)) {
                    startDeployment();
                }
                break;
            default:
                Log.d("KDA:KnoxDeployFrag", "Do nothing");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("KDA:KnoxDeployFrag", "onCreateView");

        // The repositories are built from the application context, while the facade itself
        // receives the activity.
        Context context = getActivity().getApplicationContext();

        deviceState = new DeviceStateFacadeImpl(
                getActivity(),
                ContextRepositoryImpl.getInstance(context),
                MdmProfileRepoDb.getInstance(context),
                WifiRepoDb.getInstance(context));

        // All of these are reloaded from storage on every view creation, so choices made on the
        // selection screens appear when this view is built again.
        profileId = deviceState.getProfileId();
        kgProfileId = deviceState.getKgProfileId();

        services = deviceState.getServices();
        // Markers are matched as substrings: "KME" alone sets kmeOnly and stores the KME title as
        // service type, "KC" alone sets kcOnly, "AF" alone sets kgOnly. A mix such as "KC, KME"
        // sets none, and the service row then opens the full service picker.
        if (!services.isEmpty()) {
            Log.d("KDA:KnoxDeployFrag", "mServices : " + services);
            if (services.contains("KME") && !services.contains("KC") &&
                    !services.contains("AF")) {
                kmeOnly = true;
                deviceState.setServiceType(getString(R.string.title_kme));
            }
            if (!services.contains("KME") && services.contains("KC") &&
                     !services.contains("AF")) {
                kcOnly = true;
                deviceState.setServiceType(getString(R.string.title_kc));
            }
            if (!services.contains("KME") && !services.contains("KC") &&
                    services.contains("AF")) {
                kgOnly = true;
            }
            Log.d("KDA:KnoxDeployFrag","@ KMEonly : " + kmeOnly + ", KConly : " + kcOnly + ", KGonly : " + kgOnly);
        }
        else {
            // No services stored: offer both KC and KME
            services = "KC, KME";
        }
        // A stored id with no matching profile in the database is cleared both in storage and
        // here, so the service row falls back to its prompt and start is disabled rather than
        // reading a null profile.
        if (!TextUtils.isEmpty(profileId) && !profileId.equals(getString(R.string.title_kg))) {
            profile = deviceState.findProfile(profileId);
            if (profile == null) {
                Log.d("KDA:KnoxDeployFrag", "Could not find profile in DB, clearing selected profile");
                deviceState.clearProfileId();
                profileId = "";
            }
        }
        deploymentType = deviceState.getDeployType();
        deploymentTime = deviceState.getDeployTime();
        pairingType = deviceState.getDeployPairingType();
        countryCode = deviceState.getCountryCode();
        loginId = deviceState.getAccountName();
        wifiSsid = deviceState.getWifiSsid();
        // The same cleanup for Wi-Fi: an SSID with no stored configuration is cleared, so the
        // Wi-Fi row shows its select prompt again.
        if (!TextUtils.isEmpty(wifiSsid)) {
            wifiInfo = deviceState.getWifiConfigString(wifiSsid);
            if (wifiInfo == null) {
                Log.d("KDA:KnoxDeployFrag", "Could not find wifi in DB, clearing selected wifi");
                deviceState.clearWifiSsid();
                wifiSsid = "";
            }
        }

        View view = inflater.inflate(R.layout.fragment_knoxdeployment, container, false);

        DeploymentAdapter adapter = new DeploymentAdapter(getActivity());

        ListView listView = (ListView) view.findViewById(R.id.Deployment_ListView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        //Set Divider Height to 0 to remove the divider in ListView
        listView.setDividerHeight(0);

        // Row order fixes the positions onItemClick relies on: 0 service, 1 deployment type, 2
        // Wi-Fi. The Wi-Fi row is left out only for Knox Guard alone, so position 2 never occurs
        // then.
        adapter.addItem(DeploymentAdapter.SERVICE_VIEW_TYPE);
        adapter.addItem(DeploymentAdapter.DEPLOYMENT_VIEW_TYPE);
        if(kgOnly != true) {
            adapter.addItem(DeploymentAdapter.WIFI_VIEW_TYPE);
        }

        startButton = (Button) view.findViewById(R.id.btn_start);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With the radio off, the prompt depends on the method: Bluetooth uses the system
                // enable request directly, while Wi-Fi Direct and NFC show a dialog that opens
                // settings. Other types, such as 0, do nothing. Each prompt comes back through
                // onActivityResult, which starts the deployment if the radio is then on.
                if (deviceState.isRadioEnabled(deploymentType)) {
                    startDeployment();
                } else if(deploymentType == -2) {

                    //Enable bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST);

                } else if(deploymentType == -3) {
                    showWifiDialog();
                } else if(deploymentType == -1) {
                    showNfcDialog();
                }
            }
        });

        welcomeCard = (RelativeLayout) view.findViewById(R.id.layout_welcomecard);
        TextView bodyText = (TextView) view.findViewById(R.id.txt_welcomecard_body);
        // The welcome text is replaced only when a Knox Guard profile id exists, with one text per
        // service mix; otherwise the layout's own text stays.
        if (!kgProfileId.equals("")) {
            if (kgOnly == true)
                bodyText.setText(R.string.welcomecard_body_kg);
            else if (kmeOnly || kcOnly)
                bodyText.setText(R.string.welcomecard_body);
            else
                bodyText.setText(R.string.welcomecard_body_kg_kc);
        }

        Button btnConfirm = (Button) view.findViewById(R.id.btn_welcomecard_comfirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the card dismissed keeps the welcome card hidden on later visits,
                // through the isDismissCardView check below.
                welcomeCard.setVisibility(View.GONE);
                deviceState.setDismissCardView(true);
            }
        });

        // Visibility is only ever set to VISIBLE here, so once the card has been dismissed it
        // keeps whatever visibility the layout gives it.
        if (!deviceState.isDismissCardView()) {
            welcomeCard.setVisibility(View.VISIBLE);
        }

        // Required for the framework to call onPrepareOptionsMenu on this fragment.
        setHasOptionsMenu(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Up navigation is switched off on this home screen; onDestroyView switches it back on
            // when the view goes away.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(getResources().getString(R.string.homepage_title));
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.show();
        }

        // The status bar tint is applied only on Android M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.white_two));
        }

        return view;
    }

    /**
     * Rows are drawn from the fragment's fields rather than from per-item data: each AdapterItem
     * carries only its view type, and getView reads profileId, profile, deploymentType and
     * wifiSsid from the enclosing fragment when binding.
     */
    private class DeploymentAdapter extends BaseAdapter {
        private class AdapterItem {
            private int viewType;

            AdapterItem(int type) {
                viewType = type;
            }
        }

        private LayoutInflater inflater = null;

        /** Currently defined view types for list view items */
        static final int SERVICE_VIEW_TYPE = 0;
        static final int DEPLOYMENT_VIEW_TYPE = 1;
        /**
         * The wifi row inflates the same layout as the deployment row but has its own type, so a
         * recycled view always carries the holder class that the cast in getView expects.
         */
        static final int WIFI_VIEW_TYPE = 2;

        private ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();

        DeploymentAdapter(Context context) {

            // The inflater comes from the system service of the activity passed in.
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addItem(int type) {
            this.items.add(new AdapterItem(type));
            // Notifying lets a list that is already attached pick up the new row.
            this.notifyDataSetChanged();
        }
        /**
         * How many item types in the Adapter
         */
        @Override
        public int getViewTypeCount() {
            // Must equal the number of view-type constants, since ListView keeps one recycling
            // pool per type and getItemViewType has to return values from 0 to this count minus
            // one.
            return 3;
        }

        /**
         * @return Number of items in list
         */
        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * @return item at position in the list
         */
        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        /**
         * @return item id at given position
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         *
         * @param position of item in list
         * @return one of the defined view types at the top of the class
         */
        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).viewType;
        }

        /**
         *
         * @param position of item in list
         * @return the view, inflated with proper layout and initialized,
         * that corresponds to the item  at the given list position
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int view_type = this.getItemViewType(position);
            ServiceViewHolder serviceHolder = null;
            DeploymentViewHolder deploymentHolder = null;
            WifiViewHolder wifiHolder = null;
            View view = convertView;

            // A new view gets its holder stored as the tag; a recycled view hands it back, and
            // because each type has its own holder class, the cast matches the type being bound.
            if (view == null) {
                switch (view_type) {
                    case SERVICE_VIEW_TYPE:

                        view = inflater.inflate(R.layout.service_list_item, parent, false);

                        serviceHolder = new ServiceViewHolder();
                        serviceHolder.titleView = (TextView) view.findViewById(R.id.tv_name_servicefrag) ;
                        serviceHolder.descriptionView = (TextView) view.findViewById(R.id.tv_description_servicefrag);

                        view.setTag(serviceHolder);

                        // For Knox Guard alone the row gets no click sound or clickability;
                        // onItemClick also returns early for position 0 in that case.
                        if (kgOnly == true) {
                            Log.d("KDA:KnoxDeployFrag", "@ KGSERVICE_ONLY");
                            view.setClickable(false);
                            view.setSoundEffectsEnabled(false);
                        }

                        break;

                    case DEPLOYMENT_VIEW_TYPE:

                        view = inflater.inflate(R.layout.deployment_list_item, parent, false);

                        deploymentHolder = new DeploymentViewHolder();
                        deploymentHolder.titleView = (TextView) view.findViewById(R.id.tv_name_deploymentfrag) ;
                        deploymentHolder.descriptionView = (TextView) view.findViewById(R.id.tv_description_deploymentfrag);

                        view.setTag(deploymentHolder);

                        break;

                    case WIFI_VIEW_TYPE:

                        view = inflater.inflate(R.layout.deployment_list_item, parent, false);

                        wifiHolder = new WifiViewHolder();
                        wifiHolder.titleView = (TextView) view.findViewById(R.id.tv_name_deploymentfrag) ;
                        wifiHolder.descriptionView = (TextView) view.findViewById(R.id.tv_description_deploymentfrag);

                        view.setTag(wifiHolder);

                        break;
                }
            } else {
                switch (view_type) {
                    case SERVICE_VIEW_TYPE:
                        serviceHolder = (ServiceViewHolder) view.getTag();
                        break;

                    case DEPLOYMENT_VIEW_TYPE:
                        deploymentHolder = (DeploymentViewHolder) view.getTag();
                        break;

                    case WIFI_VIEW_TYPE:
                        wifiHolder = (WifiViewHolder) view.getTag();
                        break;
                }
            }
            String temp = "";

            switch (view_type) {

                case SERVICE_VIEW_TYPE:
                    // The title is reset on every bind because the profile-prompt case below
                    // overwrites it, and a recycled view would otherwise keep that text.
                    serviceHolder.titleView.setText(R.string.service);
                    // Nothing selected shows the Knox Guard title, a profile prompt for a single
                    // service, or a services prompt; the Knox Guard id shows its title; any other
                    // id shows the profile name with the typeText line beneath it.
                    if (profileId.equals("")) {
                        if (kgOnly == true) {
                            serviceHolder.descriptionView.setText(getString(R.string.title_kg));
                        } else if (kmeOnly || kcOnly){
                            serviceHolder.titleView.setText(getString(R.string.profile));
                            serviceHolder.descriptionView.setText(R.string.msg_select_profile);
                        } else {
                            serviceHolder.descriptionView.setText(R.string.msg_select_services);
                        }
                    } else if (profileId.equals(getString(R.string.title_kg))) {
                        serviceHolder.descriptionView.setText(R.string.title_kg);
                    } else {
                        temp = typeText(getActivity(), profile);

                        serviceHolder.descriptionView.setText(profile.getProfileName());
                        serviceHolder.descriptionView.append(System.getProperty("line.separator"));
                        serviceHolder.descriptionView.append(temp);
                    }
                    break;
                case DEPLOYMENT_VIEW_TYPE:
                    deploymentHolder.titleView.setText(R.string.title_deployment_type);
                    if(deploymentType == -1)
                    {
                        deploymentHolder.descriptionView.setText(R.string.msg_nfc);
                    }
                    else if(deploymentType == -2)
                    {
                        String duration = getDurationText();
                        // The duration text is substituted into the msg_bluetooth_duration format
                        // string.
                        deploymentHolder.descriptionView.setText(String.format(getResources().getString(R.string.msg_bluetooth_duration), duration));
                    }
                    else if(deploymentType == -3)
                    {
                        // Example: pairingType 1 gives the Wi-Fi Direct title, a comma, then the
                        // automatic pairing text.
                        temp = getResources().getString(R.string.wifi_direct_title);
                        String pairing = getPairingText();
                        temp = temp + ", " + pairing;
                        deploymentHolder.descriptionView.setText(temp);
                    } else {
                        deploymentHolder.descriptionView.setText(R.string.msg_select_deployment_type);
                    }
                    break;
                case WIFI_VIEW_TYPE:
                    wifiHolder.titleView.setText(R.string.title_select_wifi);
                    if (wifiSsid.equals("")) {
                        temp = getString(R.string.msg_select_wifi) + " " + getString(R.string.msg_select_wifi_additional_details);
                        wifiHolder.descriptionView.setText(temp);
                    } else {
                        wifiHolder.descriptionView.setText(wifiSsid);
                    }
                    break;
            }

             // && binds tighter than ||, so start is disabled when no method is chosen (type 0),
             // when no profile is chosen outside Knox Guard alone, or when neither a profile id
             // nor a Knox Guard id exists. Example: kgOnly with an empty profileId, a set
             // kgProfileId and type -2 keeps start enabled. The check runs on every row bind.
             if (deploymentType == 0 ||
                     TextUtils.isEmpty(profileId) && kgOnly != true ||
                     profileId.isEmpty() && kgProfileId.isEmpty()) {
                 disableStart();
             }

            return view;
        }

        class ServiceViewHolder {
            TextView titleView;
            TextView descriptionView;
        }

        class DeploymentViewHolder {
            TextView titleView;
            TextView descriptionView;
        }

        class WifiViewHolder {
            TextView titleView;
            TextView descriptionView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("KDA:KnoxDeployFrag","OnDestroyView");
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Dismissing the stored prompt keeps it from outliving the view it was shown over.
        if(dialog != null) {
            dialog.dismiss();
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The type line of a profile, as the service row and the profile lists show it.
     */
    public static String typeText(Context context, MdmProfile profile) {
        String temp;
        // Any service type other than 0 and -1 keeps the plain KnoxConfigure text. Example: type
        // -1, description "advanced", product "Wearable" gives the KC title then " | Dynamic |
        // Watch"; a non-wearable "basic" profile ends in "Setup | ", trailing separator included.
        temp = "KnoxConfigure";
        if (profile.getServiceType() == 0) {
            temp = context.getString(R.string.title_kme);
        } else if (profile.getServiceType() == -1) {
            temp = context.getString(R.string.title_kc) + " | ";
            if (profile.getProfileDescription().equals("basic")) {
                temp = temp + "Setup" + " | ";
            }
            else if (profile.getProfileDescription().equals("advancedEE")) {
                temp = temp + "Dynamic EE" + " | ";
            }
            else if (profile.getProfileDescription().equals("advanced")) {
                temp = temp + "Dynamic" + " | ";
            }
            if (profile.getDeviceProductType().equals("Wearable")) {
                temp = temp + "Watch";
            }
        }
        return temp;
    }

    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        ActivityPresenter presenter = new EnrollmentPresenterImpl(
                ((EnrollmentNavigator) getActivity()));

        // Positions follow the order rows were added in onCreateView. For Knox Guard alone the
        // service row does nothing, a single service opens the profile list directly, and
        // otherwise the service picker gets the services string and the Knox Guard id.
        if(position == 0) {
            if(kgOnly == true) {
                return;
            } else if (kcOnly || kmeOnly) {
                presenter.showServiceProfileSelection();
            } else {
                presenter.showServiceSelection(services, kgProfileId);
            }
        } else if(position == 1) {
            presenter.showDeploymentTypeSelection();
        } else if(position == 2) {
            presenter.showWifiSelection();
        }
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Log.d("KDA:KnoxDeployFrag","@onPrepareOptionsMenu");

        //Set Device Account Name
        SpannableString accountName = new SpannableString(loginId);
        // The gray span covers the whole account name, from 0 to its length, and the styled text
        // becomes the account item's title.
        ForegroundColorSpan fcsGray = new ForegroundColorSpan(Color.GRAY);
        accountName.setSpan(fcsGray, 0, accountName.length(), 0);
        menu.findItem(R.id.action_account).setTitle(accountName);

        //Show the about, sign-out and account menu items
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // These three items are only ever set visible here; other items, and any item already
            // visible, are left as they are.
            if(item.getItemId() == R.id.action_about ||
                    item.getItemId() == R.id.action_sign_out ||
                    item.getItemId() == R.id.action_account) {
                item.setVisible(true);
            }
        }
    }
}
