package com.samsung.android.knox.enrollment.View;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

public class FlowControl {
    /**
     * Returns the id of the oldest back stack entry whose name equals str, or -1 if none matches.
     */
    int findBackStackId(FragmentManager fragmentManager, String str) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            FragmentManager.BackStackEntry backStackEntryAt = fragmentManager.getBackStackEntryAt(i);
            if (backStackEntryAt.getName().equals(str)) {
                return backStackEntryAt.getId();
            }
        }
        return -1;
    }

    /**
     * If the name is already on the back stack, the stack is popped back to that entry, keeping
     * the entry itself with flag 0. The transaction is then not added, so the same screen never
     * appears twice. An IllegalStateException from the pop is swallowed.
     */
    public void pushToBackStack(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, String str) {
        Log.d("KDA:FlowControl", "onPush");
        int findBackStackId = findBackStackId(fragmentManager, str);
        if (-1 != findBackStackId) {
            try {
                fragmentManager.popBackStack(findBackStackId, 0);
                return;
            } catch (IllegalStateException ignored) {
                return;
            }
        }
        fragmentTransaction.addToBackStack(str);
    }
}
