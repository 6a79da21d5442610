/*
 * Lists the deployment methods the device supports and saves the one the user picks, then finishes
 * enrollment. onCreateView adds a Bluetooth row and an NFC row when the presenter reports each
 * available, and always a Wi-Fi Direct row. It fills the typeIds list in the same order as the
 * rows and loads the stored duration, pairing flag and pairing mode into fields that the rows and
 * dialogs read. onItemClick turns the tapped position into a type code. NFC is saved at once.
 * Bluetooth and Wi-Fi Direct first open a dialog, whose OK button writes the chosen values into
 * the fields, calls updateConfig, releases the presenter and finishes enrollment.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Presenter.ConfigManager;
import com.samsung.android.knox.enrollment.Presenter.ConfigManagerImpl;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.R;

import java.util.ArrayList;

public class DeploymentSelectFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Type code of the last tapped row (-3, -2 or -1). The dialog OK handlers pass it to
     * updateConfig.
     */
    private int selectedType = 0;
    /**
     * Bluetooth deployment duration in seconds, overwritten from the presenter in onCreateView.
     * The labels and dialog know only 1800, 3600, 10800, 18000 and 28800; any other value shows as
     * 30 minutes and pre-checks the first radio button.
     */
    private long durationSeconds = 1800;
    /**
     * Wi-Fi Direct pairing choice. 1 means automatic; 0 and every other value are treated as
     * manual, both in the label and in the radio selection.
     */
    private int pairingMode = 0;
    /**
     * Bluetooth pairing flag, shown in the Bluetooth row's extra line and set from the checkbox in
     * the duration dialog.
     */
    private boolean automaticPairing = false;
    /**
     * Built in onCreateView; released and set to null once a selection has been saved.
     */
    private ConfigManager presenter;
    /**
     * elapsedRealtime of the last accepted tap, used to drop taps that come within 500 ms of it.
     * It is reset to 0 in onCreateView, so the first tap passes.
     */
    private long lastClickTime;
    /**
     * Type codes in the same order as the adapter rows, so a list position maps straight to a type
     * in onItemClick.
     */
    private ArrayList<Integer> typeIds = new ArrayList();
    /**
     * The duration or pairing dialog shown most recently, kept so onDestroyView can dismiss it.
     */
    private Dialog dialog = null;

    // Item types: -3 Wi-Fi Direct, -2 Bluetooth, -1 NFC
    private class DeploymentTypeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Rows in insertion order. Each row holds only its type code, which getView uses to choose
         * the texts.
         */
        private ArrayList<DeploymentTypeItem> items = new ArrayList();

        /**
         * Child views of a row, stored as the row view's tag so a recycled row skips the
         * findViewById lookups. bleDescriptionView is bound only for Bluetooth and Wi-Fi Direct
         * rows.
         */
        class DeploymentTypeViewHolder {
            TextView bleDescriptionView;
            TextView descriptionView;
            TextView titleView;
        }

        private class DeploymentTypeItem {
            int viewType;

            DeploymentTypeItem(int viewType) {
                this.viewType = viewType;
            }
        }

        private DeploymentTypeAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends a row and notifies the list, so the new row is drawn.
         */
        void addItem(int viewType) {
            this.items.add(new DeploymentTypeItem(viewType));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the row's stored type code as is. getView branches on it in both the inflate
         * step and the fill step.
         */
        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).viewType;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * All three types inflate the same row layout on first use; a recycled view reuses the
         * holder from its tag. The texts are then filled by type. The Wi-Fi Direct extra line is
         * the pairing label. The Bluetooth extra line is the formatted duration, a comma and the
         * lowercased pairing wording, for example the 1-hour duration text followed by ", " and
         * the automatic-pairing string in lower case.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            DeploymentTypeViewHolder deploymentTypeViewHolder = null;
            StringBuilder stringBuilder;
            int pairingStringId;
            int itemViewType = getItemViewType(position);
            if (view == null) {
                switch (itemViewType) {
                    case -3:
                        view = this.inflater.inflate(R.layout.deploytype_list_item, viewGroup, false);
                        deploymentTypeViewHolder = new DeploymentTypeViewHolder();
                        deploymentTypeViewHolder.titleView = (TextView) view.findViewById(R.id.deploytype_name);
                        deploymentTypeViewHolder.descriptionView = (TextView) view.findViewById(R.id.deploytype_description);
                        deploymentTypeViewHolder.bleDescriptionView = (TextView) view.findViewById(R.id.ble_timepicker_description);
                        view.setTag(deploymentTypeViewHolder);
                        break;
                    case -2:
                        view = this.inflater.inflate(R.layout.deploytype_list_item, viewGroup, false);
                        deploymentTypeViewHolder = new DeploymentTypeViewHolder();
                        deploymentTypeViewHolder.titleView = (TextView) view.findViewById(R.id.deploytype_name);
                        deploymentTypeViewHolder.descriptionView = (TextView) view.findViewById(R.id.deploytype_description);
                        deploymentTypeViewHolder.bleDescriptionView = (TextView) view.findViewById(R.id.ble_timepicker_description);
                        view.setTag(deploymentTypeViewHolder);
                        break;
                    // NFC rows leave bleDescriptionView unbound, and the fill step below never
                    // touches it for this type.
                    case -1:
                        view = this.inflater.inflate(R.layout.deploytype_list_item, viewGroup, false);
                        deploymentTypeViewHolder = new DeploymentTypeViewHolder();
                        deploymentTypeViewHolder.titleView = (TextView) view.findViewById(R.id.deploytype_name);
                        deploymentTypeViewHolder.descriptionView = (TextView) view.findViewById(R.id.deploytype_description);
                        view.setTag(deploymentTypeViewHolder);
                        break;
                    default:
                        break;
                }
            } else {
                switch (itemViewType) {
                    case -3:
                    case -2:
                    case -1:
                        deploymentTypeViewHolder = (DeploymentTypeViewHolder) view.getTag();
                        break;
                    default:
                        break;
                }
            }
            switch (itemViewType) {
                case -3:
                    deploymentTypeViewHolder.titleView.setText(R.string.wifi_direct_title);
                    deploymentTypeViewHolder.descriptionView.setText(R.string.wifi_direct_msg);
                    deploymentTypeViewHolder.bleDescriptionView.setText(DeploymentSelectFragment.this.getPairingLabel());
                    deploymentTypeViewHolder.bleDescriptionView.setVisibility(View.VISIBLE);
                    break;
                case -2:
                    deploymentTypeViewHolder.titleView.setText(R.string.msg_bluetooth);
                    deploymentTypeViewHolder.descriptionView.setText(R.string.msg_bluetooth_deploy);
                    // msg_duration is a format string that takes the duration label. For example,
                    // durationSeconds 10800 inserts the 3-hour label.
                    String format = String.format(DeploymentSelectFragment.this.getResources().getString(R.string.msg_duration), DeploymentSelectFragment.this.getDurationLabel());
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(format);
                    stringBuilder.append(", ");
                    // The Bluetooth line follows the automaticPairing flag, not pairingMode;
                    // pairingMode is used only by the Wi-Fi Direct row.
                    if (DeploymentSelectFragment.this.automaticPairing) {
                        pairingStringId = R.string.wifi_direct_automatic_pairing;
                    } else {
                        pairingStringId = R.string.wifi_direct_manual_pairing;
                    }
                    // The pairing string is lowercased, so it continues the line after the comma.
                    stringBuilder.append(DeploymentSelectFragment.this.getResources().getString(pairingStringId).toLowerCase());
                    deploymentTypeViewHolder.bleDescriptionView.setText(stringBuilder.toString());
                    deploymentTypeViewHolder.bleDescriptionView.setVisibility(View.VISIBLE);
                    break;
                case -1:
                    deploymentTypeViewHolder.titleView.setText(R.string.msg_nfc);
                    deploymentTypeViewHolder.descriptionView.setText(R.string.msg_nfc_deploy);
                    break;
            }
            return view;
        }
    }

    public static DeploymentSelectFragment newInstance() {
        return new DeploymentSelectFragment();
    }

    /**
     * Maps pairingMode to its label: 1 gives the automatic-pairing string; 0 and any other value
     * give the manual string.
     */
    public String getPairingLabel() {
        if (this.pairingMode == 0) {
            return getResources().getString(R.string.wifi_direct_manual_pairing);
        }
        if (this.pairingMode == 1) {
            return getResources().getString(R.string.wifi_direct_automatic_pairing);
        }
        return getResources().getString(R.string.wifi_direct_manual_pairing);
    }

    /**
     * Maps durationSeconds to a label. 3600, 10800, 18000 and 28800 each have their own label;
     * 1800 and any unlisted value, such as 7200, fall through to the 30-minute label.
     */
    public String getDurationLabel() {
        int labelId;
        if (this.durationSeconds == 3600L) {
            labelId = R.string.duration_1hr;
        } else if (this.durationSeconds == 10800L) {
            labelId = R.string.duration_3hrs;
        } else if (this.durationSeconds == 18000L) {
            labelId = R.string.duration_5hrs;
        } else if (this.durationSeconds == 28800L) {
            labelId = R.string.duration_8hrs;
        } else {
            labelId = R.string.duration_30mins;
        }
        return getResources().getString(labelId);
    }

    /**
     * Radio button to pre-check in the Wi-Fi Direct dialog: rb_1 for mode 1 and rb_0 otherwise.
     * This matches how the OK handler maps the buttons back to a mode.
     */
    public int getPairingRadioId() {
        if (this.pairingMode == 0) {
            return R.id.rb_0;
        }
        return this.pairingMode == 1 ? R.id.rb_1 : R.id.rb_0;
    }

    /**
     * Radio button to pre-check in the duration dialog. rb_0 to rb_4 stand for 1800, 3600, 10800,
     * 18000 and 28800 seconds, the same order the OK handler uses to write the value back.
     * Unlisted values check rb_0.
     */
    public int getDurationRadioId() {
        if (this.durationSeconds == 1800L) {
            return R.id.rb_0;
        }
        if (this.durationSeconds == 3600L) {
            return R.id.rb_1;
        }
        if (this.durationSeconds == 10800L) {
            return R.id.rb_2;
        }
        if (this.durationSeconds == 18000L) {
            return R.id.rb_3;
        }
        if (this.durationSeconds == 28800L) {
            return R.id.rb_4;
        }
        return R.id.rb_0;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.d("KDA:DeploymentSelect", "onCreateView");
        // The presenter is built on the repository for the application context. It answers the
        // availability checks and supplies the stored settings below, and it receives updateConfig
        // later.
        this.presenter = new ConfigManagerImpl(ContextRepositoryImpl.getInstance(getActivity().getApplicationContext()));
        View rootView = layoutInflater.inflate(R.layout.fragment_deploytypeselection, viewGroup, false);
        DeploymentTypeAdapter deploymentTypeAdapter = new DeploymentTypeAdapter(getActivity());
        ListView listView = (ListView) rootView.findViewById(R.id.DeployType_ListView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(deploymentTypeAdapter);
        listView.setDividerHeight(0);
        this.lastClickTime = 0;
        // Rows and typeIds are appended together, so their order stays equal: Bluetooth, then NFC,
        // then Wi-Fi Direct. For example, with no Bluetooth but with NFC, position 0 is -1 and
        // position 1 is -3.
        if (this.presenter.isBluetoothAvailable()) {
            deploymentTypeAdapter.addItem(-2);
            this.typeIds.add(Integer.valueOf(-2));
        }
        if (this.presenter.isNfcAvailable()) {
            deploymentTypeAdapter.addItem(-1);
            this.typeIds.add(Integer.valueOf(-1));
        }
        deploymentTypeAdapter.addItem(-3);
        this.typeIds.add(Integer.valueOf(-3));
        // Rows are drawn only after this method returns, so they show these stored values and not
        // the field defaults.
        this.durationSeconds = this.presenter.getDeployTime();
        this.automaticPairing = this.presenter.isDeployPairing();
        this.pairingMode = this.presenter.getDeployPairingType();
        // Enables the options menu, so onPrepareOptionsMenu runs for this fragment.
        setHasOptionsMenu(true);
        // The host must be an AppCompatActivity, or this cast throws.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.title_select_deployment_type);
            actionBar.show();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("KDA:DeploymentSelect", "OnDestroyView");
        // Closes any dialog that is still open, so it does not stay up after the fragment's view
        // is gone.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is mapped to a type before the debounce check, so selectedType changes even
        // when the tap is then ignored.
        this.selectedType = this.typeIds.get(position);
        // Drops taps that come less than 500 ms after the last accepted one. For example, a tap at
        // 10,300 ms after one accepted at 10,000 ms is ignored.
        if (SystemClock.elapsedRealtime() - this.lastClickTime >= 500) {
            this.lastClickTime = SystemClock.elapsedRealtime();
            // button and okListener are set by the Bluetooth and Wi-Fi Direct branches and joined
            // at the end. The NFC branch and unknown types return before that point.
            Button button;
            View.OnClickListener okListener;
            if (this.selectedType == -2) {
                Log.d("KDA:DeploymentSelect", "BLE click ");
                final Dialog timePickerDialog = new Dialog(getActivity());
                timePickerDialog.setContentView(R.layout.dialog_timepicker);
                timePickerDialog.setCancelable(true);
                // A transparent window background lets only the layout's own content be drawn.
                timePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Kept in the field so onDestroyView can dismiss it.
                this.dialog = timePickerDialog;
                timePickerDialog.show();
                final RadioGroup radioGroup = (RadioGroup) timePickerDialog.findViewById(R.id.radioGroup_timepicker);
                radioGroup.check(getDurationRadioId());
                final CheckBox checkBox = (CheckBox) timePickerDialog.findViewById(R.id.checkbox_ble_pairing);
                // The checkbox starts from the presenter's stored flag, not from the
                // automaticPairing field.
                checkBox.setChecked(this.presenter.isDeployPairing());
                ((Button) timePickerDialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("KDA:DeploymentSelect", "onClick() dialog_cancel ");
                        timePickerDialog.dismiss();
                    }
                });
                button = (Button) timePickerDialog.findViewById(R.id.dialog_ok);
                okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("KDA:DeploymentSelect", "onClick() dialog_ok ");
                        // Maps the checked button back to seconds. If no case matches,
                        // durationSeconds keeps its earlier value.
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.rb_0:
                                DeploymentSelectFragment.this.durationSeconds = 1800L;
                                break;
                            case R.id.rb_1:
                                DeploymentSelectFragment.this.durationSeconds = 3600L;
                                break;
                            case R.id.rb_2:
                                DeploymentSelectFragment.this.durationSeconds = 10800L;
                                break;
                            case R.id.rb_3:
                                DeploymentSelectFragment.this.durationSeconds = 18000L;
                                break;
                            case R.id.rb_4:
                                DeploymentSelectFragment.this.durationSeconds = 28800L;
                                break;
                        }
                        Log.d("KDA:DeploymentSelect", "Duration selected ");
                        timePickerDialog.dismiss();
                        DeploymentSelectFragment.this.automaticPairing = checkBox.isChecked();
                        // All four values are saved, including the unchanged pairing mode. After
                        // that the presenter is released and the reference dropped.
                        DeploymentSelectFragment.this.presenter.updateConfig(DeploymentSelectFragment.this.selectedType, DeploymentSelectFragment.this.durationSeconds, DeploymentSelectFragment.this.automaticPairing, DeploymentSelectFragment.this.pairingMode);
                        DeploymentSelectFragment.this.presenter.release();
                        DeploymentSelectFragment.this.presenter = null;
                        // The toast needs an attached activity, so it is skipped if the fragment
                        // was removed while the dialog was open.
                        if (DeploymentSelectFragment.this.isAdded()) {
                            Toast toast = Toast.makeText(DeploymentSelectFragment.this.getActivity(), String.format(DeploymentSelectFragment.this.getActivity().getString(R.string.msg_selected_deployment), DeploymentSelectFragment.this.getActivity().getString(R.string.msg_bluetooth)), Toast.LENGTH_SHORT);
                            // The toast is shifted 550 px down.
                            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
                            toast.show();
                        }
                        // Enrollment finishes whether or not the toast was shown. The host
                        // activity must implement EnrollmentNavigator.
                        new EnrollmentPresenterImpl((EnrollmentNavigator) DeploymentSelectFragment.this.getActivity()).finishEnrollment();
                    }
                };
            } else if (this.selectedType == -1) {
                // NFC has no options, so the current field values are saved at once, with no
                // dialog and no isAdded check.
                this.presenter.updateConfig(this.selectedType, this.durationSeconds, this.automaticPairing, this.pairingMode);
                this.presenter.release();
                this.presenter = null;
                Toast toast = Toast.makeText(getActivity(), String.format(getString(R.string.msg_selected_deployment), getString(R.string.msg_nfc)), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
                toast.show();
                new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity()).finishEnrollment();
                return;
            } else if (this.selectedType == -3) {
                final Dialog pairingDialog = new Dialog(getActivity());
                pairingDialog.setContentView(R.layout.dialog_wifidirectsettings);
                pairingDialog.setCancelable(true);
                pairingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                this.dialog = pairingDialog;
                pairingDialog.show();
                final RadioGroup pairingRadioGroup = (RadioGroup) pairingDialog.findViewById(R.id.radioGroup_pairing);
                // Pre-checks the button for the current pairingMode.
                pairingRadioGroup.check(getPairingRadioId());
                ((Button) pairingDialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("KDA:DeploymentSelect", "onClick() dialog_cancel ");
                        pairingDialog.dismiss();
                    }
                });
                button = (Button) pairingDialog.findViewById(R.id.dialog_ok);
                okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("KDA:DeploymentSelect", "onClick() dialog_ok ");
                        // rb_0 maps to manual (0) and rb_1 to automatic (1). If neither is
                        // checked, pairingMode keeps its earlier value.
                        switch (pairingRadioGroup.getCheckedRadioButtonId()) {
                            case R.id.rb_0:
                                DeploymentSelectFragment.this.pairingMode = 0;
                                break;
                            case R.id.rb_1:
                                DeploymentSelectFragment.this.pairingMode = 1;
                                break;
                        }
                        pairingDialog.dismiss();
                        // Saves the new pairingMode together with the Bluetooth values already
                        // held in the fields.
                        DeploymentSelectFragment.this.presenter.updateConfig(DeploymentSelectFragment.this.selectedType, DeploymentSelectFragment.this.durationSeconds, DeploymentSelectFragment.this.automaticPairing, DeploymentSelectFragment.this.pairingMode);
                        DeploymentSelectFragment.this.presenter.release();
                        DeploymentSelectFragment.this.presenter = null;
                        if (DeploymentSelectFragment.this.isAdded()) {
                            Toast toast = Toast.makeText(DeploymentSelectFragment.this.getActivity(), String.format(DeploymentSelectFragment.this.getActivity().getString(R.string.msg_selected_deployment), DeploymentSelectFragment.this.getActivity().getString(R.string.wifi_direct_title)), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
                            toast.show();
                        }
                        new EnrollmentPresenterImpl((EnrollmentNavigator) DeploymentSelectFragment.this.getActivity()).finishEnrollment();
                    }
                };
            } else {
                return;
            }
            // Both dialog branches attach their OK listener here, after the dialog is already
            // showing.
            button.setOnClickListener(okListener);
        }
    }

    /**
     * Sets the account item's title to the repository's getForgetLogin value in gray. It then
     * makes the about, sign-out and account items visible; other items keep their visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d("KDA:DeploymentSelect", "@onPrepareOptionsMenu");
        // The account name is tinted gray across its whole length.
        SpannableString spannableString = new SpannableString(ContextRepositoryImpl.getInstance(getActivity().getApplicationContext()).getForgetLogin());
        spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spannableString.length(), 0);
        // The menu must contain action_account for this title to be set.
        menu.findItem(R.id.action_account).setTitle(spannableString);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_about || item.getItemId() == R.id.action_sign_out || item.getItemId() == R.id.action_account) {
                item.setVisible(true);
            }
        }
    }
}
