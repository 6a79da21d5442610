/*
 * Offers the services available for enrollment as a list and routes the user's choice. The
 * services string and KG profile id come from the fragment arguments. onCreateView turns them into
 * up to three rows, each identified only by view type 0, 1 or 2. Tapping type 0 saves the KG title
 * as the profile id and finishes enrollment. Types 1 and 2 store the KC or KME title as the
 * service name and open the service profile selection screen. The presenter's KC callback hides
 * the progress bar and chooses between the list and the server error view.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Presenter.ActivityPresenter;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.ProfileSelectionPresenter;
import com.samsung.android.knox.enrollment.Presenter.ProfileSelectionPresenterImpl;

import java.util.ArrayList;
import java.util.List;

public class ServiceSelectionFragment extends Fragment implements AdapterView.OnItemClickListener, ProfileView {

    private static final String TAG = "KDA:ServiceSelectionFra";

    /**
     * Empty when no arguments were given. An empty value still adds the KC and KME rows, but it
     * makes updateProfileListUI show the error view.
     */
    String services = "";
    /**
     * A non-empty id adds the KG row even when services lacks "AF".
     */
    String kgProfileId = "";

    private boolean serverError = false;

    private ProfileSelectionPresenter presenter;
    private LinearLayout serverErrorView;
    private ProgressBar progressBar;
    private ListView serviceListView;
    private TextView selectMessageView;
    ServiceAdapter serviceAdapter;

    /** Get a new instance of the fragment which will handle the service select options */
    public static ServiceSelectionFragment newInstance(Bundle args) {
        ServiceSelectionFragment serviceSelectionFragment = new ServiceSelectionFragment();
        serviceSelectionFragment.setArguments(args);
        return serviceSelectionFragment;
    }

    /**
     * Rows carry nothing but their view type, and their text comes from fixed string resources for
     * that type. Adding the same type twice would therefore show two identical rows.
     */
    private static class ServiceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<ServiceItem> items = new ArrayList<>();

        ServiceAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addItem(int type) {
            items.add(new ServiceItem(type));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getViewTypeCount() {
            // ListView recycles views per type and needs every type to lie in 0 to
            // getViewTypeCount() minus 1, so addItem must only receive 0, 1 or 2.
            return 3; //KG, KC, KME
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; onItemClick decides by view type instead.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        /**
         * For a fresh row, the layout is inflated and a holder of the type's class is stored as
         * its tag. A recycled row always comes from the same type, so its tag casts to the
         * matching holder. All three types share one layout and differ only in the name and
         * description strings set at the end.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            KgViewHolder kgViewHolder = null;
            KcViewHolder kcViewHolder = null;
            KmeViewHolder kmeViewHolder = null;
            int type = getItemViewType(position);
            if (view == null) {
                switch (type) {
                    case 0:
                        view = inflater.inflate(R.layout.service_list_item, parent, false);
                        kgViewHolder = new KgViewHolder();
                        kgViewHolder.nameView = (TextView) view.findViewById(R.id.tv_name_servicefrag);
                        kgViewHolder.descriptionView = (TextView) view.findViewById(R.id.tv_description_servicefrag);
                        view.setTag(kgViewHolder);
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.service_list_item, parent, false);
                        kcViewHolder = new KcViewHolder();
                        kcViewHolder.nameView = (TextView) view.findViewById(R.id.tv_name_servicefrag);
                        kcViewHolder.descriptionView = (TextView) view.findViewById(R.id.tv_description_servicefrag);
                        view.setTag(kcViewHolder);
                        break;
                    case 2:
                        view = inflater.inflate(R.layout.service_list_item, parent, false);
                        kmeViewHolder = new KmeViewHolder();
                        kmeViewHolder.nameView = (TextView) view.findViewById(R.id.tv_name_servicefrag);
                        kmeViewHolder.descriptionView = (TextView) view.findViewById(R.id.tv_description_servicefrag);
                        view.setTag(kmeViewHolder);
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        kgViewHolder = (KgViewHolder) view.getTag();
                        break;
                    case 1:
                        kcViewHolder = (KcViewHolder) view.getTag();
                        break;
                    case 2:
                        kmeViewHolder = (KmeViewHolder) view.getTag();
                        break;
                }
            }
            switch (type) {
                case 0:
                    kgViewHolder.nameView.setText(R.string.title_kg);
                    kgViewHolder.descriptionView.setText(R.string.msg_enroll_kg);
                    break;
                case 1:
                    kcViewHolder.nameView.setText(R.string.title_kc);
                    kcViewHolder.descriptionView.setText(R.string.msg_select_kc);
                    break;
                case 2:
                    kmeViewHolder.nameView.setText(R.string.title_kme);
                    kmeViewHolder.descriptionView.setText(R.string.msg_select_kme);
                    break;
            }
            return view;
        }

        /**
         * Three holders of identical shape, one per type, so each recycled tag is cast to its own
         * type's class.
         */
        static class KgViewHolder {
            TextView nameView;
            TextView descriptionView;
        }
        static class KcViewHolder {
            TextView nameView;
            TextView descriptionView;
        }
        static class KmeViewHolder {
            TextView nameView;
            TextView descriptionView;
        }

        /**
         * Holds the type passed to addItem: 0 shows the KG strings, 1 the KC strings and 2 the KME
         * strings.
         */
        private class ServiceItem {
            private int viewType;
            ServiceItem (int viewType) {
                this.viewType = viewType;
            }
        }
    }

    /**
     * Called by Presenter to show Fetched KME profiles
     */
    @Override
    public void showKmeProfiles(List<MdmProfile> profiles) {}

    /**
     * Called by Presenter to set the server error to update the UI.
     * @param status true if there is a server error
     */
    @Override
    public void setServerError(boolean status) {
        serverError = status;
    }

    /**
     * Called by the Presenter when a network call is started
     */
    @Override
    public void showLoading() {
        // Hidden again only by showKcProfiles.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showKcProfiles(List<MdmProfile> profiles) {
        // KME results are ignored by this screen, and the KC profiles passed here are not used
        // either. This callback only ends the loading state and picks the visible view.
        if (progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);

        updateProfileListUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        Context mainContext = getActivity().getApplicationContext();

        // retrieve args (profile_id)
        if (getArguments() != null) {
            // Services are matched by substring, so "KC,KME" offers both. A missing key in a
            // bundle that is present reads as empty, like the field defaults.
            services = getArguments().getString("services", "");
            Log.i(TAG, "@ services ? : " + services);

            kgProfileId = getArguments().getString("kg_profile_id", "");
            Log.d(TAG, "@ kgProfileId ? : " + kgProfileId);
        }

        presenter = new ProfileSelectionPresenterImpl(this,
                LogInRepositoryImpl.getInstance(mainContext),
                MdmProfileRepoDb.getInstance(mainContext),
                ContextRepositoryImpl.getInstance(mainContext));

        // Setup service list view
        View view = inflater.inflate(R.layout.fragment_service_selection, container, false);
        serverErrorView = (LinearLayout) view.findViewById(R.id.layout_server_error_view);
        serviceAdapter = new ServiceAdapter(getActivity());

        serviceListView = (ListView) view.findViewById(R.id.Service_ListView);
        serviceListView.setOnItemClickListener(this);
        serviceListView.setAdapter(serviceAdapter);
        serviceListView.setDividerHeight(0);

        selectMessageView = (TextView) view.findViewById(R.id.tv_service_select_msg);

        // Rows are added in the fixed order KG, KC, KME, so a row's position depends on which
        // services are present. Example: services "KME" with an empty KG id yields one row at
        // position 0 of type 2, while "AF,KC" yields types 0 and 1.
        if(services.contains("AF") || !kgProfileId.isEmpty()) {
            serviceAdapter.addItem(0);
        }
        if(services.contains("KC") || (services.isEmpty())) {
            serviceAdapter.addItem(1);
        }
        if(services.contains("KME") || (services.isEmpty())) {
            serviceAdapter.addItem(2);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_fetchprofiles);
        if (progressBar.getIndeterminateDrawable() != null){
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor
                    (R.color.ocean_blue), PorterDuff.Mode.SRC_IN);
        }

        setHasOptionsMenu(true);
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionbar != null){
            // The title switches to the profile title only when exactly one of KME or KC is named
            // and AF is absent. Example: "KME" and "KC" each give the profile title, while
            // "KC,KME", "AF,KC" and an empty string keep the select-service title.
            boolean isKme = services.contains("KME") && !services.contains("KC") && !services.contains("AF");
            boolean isKc = services.contains("KME") ? false : services.contains("KC") && !services.contains("AF");
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionbar.setTitle(R.string.title_select_service);
            if(isKme || isKc) {
                actionbar.setTitle(R.string.profile);
            }
            actionbar.show();
        }

        return view;
    }

    private void updateProfileListUI() {
        Log.d(TAG, "updateProfileListUI");
        // The error view wins when the presenter reported an error or no services were passed.
        // Example: with empty services, the KC and KME rows exist but stay hidden once
        // showKcProfiles calls this.
        if (serverError || services.isEmpty()) {
            serverErrorView.setVisibility(View.VISIBLE);
            serviceListView.setVisibility(View.GONE);
            selectMessageView.setVisibility(View.GONE);
        } else {
            serverErrorView.setVisibility(View.GONE);
            serviceListView.setVisibility(View.VISIBLE);
            selectMessageView.setVisibility(View.VISIBLE);
            serviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d(TAG, "@onPrepareOptionsMenu");

        String forgetLogin = ContextRepositoryImpl.getInstance(getActivity()
                .getApplicationContext()).getForgetLogin();
        // The account item is titled with the forget-login text in gray. Only the about, sign-out
        // and account items are made visible, and this screen shows no search item.
        Spannable forgetLoginText = new SpannableString(forgetLogin);
        forgetLoginText.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                forgetLoginText.length(), 0);
        MenuItem forgetLoginItem = menu.findItem(R.id.action_account);
        forgetLoginItem.setTitle(forgetLoginText);

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem menuItem = menu.getItem(i);
            if(menuItem.getItemId() == R.id.action_about ||
                    menuItem.getItemId() == R.id.action_sign_out ||
                    menuItem.getItemId() == R.id.action_account) {
                menuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list or the error view is chosen only when the presenter later calls showKcProfiles.
        presenter.refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick: position " + position + "id, " + id);

        // The hosting activity must implement EnrollmentNavigator, or the cast throws.
        ActivityPresenter enrollmentPresenter = new EnrollmentPresenterImpl((EnrollmentNavigator)getActivity());
        // The row's view type, not its position, decides the action, because positions shift with
        // the services present.
        int itemViewType = serviceAdapter.getItemViewType(position);
        Log.d(TAG, "onItemClick: getItemViewType " + itemViewType);
        switch (itemViewType) {
            case 0:
                String profileName = getString(R.string.title_kg);
                String message = String.format(getString(R.string.msg_selected_deployment),
                        profileName);
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
                toast.show();
                // The KG title string itself is saved as the profile id; kgProfileId is used only
                // to decide whether the row appears.
                this.presenter.saveProfileId(profileName);
                Log.d(TAG, "onItemClick: mProfileID " + profileName);
                enrollmentPresenter.finishEnrollment();
                break;
            case 1:
                // The chosen service title is stored before navigating. The profile selection
                // screen compares its filter against these same title strings.
                this.presenter.setServiceName(getString(R.string.title_kc));
                enrollmentPresenter.showServiceProfileSelection();
                break;
            case 2:
                this.presenter.setServiceName(getString(R.string.title_kme));
                enrollmentPresenter.showServiceProfileSelection();
                break;
            default:
                break;
        }
    }
}
