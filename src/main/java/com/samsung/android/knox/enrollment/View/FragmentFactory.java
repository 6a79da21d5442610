/*
 * Creates and shows the enrollment screens by FragmentType. showFragment looks for a fragment
 * tagged with the type's class name and otherwise gets one from createFragment. It then replaces
 * the root container with that fragment and lets FlowControl either record a back stack entry
 * named after the class or pop back to one with that name. popBackStackTo unwinds the stack to a
 * named entry.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.knox.enrollment.R;

import java.util.HashMap;
import java.util.Map;

public class FragmentFactory {
    /**
     * Set by the constructor. showFragment uses it to handle the back stack.
     */
    private FlowControl flowControl = null;
    /**
     * Maps each FragmentType to the fragment most recently created for it by createFragment.
     */
    private Map fragmentCache = new HashMap();

    /**
     * NULL_FRAGMENT has no case in either switch below: getFragmentClassName returns null for it.
     */
    public enum FragmentType {
        WELCOME_FRAGMENT,
        LOGIN_FRAGMENT,
        PROFILE_SELECTION_FRAGMENT,
        SERVICE_SELECTION_FRAGMENT,
        SERVICE_PROFILE_FRAGMENT,
        DEPLOYMENT_SELECTION_FRAGMENT,
        WIFI_SELECTION_FRAGMENT,
        KNOX_DEPLOYMENT_FRAGMENT,
        NFC_DEPLOYMENT_FRAGMENT,
        BLE_DEPLOYMENT_FRAGMENT,
        WIFI_DIRECT_DEPLOYMENT_FRAGMENT,
        ABOUT_FRAGMENT,
        OPENSOURCELIC_FRAGMENT,
        NULL_FRAGMENT
    }

    FragmentFactory(FlowControl flowControl) {
        this.flowControl = flowControl;
    }

    /**
     * Each listed type gets a new instance, which is then stored in fragmentCache and replaces any
     * earlier entry for that type. Service selection, Knox, NFC, BLE and Wi-Fi Direct fragments
     * receive the bundle through newInstance.
     */
    private Fragment createFragment(FragmentType fragmentType, Bundle bundle) {
        Fragment fragment = (Fragment) this.fragmentCache.get(fragmentType);
        switch (fragmentType) {
            case WELCOME_FRAGMENT:
                fragment = SplashScreenFragment.newInstance();
                break;
            case LOGIN_FRAGMENT:
                fragment = LogInFragment.newInstance();
                break;
            case PROFILE_SELECTION_FRAGMENT:
                fragment = ProfileSelectFragment.newInstance();
                break;
            case SERVICE_SELECTION_FRAGMENT:
                fragment = ServiceSelectionFragment.newInstance(bundle);
                break;
            case SERVICE_PROFILE_FRAGMENT:
                fragment = ServiceProfileSelectionFragment.newInstance();
                break;
            case DEPLOYMENT_SELECTION_FRAGMENT:
                fragment = DeploymentSelectFragment.newInstance();
                break;
            case WIFI_SELECTION_FRAGMENT:
                fragment = WifiSelectionFragment.newInstance();
                break;
            case KNOX_DEPLOYMENT_FRAGMENT:
                fragment = KnoxDeployFragment.newInstance(bundle);
                break;
            case NFC_DEPLOYMENT_FRAGMENT:
                fragment = NfcDeployFragment.newInstance(bundle);
                break;
            case BLE_DEPLOYMENT_FRAGMENT:
                fragment = BleDeployFragment.newInstance(bundle);
                break;
            case WIFI_DIRECT_DEPLOYMENT_FRAGMENT:
                fragment = WifiDirectDeployFragment.newInstance(bundle);
                break;
            case ABOUT_FRAGMENT:
                fragment = AboutFragment.newInstance();
                break;
            case OPENSOURCELIC_FRAGMENT:
                fragment = OpenSourceLicenseFragment.newInstance();
                break;
            default:
                Log.d("KDA:FragmentFactory", "Doesn't exist such view, error in KDA:FragmentFactory");
                break;
        }
        this.fragmentCache.put(fragmentType, fragment);
        // NFC and BLE fragments also get the bundle set as their arguments here, on top of what
        // newInstance does with it.
        if (fragment instanceof NfcDeployFragment) {
            fragment.setArguments(bundle);
        }
        if (fragment instanceof BleDeployFragment) {
            fragment.setArguments(bundle);
        }
        Log.d("KDA:FragmentFactory", "Create new instance: " + fragment.getClass().getName());
        return fragment;
    }

    /**
     * Returns the fully qualified class name for the type, or null for NULL_FRAGMENT. showFragment
     * uses it as the lookup tag, and it matches the back stack names that showFragment pushes.
     */
    private String getFragmentClassName(FragmentType fragmentType) {
        Class cls;
        switch (fragmentType) {
            case WELCOME_FRAGMENT:
                cls = SplashScreenFragment.class;
                break;
            case LOGIN_FRAGMENT:
                cls = LogInFragment.class;
                break;
            case PROFILE_SELECTION_FRAGMENT:
                cls = ProfileSelectFragment.class;
                break;
            case SERVICE_SELECTION_FRAGMENT:
                cls = ServiceSelectionFragment.class;
                break;
            case SERVICE_PROFILE_FRAGMENT:
                cls = ServiceProfileSelectionFragment.class;
                break;
            case DEPLOYMENT_SELECTION_FRAGMENT:
                cls = DeploymentSelectFragment.class;
                break;
            case WIFI_SELECTION_FRAGMENT:
                cls = WifiSelectionFragment.class;
                break;
            case KNOX_DEPLOYMENT_FRAGMENT:
                cls = KnoxDeployFragment.class;
                break;
            case NFC_DEPLOYMENT_FRAGMENT:
                cls = NfcDeployFragment.class;
                break;
            case BLE_DEPLOYMENT_FRAGMENT:
                cls = BleDeployFragment.class;
                break;
            case WIFI_DIRECT_DEPLOYMENT_FRAGMENT:
                cls = WifiDirectDeployFragment.class;
                break;
            case ABOUT_FRAGMENT:
                cls = AboutFragment.class;
                break;
            case OPENSOURCELIC_FRAGMENT:
                cls = OpenSourceLicenseFragment.class;
                break;
            default:
                cls = null;
                break;
        }
        return cls != null ? cls.getName() : null;
    }

    void showFragment(FragmentManager fragmentManager, FragmentType fragmentType, Bundle bundle) {
        Log.d("KDA:FragmentFactory", "showFragment()");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(getFragmentClassName(fragmentType));
        if (fragment != null) {
            // A fragment that is still attached is detached in the same transaction, before
            // replace puts it into the root container.
            if (!fragment.isDetached()) {
                transaction.detach(fragment);
            }
        } else {
            fragment = createFragment(fragmentType, bundle);
        }
        transaction.replace(R.id.activity_root_view, fragment, null);
        // The back stack name is the fragment's class name. popBackStackTo can therefore unwind to
        // a screen by that name, and showing a screen already on the stack pops back to it instead
        // of adding a second entry.
        this.flowControl.pushToBackStack(fragmentManager, transaction, fragment.getClass().getName());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitAllowingStateLoss commits even after the activity's state has been saved; if that
        // state is later restored, this change is lost.
        transaction.commitAllowingStateLoss();
        Log.d("KDA:FragmentFactory", "Added to backstack " + fragment.getClass().getName());
    }

    /**
     * name is a back stack entry name, which for screens pushed by showFragment is the fragment's
     * class name.
     */
    void popBackStackTo(FragmentManager fragmentManager, String name) {
        // The named entry is popped as well as everything above it.
        fragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
