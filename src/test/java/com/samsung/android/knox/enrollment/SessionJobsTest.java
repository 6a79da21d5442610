/*
 * Covers what happens to a signed-in session: the About screens, sign-out, token renewal by expiry
 * alarm, a lost network and the back key. Each test begins in a fresh app process with the local
 * server from AppDriver.useStub(), kept in stub so tests can call it directly. They check
 * server-side state by sending the saved token to the server and reading the status: 200 means the
 * session is live, 401 means it has ended. Renewal tests drive the expiry path either by firing
 * the scheduled alarm (fireExpiryAlarm) or by calling TokenExpirationReceiver directly
 * (renewByRefresh), then run the started service with AppDriver.runServices.
 */
package com.samsung.android.knox.enrollment;

import static com.samsung.android.knox.enrollment.AppDriver.signedIn;
import static com.samsung.android.knox.enrollment.AppDriver.tapRow;
import static com.samsung.android.knox.enrollment.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Model.Token.TokenExpirationReceiver;
import com.samsung.android.knox.enrollment.Service.NetworkReceiver;
import com.samsung.android.knox.enrollment.View.AboutFragment;
import com.samsung.android.knox.enrollment.View.DeploymentSelectFragment;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.LogInFragment;
import com.samsung.android.knox.enrollment.View.OpenSourceLicenseFragment;
import com.samsung.android.knox.enrollment.View.ServiceProfileSelectionFragment;
import com.samsung.android.knox.enrollment.View.ServiceSelectionFragment;
import com.samsung.android.knox.enrollment.View.SplashActivity;
import com.samsung.android.knox.enrollment.View.StartActivity;
import com.samsung.android.knox.enrollment.auth.AccountExpiredEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import server.EnrollmentServerStub;

/** Jobs 18-22 of NOTES.md (About, sign out, token renewal, network lost, back key). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    /**
     * Actions of the service intents for the two renewal kinds: RENEW for a JWT session,
     * REFRESH_RENEW for a refresh-token session; tests compare them with the next started service.
     */
    private static final String RENEW = "com.samsung.android.knox.enrollment.otherAMSTokenRenew";
    private static final String REFRESH_RENEW = "com.samsung.android.knox.enrollment.otherTokenRenew";

    /** The id the service posts its "running" notification under (its foreground copy ends with the service). */
    private static final int RUNNING = 2;

    /**
     * Set again on each call to newProcess, which backKeyMapFollowsAboutLicenseAndServiceCount
     * calls midway to start a second session.
     */
    private Application app;
    private EnrollmentServerStub stub;

    /** Each test runs as a new app process: the app's process-wide singletons start empty. */
    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
        app = RuntimeEnvironment.getApplication();
        stub = AppDriver.useStub();
    }

    // ---------------------------------------------------------------- job 18

    @Test
    public void aboutShowsVersionOpensLicenseAndBackReturns() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertScreen(AboutFragment.class, activity);
        // The expected text is built from the installed package's versionName, so the test holds
        // for any version.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull(version);
        assertEquals("Version " + version, text(activity, R.id.about_version_number));

        activity.findViewById(R.id.about_button_license).performClick();
        assertScreen(OpenSourceLicenseFragment.class, activity);
        assertTrue(text(activity, R.id.tv_open_source_license).length() > 0);
        // Each back press pops one screen: license to About, then About to home.
        activity.onBackPressed();
        assertScreen(AboutFragment.class, activity);
        activity.onBackPressed();
        assertScreen(KnoxDeployFragment.class, activity);
    }

    // ---------------------------------------------------------------- job 19

    @Test
    public void signOutEndsServerSessionStopsNotificationAndShowsLogin() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        String jwt = savedToken().getJwt();
        // The server still accepts the saved JWT before sign-out; the 401 after it shows sign-out
        // ended the session on the server.
        assertEquals(200, kdaUser(jwt));
        assertEquals("Running", String.valueOf(notifications().getNotification(RUNNING).extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sign_out));
        // Sign-out hands its server call to a service, so the service must run before the server
        // side changes.
        AppDriver.runServices();

        assertEquals(401, kdaUser(jwt));
        assertNull(notifications().getNotification(RUNNING));
        assertNull(savedToken());
        assertScreen(LogInFragment.class, activity);
    }

    // ---------------------------------------------------------------- job 20

    @Test
    public void expiryAlarmRenewsTheAmsTokenAndKeepsTheNewOne() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        Token old = savedToken();

        fireExpiryAlarm();
        // The alarm must start the JWT renewal, not the refresh-token one.
        assertEquals(RENEW, shadowOf(app).peekNextStartedService().getAction());
        AppDriver.runServices();

        Token renewed = savedToken();
        assertTrue(renewed.getActive());
        assertNotEquals(old.getJwt(), renewed.getJwt());
        // The server revokes the old JWT once it issues a new one, and the app keeps only the new
        // one while home stays on screen.
        assertEquals(401, kdaUser(old.getJwt()));
        assertEquals(200, kdaUser(renewed.getJwt()));
        assertScreen(KnoxDeployFragment.class, activity);
    }

    @Test
    public void expiryRenewsARefreshTokenSession() throws Exception {
        AppDriver.launch();
        // The state the older OAuth sign-in leaves: an access token whose description is the refresh token.
        JSONObject oauth = new JSONObject(post(stub.getBaseUrl() + "/iam/auth/oauth/v2/token",
                "grant_type=password&client_id=KDA_LOCAL_CLIENT_ID&username=us.admin%40example.com&password=UsAdmin%232024"));
        // Built like the older OAuth sign-in: access token, type Bearer, 3600 s lifetime, the
        // refresh token and "iam".
        Token token = renewByRefresh(new Token(oauth.getString("access_token"), "Bearer", 3600,
                oauth.getString("refresh_token"), "iam", app));

        Token renewed = savedToken();
        assertTrue(renewed.getActive());
        // The access token has changed; the old one now gets 401 from user info and the new one
        // 200.
        assertNotEquals(token.getValue(), renewed.getValue());
        assertEquals(401, userInfo(token.getValue()));
        assertEquals(200, userInfo(renewed.getValue()));
    }

    @Test
    public void refusedRefreshTokenRenewalSignsOut() throws Exception {
        StartActivity activity = AppDriver.launch().get();
        // Tokens the server refuses, so the refresh renewal fails and the app must clear the
        // session.
        renewByRefresh(new Token("access-the-server-has-ended", "Bearer", 3600, "refresh-the-server-has-ended", "iam", app));

        assertNull(savedToken());
        assertScreen(LogInFragment.class, activity);
    }

    @Test
    public void failedRenewalPostsReactivationAndNoTokenGivesSessionExpired() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        Token old = savedToken();
        // Ending the session on the server first makes the coming renewal fail while the app still
        // holds the token.
        assertEquals(200, get(stub.getBaseUrl() + "/ams/v1/samsung/logout", old.getJwt()));   // the server ends the session
        List<AccountExpiredEvent> reactivation = new ArrayList<>();
        // An anonymous subscriber collects every AccountExpiredEvent posted on the app's bus
        // during renewal.
        KnoxDeploymentApp.getInstance().getEventBus().register(new Object() {
            @Subscribe public void on(AccountExpiredEvent m) { reactivation.add(m); }
        });

        fireExpiryAlarm();
        AppDriver.runServices();
        assertEquals(1, reactivation.size());
        // A failed renewal posts exactly one reactivation event and keeps the same token object
        // instead of replacing or clearing it.
        assertSame(old, savedToken());

        // After sign-out an expiry finds no session to renew: session-expired notification, login screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sign_out));
        AppDriver.runServices();
        // Called directly because sign-out leaves no token and so, presumably, no alarm to fire.
        new TokenExpirationReceiver().onReceive(app, new Intent());
        AppDriver.runServices();
        // Notification id 3 carries the session-expired message, separate from the running
        // notification's id 2.
        Notification expired = notifications().getNotification(3);
        assertEquals("Session expired", shadowOf(expired).getContentTitle().toString());
        assertEquals("Sign in again to continue.", shadowOf(expired).getContentText().toString());
        assertScreen(LogInFragment.class, activity);
    }

    // ---------------------------------------------------------------- job 21

    @Test
    public void lostNetworkSignsOut() throws Exception {
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        String jwt = savedToken().getJwt();
        assertTrue(registered(NetworkReceiver.class));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        // With every network removed and no active network info, the receiver sees the device as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // NetworkReceiver checks 2 s later
        // The sign-out this triggers runs as a service job, so it must run before the asserts.
        AppDriver.runServices();

        assertScreen(LogInFragment.class, activity);
        assertNull(savedToken());
        assertEquals(401, kdaUser(jwt));
        // The receiver unregisters itself on sign-out, so a later network change cannot act on an
        // ended session.
        assertFalse(registered(NetworkReceiver.class));
    }

    // ---------------------------------------------------------------- job 22

    @Test
    public void backKeyLeavesRootScreensAndPopsOthers() throws Exception {
        StartActivity activity = AppDriver.launch().get();
        activity.onBackPressed();
        // On the login screen, back sends the task to the background rather than finishing, and
        // the screen stays.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertScreen(LogInFragment.class, activity);

        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        tapRow(activity, R.id.Deployment_ListView, 1);
        assertScreen(DeploymentSelectFragment.class, activity);
        activity.onBackPressed();
        assertScreen(KnoxDeployFragment.class, activity);
        activity.onBackPressed();
        assertScreen(KnoxDeployFragment.class, activity);
        // Back on home also moves the task to the background, leaving one back-stack entry rather
        // than popping it.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void splashFinishesSoBackNeverReturnsToIt() {
        // setup() runs the full start lifecycle, after which the splash must already be finishing.
        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
    }

    // ---------------------------------------------------------------- rule: the back-key map

    @Test
    public void backKeyMapFollowsAboutLicenseAndServiceCount() throws Exception {
        // Three services: About (opened on the profile list) and its license lead back to the list,
        // the list to the service list, that to home, and home to the background.
        StartActivity activity = signedIn(AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        // With three services, row 0 opens the service list before the profile list.
        tapRow(activity, R.id.Deployment_ListView, 0);
        assertScreen(ServiceSelectionFragment.class, activity);
        tapRow(activity, R.id.Service_ListView, 2);   // rows KG, KC, KME
        assertScreen(ServiceProfileSelectionFragment.class, activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertScreen(AboutFragment.class, activity);
        activity.findViewById(R.id.about_button_license).performClick();
        assertScreen(OpenSourceLicenseFragment.class, activity);
        activity.onBackPressed();
        assertScreen(AboutFragment.class, activity);
        activity.onBackPressed();
        assertScreen(ServiceProfileSelectionFragment.class, activity);
        activity.onBackPressed();
        assertScreen(ServiceSelectionFragment.class, activity);
        activity.onBackPressed();
        assertScreen(KnoxDeployFragment.class, activity);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertScreen(KnoxDeployFragment.class, activity);

        // One service: home leads straight to the profile list, and back goes home.
        newProcess();
        activity = signedIn("kme.only@example.com", "KmeOnly#2024");
        tapRow(activity, R.id.Deployment_ListView, 0);
        // An account with a single service skips the service list, so back from the profile list
        // goes straight home.
        assertScreen(ServiceProfileSelectionFragment.class, activity);
        activity.onBackPressed();
        assertScreen(KnoxDeployFragment.class, activity);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertScreen(KnoxDeployFragment.class, activity);
    }

    // ---------------------------------------------------------------- helpers

    private static void assertScreen(Class<?> expected, StartActivity activity) {
        // AppDriver.screen returns the fragment on screen; comparing exact classes means a
        // subclass would not pass.
        assertEquals(expected, AppDriver.screen(activity).getClass());
    }

    private Token savedToken() {
        return LogInRepositoryImpl.getInstance(app).getToken();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean registered(Class<?> receiver) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // isInstance also matches subclasses of the receiver class.
            if (receiver.isInstance(w.getBroadcastReceiver())) return true;
        }
        return false;
    }

    /** A signed-in refresh-token session whose expiry alarm fires and whose renewal runs. */
    private Token renewByRefresh(Token token) {
        // Activated and saved like a finished sign-in; the null second argument is passed as is to
        // saveLoginResults.
        token.activate();
        LogInRepositoryImpl.getInstance(app).saveLoginResults(token, null);
        // Calls the expiry receiver directly instead of firing an alarm, so no alarm has to be
        // scheduled first.
        new TokenExpirationReceiver().onReceive(app, new Intent());
        assertEquals(REFRESH_RENEW, shadowOf(app).peekNextStartedService().getAction());
        AppDriver.runServices();
        return token;
    }

    /** Fires the token's expiry alarm as AlarmManager would. */
    private void fireExpiryAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    /**
     * 200 while the JWT's session is live on the server, 401 once it has ended.
     */
    private int kdaUser(String jwt) throws Exception {
        return get(stub.getBaseUrl() + "/ams/v1/users/kdaUser", jwt);
    }

    private int userInfo(String accessToken) throws Exception {
        // User info takes the OAuth access token as a Bearer header, unlike the JWT calls, which
        // send X-SES-JWT.
        HttpURLConnection c = (HttpURLConnection) new URL(stub.getBaseUrl() + "/bulkenroll/v1/getUserInfo").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        // getResponseCode returns 4xx codes without throwing, so a refused token comes back as 401
        // rather than as an exception.
        return c.getResponseCode();
    }

    private static int get(String url, String jwt) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("X-SES-JWT", jwt);
        return c.getResponseCode();
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output turns the request into a POST carrying the form body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a refused form fails the test here; the \A
        // delimiter makes next() return the whole body at once.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
