/*
 * Shows the profiles loaded by the presenter as one list, filtered by type and by a search query,
 * and passes the profile the user picks back to the presenter. The presenter delivers kme profiles
 * first, which are only stored, and then kc profiles, which rebuild visibleProfiles and refresh
 * the screen. visibleProfiles is the list the ProfileAdapter draws, so every path that changes
 * what is shown clears and refills it in place and then calls updateProfileListUI. The type filter
 * comes from a spinner when fragmentType is 0 and from the presenter's profile type otherwise. The
 * loading flag blocks clicks and touches from a fetch or selection until the next kc update.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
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

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.Presenter.ActivationPresenter;
import com.samsung.android.knox.enrollment.Presenter.ProfilePresenter;
import com.samsung.android.knox.enrollment.Presenter.ProfilePresenterImpl;
import com.samsung.android.knox.enrollment.Utils.ProfileAdapter;
import com.samsung.android.knox.enrollment.Utils.SearchViewHelper;
import com.samsung.android.knox.enrollment.event.TokenRenewEvent;
import com.samsung.android.knox.enrollment.data.Profile;
import com.samsung.android.knox.enrollment.data.ProfileRepository;
import com.samsung.android.knox.enrollment.data.ProfileSettings;
import com.samsung.android.knox.enrollment.data.ProfileStateStore;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own listener for profile clicks, touches, spinner selection, search text,
 * search close and search clicks, so all of these handlers share the fields below.
 */
public class ProfileSelectionFragment extends Fragment implements ProfileSelectionView, ProfileSelectionView.ProfileClickListener, View.OnTouchListener,
		AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnClickListener {

	private static final String cLogTag = "KDA:ProfileSelectFrag";
	/**
	 * Callers of newInstance must put an int under this key; if the key is absent, Bundle.getInt
	 * returns 0, which gives the spinner layout.
	 */
	private static final String cKey_FragmentType = "fragmentType";

	/**
	 * 0 inflates the layout with the type spinner; any other value uses the fixed filterType
	 * instead.
	 */
	private int fragmentType = 0; // set from the arguments in onCreateView()
	private ProfilePresenter presenter;

	private Spinner profileTypeSpinner;
	ProfileTypeAdapter profileTypeAdapter;
	/**
	 * kmeProfiles and kcProfiles keep the full last-loaded lists; filtering and search always
	 * start from these, never from visibleProfiles.
	 */
	private List<Profile> kmeProfiles = new ArrayList<>();
	private List<Profile> kcProfiles = new ArrayList<>();
	/**
	 * This exact instance is handed to ProfileAdapter in onCreateView, so it must only be changed
	 * in place and never reassigned.
	 */
	private List<Profile> visibleProfiles = new ArrayList<>();
	SwipeRefreshLayout refreshLayout;

	private ProfileAdapter profileAdapter;
	private RecyclerView profileList;

	private LinearLayout noProfilesView;
	private LinearLayout noResultView;
	private LinearLayout serverErrorView;

	int retryCount = 0;

	// About UX
	private int currentFilter = 1; //This one in case of fragmentType == 0
	private boolean ignoreSpinnerSelection = true; // spinner selections are ignored until the spinner or the root view is touched
	private boolean loading = false; // true while profiles are loading or a selected profile is being applied
	/**
	 * Set by the presenter through setServerError; updateProfileListUI gives it priority over
	 * every other state, and updateKcProfiles clears it once either list has entries.
	 */
	private boolean serverError = false;
	private ProgressBar progressBar;

	SearchView searchView;
	private View searchBar;

	private Bus deploymentEventBus;

	private String filterType; // profile type title from the presenter, used when fragmentType != 0

	public ProfileSelectionFragment() {
		super();
	}

	/**
	 * The bundle is stored as the fragment arguments; onCreateView reads the fragment type from it
	 * under cKey_FragmentType.
	 */
	public static ProfileSelectionFragment newInstance(Bundle bundleArgs) {

		ProfileSelectionFragment fragment = new ProfileSelectionFragment();
		fragment.setArguments(bundleArgs);
		return fragment;
	}

	// Search
	private List<Profile> searchProfiles(String searchQuery) {
		// Searches the full kme and kc lists, skipping a list the current filter excludes, and
		// returns kme matches before kc matches. The query is quoted, so it matches as literal,
		// case-insensitive text anywhere in the name: "a.b" matches "XA.BX" but not "aXb". An
		// empty query matches every name, which restores the whole filtered list.
		Log.d(cLogTag, "searchProfile : " + searchQuery);

		List<Profile> resultsList = new ArrayList<>();
		boolean isEmpty;

		// kme profiles are skipped when the spinner filter is -1 (kc only) or the fixed type is
		// the kc title.
		if (fragmentType == 0) {
			isEmpty = currentFilter == -1;
		} else {
			isEmpty = filterType.equals(getString(R.string.title_kc));
		}

		if (!isEmpty) {
			for (Profile kmeProfile : kmeProfiles) {
				// Pattern.quote turns regex characters in the query into plain text, so a query
				// such as "(" cannot throw a syntax error.
				Pattern p = Pattern.compile(Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(kmeProfile.getName());

				if (m.find()) {
					resultsList.add(kmeProfile);
				}
			}
		}

		// kc profiles are skipped when the spinner filter is 0 (kme only) or the fixed type is the
		// kme title.
		if (fragmentType == 0) {
			isEmpty = currentFilter == 0;
		} else {
			isEmpty = filterType.equals(getString(R.string.title_kme));
		}

		if (!isEmpty) {
			for (Profile kcProfile : kcProfiles) {
				Pattern p = Pattern.compile(Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(kcProfile.getName());

				if (m.find()) {
					resultsList.add(kcProfile);
				}
			}
		}

		return resultsList;
	}

	/**
	 * Makes exactly one of four views visible, in priority order: server error, then an empty
	 * message, then the list. The empty case shows "no results" or "no profiles" depending on
	 * whether the adapter holds a search query, so callers must set that query before calling
	 * this.
	 */
	private void updateProfileListUI() {
		Log.d(cLogTag, "updateProfileListUI");

		if (serverError) {
			serverErrorView.setVisibility(View.VISIBLE);
			noProfilesView.setVisibility(View.GONE);
			noResultView.setVisibility(View.GONE);
			profileList.setVisibility(View.GONE);
		} else if (visibleProfiles.size() == 0) {
			if (profileAdapter.getSearchQuery().equals("")) {   // No search query.
				noProfilesView.setVisibility(View.VISIBLE);
				noResultView.setVisibility(View.GONE);
			} else {  // Search query.
				noResultView.setVisibility(View.VISIBLE);
				noProfilesView.setVisibility(View.GONE);
			}

			serverErrorView.setVisibility(View.GONE);
			profileList.setVisibility(View.GONE);

		} else {
			noResultView.setVisibility(View.GONE);
			noProfilesView.setVisibility(View.GONE);
			serverErrorView.setVisibility(View.GONE);
			profileList.setVisibility(View.VISIBLE);
			// The adapter is only notified when the list is visible; in the other branches the
			// RecyclerView is hidden.
			profileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Spinner adapter that colours the currently chosen type in the drop-down; selectedPosition
	 * stays -1, with no row highlighted, until the user makes a selection.
	 */
	private class ProfileTypeAdapter extends ArrayAdapter<CharSequence> {

		private int selectedPosition = -1;

		ProfileTypeAdapter(Context context, int resource, CharSequence[] items) {
			super(context, resource, items);
		}

		/**
		 * Notifying the adapter makes an open drop-down redraw its rows with the new highlight.
		 */
		void setSelectedPosition(int position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			Log.d(cLogTag, "getDropDownView, " + position);

			// The casts below rely on the spinner_item layout producing a TextView as the row
			// view.
			View view = super.getDropDownView(position, convertView, parent);

			if (position == selectedPosition) {
				((TextView) view).setTextColor(ContextCompat.getColor(ProfileSelectionFragment.this.getActivity(), R.color.ocean_blue));
			} else {
				// rows are reused, so a row highlighted before gets the layout's black back
				((TextView) view).setTextColor(ContextCompat.getColor(ProfileSelectionFragment.this.getActivity(), R.color.black));
			}

			// remove start margin (drawable)
			((TextView) view).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			return view;
		}
	}

	/**
	 * loading stays true until updateKcProfiles clears it; meanwhile profile clicks are ignored
	 * and onTouch consumes touches.
	 */
	@Override
	public void showLoading() {
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProfileClick(View view, int position) {

		// Clicks are ignored while a fetch or an earlier selection is in progress.
		if (!loading) {

			// Highlight profile, and set selected profile to activity
			profileAdapter.c(position);

			// position indexes visibleProfiles, the same list the adapter draws, so the clicked
			// row and the looked-up profile agree.
			String deploymentId = visibleProfiles.get(position).getId();

			String msg = String.format(getString(R.string.msg_selected_deployment), visibleProfiles.get(position).getName());

			Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 550);
			toast.show();

			Log.d(cLogTag, "onClick: " + position + " id: " + deploymentId);

			presenter.selectDeployment(deploymentId);

			// Update Activate Button
			ActivationPresenter activationPresenter = new ActivationPresenter((EnrollmentActivity) getActivity());
			// A new ActivationPresenter is built for each click from the host activity, so the
			// fragment must be hosted by an EnrollmentActivity or this cast throws
			// ClassCastException.
			activationPresenter.updateActivateButton();

			// cause prevent to click another profile during loading
			loading = true;
		}
	}

	@Override
	public void onKcProfilesLoaded(List<Profile> kcProfiles) {
		updateKcProfiles(kcProfiles);
	}

	/**
	 * Only stores the flag; the error view appears on the next updateProfileListUI.
	 */
	@Override
	public void setServerError(boolean serverError) {
		this.serverError = serverError;
	}

	/**
	 * Collapses an open search and clears the adapter's query so the reloaded list is not shown
	 * through a stale filter, then marks loading and asks the presenter to fetch again.
	 */
	void fetchAllProfiles() {
		Log.d(cLogTag, "fetchAllProfiles");

		// searchView is only assigned in onPrepareOptionsMenu; before the options menu is
		// prepared there is no search to collapse.
		if(searchView != null && searchView.isShown()) {
			searchView.onActionViewCollapsed();
			searchBar.setBackground(null);
			profileAdapter.setSearchQuery("");
		}

		loading = true;

		presenter.fetchProfiles(0);
	}

	@Override
	public void onKmeProfilesLoaded(List<Profile> kmeProfiles) {
		updateKmeProfiles(kmeProfiles);
	}

	/**
	 * The visible list is rebuilt only here, so kme profiles stored earlier by updateKmeProfiles
	 * reach the screen at this point. Nothing happens when the fragment is detached, because
	 * getString and the views need an attached activity.
	 */
	public void updateKcProfiles(List<Profile> kcProfileList) {

		if (getActivity() != null) {
			kcProfiles.clear();
			kcProfiles.addAll(kcProfileList);

			this.visibleProfiles.clear();

			if (fragmentType == 0) {
				Log.d(cLogTag, "updateKCProfs, mCurrentFilter : " + this.currentFilter);
				// currentFilter values: 1 shows all, -1 shows kc only, 0 shows kme only. For
				// example, filter 1 with 2 kme and 3 kc profiles gives 5 rows, kme first.
				switch (this.currentFilter) {
					case -1: // KC
						this.visibleProfiles.addAll(kcProfiles);
						break;
					case 0: // KME
						this.visibleProfiles.addAll(kmeProfiles);
						break;
					case 1: // ALL
						this.visibleProfiles.addAll(kmeProfiles);
						this.visibleProfiles.addAll(kcProfiles);
						break;
				}
			} else {
				Log.d(cLogTag, "updateKCProfs, mCurrentFilter : " + this.filterType);
				// A filterType matching neither title leaves the visible list empty.
				if(filterType.equals(getString(R.string.title_kc))) {
					this.visibleProfiles.addAll(kcProfiles);
				} else if(filterType.equals(getString(R.string.title_kme))) {
					this.visibleProfiles.addAll(kmeProfiles);
				}
			}

			// UI
			{
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
				}

				// clear the server error state once any profiles are available.
				if (serverError && (!kmeProfiles.isEmpty() || !kcProfiles.isEmpty())) {
					serverError = false;
				}

				// This is the only place loading is cleared, which ends the click block set by a
				// fetch or a selection; the swipe indicator is stopped at the same time.
				loading = false;
				refreshLayout.setRefreshing(false);

				updateProfileListUI();
			}
		} else {
			Log.d(cLogTag, "updateKCProfs, getActivity() is NULL.");
		}
	}

	/**
	 * Only stores the list and touches neither visibleProfiles nor the UI; new kme profiles appear
	 * after the next updateKcProfiles, spinner change or search.
	 */
	public void updateKmeProfiles(List<Profile> kmeProfileList) {
		Log.d(cLogTag, "updateKMEProfs, mCurrentFilter : " + this.currentFilter);
		this.kmeProfiles.clear();
		this.kmeProfiles.addAll(kmeProfileList);
	}

	@Override
	public void onClick(View v) {
		Log.d(cLogTag, "onClick_SearchView");

		// Fires when the search icon is tapped: widens the search view and puts a bordered
		// background behind the search bar, which onClose, onPause and fetchAllProfiles remove
		// again.
		if(v.getId() == R.id.actionbar_search) {
			Log.d(cLogTag, "onClick_SearchView");
			if (searchBar != null) {
				Log.d(cLogTag, "in Search Bar");
				ViewGroup.LayoutParams searchBarParams = searchBar.getLayoutParams();
				if (searchBarParams instanceof ViewGroup.MarginLayoutParams) {
					Log.d(cLogTag, "in Search Bar LayoutParams");
					ViewGroup.MarginLayoutParams greyBarMarginLayoutParams = (ViewGroup.MarginLayoutParams) searchBarParams;
					greyBarMarginLayoutParams.rightMargin = 50;
					greyBarMarginLayoutParams.bottomMargin = 10;
					greyBarMarginLayoutParams.topMargin = 10;

				}
			}

			searchView.setMaxWidth(2000);
			searchBar.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.layout_border_searchview, null));
		}
	}

	/**
	 * Removes the search background and clears the adapter's query; returning false lets
	 * SearchView carry out its default close behaviour.
	 */
	@Override
	public boolean onClose() {
		Log.d(cLogTag, "onClose_SearchView");

		searchBar.setBackground(null);

		profileAdapter.setSearchQuery("");
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(cLogTag, "onCreateView");

		// getArguments must not be null here, so the fragment must be created with an arguments
		// bundle, as newInstance does.
		this.fragmentType = getArguments().getInt(cKey_FragmentType);

		// The presenter's repository, settings and state-store singletons get the application
		// context rather than the activity.
		Context context = this.getActivity().getApplicationContext();
		this.presenter = new ProfilePresenterImpl(this,
				ProfileRepository.getInstance(context),
				ProfileSettings.getInstance(context),
				ProfileStateStore.getInstance(context));

		View rootView;
		if (fragmentType == 0) {
			rootView = inflater.inflate(R.layout.fragment_profile_selection, container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_service_profile_selection, container, false);
		}

		// swipe refresh
		refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout_profiles);
		refreshLayout.setOnRefreshListener(new RefreshListener(this));
		refreshLayout.setColorSchemeResources(R.color.ocean_blue);

		profileList = rootView.findViewById(R.id.RecyclerView_profiles);
		noProfilesView = rootView.findViewById(R.id.layout_no_profiles_view);
		noResultView = rootView.findViewById(R.id.layout_no_result_view);
		serverErrorView = rootView.findViewById(R.id.layout_server_error_view);

		profileList.setOnScrollListener(new ScrollListener(this));

		// The adapter wraps visibleProfiles directly, so later in-place changes to that list are
		// what the adapter shows after a notify.
		profileAdapter = new ProfileAdapter(visibleProfiles);
		profileAdapter.setProfileClickListener(this);
		profileList.setAdapter(profileAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		profileList.setLayoutManager(layoutManager);

		// Loading Progress
		progressBar = rootView.findViewById(R.id.progressbar_fetchprofiles);
		// Tints the indeterminate progress animation with the app colour when the bar has such a
		// drawable.
		if (progressBar.getIndeterminateDrawable() != null) {

			// Set Color
			progressBar.getIndeterminateDrawable().setColorFilter(
					getResources().getColor(R.color.ocean_blue),
					PorterDuff.Mode.SRC_IN);
		}

		// The profile type spinner is only set up when fragmentType == 0
		if (fragmentType == 0) {
			profileTypeSpinner = rootView.findViewById(R.id.spinner_profile_type);

			String[] items = new String[]{
					getString(R.string.title_all_profiles),
					getString(R.string.title_kc),
					getString(R.string.title_kme)};

			profileTypeAdapter = new ProfileTypeAdapter(getActivity(), R.layout.spinner_item, items);
			profileTypeSpinner.setAdapter(profileTypeAdapter);
			profileTypeSpinner.setOnItemSelectedListener(this);
			profileTypeSpinner.setOnTouchListener(this);
		} else {
			// filterType is read once here and stays null when fragmentType is 0; search,
			// updateKcProfiles and the title check fragmentType before using it.
			filterType = presenter.getProfileType();
		}

		TextView registerTextView = rootView.findViewById(R.id.tv_register_profile);
		String str = registerTextView.getText().toString();

		// Unless the site name is directly followed by a period, a space is inserted after it and
		// double spaces are then collapsed, so a name already followed by a space still ends up
		// with a single one.
		if (!str.contains("samsungknox.com" + ".")) {
			registerTextView.setText(str.replace("samsungknox.com", "samsungknox.com" + " ").replace("  ", " "));
		}

		// LinkMovementMethod makes the links in this text respond to taps.
		registerTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// touching the layout enables handling of spinner selections
		rootView.findViewById(R.id.rootview_profile_selection).setOnTouchListener(this);

		// Needed so that onPrepareOptionsMenu runs, which is the only place searchView and
		// searchBar are assigned.
		setHasOptionsMenu(true);

		//Change Title
		{
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

			if (actionBar != null) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

				if (fragmentType == 0) {
					actionBar.setTitle(R.string.title_select_profile);
				} else {
					// Any filterType other than the kc title gets the kme title.
					actionBar.setTitle(filterType.equals(getString(R.string.title_kc)) ? getString(R.string.title_kc) : getString(R.string.title_kme));
				}

				actionBar.show();
			}
		}
		// Registration here pairs with unregistering in onDestroyView, so token renewals trigger a
		// refetch only while the view exists.
		deploymentEventBus = KnoxDeploymentApp.getInstance().getEventBus();
		deploymentEventBus.register(this);
		return rootView;
	}

	/**
	 * Empties all three lists and notifies the adapter, so a recreated view starts empty until the
	 * presenter delivers profiles again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(cLogTag, "onDestroyView");

		if (fragmentType == 0) {
			// ignore spinner selections until the user touches it again
			ignoreSpinnerSelection = true;
		}

		profileTypeSpinner = null;
		kmeProfiles.clear();
		kcProfiles.clear();
		visibleProfiles.clear();
		profileList.stopScroll();

		profileAdapter.notifyDataSetChanged();

		deploymentEventBus.unregister(this);
	}

	// A touch on the spinner or the root view enables spinner selections; touches are consumed while loading
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		if (fragmentType == 0) {
			ignoreSpinnerSelection = false;
		}

		// Returning true consumes the touch, so the spinner cannot be opened while loading.
		return loading;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.d(cLogTag, "onItemSelected " + position);

		// Spinner items are ordered all, kc, kme, so positions 0, 1, 2 map to currentFilter 1, -1,
		// 0; for example, position 1 sets -1 and shows only kc profiles. Any open search is
		// collapsed and emptied first, so the list shows the whole chosen type.
		if (!ignoreSpinnerSelection) {
			profileTypeAdapter.setSelectedPosition(position);

			if(searchView.isShown()){
				searchView.onActionViewCollapsed();
				searchBar.setBackground(null);
				searchView.setQuery("",false);
			}

			switch (position) {
				case 0:
					currentFilter = 1;
					visibleProfiles.clear();
					visibleProfiles.addAll(kmeProfiles);
					visibleProfiles.addAll(kcProfiles);
					break;

				case 1:
					currentFilter = -1;
					visibleProfiles.clear();
					visibleProfiles.addAll(kcProfiles);
					break;

				case 2:
					currentFilter = 0;
					visibleProfiles.clear();
					visibleProfiles.addAll(kmeProfiles);
					break;
			}

			updateProfileListUI();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Collapses the search and clears the adapter's query, but leaves visibleProfiles as it was.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(cLogTag, "onPause");

		if(searchView != null){
			searchView.onActionViewCollapsed();
		}

		if(searchBar != null){
			searchBar.setBackground(null);
		}

		profileAdapter.setSearchQuery("");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.d(cLogTag, "@onPrepareOptionsMenu");

		// Finds the search item, shows it, styles its SearchView and wires this fragment as its
		// text, search-click and close listener. The platform search bar is then looked up by its
		// resource name, so searchBar is null if that view is not found.
		for(int menuNumber = 0; menuNumber < menu.size(); menuNumber++) {
			MenuItem item = menu.getItem(menuNumber);

			if(item.getItemId() == R.id.actionbar_search) {
				item.setVisible(true);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				searchView = (SearchView) item.getActionView();
				SearchViewHelper searchViewHelper = SearchViewHelper.from(searchView);
				searchViewHelper.setTextColor(R.color.black);
				searchViewHelper.setHintColor(R.color.actionbar_search_a3);
				searchViewHelper.setHint(R.drawable.searchview_hint, getString(R.string.actionbar_search_hint));
				searchViewHelper.setSearchIcon(R.drawable.search_icon);
				searchView.setOnQueryTextListener(this);
				searchView.setOnSearchClickListener(this);
				searchView.setOnCloseListener(this);

				int searchBarId = searchView.getContext().getResources()
						.getIdentifier("android:id/search_bar",null, null);
				searchBar = searchView.findViewById(searchBarId);
			}
		}
	}

	@Override
	public boolean onQueryTextChange(String query) {
		Log.d(cLogTag, "onQueryTextChange : " + query);

		// The close icon shows only while there is text, and swipe refresh is disabled during a
		// search so a refresh cannot run under an active filter.
		if(!query.isEmpty()) {
			SearchViewHelper.from(searchView).setCloseIcon(R.drawable.searchview_close);
			refreshLayout.setEnabled(false);
		} else {
			SearchViewHelper.from(searchView).setCloseIcon(0);
			refreshLayout.setEnabled(true);
		}

		visibleProfiles.clear();
		visibleProfiles.addAll(searchProfiles(query));
		// The query is set on the adapter before updateProfileListUI, which reads it to choose
		// between "no results" and "no profiles".
		profileAdapter.setSearchQuery(query);

		updateProfileListUI();
		return true;
	}

	/**
	 * Filtering already happens on every text change, so submitting does nothing more; returning
	 * true marks the event as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The presenter is created in onCreateView, which runs before onStart, so it always exists
		// here.
		presenter.start();
	}

	@Keep
	@Subscribe
	public void onTokenRenew(TokenRenewEvent event) {
		Log.d(cLogTag, "onTokenRenew");

		fetchAllProfiles();
	}
}
