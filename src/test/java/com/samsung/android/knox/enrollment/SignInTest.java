package com.samsung.android.knox.enrollment;

import static org.junit.Assert.assertEquals;

import com.samsung.android.knox.enrollment.View.KnoxDeployFragment;
import com.samsung.android.knox.enrollment.View.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void goodCredentialsShowHome() throws Exception {
        AppDriver.useStub();
        StartActivity activity = AppDriver.launch().get();
        AppDriver.signIn(activity, AppDriver.US_LOGIN, AppDriver.US_PASSWORD);
        assertEquals(KnoxDeployFragment.class, AppDriver.screen(activity).getClass());
    }
}
