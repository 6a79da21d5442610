/*
 * Checks the signed-in home screen, the service list, the two profile lists, the welcome screen
 * and the profile cache, driving the app through Robolectric. Each test starts from the fresh
 * process that freshProcess sets up, signs in through AppDriver, taps rows, and reads back visible
 * texts or profile names with the helpers at the bottom. The app keeps its state in singleton
 * stores (ContextRepositoryImpl, MdmProfileRepoDb, LogInRepositoryImpl), so tests write to them
 * directly and then navigate to see the effect. profileNames, pick, search, pull and show idle the
 * main looper before returning, because fetch results and selections are delivered through it.
 * pull and show reach private members by reflection, so renaming those members breaks these tests.
 */
package com.samsung.android.knox.enrollment;

import static com.samsung.android.knox.enrollment.AppDriver.signedIn;
import static com.samsung.android.knox.enrollment.AppDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Model.ServiceRepository;
import com.samsung.android.knox.enrollment.Model.WifiConfig;
import com.samsung.android.knox.enrollment.Model.WifiRepoDb;
import com.samsung.android.knox.enrollment.Model.db.MdmProfileDbHelper;
import com.samsung.android.knox.enrollment.View.FragmentFactory;
import com.samsung.android.knox.enrollment.View.FragmentFactory.FragmentType;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.LogInFragment;
import com.samsung.android.knox.enrollment.View.ProfileSelectFragment;
import com.samsung.android.knox.enrollment.View.ServiceProfileSelectionFragment;
import com.samsung.android.knox.enrollment.View.ServiceSelectionFragment;
import com.samsung.android.knox.enrollment.View.SplashScreenFragment;
import com.samsung.android.knox.enrollment.View.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 7 to 11 of NOTES.md (home, service, profile lists, welcome) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough that the home list lays out all three rows
public class HomeAndProfilesTest {

    /**
     * Hint the Wi-Fi row shows while no network is stored. The first test expects it on a first
     * login.
     */
    private static final String WIFI_PROMPT = "Select a Wi-Fi network. Devices use it to download their profile.";

    /**
     * Application of the current Robolectric process. freshProcess sets it, and it is passed to
     * the repository singletons and to the database helper in rowId.
     */
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // Runs before anything touches the stores, so each test reads the state of its own
        // process.
        AppDriver.newProcess();
        // FetchProfilesTask runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // endSessionOnServer calls useStub again later to get this server's base URL.
        AppDriver.useStub();
        // Taken after the process and server are set, so it is the application the stores are
        // bound to.
        app = RuntimeEnvironment.getApplication();
    }

    // Job 7
    @Test
    public void homeShowsStoredChoicesAndWelcomeCardUntilConfirmed() throws Exception {
        // signedIn returns the activity already on the home screen.
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        // First login: the welcome card and its OK button come first, then each of the three rows
        // shows its title and its prompt, because nothing is stored yet.
        assertEquals(Arrays.asList(
                "Welcome! Select a service, a deployment type and a Wi-Fi network, then tap Start.", "OK",
                "Service", "Select a service", "Deployment type", "Select a deployment type",
                "Wi-Fi network", WIFI_PROMPT, "Start"), texts(activity));
        View start = activity.findViewById(R.id.btn_start);
        // With any choice missing, Start is dimmed to 0.2 alpha and does not take clicks.
        assertEquals(0.2f, start.getAlpha(), 0.001f);
        assertFalse(start.isClickable());
        // menu() builds the options menu as the action bar would, so the account item's title can
        // be read as the signed-in login.
        assertEquals(AppDriver.US_LOGIN, menu(activity).findItem(R.id.action_account).getTitle().toString());

        // Confirming hides the card's whole layout, which drops its texts from texts().
        activity.findViewById(R.id.btn_welcomecard_comfirm).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_welcomecard).getVisibility());

        // Choices made on the other screens are kept in the app's stores.
        ContextRepository store = ContextRepositoryImpl.getInstance(app);
        // The stored profile id is the service title string, and the home row shows it back as the
        // service name.
        store.setProfileId(app.getString(R.string.title_kg));
        // Type -2 with 3600 seconds is what the home row later renders as "Bluetooth, 1 hour".
        store.setDeployType(-2);
        store.setDeployTime(3600);
        // The network is saved in WifiRepoDb before its SSID is stored, and the home row shows the
        // SSID.
        WifiRepoDb.getInstance(app).save(new WifiConfig("Office", "secret12", 2));
        store.setWifiSsid("Office");

        // Sign out and in again: not a first login, so the choices stay and the card stays hidden.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sign_out));
        // Signing out from the menu item leads to the login screen.
        assertEquals(LogInFragment.class, AppDriver.screen(activity).getClass());
        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        // On a later login the card is absent and each row shows its stored value in place of the
        // prompt.
        assertEquals(Arrays.asList("Service", "Knox Guard", "Deployment type", "Bluetooth, 1 hour",
                "Wi-Fi network", "Office", "Start"), texts(activity));
        start = activity.findViewById(R.id.btn_start);
        // With all three choices set, Start is at full alpha and takes clicks.
        assertEquals(1f, start.getAlpha(), 0.001f);
        assertTrue(start.isClickable());
    }

    // Job 8
    @Test
    public void serviceRowsKgSavedAndHomeKmeOpensProfileList() {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        // The first home row opens the service list.
        tapRow(activity, R.id.Deployment_ListView, 0);
        assertEquals(ServiceSelectionFragment.class, AppDriver.screen(activity).getClass());
        // A prompt, then three services, each followed by its description line.
        assertEquals(Arrays.asList("Select a service",
                "Knox Guard", "Enroll devices in Knox Guard.",
                "Knox Configure", "Deploy a Knox Configure profile.",
                "Knox Mobile Enrollment", "Deploy a Knox Mobile Enrollment profile."), texts(activity));

        // Row 0 picks the first service: a toast appears, its name is stored as the profile id,
        // and the app goes back home.
        tapRow(activity, R.id.Service_ListView, 0);
        assertEquals("Knox Guard selected", ShadowToast.getTextOfLatestToast());
        assertEquals("Knox Guard", ContextRepositoryImpl.getInstance(app).getProfileId());
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        assertTrue(texts(activity).contains("Knox Guard"));

        tapRow(activity, R.id.Deployment_ListView, 0);
        // Unlike row 0, row 2 opens a profile list instead of returning home. The list shows the
        // type 0 profiles, matching the cache test below.
        tapRow(activity, R.id.Service_ListView, 2);
        assertEquals(ServiceProfileSelectionFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("Knox Mobile Enrollment", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Sales tablets", "Warehouse phones"), profileNames(activity));
    }

    // Job 8: arguments without a KG profile id list the services given, as an empty id does
    @Test
    public void serviceScreenWithoutKgProfileIdListsItsServices() {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        Bundle args = new Bundle();
        // Comma-separated service codes. Without a KG profile id key, the screen lists exactly
        // these, so two rows appear.
        args.putString("services", "KC,KME");
        // The fragment goes straight into the activity root, skipping the home row, so only these
        // arguments decide the list.
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.activity_root_view, ServiceSelectionFragment.newInstance(args)).commit();
        assertEquals(ServiceSelectionFragment.class, AppDriver.screen(activity).getClass());
        assertEquals(2, ((ListView) activity.findViewById(R.id.Service_ListView)).getCount());
    }

    // Job 9: lists fetched and cached, search, pick
    @Test
    public void kcProfilesFetchedCachedSearchedAndPicked() {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        tapRow(activity, R.id.Deployment_ListView, 0);
        // Row 1 opens the other profile list, titled with that service.
        tapRow(activity, R.id.Service_ListView, 1);
        assertEquals(ServiceProfileSelectionFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("Knox Configure", activity.getSupportActionBar().getTitle().toString());
        // The incomplete draft profile is left out.
        assertEquals(Arrays.asList("Field tablets", "Rugged phones"), profileNames(activity));
        // A single fetch fills the cache for both types: type -1 holds the list shown here, type 0
        // the other service's profiles.
        ServiceRepository cache = MdmProfileRepoDb.getInstance(app);
        assertEquals(Arrays.asList("Field tablets", "Rugged phones"), names(cache.getServicesByType(-1)));
        assertEquals(Arrays.asList("Sales tablets", "Warehouse phones"), names(cache.getServicesByType(0)));

        // Matching ignores case: "RUG" finds "Rugged phones".
        search(activity, "RUG");
        assertEquals(Arrays.asList("Rugged phones"), profileNames(activity));
        // With no match, the no-result view replaces the list.
        search(activity, "zzz");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_result_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.RecyclerView_profiles).getVisibility());
        // An empty query restores the full list.
        search(activity, "");
        assertEquals(Arrays.asList("Field tablets", "Rugged phones"), profileNames(activity));

        pick(activity, "Rugged phones");
        assertEquals("Rugged phones selected", ShadowToast.getTextOfLatestToast());
        // What gets stored is the profile's id, not its name.
        assertEquals("seg-202", ContextRepositoryImpl.getInstance(app).getProfileId());
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        // The home row shows the profile name, a line break, then the service name and a
        // separator.
        assertTrue(texts(activity).contains("Rugged phones\nKnox Configure | "));
    }

    // Job 9: pull to refresh asks the server again; a refused token signs out
    @Test
    public void pullToRefreshRefetchesAndA401SignsOut() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        tapRow(activity, R.id.Deployment_ListView, 0);
        tapRow(activity, R.id.Service_ListView, 1);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout_profiles);
        // With the cache emptied, the list that follows can only come from a new fetch.
        MdmProfileRepoDb.getInstance(app).clearServices();

        pull(activity, swipe);
        // The spinner stops once the result arrives.
        assertFalse(swipe.isRefreshing());
        assertEquals(Arrays.asList("Field tablets", "Rugged phones"), profileNames(activity));
        // The refetch has filled the cache again with the two type -1 profiles.
        assertEquals(2, MdmProfileRepoDb.getInstance(app).getServicesByType(-1).size());

        LogInRepository auth = LogInRepositoryImpl.getInstance(app);
        // The server ends the session, so the same token is refused on the next request.
        endSessionOnServer(auth.getToken().getJwt());
        // The refused token signs the app out: the login screen appears and the stored token is
        // cleared.
        pull(activity, swipe);
        assertEquals(LogInFragment.class, AppDriver.screen(activity).getClass());
        assertNull(auth.getToken());
    }

    // Job 9: a failed fetch shows the server-error view
    @Test
    public void failedFetchShowsServerErrorView() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        tapRow(activity, R.id.Deployment_ListView, 0);
        tapRow(activity, R.id.Service_ListView, 1);
        // The profile servers stop answering (nothing listens on port 1).
        LogInRepository auth = LogInRepositoryImpl.getInstance(app);
        // The token is kept but both server URLs are replaced, so only the fetch fails, not the
        // sign-in state.
        auth.saveLoginResults(auth.getToken(), Arrays.asList("http://localhost:1", "http://localhost:1"));

        pull(activity, activity.findViewById(R.id.swipeRefreshLayout_profiles));
        // Only the error view shows; both the list and the empty view are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_server_error_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.RecyclerView_profiles).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_no_profiles_view).getVisibility());
    }

    // Job 10
    @Test
    public void profileSelectSpinnerFiltersSearchesAndPicks() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        // Opens the screen as StartActivity would, since no home row leads here in this test.
        show(activity, FragmentType.PROFILE_SELECTION_FRAGMENT);
        assertEquals(ProfileSelectFragment.class, AppDriver.screen(activity).getClass());
        assertEquals("Select profile", activity.getSupportActionBar().getTitle().toString());
        // Every profile is listed, type 0 first, then type -1.
        assertEquals(Arrays.asList("Sales tablets", "Warehouse phones", "Field tablets", "Rugged phones"),
                profileNames(activity));

        Spinner spinner = activity.findViewById(R.id.spinner_profile_type);
        // Spinner position 1 keeps the type -1 profiles and position 2 the type 0 ones.
        selectType(spinner, 1);
        assertEquals(Arrays.asList("Field tablets", "Rugged phones"), profileNames(activity));
        selectType(spinner, 2);
        assertEquals(Arrays.asList("Sales tablets", "Warehouse phones"), profileNames(activity));
        // The search works inside the spinner's filter: "ware" within type 0 leaves one profile.
        search(activity, "ware");
        assertEquals(Arrays.asList("Warehouse phones"), profileNames(activity));

        pick(activity, "Warehouse phones");
        // The picked profile's id is stored, and the home row names the profile and its service.
        assertEquals("kme-101", ContextRepositoryImpl.getInstance(app).getProfileId());
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        assertTrue(texts(activity).contains("Warehouse phones\nKnox Mobile Enrollment"));
    }

    // Job 11
    @Test
    public void welcomeScreenSignInLeadsToLogin() throws Exception {
        // Launched without signing in, so the welcome screen is shown through show().
        StartActivity activity = AppDriver.launch().get();
        show(activity, FragmentType.WELCOME_FRAGMENT);
        assertEquals(SplashScreenFragment.class, AppDriver.screen(activity).getClass());

        // Its sign-in button leads to the login screen.
        activity.findViewById(R.id.btn_signin_splashhome).performClick();
        assertEquals(LogInFragment.class, AppDriver.screen(activity).getClass());
    }

    // Rule: saveServices replaces a changed list of one type and updates an unchanged one in place
    @Test
    public void saveServicesReplacesChangedListAndUpdatesEqualOne() {
        ServiceRepository repo = MdmProfileRepoDb.getInstance(app);
        // Saved out of name order, read back as Alpha, beta.
        repo.saveServices(list(kc("seg-2", "beta"), kc("seg-1", "Alpha")), -1);
        // A type 0 profile that later steps check is left untouched by the type -1 saves.
        repo.saveServices(list(new MdmProfile("kme-1", "Kiosk", "", 0, "", "")), 0);
        assertEquals(Arrays.asList("Alpha", "beta"), names(repo.getServicesByType(-1)));
        // The SQLite row id tells an update in place apart from a delete and insert.
        long alphaRow = rowId("seg-1");

        // The same list again, in another order: the rows stay (updated in place), none is added.
        repo.saveServices(list(kc("seg-1", "Alpha"), kc("seg-2", "beta")), -1);
        assertEquals(Arrays.asList("Alpha", "beta"), names(repo.getServicesByType(-1)));
        assertEquals(alphaRow, rowId("seg-1"));
        assertEquals(Arrays.asList("Kiosk"), names(repo.getServicesByType(0)));

        // A changed list replaces the rows of its type: the dropped profile goes, the kept one is new.
        repo.saveServices(list(kc("seg-1", "Alpha 2")), -1);
        assertEquals(Arrays.asList("Alpha 2"), names(repo.getServicesByType(-1)));
        // A new row id shows the kept profile was inserted again, not updated.
        assertNotEquals(alphaRow, rowId("seg-1"));
        assertNull(repo.findService("seg-2"));
        assertEquals("Alpha 2", repo.findService("seg-1").getProfileName());
        assertEquals(Arrays.asList("Kiosk"), names(repo.getServicesByType(0)));
    }

    // Rule: with a single service, the home's first row opens the profile list of that service
    @Test
    public void singleServiceFirstRowOpensItsProfileList() {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        tapRow(activity, R.id.Deployment_ListView, 0); // the service screen fills the profile cache
        ContextRepository store = ContextRepositoryImpl.getInstance(app);

        // The stand-in has no KC-only or KME-only account: the stored services stand for one.
        store.setServices("KC");
        // Going back shows home again, which now reads the single stored service.
        activity.onBackPressed();
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        // Below the welcome card and its button: the first row asks for a profile.
        assertEquals(Arrays.asList("Profile", "Select a profile"), texts(activity).subList(2, 4));
        // With one service, the first row skips the service list and opens that service's
        // profiles.
        tapRow(activity, R.id.Deployment_ListView, 0);
        assertEquals(ServiceProfileSelectionFragment.class, AppDriver.screen(activity).getClass());
        // "KC" gives the type -1 profiles, and "KME" below gives the type 0 ones.
        assertEquals(Arrays.asList("Field tablets", "Rugged phones"), profileNames(activity));

        store.setServices("KME");
        activity.onBackPressed();
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        tapRow(activity, R.id.Deployment_ListView, 0);
        assertEquals(ServiceProfileSelectionFragment.class, AppDriver.screen(activity).getClass());
        assertEquals(Arrays.asList("Sales tablets", "Warehouse phones"), profileNames(activity));
    }

    // ---------------------------------------------------------------- helpers

    /** Texts of the visible text views on the screen, in layout order. */
    private static List<String> texts(StartActivity activity) {
        List<String> out = new ArrayList<>();
        // Starts at the activity root, so only the current fragment's views are read, not the
        // action bar.
        collect(activity.findViewById(R.id.activity_root_view), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view skips its whole subtree, so a card that is gone drops all its texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts, Button included, so button labels appear among the texts.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> profileNames(StartActivity activity) {
        // Idles first, so pending fetch or filter results have reached the adapter.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.RecyclerView_profiles);
        List<String> out = new ArrayList<>();
        // Returns an empty list while the list view is hidden, and reads only the children laid
        // out.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_profile_name)).getText().toString());
        }
        return out;
    }

    private static void pick(StartActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.RecyclerView_profiles);
        // Row index comes from profileNames. A name that is not listed gives -1, getChildAt
        // returns null, and the click throws.
        list.getChildAt(profileNames(activity).indexOf(name)).performClick();
        // Lets the selection, the toast and the navigation run.
        ShadowLooper.idleMainLooper();
    }

    /** The options menu as the action bar builds it: StartActivity inflates, the fragment prepares. */
    private static Menu menu(StartActivity activity) {
        // A new menu on every call, so each search call gets the search view of its own menu.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static void search(StartActivity activity, String text) {
        ((SearchView) menu(activity).findItem(R.id.actionbar_search).getActionView()).setQuery(text, false);
        ShadowLooper.idleMainLooper();
    }

    /** A touch arms the spinner (ProfileSelectFragment ignores selections until then), then a pick. */
    private static void selectType(Spinner spinner, int position) {
        // A down event followed by a cancel delivers a touch without a click, so the dropdown does
        // not open.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        spinner.setSelection(position);
        // The selection callback arrives through the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ends a pull-down as SwipeRefreshLayout does once its spinner has settled (its view animation
     * does not run here): refreshing, then its OnRefreshListener.
     */
    private static void pull(StartActivity activity, SwipeRefreshLayout swipe) throws Exception {
        menu(activity); // the search view exists once the action bar has its menu
        // Tied to the library's private field name, so it breaks if SwipeRefreshLayout renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing does not call the listener, so the next line calls it directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        ShadowLooper.idleMainLooper();
    }

    /** Shows a screen the way StartActivity does: currentFragment, then its FragmentFactory. */
    private static void show(StartActivity activity, FragmentType type) throws Exception {
        // currentFragment is set first, so the activity's state matches the screen about to be
        // shown.
        Field current = StartActivity.class.getDeclaredField("currentFragment");
        current.setAccessible(true);
        current.set(activity, type);
        Field navigator = StartActivity.class.getDeclaredField("fragmentNavigator");
        navigator.setAccessible(true);
        // A private method of FragmentFactory, called on the activity's own navigator so its
        // fragment manager is used.
        Method showFragment = FragmentFactory.class.getDeclaredMethod("showFragment",
                FragmentManager.class, FragmentType.class, Bundle.class);
        showFragment.setAccessible(true);
        showFragment.invoke(navigator.get(activity), activity.getFragmentManager(), type, null);
        ShadowLooper.idleMainLooper();
    }

    /** The server side ends the app's session (as a sign-out elsewhere would). */
    private static void endSessionOnServer(String jwt) throws Exception {
        URL url = new URL(AppDriver.useStub().getBaseUrl() + "/ams/v1/samsung/logout");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The session is named by the JWT header.
        connection.setRequestProperty("X-SES-JWT", jwt);
        // getResponseCode sends the request; 200 means the server ended the session.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The SQLite row of a cached profile, read through the app's own database helper. */
    private long rowId(String profileId) {
        // A separate helper on the app's database, closed in finally after the cursor.
        MdmProfileDbHelper helper = new MdmProfileDbHelper(app);
        try (Cursor c = helper.getReadableDatabase().rawQuery(
                "select _id from MDMProfiles where segProfileId = ?", new String[] {profileId})) {
            // Fails the test if no row has that profile id.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            helper.close();
        }
    }

    private static MdmProfile kc(String id, String name) {
        // Every profile built here has type -1, the type the service list is cached under.
        return new MdmProfile(id, name, "DO", -1, "SM-T510", "TABLET");
    }

    private static List<MdmProfile> list(MdmProfile... profiles) {
        // The ArrayList copy can change size, which a list from Arrays.asList cannot.
        return new ArrayList<>(Arrays.asList(profiles));
    }

    private static List<String> names(List<MdmProfile> profiles) {
        List<String> out = new ArrayList<>();
        // Keeps the order of the given list, so assertions compare order as well.
        for (MdmProfile p : profiles) {
            out.add(p.getProfileName());
        }
        return out;
    }
}
