/*
 * Lists the KME and KC deployment profiles that the presenter delivers, narrows them by the
 * current service and a live search query, and saves the one the user taps. The presenter pushes
 * results through showKmeProfiles and then showKcProfiles. Only the second of these rebuilds
 * filteredProfiles and refreshes the screen, so the KME list must already be stored when it
 * arrives. filteredProfiles is the same list object the adapter reads, so it is only changed in
 * place. The search view exists only after onPrepareOptionsMenu has run. isBusy is set while
 * loading or after a selection and blocks further taps until a KC result arrives with the fragment
 * attached.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.ProfileSelectionPresenter;
import com.samsung.android.knox.enrollment.Presenter.ProfileSelectionPresenterImpl;
import com.samsung.android.knox.enrollment.Utils.ProfileListAdapter;
import com.samsung.android.knox.enrollment.Utils.SearchViewStyler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <P>View of the Profile Selection Activity for MDM</P>
 * <P>此類別為 "管理方案選擇介面" 的 View 層 </P>
 */
public class ServiceProfileSelectionFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        ProfileView, ProfileView.ProfileClickListener {

    private static final String TAG = "KDA:ServProfSelectFrag";

    /**
     * Built anew in each onCreateView, so it exists only while a view exists.
     */
    private ProfileSelectionPresenter presenter;

    /**
     * The container inside the search view, looked up by id in onPrepareOptionsMenu. Its
     * background is a border while searching and null otherwise, and onClick sets its margins.
     */
    private View searchBar;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private LinearLayout noProfilesView;
    private LinearLayout noResultView;
    private LinearLayout serverErrorView;

    private RecyclerView recyclerView;
    private ProfileListAdapter profileAdapter;
    /**
     * The service name read from the presenter when the view is created. It is compared against
     * the KC and KME title strings to decide which list is shown and searched, so it must be set
     * before any profile callback or query uses it.
     */
    private String currentFilter;
    /**
     * Full KME results, replaced wholesale on each delivery and emptied when the view is
     * destroyed.
     */
    private List<MdmProfile> kmeProfiles = new ArrayList<>();
    private List<MdmProfile> kcProfiles = new ArrayList<>();
    /**
     * The rows the adapter shows. This exact instance is handed to the adapter in onCreateView, so
     * it is only cleared and refilled, never reassigned; a new list would leave the adapter
     * reading the old one.
     */
    private List<MdmProfile> filteredProfiles = new ArrayList<>();
    private boolean resetPending = true;
    /**
     * True from a load start or a selection until updateKcProfiles runs. While true, item clicks
     * are ignored and onTouch consumes touches on the root view.
     */
    private boolean isBusy = false;
    /**
     * Set by the presenter and cleared in updateKcProfiles as soon as either list holds a profile.
     */
    private boolean serverError = false;
    private int scrollY = 0;

    public ServiceProfileSelectionFragment(){
        // Requires empty public constructor
    }

    /**
     * Get a new instance of the fragment which will handle the profile selection process
     * for MDM related features.
     * @return ServiceProfileSelectionFragment instance
     */
    public static ServiceProfileSelectionFragment newInstance() {
        return new ServiceProfileSelectionFragment();
    }

    /**
     * Keeps profiles whose name contains the query as a literal, case-insensitive substring;
     * Pattern.quote stops characters such as "." or "*" from acting as regex syntax. KME profiles
     * are searched unless the filter is the KC title, and KC profiles unless it is the KME title.
     * A filter equal to neither title therefore searches both lists, KME first. An empty query
     * matches every profile, because find succeeds on an empty pattern.
     */
    private List<MdmProfile> searchProfiles(String query) {
        Log.d(TAG, "searchProfile : " + query);
        List<MdmProfile> filtered = new ArrayList<>();
        if (!currentFilter.equals(getString(R.string.title_kc))) {
            for (MdmProfile profile : kmeProfiles) {
                final Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
                if (p.matcher(profile.getProfileName()).find())
                    filtered.add(profile);
            }
        }
        if (!currentFilter.equals(getString(R.string.title_kme))) {
            for (MdmProfile profile : kcProfiles) {
                final Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
                if (p.matcher(profile.getProfileName()).find())
                    filtered.add(profile);
            }
        }

        return filtered;
    }

    /**
     * Picks one of four states in priority order: server error, no profiles (empty list and empty
     * search text), no search result (empty list with a query), or the list itself. Only the list
     * state shows the RecyclerView and notifies the adapter. The other three states fall through
     * to hide it.
     */
    private void updateProfileListUI() {
        Log.d(TAG, "updateProfileListUI");
        if (serverError) {
            serverErrorView.setVisibility(View.VISIBLE);
            noProfilesView.setVisibility(View.GONE);
            noResultView.setVisibility(View.GONE);
        } else if (filteredProfiles.size() == 0) {
            if (profileAdapter.getSearchText().equals("")) {
                noProfilesView.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
            } else {
                noResultView.setVisibility(View.VISIBLE);
                noProfilesView.setVisibility(View.GONE);
            }
            serverErrorView.setVisibility(View.GONE);
        } else {
            noResultView.setVisibility(View.GONE);
            noProfilesView.setVisibility(View.GONE);
            serverErrorView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            profileAdapter.notifyDataSetChanged();
            return;
        }
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick (View view, int position) {
        // Taps are ignored while busy. A successful selection sets isBusy, so a second tap before
        // navigation completes cannot save a second id.
        if (!isBusy) {
            profileAdapter.setSelectedPosition(position);
            // The id, not the display name, is what gets saved as the profile id. The position
            // must index filteredProfiles, the list the adapter was built on.
            String profileId = filteredProfiles.get(position).getProfileId();
            String message = String.format(getString(R.string.msg_selected_deployment),
                    filteredProfiles.get(position).getProfileName());
            Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
            toast.show();
            Log.d(TAG, "onClick: " + position + " id: " + profileId);
            presenter.saveProfileId(profileId);

            // The hosting activity must implement EnrollmentNavigator, or the cast throws. isBusy
            // is set only after this call returns.
            new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity()).finishEnrollment();
            isBusy = true;
        }
    }

    /**
     * Called by Presenter to show Fetched KME profiles
     */
    @Override
    public void showKmeProfiles(List<MdmProfile> profiles) {
        // Only stores the list; nothing changes on screen until showKcProfiles arrives.
        updateKmeProfiles(profiles);
    }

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
        // Also blocks item taps and root touches for the length of the fetch.
        isBusy = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void showKcProfiles(List<MdmProfile> profiles) { updateKcProfiles(profiles); }


    /**
     * Runs on pull-to-refresh. It first collapses any open search and clears the adapter's search
     * text, so that updateProfileListUI treats an empty result as no profiles rather than no
     * search result. searchView must already have been set by onPrepareOptionsMenu.
     */
    void fetchAllProfiles(){
        Log.d(TAG, "fetchAllProfiles");
        // Update UI
        if (searchView.isShown()) {
            searchView.onActionViewCollapsed();
            searchBar.setBackground(null);
            profileAdapter.setSearchText("");
        }
        isBusy = true;
        presenter.fetchProfiles(0);
    }

    public void updateKmeProfiles(List<MdmProfile> profiles) {
        Log.d(TAG, "updateKMEProfs, mCurrentFilter : " + currentFilter);
        kmeProfiles.clear();
        kmeProfiles.addAll(profiles);
    }

    public void updateKcProfiles(List<MdmProfile> profiles) {
        Log.d(TAG, "updateKCProfs, mCurrentFilter : " + currentFilter);
        // A result can arrive after the fragment is detached. getString would then throw, so the
        // update is skipped and the stored lists stay as they were.
        if(getActivity()!=null) {
            kcProfiles.clear();
            kcProfiles.addAll(profiles);
            // Rebuilds the shown rows from the full list of the current service and drops any
            // active query. A filter equal to neither title leaves the list empty. Example: with
            // the KME title as filter, 3 stored KME profiles and 5 KC profiles give 3 rows.
            filteredProfiles.clear();
            if (currentFilter.equals(getString(R.string.title_kc))) {
                filteredProfiles.addAll(kcProfiles);
            } else if (currentFilter.equals(getString(R.string.title_kme))) {
                filteredProfiles.addAll(kmeProfiles);
            }
            if(progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
            // A stale error from an earlier fetch is dropped once any profile exists. With both
            // lists empty, the error state stays.
            if (serverError && (!kmeProfiles.isEmpty() || !kcProfiles.isEmpty())) {
                serverError = false;
            }
            isBusy = false;
            swipeRefreshLayout.setRefreshing(false);
            updateProfileListUI();
            return;
        } else {
            Log.d(TAG, "updateKCProfs, getActivity() is NULL.");
        }
    }

    /**
     * Runs when the search icon opens the search view. It widens the view to 2000 pixels, gives
     * the inner bar margins of 50 pixels on the right and 10 on top and bottom, and adds a
     * bordered background. searchBar is set only once the menu has been prepared.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick_SearchView");
        if (v.getId() == R.id.actionbar_search) {
            Log.d(TAG,"onClick_SearchView");
            if(searchBar != null) {
                Log.d(TAG,"in Search Bar");
                ViewGroup.LayoutParams layoutParams = searchBar.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    Log.d(TAG,"in Search Bar LayoutParams");
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginLayoutParams.rightMargin = 50;
                    marginLayoutParams.bottomMargin = 10;
                    marginLayoutParams.topMargin = 10;
                }
            }
            searchView.setMaxWidth(2000);
            searchBar.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable
                            .layout_border_searchview, null));
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView carry on with its default close behaviour after the
        // border and the search text are reset.
        Log.d(TAG,"onClose_SearchView");
        searchBar.setBackground(null);
        profileAdapter.setSearchText("");
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        Context mainContext = getActivity().getApplicationContext();

        // Each view creation builds a new presenter over the repositories returned by getInstance
        // for the application context.
        this.presenter = new ProfileSelectionPresenterImpl(this,
                LogInRepositoryImpl.getInstance(mainContext),
                MdmProfileRepoDb.getInstance(mainContext),
                ContextRepositoryImpl.getInstance(mainContext));

        // Setup UI
        View view = inflater.inflate(R.layout.fragment_service_profile_selection, container, false);

        // Setup Swipe Refresh Layout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout_profiles);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchAllProfiles();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.ocean_blue);

        // Setup Profile View
        recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView_profiles);
        noProfilesView = (LinearLayout) view.findViewById(R.id.layout_no_profiles_view);
        noResultView = (LinearLayout) view.findViewById(R.id.layout_no_result_view);
        serverErrorView = (LinearLayout) view.findViewById(R.id.layout_server_error_view);

        // Add scroll listener for the recyclerview
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reads the vertical scroll offset from the list, so it is 0 at the top, also after
                // a search or refresh jumped back there. Pull-to-refresh is allowed only at the
                // top of the list with an empty query.
                scrollY = recyclerView.computeVerticalScrollOffset();

                // Disable the swipe refresh layout if a search is started. Can be activated when its clear
                if(scrollY == 0 && searchView.getQuery().length() == 0)
                    swipeRefreshLayout.setEnabled(true);
                else
                    swipeRefreshLayout.setEnabled(false);
            }
        });
        // The adapter keeps this same list instance for its whole life.
        profileAdapter = new ProfileListAdapter(filteredProfiles);
        profileAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(profileAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_fetchprofiles);
        if (progressBar.getIndeterminateDrawable() != null){
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ocean_blue), PorterDuff.Mode.SRC_IN);
        }

        // If the register text lacks the domain name directly followed by a period, a space is
        // inserted after the domain name and a resulting double space is collapsed to one. The
        // links in the text are then made clickable.
        TextView tvRegister = (TextView) view.findViewById(R.id.tv_register_profile);
        String registerText = tvRegister.getText().toString();
        if (!registerText.contains("samsungknox.com" + ".")) {
            registerText = registerText.replace("samsungknox.com", "samsungknox.com" + " ");
            registerText = registerText.replace("  ", " ");
            tvRegister.setText(registerText);
        }
        tvRegister.setMovementMethod(LinkMovementMethod.getInstance());

        // Routes touches that reach the root to onTouch, which consumes them while busy.
        view.findViewById(R.id.rootview_profile_selection).setOnTouchListener(this);

        // Read before any presenter callback can compare against it. The action bar shows the KC
        // title only when the filter equals it, and the KME title otherwise.
        currentFilter = presenter.getServiceName();
        setHasOptionsMenu(true);
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionbar != null){
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionbar.setTitle(currentFilter.equals(getString(R.string.title_kc)) ? getString(R.string.title_kc) : getString(R.string.title_kme));
            actionbar.show();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // The lists are emptied and the adapter notified, so a recreated view starts without stale
        // rows until the presenter delivers again.
        resetPending = true;
        kmeProfiles.clear();
        kcProfiles.clear();
        filteredProfiles.clear();
        recyclerView.stopScroll();
        profileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Both views stay null until onPrepareOptionsMenu has run. The adapter's search text is
        // reset to match the collapsed search view.
        if(searchView!=null) searchView.onActionViewCollapsed();
        if(searchBar!=null) searchBar.setBackground(null);
        profileAdapter.setSearchText("");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d(TAG, "@onPrepareOptionsMenu");

        String forgetLogin = ContextRepositoryImpl.getInstance(getActivity()
                .getApplicationContext()).getForgetLogin();
        // The account item is titled with the forget-login text, drawn in gray over its whole
        // length.
        Spannable forgetLoginText = new SpannableString(forgetLogin);
        forgetLoginText.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                forgetLoginText.length(), 0);
        MenuItem forgetLoginItem = menu.findItem(R.id.action_account);
        forgetLoginItem.setTitle(forgetLoginText);

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem menuItem = menu.getItem(i);
            // Only these three items and the search item are made visible here; the other items
            // keep their menu-defined state.
            if(menuItem.getItemId() == R.id.action_about ||
                    menuItem.getItemId() == R.id.action_sign_out ||
                    menuItem.getItemId() == R.id.action_account) {
                menuItem.setVisible(true);
            } else if(menuItem.getItemId() == R.id.actionbar_search) {
                menuItem.setVisible(true);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem
                        .SHOW_AS_ACTION_WITH_TEXT);
                // The only place searchView and searchBar are assigned. fetchAllProfiles, the
                // scroll listener and onQueryTextChange use searchView without a null check, so
                // they rely on the menu having been prepared.
                this.searchView = (SearchView) menuItem.getActionView();
                SearchViewStyler.from(searchView)
                        .setTextColor(R.color.black)
                        .setHintTextColor(R.color.actionbar_search_a3)
                        .setHintIcon(R.drawable.searchview_hint, new String[]{getString(R.string
                                .actionbar_search_hint)})
                        .setSearchIcon(R.drawable.search_icon);

                searchView.setOnQueryTextListener(this);
                searchView.setOnSearchClickListener(this);
                searchView.setOnCloseListener(this);

                // Looks up the platform's internal search_bar id by name to reach the container
                // inside SearchView whose background and margins are changed.
                int id = searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null);
                searchBar = searchView.findViewById(id);
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG,"onQueryTextChange : " + newText);
        // The close icon appears only while text is present. Pull-to-refresh is disabled during a
        // search, so a refresh cannot replace the filtered rows.
        if(!newText.isEmpty())
        {
            SearchViewStyler.from(searchView).setCloseIcon(R.drawable.searchview_close);
            swipeRefreshLayout.setEnabled(false);
        }
        else
        {
            SearchViewStyler.from(searchView).setCloseIcon(0);
            swipeRefreshLayout.setEnabled(true);
        }
        // Each change re-filters from the full stored lists, so deleting characters widens the
        // result again. The search text is set before updateProfileListUI so that an empty result
        // shows the no-result view instead of the no-profiles view.
        filteredProfiles.clear();
        filteredProfiles.addAll(searchProfiles(newText));
        profileAdapter.setSearchText(newText);
        updateProfileListUI();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens as the text changes, so a submit is consumed with no further
        // action.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment starts, the presenter is asked to refresh.
        presenter.refresh();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        resetPending = false;
        // Returning isBusy consumes the touch while busy and lets it pass through otherwise.
        return isBusy;
    }
}
