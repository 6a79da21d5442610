/*
 * Test helper that runs the real activities under Robolectric. It starts a stub enrollment server,
 * resets the process-wide singletons between tests, launches the splash screen into StartActivity,
 * fills in and taps views, and pumps started services and the main looper so each step's effects
 * are visible. Most helpers idle the main looper before reading the screen, because fragment
 * transactions and posted callbacks only apply then.
 */
package com.samsung.android.knox.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.knox.enrollment.Model.ContextRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.LogInRepositoryImpl;
import com.samsung.android.knox.enrollment.Model.MdmProfileRepoDb;
import com.samsung.android.knox.enrollment.Model.WifiRepoDb;
import com.samsung.android.knox.enrollment.Service.KnoxDeploymentService;
import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.SplashActivity;
import com.samsung.android.knox.enrollment.View.StartActivity;

import server.EnrollmentServerStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Drives the app as a user does: launcher, taps, and the service intents the app starts, run
 * against the server stand-in from stubs/.
 */
public final class AppDriver {
    public static final String US_LOGIN = "us.admin@example.com";
    public static final String US_PASSWORD = "UsAdmin#2024";

    /**
     * Shared by all tests in the JVM; the server is started once and never stopped here.
     */
    private static EnrollmentServerStub stub;

    /** Starts the stand-in once and points the app at it through the kda.server setting. */
    public static EnrollmentServerStub useStub() throws IOException {
        if (stub == null) {
            // Port 0 lets the system pick a free port; getBaseUrl reports whichever port was
            // chosen.
            stub = EnrollmentServerStub.start(0);
        }
        System.setProperty("kda.server", stub.getBaseUrl());
        return stub;
    }

    /**
     * A new app process: the stores and the app bus are process-wide statics, which Robolectric
     * keeps from one test to the next, with the presenters of earlier tests still on the bus.
     */
    public static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {ContextRepositoryImpl.class, LogInRepositoryImpl.class,
                MdmProfileRepoDb.class, WifiRepoDb.class}) {
            // Each store keeps its singleton in a static field named instance; nulling that field
            // makes the next getInstance build a fresh store.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            Object store = f.get(null);
            f.set(null, null);
            // Any SQLiteDatabase field of the old store is closed so its connection doesn't stay
            // open behind the new store. store was read before the static was nulled, so this
            // still reaches it.
            for (Field db : c.getDeclaredFields()) {
                if (store != null && db.getType() == SQLiteDatabase.class) {
                    db.setAccessible(true);
                    SQLiteDatabase database = (SQLiteDatabase) db.get(store);
                    if (database.isOpen()) {
                        database.close();
                    }
                }
            }
        }
        KnoxDeploymentApp.getInstance().clearEventBus();
    }

    /** SplashActivity, then the StartActivity it starts. */
    public static ActivityController<StartActivity> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen only starts StartActivity; the intent it sent is reused so that its
        // extras arrive as they would on a device.
        Intent next = shadowOf(splash.getApplication()).getNextStartedActivity();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, next).setup();
        // Lets work posted from onCreate and onResume, such as the first fragment transaction,
        // finish before the caller looks at the screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Runs each KnoxDeploymentService intent the app has started, as Android would. */
    public static int runServices() {
        int count = 0;
        Intent intent;
        // Pops started service intents until none remain; intents for other services are consumed
        // but not run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (KnoxDeploymentService.class.getName().equals(intent.getComponent().getClassName())) {
                // Runs the IntentService's handler synchronously on this thread: create, handle
                // this one intent, destroy.
                Robolectric.buildIntentService(KnoxDeploymentService.class, intent).create().handleIntent().destroy();
                count++;
            }
        }
        ShadowLooper.idleMainLooper();
        return count;
    }

    /** Types the credentials on the login screen, taps Confirm and lets the service answer. */
    public static void signIn(StartActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.AdminID_editText)).setText(login);
        ((EditText) activity.findViewById(R.id.Password_editText)).setText(password);
        activity.findViewById(R.id.Confirm_button).performClick();
        // The login request runs as a service intent, so without this step the screen never leaves
        // login.
        runServices();
    }

    public static Fragment screen(StartActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(R.id.activity_root_view);
    }

    /** Launches the app and signs in; home shows. */
    public static StartActivity signedIn(String login, String password) {
        StartActivity activity = launch().get();
        signIn(activity, login, password);
        assertEquals(KnoxDeployFragment.class, screen(activity).getClass());
        return activity;
    }

    /** Taps a row of a list on the screen. */
    public static void tapRow(StartActivity activity, int listId, int position) {
        // Idling before the tap makes sure the list exists, and idling after it lets the click's
        // fragment change apply.
        screen(activity);
        assertTrue(shadowOf((ListView) activity.findViewById(listId)).performItemClick(position));
        screen(activity);
    }

    public static String text(StartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
