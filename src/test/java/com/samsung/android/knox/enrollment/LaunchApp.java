/*
 * Starts the app the way a device does and prints the screen it reaches, then checks that screen
 * is the login screen. SplashActivity is built first; the intent it starts is then used to build
 * StartActivity. The visible text views are printed, and the login fields are checked: their
 * hints, Save ID, Exit, the hidden error line, and how Confirm turns on or off as fields fill. The
 * last check follows the forgot-password link to the browser intent it starts.
 */
package com.samsung.android.knox.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.knox.enrollment.View.LogInFragment;
import com.samsung.android.knox.enrollment.View.SplashActivity;
import com.samsung.android.knox.enrollment.View.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a device would: the manifest's launcher, then the activity it starts, and
 * prints what the user sees. README: mvn -q test -Dtest=LaunchApp
 * With no valid token that is the login screen (job 1 of NOTES.md), whose contents are checked here.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppDriver.newProcess();
        // setup runs create, start and resume, which is where the splash starts the next activity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // Built with the splash's own intent, so anything the splash puts in it reaches
        // StartActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        // Lets the fragment transaction commit before the screen is read.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + start.getFragmentManager().findFragmentById(R.id.activity_root_view).getClass().getSimpleName());
        print(start.findViewById(R.id.activity_root_view), "  ");

        assertEquals(LogInFragment.class, start.getFragmentManager().findFragmentById(R.id.activity_root_view).getClass());
        EditText id = start.findViewById(R.id.AdminID_editText);
        EditText password = start.findViewById(R.id.Password_editText);
        assertEquals("Admin ID", id.getHint().toString());
        assertEquals("Password", password.getHint().toString());
        CheckBox saveId = start.findViewById(R.id.checkBox_SaveID);
        assertEquals("Save ID", saveId.getText().toString());
        assertFalse(saveId.isChecked());
        assertEquals("Exit", ((TextView) start.findViewById(R.id.Exit_button)).getText().toString());
        assertEquals(View.GONE, start.findViewById(R.id.ErrorLoginLine).getVisibility());

        // Confirm turns on only when both fields hold text. With only the ID it stays off, with
        // both it is on, and clearing the ID turns it off again.
        assertConfirmEnabled(start, false);
        id.setText("us.admin@example.com");
        assertConfirmEnabled(start, false);
        password.setText("x");
        assertConfirmEnabled(start, true);
        id.setText("");
        assertConfirmEnabled(start, false);

        TextView forgot = start.findViewById(R.id.Forget_passcode);
        assertEquals("Forgot your password?", forgot.getText().toString());
        forgot.performClick();
        // The link is started from the activity, so it is read from the activity's shadow.
        Intent page = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://account.samsung.com/mobile/account/findPassword.do?"));
    }

    /** Confirm is enabled when it is clickable and at full alpha, dimmed to half alpha otherwise. */
    private static void assertConfirmEnabled(StartActivity start, boolean enabled) {
        assertEquals(enabled, start.findViewById(R.id.Confirm_button).isClickable());
        // Compares with zero tolerance, so the alpha must be exactly 1.0 or 0.5.
        assertEquals(enabled ? 1.0f : 0.5f, start.findViewById(R.id.Confirm_button_text).getAlpha(), 0f);
        assertEquals(enabled ? 1.0f : 0.5f, start.findViewById(R.id.Confirm_button_image).getAlpha(), 0f);
    }

    static void print(View view, String indent) {
        // Hidden subtrees are skipped, as on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A hint, when set, follows in brackets, so empty fields still show what they ask for.
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent stays the same at every depth, so the output is flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
