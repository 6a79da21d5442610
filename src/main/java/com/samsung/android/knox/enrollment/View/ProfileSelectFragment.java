/*
 * Lists deployment profiles from two sources, KME and KC, in a RecyclerView, with a spinner to
 * filter by source, a search field that matches names, and pull-to-refresh. The presenter built in
 * onCreateView drives the screen through the ProfileView callbacks. showKmeProfiles only stores
 * its list, while showKcProfiles stores the KC list and rebuilds the display from both lists, so
 * KME data is shown only once a KC update follows it. displayedProfiles is the list object the
 * adapter holds, so it is always cleared and refilled in place. Tapping a profile saves its id and
 * finishes enrollment.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Presenter.EnrollmentPresenterImpl;
import com.samsung.android.knox.enrollment.Presenter.ProfileSelectionPresenter;
import com.samsung.android.knox.enrollment.Presenter.ProfileSelectionPresenterImpl;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.Utils.ProfileListAdapter;
import com.samsung.android.knox.enrollment.Utils.SearchViewStyler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ProfileSelectFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        ProfileView, ProfileView.ProfileClickListener {

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;

    private LinearLayout noProfilesLayout;
    private LinearLayout noResultLayout;
    private LinearLayout serverErrorLayout;

    private ProgressBar progressBar;

    private Spinner        profileTypeSpinner;
    /**
     * Highlights the drop-down row of the filter the user picked.
     */
    ProfileSpinnerAdapter spinnerAdapter;

    /**
     * Holds displayedProfiles by reference and keeps the current search text, which
     * updateProfileListUI reads to choose between its two empty views.
     */
    private ProfileListAdapter profileAdapter;

    private ProfileSelectionPresenter presenter;

    /**
     * The full lists as last received from the presenter. Filtering and searching always start
     * from these, never from displayedProfiles.
     */
    private List<MdmProfile> kmeProfiles      = new ArrayList<>();
    private List<MdmProfile> kcProfiles       = new ArrayList<>();

    /**
     * Backing list of profileAdapter; replacing the reference would leave the adapter showing the
     * old list.
     */
    private List<MdmProfile> displayedProfiles  = new ArrayList<>();
    private SearchView       searchView;
    private View             searchBar;

    private int scrollOffset = 0;
    // 1: all profiles, -1: KC profiles only, 0: KME profiles only
    private int currentFilter = 1;

    /**
     * Starts true so the spinner's own initial selection callback does not refilter the list. The
     * first touch on the spinner or the root frame clears it, and onDestroyView sets it again for
     * the next view.
     */
    private boolean ignoreSpinnerSelection = true;

    /**
     * Set when a fetch starts or a profile is chosen, and cleared only by updateKcProfiles. While
     * it is true, profile taps are ignored and onTouch consumes touches.
     */
    private boolean loading = false;
    /**
     * Set by the presenter and cleared in updateKcProfiles as soon as either list holds profiles.
     */
    private boolean serverError = false;

    public static ProfileSelectFragment newInstance() {
        return new ProfileSelectFragment();
    }

    /**
     * Returns the profiles whose names contain the text, ignoring case, in KME-then-KC order and
     * limited by currentFilter. Pattern.quote makes the query literal, so "a.b" matches only that
     * exact text. An empty query matches every profile, which is how clearing the search restores
     * the filtered list.
     */
    private List<MdmProfile> searchProfiles(String textToFind){
        Log.d("KDA:ProfileSelectFrag","searchProfile : "+textToFind);
        List<MdmProfile> temp = new ArrayList<>();
        //KME profiles
        if(currentFilter != -1){
            for (MdmProfile profile : kmeProfiles) {
                Pattern p = Pattern.compile(Pattern.quote (textToFind), Pattern.CASE_INSENSITIVE);
                if(p.matcher(profile.getProfileName()).find()){
                    temp.add(profile);
                }
            }
        }
        //KC profiles
        if(currentFilter != 0) {
            for (MdmProfile profile : kcProfiles) {
                Pattern p = Pattern.compile(Pattern.quote(textToFind), Pattern.CASE_INSENSITIVE);
                if (p.matcher(profile.getProfileName()).find()) {
                    temp.add(profile);
                }
            }
        }
        return temp;
    }

    /**
     * Makes exactly one of four views visible. The server-error view wins even when profiles
     * exist. An empty list shows the no-profiles view when there is no search text and the
     * no-result view when there is. Otherwise the list is shown and redrawn.
     */
    private void updateProfileListUI(){
        Log.d("KDA:ProfileSelectFrag","updateProfileListUI");
        if(serverError){
            serverErrorLayout.setVisibility(View.VISIBLE);
            noProfilesLayout.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }else if (displayedProfiles.size() == 0) {
            if (profileAdapter.getSearchText().equals("")) {
                noProfilesLayout.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
                serverErrorLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                noResultLayout.setVisibility(View.VISIBLE);
                noProfilesLayout.setVisibility(View.GONE);
                serverErrorLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            noResultLayout.setVisibility(View.GONE);
            noProfilesLayout.setVisibility(View.GONE);
            serverErrorLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            profileAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Handle onClick event
     * @param view item view that was clicked
     * @param position position of item in list
     */
    @Override
    public void onItemClick(View view, int position) {
        if(!loading) {
            profileAdapter.setSelectedPosition(position);
            // The position indexes displayedProfiles, which is the list the adapter is showing.
            String profileId = displayedProfiles.get(position).getProfileId();
            MdmProfile profileSelected = displayedProfiles.get(position);
            String text = String.format(getString(R.string.msg_selected_deployment), profileSelected.getProfileName());
            //Toast message for selected profile
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
            toast.show();
            Log.d("KDA:ProfileSelectFrag", "onClick: " + position + " id: " + profileId);
            // The id is saved before enrollment finishes. The cast throws if the host activity is
            // not an EnrollmentNavigator. Setting loading afterwards makes further taps no-ops.
            presenter.saveProfileId(profileId);
            new EnrollmentPresenterImpl((EnrollmentNavigator) getActivity()).finishEnrollment();
            loading = true;
        }
    }

    /**
     * Store KME profiles received from the presenter
     * @param profiles list of profiles
     */
    @Override
    public void showKmeProfiles(List<MdmProfile> profiles) {
        // Nothing is redrawn here; the KME list becomes visible when showKcProfiles rebuilds the
        // display.
        updateKmeProfiles(profiles);
    }

    /**
     * Display KC profiles received from the presenter
     * @param profiles list of profiles
     */
    @Override
    public void showKcProfiles(List<MdmProfile> profiles) {
        updateKcProfiles(profiles);
    }

    /**
     * Show progress bar
     */
    @Override
    public void showLoading() {
        // The progress bar is hidden again in updateKcProfiles.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Server error view is set when profiles can't be retrieved from the server
     * @param error true if error in receiving profiles
     */
    @Override
    public void setServerError(boolean error){
        // Only records the flag; it is shown at the next updateProfileListUI and can be cleared by
        // updateKcProfiles.
        serverError = error;
    }

    /**
     * Collapse the search view and ask the presenter for all profiles again
     */
    void fetchAllProfiles() {
        Log.d("KDA:ProfileSelectFrag","fetchAllProfiles");
        // The search is closed and the adapter's search text is cleared first, because the rebuild
        // in updateKcProfiles ignores the query and would otherwise show every profile under a
        // stale search term.
        if(searchView.isShown()) {
            searchView.onActionViewCollapsed();
            searchBar.setBackground(null);
            profileAdapter.setSearchText("");
        }
        loading = true;

        // Results come back through showKmeProfiles and showKcProfiles; updateKcProfiles then
        // clears loading.
        presenter.fetchProfiles(0);
    }

    /**
     * Update KME profile list
     */
    public void updateKmeProfiles(List<MdmProfile> profiles){
        Log.d("KDA:ProfileSelectFrag","updateKMEProfs, mCurrentFilter : "+currentFilter);
        // Clearing and refilling keeps the same list object that searchProfiles and the filter
        // rebuilds read from.
        this.kmeProfiles.clear();
        this.kmeProfiles.addAll(profiles);
    }

    /**
     * Update KC profile list and display changes to user
     */
    public void updateKcProfiles(List<MdmProfile> profiles){
        Log.d("KDA:ProfileSelectFrag","updateKCProfs, mCurrentFilter : "+currentFilter);

        this.kcProfiles.clear();
        this.kcProfiles.addAll(profiles);

        this.displayedProfiles.clear();
        // The rebuild follows currentFilter. With 1 it adds KME then KC, with 0 only KME, and with
        // -1 only KC. Any other value leaves the list empty. The search query is not applied here.
        if(this.currentFilter == 1) {
            this.displayedProfiles.addAll(kmeProfiles);
            this.displayedProfiles.addAll(kcProfiles);
        }else if(this.currentFilter != -1){
            if(this.currentFilter == 0){
                this.displayedProfiles.addAll(kmeProfiles);
            }
        }else{
            this.displayedProfiles.addAll(kcProfiles);
        }
        if(progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        // The error is cleared only if data actually arrived. When both lists are empty, the error
        // view stays up.
        if(serverError && (!kmeProfiles.isEmpty() || !kcProfiles.isEmpty())){
            serverError = false;
        }
        loading = false;
        // Stops the pull-to-refresh animation that onRefresh started.
        swipeRefresh.setRefreshing(false);
        updateProfileListUI();
    }

    /**
     * Click listener for the search view: adjusts the search bar margins and adds
     * a border line on search view
     * @param view view clicked
     */
    @Override
    public void onClick(View view) {
        Log.d("KDA:ProfileSelectFrag","onClick_SearchView");
        // Reacts only to the search icon. It widens the search plate, with a 50 px right margin,
        // 10 px top and bottom margins and a max width of 2000, and gives it a border, which
        // onClose and the collapse paths remove again.
        if(view.getId() == R.id.actionbar_search){
            Log.d("KDA:ProfileSelectFrag","onClick_SearchView");
            if(searchBar != null) {
                Log.d("KDA:ProfileSelectFrag", "in Search Bar");
                ViewGroup.LayoutParams params = searchBar.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    Log.d("KDA:ProfileSelectFrag", "in Search Bar LayoutParams");
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.rightMargin = 50;
                    marginParams.bottomMargin = 10;
                    marginParams.topMargin = 10;
                }
            }
            searchView.setMaxWidth(2000);
            searchBar.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.layout_border_searchview, null));
        }
    }

    /**
     * Remove border line on close of the search view and clear the search text
     * @return true for handled, false for view to render default behaviour
     */
    @Override
    public boolean onClose() {
        Log.d("KDA:ProfileSelectFrag","onClose_SearchView");
        searchBar.setBackground(null);
        profileAdapter.setSearchText("");
        // Returning false lets the SearchView carry out its default close behaviour.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("KDA:ProfileSelectFrag","onCreateView");
        Context applicationContext = getActivity().getApplicationContext();

        // The presenter is rebuilt with each new view and uses application-context singletons for
        // login, the profile database and context data.
        presenter = new ProfileSelectionPresenterImpl(this, LogInRepositoryImpl.getInstance(applicationContext),
                MdmProfileRepoDb.getInstance(applicationContext), ContextRepositoryImpl.getInstance(applicationContext));

        View rootView = inflater.inflate(R.layout.fragment_profile_selection, container, false);
        //Init views, listeners, RecyclerView adapter and profile spinner view and adapter
        // Add listener for SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_profiles);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchAllProfiles();
            }
        });
        // Configure the refreshing colors
        swipeRefresh.setColorSchemeResources(R.color.ocean_blue);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.RecyclerView_profiles);
        noProfilesLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_profiles_view);
        noResultLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_result_view);
        serverErrorLayout = (LinearLayout) rootView.findViewById(R.id.layout_server_error_view);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The offset is read from the list, so it is 0 at the top, also after a refilter,
                // search or refresh jumped back there without matching scroll deltas.
                // Pull-to-refresh is allowed only at offset 0 with an empty query.
                scrollOffset = recyclerView.computeVerticalScrollOffset();
                swipeRefresh.setEnabled( (scrollOffset == 0 && searchView.getQuery().length() == 0) );
            }
        });

        // The adapter receives displayedProfiles itself, so in-place changes plus a notify are
        // enough to redraw.
        profileAdapter = new ProfileListAdapter(displayedProfiles);
        profileAdapter.setOnItemClickListener(this);

        recyclerView.setAdapter(profileAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_fetchprofiles);
        if(progressBar.getIndeterminateDrawable() != null)
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.ocean_blue), PorterDuff.Mode.SRC_IN);
        profileTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_profile_type);
        // The order here fixes the mapping used in onItemSelected: 0 is all, 1 is KC and 2 is KME,
        // which become filters 1, -1 and 0.
        String spinnerValues[] = new String[]{getString(R.string.title_all_profiles), getString(R.string.title_kc), getString(R.string.title_kme)};
        spinnerAdapter = new ProfileSpinnerAdapter(getActivity(), R.layout.spinner_item, spinnerValues);
        profileTypeSpinner.setAdapter(spinnerAdapter);
        profileTypeSpinner.setOnItemSelectedListener(this);
        profileTypeSpinner.setOnTouchListener(this);

        TextView contactLinkTextView = (TextView) rootView.findViewById(R.id.tv_register_profile);
        String originalContactString = contactLinkTextView.getText().toString();
        String domainName = "portal.example";
        // If the domain is never followed by a dot, a space is put after each occurrence and
        // doubled spaces are then collapsed. A domain already followed by a space keeps a single
        // space, and one at the very end gains a trailing space.
        if (!originalContactString.contains(domainName + ".")) {
            contactLinkTextView.setText(originalContactString.replace(domainName, domainName + " ").replace("  ", " "));
        }
        // Lets links in the registration text respond to taps.
        contactLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        View frame = rootView.findViewById(R.id.rootview_profile_selection);
        // A touch anywhere on the screen also clears ignoreSpinnerSelection, and the touch is
        // consumed while loading.
        frame.setOnTouchListener(this);

        // Needed so that onPrepareOptionsMenu runs, which is where searchView and searchBar are
        // first assigned. Until then both are null.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.title_select_profile);
            actionBar.show();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("KDA:ProfileSelectFrag","onDestroyView");
        // The spinner built with the next view fires an initial selection again, which has to be
        // ignored. The lists are cleared and the adapter notified so that no stale rows are shown;
        // onStart fetches fresh data.
        ignoreSpinnerSelection = true;
        profileTypeSpinner = null;
        kmeProfiles.clear();
        kcProfiles.clear();
        displayedProfiles.clear();
        recyclerView.stopScroll();
        profileAdapter.notifyDataSetChanged();
    }

    /**
     * Profile type spinner listener called when spinners item selected
     * Assigns view with profiles depending on what spinner item was selected
     * @param adapterView spinner selected
     * @param view item view selected
     * @param i position of item
     * @param l id of item
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d("KDA:ProfileSelectFrag","onItemSelected " + i);
        // Selections only count after a user touch.
        if(!ignoreSpinnerSelection) {
            spinnerAdapter.setHighlightedPosition(i);
            // Clearing the query can trigger onQueryTextChange under the old filter, but the
            // switch below overwrites displayedProfiles in any case.
            if(searchView.isShown()) {
                //hide the active searchview
                searchView.onActionViewCollapsed();
                searchBar.setBackground(null);
                searchView.setQuery("", false);
            }
            //change adapter data
            switch (i) {
                case 0:
                    currentFilter = 1;
                    displayedProfiles.clear();
                    displayedProfiles.addAll(kmeProfiles);
                    displayedProfiles.addAll(kcProfiles);
                    break;
                case 1:
                    currentFilter = -1;
                    displayedProfiles.clear();
                    displayedProfiles.addAll(kcProfiles);
                    break;
                case 2:
                    currentFilter = 0;
                    displayedProfiles.clear();
                    displayedProfiles.addAll(kmeProfiles);
                    break;
                default:
                    break;
            }
            updateProfileListUI();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("KDA:ProfileSelectFrag","onPause");
        // Null checks are needed because the menu may not have been prepared yet.
        if(searchView != null) searchView.onActionViewCollapsed();
        if(searchBar != null) searchBar.setBackground(null);
        profileAdapter.setSearchText("");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d("KDA:ProfileSelectFrag","@onPrepareOptionsMenu");

        SpannableString forgotLogin = new SpannableString(ContextRepositoryImpl.getInstance(getActivity().getApplicationContext()).getForgetLogin());
        // Greys the whole title of the account menu item.
        forgotLogin.setSpan(new ForegroundColorSpan(Color.GRAY), 0, forgotLogin.length(), 0);
        MenuItem accountItem = menu.findItem(R.id.action_account);
        accountItem.setTitle(forgotLogin);

        // Items with any other id keep their current visibility.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.action_about || item.getItemId() == R.id.action_sign_out || item.getItemId() == R.id.action_account){
                // Display menu item
                item.setVisible(true);
            } else if(item.getItemId() == R.id.actionbar_search) {
                // Enable search field
                item.setVisible(true);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                // Each time the menu is prepared, searchView is reassigned and its styling and
                // listeners are attached again.
                searchView = (SearchView) item.getActionView();

                //style the searchview
                SearchViewStyler.from(searchView)
                        .setTextColor(R.color.black)
                        .setHintTextColor(R.color.actionbar_search_a3)
                        .setHintIcon(R.drawable.searchview_hint, new String[]{getString(R.string.actionbar_search_hint)})
                        .setSearchIcon(R.drawable.search_icon);
                //set listeners
                searchView.setOnQueryTextListener(this);
                searchView.setOnSearchClickListener(this);
                searchView.setOnCloseListener(this);
                //get searchview border
                int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_bar", null, null);
                searchBar = searchView.findViewById(searchPlateId);
            }
        }
    }

    /**
     * Display filtered profiles to user dependent on what profile type button/ profile
     * type is selected
     * @param search search term used to filter profiles
     * @return true
     */
    @Override
    public boolean onQueryTextChange(String search) {
        Log.d("KDA:ProfileSelectFrag","onQueryTextChange : "+search);
        // The close icon appears only while there is text. Pull-to-refresh is disabled during a
        // search, the same rule the scroll listener applies.
        if(!search.isEmpty()){
            SearchViewStyler.from(searchView).setCloseIcon(R.drawable.searchview_close);
            swipeRefresh.setEnabled(false);
        }else {
            SearchViewStyler.from(searchView).setCloseIcon(0);
            swipeRefresh.setEnabled(true);
        }
        // The search runs over the full lists under the current filter. The search text is set
        // before the UI update because the choice of empty view reads it.
        displayedProfiles.clear();
        displayedProfiles.addAll(searchProfiles(search));
        profileAdapter.setSearchText(search);
        updateProfileListUI();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The submit is consumed, because filtering already happens on every keystroke.
        return true;
    }

    /**
     * On start ask the presenter to load the profiles
     */
    @Override
    public void onStart() {
        super.onStart();
        // Profiles are requested on every start and arrive through the ProfileView callbacks.
        presenter.refresh();
    }

    /**
     * Enables handling of spinner selections; touches are consumed while profiles are loading
     * @param view view that was touched
     * @param motionEvent motion of touch
     * @return true while profiles are loading
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Any touch on the spinner or the root frame enables spinner selections from then on.
        ignoreSpinnerSelection = false;
        // Consume the touch while loading
        return loading;
    }

    private class ProfileSpinnerAdapter extends ArrayAdapter<CharSequence> {
        /**
         * -1 means no row is highlighted until the user first picks a filter.
         */
        private int highlightedPosition = -1;
        ProfileSpinnerAdapter(Context context, int resource, CharSequence[] objects) {
            super(context, resource, objects);
        }

        void setHighlightedPosition(int position) {
            highlightedPosition = position;
            // Makes the drop-down rows redraw with the new highlight.
            this.notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.d("KDA:ProfileSelectFrag","getDropDownView, " + position);
            View view = super.getDropDownView(position, convertView, parent);
            // Only the highlighted row gets the accent colour; the others get the row layout's
            // black back, since rows are reused. Every row has its compound drawables cleared.
            if (position == highlightedPosition) {
                ((TextView)view).setTextColor(ContextCompat.getColor(getActivity(), R.color.ocean_blue));
            } else {
                ((TextView)view).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
            ((TextView)view).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            return view;
        }
    }
}
