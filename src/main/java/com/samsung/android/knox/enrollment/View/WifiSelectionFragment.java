/*
 * Lets the user pick the Wi‑Fi network that finishes enrollment, from a list that mixes section
 * headers, action rows and WifiConfig entries. refreshWifiList reloads the saved configurations
 * from the presenter. With Wi‑Fi off or no fine-location permission it builds an offline list at
 * once; otherwise it starts a scan, and scanReceiver rebuilds the list of saved plus newly seen
 * networks when the results broadcast arrives. The static networkListLoaded flag and the
 * refreshing flag are shared by the refresh paths, the click handler and the touch handler, so a
 * caller that wants a rebuild must reset networkListLoaded first. Tapping a row opens a dialog
 * that adds, selects or forgets a network through WifiPresenter and then ends enrollment through
 * an ActivityPresenter, while the lifecycle callbacks request location permission, refresh on
 * resume, and dismiss dialogs and unregister the receiver.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.LocationRequest;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.WifiConfig;
import com.samsung.android.knox.enrollment.Model.WifiRepoDb;
import com.samsung.android.knox.enrollment.Presenter.ActivityPresenter;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.WifiPresenter;
import com.samsung.android.knox.enrollment.Presenter.WifiPresenterImpl;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.Utils.WifiListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class WifiSelectionFragment extends Fragment implements View.OnTouchListener, ItemClickHost, ItemClickHost.ItemClickListener
{

    /**
     * Section title row in listItems; it carries only text and is an inner class, so each instance
     * keeps a reference to the enclosing fragment.
     */
    public class HeaderItem extends WifiListItem
    {
        private String title;

        public HeaderItem(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return this.title;
        }
    }

    /**
     * Tappable action row; onItemClick tells actions apart only by comparing the title with
     * resource strings, so the title text is what decides what a tap does.
     */
    public class ActionItem extends WifiListItem
    {
        private String title;

        public ActionItem(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return this.title;
        }
    }

    /**
     * Static, so it is shared by every instance of this fragment; it becomes true only after the
     * offline list is built, and while it is true refreshWifiList returns at once. Callers that
     * need a fresh list set it false first.
     */
    private static boolean networkListLoaded;
    /**
     * Re-fetched in onCreateView and in the scan branch of refreshWifiList; onResume and the
     * refresh listener read it, so it must be set before they run.
     */
    WifiManager wifiManager;
    /**
     * Spinner position in the add-network dialog, passed unchanged as the security code, so the
     * choice order None, WEP, WPA must stay aligned with codes 0, 1, 2.
     */
    private int selectedSecurityType = 0;
    private WifiListAdapter listAdapter;
    private Context appContext;
    private WifiPresenter networkPresenter;
    /**
     * Rows shown by the RecyclerView: HeaderItem, ActionItem and WifiConfig objects, which
     * compiles only because WifiConfig is a WifiListItem. The same list is cleared and refilled in
     * place, and each refill ends with notifyDataSetChanged.
     */
    private List<WifiListItem> listItems = new ArrayList<>();
    private Spinner securitySpinner;
    private List<WifiConfig> availableNetworks = new ArrayList<>();
    /**
     * Replaced by the presenter's list on each refreshWifiList call; used to build the saved
     * section, to filter scan results and to detect duplicate SSIDs in the add-network dialog.
     */
    private List<WifiConfig> savedNetworks = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Running sum of vertical scroll deltas; zero means the list sits at its top, the only
     * position where the scroll listener enables swipe-to-refresh.
     */
    private int scrollOffset = 0;
    /**
     * True from the start of a refresh until the list is rebuilt; while it is true, row taps are
     * ignored and the root view consumes touches.
     */
    private boolean refreshing = false;
    /**
     * Holds the one dialog currently open so onPause can dismiss it; some close paths also set it
     * to null.
     */
    private Dialog dialog;
    private SecurityTypeAdapter securityAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;

    public WifiSelectionFragment()
    {

    }

    public static WifiSelectionFragment newInstance()
    {
        return new WifiSelectionFragment();
    }

    /**
     * Spinner adapter that paints the row at selectedPosition in the accent colour; -1 means
     * nothing is highlighted yet. It casts each drop-down view to TextView, so the row layout
     * passed in must be a TextView.
     */
    private class SecurityTypeAdapter extends ArrayAdapter<CharSequence>
    {
        private int selectedPosition = -1;

        SecurityTypeAdapter(Context context, int resource, CharSequence[] objects)
        {
            super(context, resource, objects);
        }

        void setSelectedPosition(int pos)
        {
            selectedPosition = pos;
            // Redraws the rows so the highlight moves to the new position.
            notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // The base class inflates or reuses the row and binds its text; the code below only
            // recolours it and clears any compound drawables.
            View view = super.getDropDownView(position, convertView, parent);
            if(position == selectedPosition)
            {
                ((TextView)view).setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.ocean_blue));
            }
            else
            {
                // Rows are reused, so a row highlighted before gets the layout's black back.
                ((TextView)view).setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.black));
            }

            ((TextView)view).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            // Return the modified view
            return view;
        }
    }

    /**
     * Shows a short toast for one of three outcomes chosen by status: 0 when the SSID is already
     * saved, 1 after a network is added or selected, 2 after one is forgotten; choice fills the
     * string's format slot. Any other status leaves msg empty.
     */
    private void showStatusToast(int status, String choice)
    {
        // getString and getActivity need the fragment attached, and the forget path calls this
        // from a delayed runnable that may run after the fragment has left.
        if(isAdded())
        {
            String msg = "";
            switch (status)
            {
                case 0:
                    msg = String.format(getString(R.string.msg_already_added_wifi), choice);
                    break;
                case 1:
                    msg = String.format(getString(R.string.msg_selected_deployment), choice);
                    break;
                case 2:
                    msg = String.format(getString(R.string.msg_removed_wifi), choice);
                    break;
            }
            Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);

            // Horizontally centred with a y offset of 550 pixels, the same placement as the
            // permission toast.
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
            toast.show();
        }
    }

    /**
     * Asks the location settings client whether the device settings satisfy a low-power request.
     * When the check fails with RESOLUTION_REQUIRED, it starts the system dialog that lets the
     * user change them; success and any other status code end with no action.
     */
    private void checkLocationSettings(final Context context)
    {
        //First get an instance of the GoogleApiClient class
        new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .build()
                .connect();
        // The 5000 ms interval and 1000 ms fastest interval at low-power priority only describe
        // the request the settings are checked against; no location updates are requested here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);
        //Add the locationRequest within this block.
        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        // The check is asynchronous, and onComplete runs later with its outcome.
        com.google.android.gms.location.LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build())
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.location.LocationSettingsResponse>()
        {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task)
            {
                try
                {
                    // getResult rethrows the check's failure as ApiException, which moves control
                    // to the catch block.
                    task.getResult(com.google.android.gms.common.api.ApiException.class);
                    //Success
                }
                catch (com.google.android.gms.common.api.ApiException e)
                {
                    if (e.getStatusCode()
                            == com.google.android.gms.location.LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
                    { //Location settings are not satisfied, but this can be fixed by showing the user a dialog
                        try
                        {
                            com.google.android.gms.common.api.ResolvableApiException resolvableApiException = (com.google.android.gms.common.api.ResolvableApiException) e;

                            // The host activity is passed, so the outcome of the resolution dialog
                            // with request code 1 reaches the activity's result callback, not this
                            // fragment.
                            resolvableApiException.startResolutionForResult(getActivity(), 1);
                        }
                        catch (IntentSender.SendIntentException sendEx)
                        {
                            //Ignore this exception?
                        }
                        catch (ClassCastException cce)
                        {
                            //Just ignore this?
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only on Android 6.0 and above, where runtime permissions exist. If fine location is not
     * yet granted, it shows the permission request with code 1, which onRequestPermissionsResult
     * handles, and runs the location settings check at the same time.
     */
    private void requestLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

        {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    ACCESS_FINE_LOCATION)

                    !=

                    PackageManager.PERMISSION_GRANTED)

            {
                requestPermissions(new String[]{ACCESS_FINE_LOCATION},
                        1);
                // The application context builds the API client, while the settings client inside
                // uses the activity.
                checkLocationSettings(appContext);
            }
        }
    }

    /**
     * Rebuilds listItems. With Wi‑Fi off or fine location denied it builds an offline list at once
     * and sets networkListLoaded; otherwise it registers scanReceiver and starts a scan, and the
     * list is rebuilt when results arrive. It does nothing while networkListLoaded is true.
     */
    private void refreshWifiList()
    {
        // Keeps the offline list from being rebuilt on every call; onResume, the forget button and
        // a granted permission reset the flag before calling.
        if(networkListLoaded) return;

        // Either branch's completion clears this again, the scan branch only when the broadcast
        // arrives.
        refreshing = true;

        savedNetworks = networkPresenter.getWifiConfigs(); //we have to do this to make sure that whenever
                                                //a network is added or deleted, we update
                                                //the saved list.

        if (!wifiManager.isWifiEnabled() || androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // Offline list, for example with two saved networks: saved header, the two configs,
            // available header, turn-on-Wi-Fi action, add-network action. With none saved, the
            // list starts at the available header.
            listItems.clear();
            if(!savedNetworks.isEmpty()){
                listItems.add(new HeaderItem(getString(R.string.wifi_saved_networks)));
                listItems.addAll(savedNetworks);
            }

            listItems.add(new HeaderItem(getString(R.string.wifi_available_networks)));
            listItems.add(new ActionItem(getString(R.string.wifi_turn_on_wifi)));
            listItems.add(new ActionItem(getString(R.string.wifi_add_network)));

            // Hides the progress bar that onResume shows when Wi‑Fi is on.
            if(progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }

            refreshLayout.setRefreshing(false);
            refreshing = false;

            listAdapter.notifyDataSetChanged();
            networkListLoaded = true;
        }
        else
        {
            // Fetched again from the application context before scanning.
            wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Registered before startScan so the results broadcast is not missed; the receiver
            // unregisters itself after one rebuild.
            appContext.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // A false return only logs; the receiver stays registered and can still pick up a
            // later results broadcast.
            if (!wifiManager.startScan())
            {
                Log.e("KDA:WifiSelectFrag", "failed to get latest wifi list");
            }
        }
    }

    /**
     * Handles one scan-results broadcast. It rebuilds listItems as the saved header and saved
     * configs, the available header, then scan results that have a name, are not repeated and are
     * not already saved, followed by the add-network action. It then clears the refreshing state
     * and unregisters itself.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Only the scan-results action is handled, the one this receiver is registered for.
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                WifiManager wifiMgr = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Reads the results through the application context's WifiManager, not the field.
                List<ScanResult> scanResults = wifiMgr.getScanResults();

                listItems.clear();
                availableNetworks.clear();

                if(!savedNetworks.isEmpty()){
                    listItems.add(new HeaderItem(getResources().getString(R.string.wifi_saved_networks)));
                    listItems.addAll(savedNetworks);
                }

                listItems.add(new HeaderItem(getResources().getString(R.string.wifi_available_networks)));

                for(ScanResult result : scanResults)
                {
                    Log.d("KDA:WifiSelectFrag", "onReceive: " + result);
                    if(result.SSID.isEmpty()) continue; //we don't want to include ssids with no names

                    // Security codes come from the capabilities text. "[WPA2-PSK-CCMP][ESS]"
                    // contains WPA but not EAP, so it gives 2. "[WPA2-EAP-CCMP][ESS]" gives -1,
                    // which onItemClick treats as EAP. "[WEP][ESS]" gives 1, and "[ESS]" stays 0.
                    // WPA is tested first, so an entry naming both WPA and WEP gets 2.
                    int security = 0;

                    if (result.capabilities.contains("WPA"))
                    {
                        if(!result.capabilities.contains("EAP")){
                            security = 2;
                        } else {
                            security = -1;
                        }
                    }
                    else if (result.capabilities.contains("WEP"))
                    {
                        security = 1;
                    }



                    WifiConfig newEntry = new WifiConfig(result.SSID, security);

                    // contains relies on WifiConfig.equals, which also decides which scan entries
                    // removeAll drops below as already saved.
                    if(!availableNetworks.contains(newEntry)) {
                        availableNetworks.add(newEntry);
                    }
                }

                //remove those networks whose ssids are already in the saved networks
                availableNetworks.removeAll(savedNetworks);
                // Only unsaved networks remain here; saved ones appear once, in the saved section
                // above.
                listItems.addAll(availableNetworks);


                // Unlike the offline list, no turn-on-Wi-Fi action is added, because this path
                // runs only after a scan, which refreshWifiList starts only with Wi‑Fi enabled.
                listItems.add(new ActionItem(getString(R.string.wifi_add_network)));

                if(progressBar.getVisibility() == View.VISIBLE){
                    progressBar.setVisibility(View.GONE);
                }

                refreshLayout.setRefreshing(false);
                refreshing = false;

                //notify the adapter that the list just changed to refresh the view
                listAdapter.notifyDataSetChanged();
                // Cleared so the next refresh scans again instead of returning early.
                networkListLoaded = false;

                // Unregistering here means results are handled again only after a refresh
                // registers the receiver anew. The exception is swallowed when the receiver is no
                // longer registered, for example after onDestroyView.
                try{
                    appContext.unregisterReceiver(scanReceiver);
                } catch (IllegalArgumentException e){
                    //trying to unregister receiver but it is never registered or already
                    //unregistered
                }

            }
        }
    };

    /**
     * Opens the dialog for the tapped row: the add-network form for that action, a
     * select-or-forget dialog for a saved network, an info dialog for an EAP network, or a
     * password prompt for another unsaved one. Each confirming path saves or selects through
     * networkPresenter and then calls finishEnrollment. The chosen dialog is shown at the end.
     */
    @Override
    public void onItemClick(View view, int position)
    {
        WifiListItem selected = listItems.get(position);
        // The host activity must implement EnrollmentNavigator, or this cast throws.
        final ActivityPresenter activityPresenter = new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity());

        // Taps during a refresh are dropped, since their positions may point into a list that is
        // being rebuilt.
        if (refreshing) return;

        if (selected instanceof ActionItem)
        {
            // Any action other than add-network, such as turn-on-Wi-Fi, returns here before
            // dialog.show, so nothing opens.
            if (!((ActionItem) selected).getTitle().equals(getString(R.string.wifi_add_network)))

            {
                return;
            }

            dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.dialog_add_network);
            // Not cancelable, so it closes only through its buttons or onPause.
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            securitySpinner = (Spinner) dialog.findViewById(R.id.spinner_security_type);

            // The index of each choice is the security code handed to addWifiConfig: 0 none, 1
            // WEP, 2 WPA/WPA2/FT PSK.
            String[] choices = new String[]
                    {
                            "None",
                            "WEP",
                            "WPA/WPA2/FT PSK"
                    };

            securityAdapter = new SecurityTypeAdapter(getActivity(), R.layout.spinner_item_wifi, choices);

            securitySpinner.setAdapter(securityAdapter);

            securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id)
                {
                    // Highlights the choice in the drop-down and records it as the type to save.
                    securityAdapter.setSelectedPosition(i);
                    selectedSecurityType = i;

                    ((LinearLayout) dialog.findViewById(R.id.dialog_password)).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                    // OK follows the new type by the text watcher's rule below: the SSID, and for a
                    // secured type the password, must not be blank.
                    String ssid = ((EditText) dialog.findViewById(R.id.edittext_ssid)).getText().toString().trim();
                    String password = ((EditText) dialog.findViewById(R.id.edittext_password)).getText().toString().trim();
                    dialog.findViewById(R.id.btn_dialog_ok).setEnabled(!ssid.equals("") && (i == 0 || !password.equals("")));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });



            // Starts disabled because both fields begin empty.
            final Button okButton = (Button) dialog.findViewById(R.id.btn_dialog_ok);
            okButton.setEnabled(false);
            final EditText ssidField = (EditText) dialog.findViewById(R.id.edittext_ssid);
            final EditText passwordField = (EditText) dialog.findViewById(R.id.edittext_password);

            TextWatcher watcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Here enabled means OK must be blocked: a secured type with a blank password,
                    // or a blank SSID. Example: WEP, SSID "Lab" and a password of three spaces,
                    // which trims to empty, so OK is disabled.
                    boolean enabled = false;

                    // Reads the spinner on each edit; a later change of type is handled by the
                    // spinner listener's own check.
                    int securityType = securitySpinner.getSelectedItemPosition();

                    if(securityType != 0){
                        enabled = passwordField.getText().toString().trim().equals("");
                    }

                    enabled = enabled || ssidField.getText().toString().trim().equals("");

                    okButton.setEnabled(!enabled);

                }
            };

            // The same watcher is on both fields, so editing either one re-runs the full check.
            ssidField.addTextChangedListener(watcher);

            passwordField.addTextChangedListener(watcher);

            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Untrimmed text is compared and saved, so "Lab " and "Lab" count as different
                    // SSIDs, while the enable check trims both.
                    String ssid = ssidField.getText().toString();
                    boolean newWlan = true;
                    // An exact match against any saved SSID reports the network as already added
                    // and closes the dialog without saving.
                    for(WifiConfig savedNetwork : savedNetworks){
                        if(savedNetwork.getSsid().equals(ssid)){
                            showStatusToast(0, ssid);
                            newWlan = false;
                            dialog.dismiss();
                            dialog = null;
                        }
                    }

                    if(newWlan){
                        String pass = ((EditText) dialog.findViewById(R.id.edittext_password)).getText().toString();

                        // Saves the new configuration with the spinner's code, then ends
                        // enrollment; the dialog is closed last.
                        networkPresenter.addWifiConfig(ssid, pass, selectedSecurityType);
                        showStatusToast(1, ssid);
                        activityPresenter.finishEnrollment();
                        dialog.dismiss();
                    }
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    dialog = null;
                }
            });
        }
        else
        {
            // Any row that is not an ActionItem is treated as a WifiConfig.
            final WifiConfig config = (WifiConfig) listItems.get(position);
            if (config.isPasswordSet()) //check if the wifi is a saved wifi
            {
                //saved wifi dialog
                dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog_select_saved);
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView tv_ssid = (TextView) dialog.findViewById(R.id.tv_network_title);
                final TextView tv_security = (TextView) dialog.findViewById(R.id.tv_security_type);
                final TextView tv_password = (TextView) dialog.findViewById(R.id.tv_password);
                LinearLayout pwLayout = (LinearLayout) dialog.findViewById(R.id.layout_password);

                String type = "";
                // Unknown codes such as -1 leave the label empty and keep the password row
                // visible; codes 1 and 2 show the stored password from getEscapedPassword.
                switch (config.getSecurityType())
                {
                    case 0:
                        type = "None";
                        pwLayout.setVisibility(View.GONE);
                        break;
                    case 1:
                        type = "WEP";
                        break;
                    case 2:
                        type = "WPA/WPA2/FT PSK";
                        break;
                }

                tv_security.setText(type);
                tv_ssid.setText(config.getSsid());
                if(config.getSecurityType() != 0){
                    tv_password.setText(config.getEscapedPassword());
                }

                Button okButton = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                okButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Makes the saved configuration the chosen one, then ends enrollment.
                        networkPresenter.selectWifiConfig(config);
                        showStatusToast(1, config.getSsid());
                        activityPresenter.finishEnrollment();
                        dialog.dismiss();
                    }
                });

                Button removeButton = (Button) dialog.findViewById(R.id.btn_dialog_forget);
                removeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Deletes the configuration, resets networkListLoaded and rebuilds the
                        // list so the forgotten network leaves the saved section. The toast waits
                        // 3000 ms and relies on the isAdded check in showStatusToast.
                        networkPresenter.forgetWifiConfig(config.getSsid());
                        networkListLoaded = false;
                        refreshWifiList();

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showStatusToast(2, config.getSsid());
                            }
                        }, 3000);

                        dialog.dismiss();
                    }
                });

                Button cancelButton = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
            }
            else { //we have a non-logged wifi
                // Negative codes come from scan results whose capabilities mention EAP; this
                // dialog only names the network and offers OK, with no way to add it.
                if (config.getSecurityType() <= -1) { //EAP
                    dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_eap_network);
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView tv_ssid = (TextView) dialog.findViewById(R.id.tv_network_title);
                    Button okButton = (Button) dialog.findViewById(R.id.btn_dialog_ok);

                    tv_ssid.setText(config.getSsid());
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });

                } else {
                    dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.dialog_select_available);
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    TextView tv_ssid = (TextView) dialog.findViewById(R.id.tv_network_title);
                    TextView tv_security = (TextView) dialog.findViewById(R.id.tv_security_type);
                    final EditText tv_password = (EditText) dialog.findViewById(R.id.edittext_password);
                    final Button connectButton = (Button) dialog.findViewById(R.id.btn_dialog_ok);

                    // "Default" stays as the label for any code other than 0, 1 and 2.
                    String type = "Default";
                    switch (config.getSecurityType()) {
                        case 0:
                            type = "None";
                            break;
                        case 1:
                            type = "WEP";
                            break;
                        case 2:
                            type = "WPA/WPA2/FT PSK";
                            break;
                    }
                    tv_security.setText(type);
                    tv_ssid.setText(config.getSsid());


                    // Open networks need no password: the field is emptied and hidden, and Connect
                    // stays enabled.
                    if (config.getSecurityType() == 0) {
                        tv_password.setText("");
                        LinearLayout passwordLayout = (LinearLayout) dialog.findViewById(R.id.layout_password);
                        passwordLayout.setVisibility(View.GONE);
                    }
                    else {
                        // Secured networks keep Connect disabled until the password has a
                        // non-blank character.
                        connectButton.setEnabled(false);
                        tv_password.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                connectButton.setEnabled(!s.toString().trim().equals(""));
                            }
                        });
                    }

                    connectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves with the scanned SSID and code; for an open network the
                            // password is the empty string set above. refreshWifiList then reloads
                            // the saved list before enrollment ends.
                            networkPresenter.addWifiConfig(config.getSsid(), tv_password.getText().toString(), config.getSecurityType());
                            refreshWifiList();
                            showStatusToast(1, config.getSsid());
                            activityPresenter.finishEnrollment();
                            dialog.dismiss();
                        }
                    });

                    Button cancelButton = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    });
                }
            }
        }

        // Reached by every path that assigned a new dialog above; only the early returns skip it.
        dialog.show();
    }

    /**
     * Sets up the view and shared state in dependency order. The presenter, WifiManager, progress
     * bar, refresh layout and adapter all exist before the first refreshWifiList, which uses each
     * of them. networkListLoaded is reset because the static flag may still be true from an
     * earlier instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        networkListLoaded = false;
        appContext = getActivity().getApplicationContext();
        networkPresenter = new WifiPresenterImpl(ContextRepositoryImpl.getInstance(appContext), WifiRepoDb.getInstance(appContext));
        View view = inflater.inflate(R.layout.fragment_wifi_selection, container, false);
        wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_refreshwifisearch);
        // Tints the indeterminate animation only when the bar has one.
        if (progressBar.getIndeterminateDrawable() != null)
        {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ocean_blue), PorterDuff.Mode.SRC_IN);
        }

        ((TextView)view.findViewById(R.id.tv_wifi_detail_msg)).setText(getString(R.string.wifi_description)
                                                                        + " " +
                                                                       getString(R.string.msg_select_wifi_additional_details));

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout_wifirecords);
        // The swipe gesture starts a refresh. The offline branch stops the spinner itself, but
        // when networkListLoaded is already true refreshWifiList returns at once, so with Wi‑Fi
        // off the spinner is stopped here.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshWifiList();

                if (!wifiManager.isWifiEnabled())
                {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        refreshLayout.setColorSchemeResources(R.color.ocean_blue);

        recyclerView = (RecyclerView)view.findViewById(R.id.RecyclerView_wifirecords);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: scrolling down 300 and then up 300 brings the sum back to 0 and
                // re-enables swipe; any nonzero sum keeps it disabled, so a pull in mid-list
                // scrolls instead of refreshing.
                scrollOffset += dy;

                if (scrollOffset == 0)
                {
                    refreshLayout.setEnabled(true);
                }
                else
                {
                    refreshLayout.setEnabled(false);
                }
            }
        });
        // The adapter is given listItems itself, and every rebuild mutates that list and then
        // calls notifyDataSetChanged.
        listAdapter = new WifiListAdapter(listItems);
        // Row taps come back to this fragment through onItemClick.
        listAdapter.setClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(listAdapter);

        // First fill; onResume then resets the flag and refreshes again.
        refreshWifiList();

        // Touches on the root go to onTouch, which consumes them while a refresh runs.
        view.findViewById(R.id.rootview_wifi_selection).setOnTouchListener(this);

        setHasOptionsMenu(true);

        // The host must be an AppCompatActivity, or this cast throws.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null
                )

        {
            actionBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.title_select_wifi);
            actionBar.show();
        }

        return view;

    }

    /**
     * Unregisters the scan receiver, ignoring the exception when it is not registered, then
     * empties the lists and notifies the adapter so it reports the emptied data.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(scanReceiver != null) {
            try {
                appContext.unregisterReceiver(scanReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
        securitySpinner = null;
        listItems.clear();
        savedNetworks.clear();
        availableNetworks.clear();
        // Stops any fling before the adapter is told its data is gone.
        recyclerView.stopScroll();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps an open dialog from staying up over a window that is leaving the foreground; the
        // field keeps its reference after dismissal.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Sets the account item's title to the repository's getForgetLogin text in grey and makes the
     * about, sign-out and account items visible; other items keep their state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        Log.d("KDA:WifiSelectFrag", "@onPrepareOptionsMenu");

        SpannableString s = new SpannableString(ContextRepositoryImpl.getInstance(getActivity()
                                                                          .getApplicationContext())
                                                .getForgetLogin());
        // The span covers the whole text, from 0 to its length, with no span flags.
        s.setSpan(new ForegroundColorSpan(Color.GRAY), 0

                , s.length()

                , 0);
        MenuItem accountItem = menu.findItem(R.id.action_account);
        accountItem.setTitle(s);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.action_about || item.getItemId() == R.id.action_sign_out || item.getItemId() == R.id.action_account)
            {
                item.setVisible(true);
            }
        }
    }

    /**
     * Handles request code 1 from requestLocationPermission. A grant resets networkListLoaded and
     * refreshes, which now takes the scan branch if Wi‑Fi is on. A denial leaves the screen
     * through onBackPressed; when the system will no longer show the rationale, it first opens
     * this app's settings page with an explanatory toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1:
                // The result can arrive while the fragment is detached, and nothing is done then.
                if (getActivity() != null)
                {
                    // An empty grantResults array, as when the request is interrupted, counts as a
                    // denial.
                    if (grantResults.length > 0 && grantResults[0]
                                                        == PackageManager.PERMISSION_GRANTED
                            )
                    {
                        networkListLoaded = false;
                        refreshWifiList();
                    }
                    else
                    {
                        // After a denial, false usually means the user chose not to be asked
                        // again, so only the settings page can grant it.
                        if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity()
                                , ACCESS_FINE_LOCATION))
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                            Toast t = Toast.makeText(getActivity(), "KDA requires you to allow location permission to use its features.", Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
                            t.show();
                        }

                        getActivity().onBackPressed();
                    }
                }
                break;
        }
    }

    /**
     * Runs on each return to the foreground: it requests permission if needed, shows the progress
     * bar when Wi‑Fi is on, disables swipe-to-refresh and stops its spinner, then forces a
     * rebuild.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        requestLocationPermission();

        if(wifiManager.isWifiEnabled()){
            progressBar.setVisibility(View.VISIBLE);
        }

        // refreshLayout stays disabled until the scroll listener sees scrollOffset at zero again.
        if (recyclerView != null)
        {
            if(refreshLayout != null){
                refreshLayout.setEnabled(false);
                refreshLayout.setRefreshing(false);
            }
        }

        // Reset so refreshWifiList does not return early on an offline list built before the
        // pause.
        networkListLoaded= false;
        refreshWifiList();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return refreshing;
    }

    /**
     * Empty common supertype that lets headers, actions and WifiConfig entries share one list; its
     * subtypes carry all the data.
     */
    public static class WifiListItem {}

}
