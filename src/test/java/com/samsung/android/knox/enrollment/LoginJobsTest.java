/*
 * Drives the app from its launch screen through sign-in and its failure paths, using Robolectric
 * with a local enrollment server from AppDriver.useStub(). Each test starts from a fresh app
 * process (freshApp). Where a test must see or bend the server traffic, relay() puts a loopback
 * HttpServer in front of that server, and useServer() points the app's kda.server property at it.
 * The relay records every request path into a shared list, so a test can assert the exact order of
 * calls a sign-in makes. The field relay holds that server so stopRelay can shut it down after
 * each test.
 */
package com.samsung.android.knox.enrollment;

import static com.samsung.android.knox.enrollment.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Service.KnoxDeploymentService;
import com.samsung.android.knox.enrollment.Service.NetworkReceiver;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.LogInFragment;
import com.samsung.android.knox.enrollment.View.LoginFailDialogFragment;
import com.samsung.android.knox.enrollment.View.StartActivity;
import com.sun.net.httpserver.HttpServer;
import com.squareup.otto.Bus;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 2-6 of NOTES.md (job 1 is LaunchApp), driven from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Set only by tests that need a relay; stays null otherwise, which is why stopRelay checks it.
     */
    private HttpServer relay;

    @Before
    public void freshApp() throws Exception {
        // Each test gets fresh process-wide state, so a token or bus left by an earlier test
        // cannot leak in; useStub then makes sure the server is running.
        AppDriver.newProcess();
        AppDriver.useStub();
    }

    @After
    public void stopRelay() {
        if (relay != null) {
            // A delay of 0 closes the listener at once, so the next test's relay can bind without
            // waiting.
            relay.stop(0);
        }
    }

    /**
     * The app's private preferences file, read and seeded directly by the tests to check or preset
     * what sign-in stores.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.samsung.srpol.tig.be_scanner", Context.MODE_PRIVATE);
    }

    /**
     * A local server in front of the stand-in (used as kda.server): it records each request path, answers the paths
     * in canned ("status body") itself and forwards the rest (with the Host header, so GSLB answers point back here).
     */
    static HttpServer relay(final String target, final Map<String, String> canned, final List<String> seen) throws IOException {
        // One shared client forwards all requests; the handler can run on server threads, so seen
        // must be a thread-safe list.
        final OkHttpClient client = new OkHttpClient();
        // Port 0 lets the OS choose a free loopback port; useServer later reads the chosen port
        // back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Every path is recorded before deciding canned or forwarded, so the list shows canned
            // replies too.
            seen.add(path);
            byte[] body = readAll(ex.getRequestBody());
            String reply = canned.get(path);
            // A canned value starts with a three-digit status and a space, for example "503 {}"
            // gives status 503 and body "{}"; forwarded requests get their status from the target
            // below instead.
            int status = reply == null ? 0 : Integer.parseInt(reply.substring(0, 3));
            if (reply == null) {
                Request.Builder forward = new Request.Builder().url(target + ex.getRequestURI());
                ex.getRequestHeaders().forEach((k, v) -> {
                    // Only the first value of each header is copied; Content-Length and Connection
                    // are left for OkHttp to set for the new connection.
                    if (!k.equalsIgnoreCase("Content-Length") && !k.equalsIgnoreCase("Connection")) forward.header(k, v.get(0));
                });
                if (ex.getRequestMethod().equals("POST")) {
                    // Only POST carries a body onward; any other method goes out as the builder's
                    // default GET.
                    forward.post(RequestBody.create(MediaType.parse("application/json"), body));
                }
                try (Response r = client.newCall(forward.build()).execute()) {
                    status = r.code();
                    // Four spaces of padding give forwarded replies the same shape as canned ones,
                    // so the single substring(4) below strips either prefix.
                    reply = "    " + r.body().string();
                }
            }
            byte[] out = reply.substring(4).getBytes(StandardCharsets.UTF_8);
            // The length must be sent before the body is written; writing more bytes than declared
            // would fail.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    /** Points the app at the server (the kda.server setting) and returns its base URL. */
    static String useServer(HttpServer server) {
        // The app reads its server address from this property, so every later call goes to the
        // relay rather than straight to the server.
        System.setProperty("kda.server", "http://localhost:" + server.getAddress().getPort());
        return System.getProperty("kda.server");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read() reports end of stream; the result is the whole request body, empty
        // for a GET.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void signInKeepsTheSessionAndShowsHome() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        relay = relay(AppDriver.useStub().getBaseUrl(), Collections.emptyMap(), seen);
        String server = useServer(relay);
        // Seeded values from an earlier session, so the asserts below can show that sign-in
        // overwrites each of them.
        prefs().edit().putString("forget_login_login", "earlier.admin@example.com").putInt("deploytype", 2)
                .putString("profileID", "kme-old").apply();
        StartActivity activity = AppDriver.launch().get();

        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);

        // The exact order of calls for a lookup that succeeds: lookup, token, user, admin users; a
        // retry or an extra call would change the list.
        assertEquals(Arrays.asList("/KnoxGSLB/v2/lookup/kagscan", "/ams/v1/auth/token", "/ams/v1/users/kdaUser", "/af/v1/admin/users"), seen);
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        Application app = RuntimeEnvironment.getApplication();
        LogInRepository login = LogInRepositoryImpl.getInstance(app);
        assertTrue(login.getToken().getActive());
        // The lookup reply was served through the relay with the Host header kept, so all three
        // service URLs come back as the relay's address.
        assertEquals(server, login.getKagServerUrl());
        assertEquals(server, login.getKmeServerUrl());
        assertEquals(server, login.getKcServerUrl());
        SharedPreferences p = prefs();
        assertEquals("US", p.getString("countrycode", null));
        assertEquals("kg-us-1001", p.getString("KGProfileID", null));
        assertEquals("KME,KC,AF", p.getString("services", null));
        assertEquals(AppDriver.US_LOGIN, p.getString("forget_login_login", null));
        assertTrue(p.getBoolean("first_time_login", false));
        // Sign-in resets the seeded deploytype 2 to 0 and the seeded profileID to an empty string.
        assertEquals(0, p.getInt("deploytype", -1));
        assertEquals("", p.getString("profileID", null));
        // Notification id 2 is the one the deployment service posts while it runs.
        Notification running = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Running", running.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Sign-in also registers a NetworkReceiver for connectivity changes, which the session
        // tests rely on to sign out when the network drops.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                .stream().anyMatch(r -> r instanceof NetworkReceiver));
    }

    @Test
    public void refusedSignInShowsTheErrorLine() throws Exception {
        StartActivity activity = AppDriver.launch().get();
        View errorLine = activity.findViewById(R.id.ErrorLoginLine);
        // The error line starts hidden, so each case below proves that a refused sign-in is what
        // shows it.
        assertEquals(View.GONE, errorLine.getVisibility());
        String[][] cases = {
            {AppDriver.US_LOGIN, "wrong-password", "Incorrect ID or password."},           // AMS and OAuth both refuse
            {"nocountry@example.com", "NoCountry#2024", "Incorrect ID or password."},      // user lookup fails
            {"noperm@example.com", "NoPerm#2024", "This account has no permission to use this app."},  // enrolled, not allowed
        };
        // All cases reuse one activity; the login id is passed as the assert message so a failure
        // names the case.
        for (String[] c : cases) {
            AppDriver.signIn(activity, c[0], c[1]);
            assertEquals(c[0], LogInFragment.class, AppDriver.screen(activity).getClass());
            assertEquals(c[0], View.VISIBLE, errorLine.getVisibility());
            assertEquals(c[0], c[2], text(activity, R.id.ErrorLoginText));
            // Passes when there is no token or the token is inactive; either way no session may
            // exist after a refusal.
            assertFalse(c[0], LogInRepositoryImpl.getInstance(activity).getToken() != null
                    && LogInRepositoryImpl.getInstance(activity).getToken().getActive());
        }
    }

    @Test
    public void noNetworkShowsTheNetworkDialog() throws Exception {
        StartActivity activity = AppDriver.launch().get();
        // With no active default network the app must stop before any server call.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);

        ((EditText) activity.findViewById(R.id.AdminID_editText)).setText(AppDriver.US_LOGIN);
        ((EditText) activity.findViewById(R.id.Password_editText)).setText(AppDriver.US_PASSWORD);
        activity.findViewById(R.id.Confirm_button).performClick();

        // Nothing reaches the services, so runServices has no work to report.
        assertEquals(0, AppDriver.runServices());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No network connection", shadowOf(dialog).getTitle().toString());
        assertEquals("Check your network connection and try again.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void refusedRenewalOnTheLoginScreenShowsUnableToSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The renewal call reads its server address from this preference, so it must point at the
        // local server before the token is stored.
        prefs().edit().putString("kag_server_url", AppDriver.useStub().getBaseUrl()).apply();
        // The token is stored but not active, so launch still shows the login screen; storing it
        // schedules the expiry alarm fired below.
        LogInRepositoryImpl.getInstance(app).setToken(new Token("jwt-the-server-has-ended", app));
        StartActivity activity = AppDriver.launch().get();
        assertEquals(LogInFragment.class, AppDriver.screen(activity).getClass());

        // The token's expiry alarm fires: the app asks the server to renew the JWT, and the server refuses.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The shadow only records the alarm; firing it by hand delivers its broadcast as the
        // system would.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // The broadcast is delivered on the main looper, so the looper has to run before the
        // renewal service has been started.
        ShadowLooper.idleMainLooper();
        // Exactly one service job, the renewal, runs and gets refused by the server.
        assertEquals(1, AppDriver.runServices());

        LoginFailDialogFragment dialog = (LoginFailDialogFragment) AppDriver.screen(activity).getChildFragmentManager()
                .findFragmentByTag("samsungAccountFailDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("Unable to sign in", ((TextView) dialog.getDialog().findViewById(R.id.general_dialog_title)).getText().toString());
        assertEquals("Sign in with a Samsung account. To learn more, tap here.",
                ((TextView) dialog.getDialog().findViewById(R.id.general_dialog_content)).getText().toString());
    }

    @Test
    public void unableToSignInDialogKeepsItsTextWhenRecreated() {
        ActivityController<StartActivity> app = AppDriver.launch();
        ((LogInFragment) AppDriver.screen(app.get())).showAccountExpired();
        // Destroys and rebuilds the activity, so the dialog found below is the one the fragment
        // manager restored, not the one showAccountExpired created.
        app.recreate();
        LoginFailDialogFragment dialog = (LoginFailDialogFragment) AppDriver.screen(app.get()).getChildFragmentManager()
                .findFragmentByTag("samsungAccountFailDialog");
        assertEquals("Unable to sign in", ((TextView) dialog.getDialog().findViewById(R.id.general_dialog_title)).getText().toString());
    }

    @Test
    public void fallbackSignInWhenKagscanFails() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        relay = relay(AppDriver.useStub().getBaseUrl(),
                Collections.singletonMap("/KnoxGSLB/v2/lookup/kagscan", "503 {}"), seen);
        String server = useServer(relay);
        StartActivity activity = AppDriver.launch().get();

        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);

        // The other route: OAuth token, user info, tenant, then a lookup per service (kgscan,
        // bescan, kcscan) with the admin-users call between them.
        assertEquals(Arrays.asList("/KnoxGSLB/v2/lookup/kagscan", "/iam/auth/oauth/v2/token", "/bulkenroll/v1/getUserInfo",
                "/iam/v2/Tenants/C-US-1001", "/KnoxGSLB/v2/lookup/kgscan", "/af/v1/admin/users",
                "/KnoxGSLB/v2/lookup/bescan", "/KnoxGSLB/v2/lookup/kcscan"), seen);
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
        LogInRepository login = LogInRepositoryImpl.getInstance(activity);
        assertTrue(login.getToken().getActive());
        assertEquals(server, login.getKmeServerUrl());
        assertEquals(server, login.getKcServerUrl());
        // The country code and profile id come out the same as on the main route.
        assertEquals("US", prefs().getString("countrycode", null));
        assertEquals("kg-us-1001", prefs().getString("KGProfileID", null));
    }

    @Test
    public void fallbackSignInWithNoUserIdTriesOnceMoreThenRefuses() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        Map<String, String> canned = new HashMap<>();
        canned.put("/KnoxGSLB/v2/lookup/kagscan", "503 {}");
        // A user-info reply with empty UserID and TenantID makes the app fetch a new token and ask
        // once more before giving up.
        canned.put("/bulkenroll/v1/getUserInfo", "200 {\"UserID\":\"\",\"TenantID\":\"\"}");
        relay = relay(AppDriver.useStub().getBaseUrl(), canned, seen);
        useServer(relay);
        StartActivity activity = AppDriver.launch().get();

        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);

        // Token and user info each appear twice and nothing after them, so the retry happens
        // exactly once and then stops.
        assertEquals(Arrays.asList("/KnoxGSLB/v2/lookup/kagscan", "/iam/auth/oauth/v2/token", "/bulkenroll/v1/getUserInfo",
                "/iam/auth/oauth/v2/token", "/bulkenroll/v1/getUserInfo"), seen);
        assertEquals("Incorrect ID or password.", text(activity, R.id.ErrorLoginText));
    }

    @Test
    public void serviceEndsItsWorkerThreadWhenDestroyed() throws Exception {
        Intent stop = new Intent("com.samsung.android.knox.enrollment.stopNotification");
        // Handling the stop intent makes onCreate start the service's worker looper, which is the
        // thread checked here.
        IntentServiceController<KnoxDeploymentService> service = Robolectric.buildIntentService(KnoxDeploymentService.class, stop)
                .create().handleIntent();
        // mServiceLooper is a private field of IntentService, so it is read by reflection to reach
        // the worker thread.
        Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
        service.destroy();
        // The 5 s bound keeps the test from hanging if the thread never ends; isAlive below then
        // fails.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void saveIdKeepsOrClearsTheId() throws Exception {
        ActivityController<StartActivity> first = AppDriver.launch();
        ((EditText) first.get().findViewById(R.id.AdminID_editText)).setText(AppDriver.US_LOGIN);
        first.get().findViewById(R.id.checkBox_SaveID).performClick();
        // Destroying the first activity before the next launch means the saved id can only come
        // from stored state.
        first.pause().stop().destroy();

        ActivityController<StartActivity> second = AppDriver.launch();
        assertEquals(AppDriver.US_LOGIN, text(second.get(), R.id.AdminID_editText));
        CheckBox box = second.get().findViewById(R.id.checkBox_SaveID);
        assertTrue(box.isChecked());
        // Unchecking the box on the second launch must make the third start with an empty id field
        // and the box clear.
        box.performClick();
        second.pause().stop().destroy();

        StartActivity third = AppDriver.launch().get();
        assertEquals("", text(third, R.id.AdminID_editText));
        assertFalse(((CheckBox) third.findViewById(R.id.checkBox_SaveID)).isChecked());
    }

    @Test
    public void exitFinishesAndDropsTheAppBus() throws Exception {
        StartActivity activity = AppDriver.launch().get();
        // Keeps the bus the app held before exit, to show afterwards that the app now returns a
        // different one.
        Bus bus = KnoxDeploymentApp.getInstance().getEventBus();

        activity.findViewById(R.id.Exit_button).performClick();

        assertTrue(activity.isFinishing());
        assertNotSame(bus, KnoxDeploymentApp.getInstance().getEventBus());
    }
}
