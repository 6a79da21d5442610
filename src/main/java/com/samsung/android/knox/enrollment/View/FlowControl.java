/*
 * Stops a fragment back stack from collecting duplicates: pushing a name that is already on the
 * stack pops back to that entry instead of adding a new one.
 */
package com.samsung.android.knox.enrollment.View;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

public class FlowControl {
    /**
     * Returns the id of the oldest back stack entry with the given name, or -1 if none matches.
     */
    int findBackStackId(FragmentManager fragmentManager, String name) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            if (entry.getName().equals(name)) {
                return entry.getId();
            }
        }
        return -1;
    }

    /**
     * If the name is found, the stack is popped back to that entry. Flag 0 keeps the entry and
     * removes everything above it, and the transaction is not added to the back stack; an
     * IllegalStateException from the pop is swallowed. Otherwise the transaction is recorded under
     * the name. For example, with A, B, C on the stack, pushing B leaves A, B.
     */
    public void pushToBackStack(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, String name) {
        Log.d("KDA:FlowControl", "onPush");
        int backStackId = findBackStackId(fragmentManager, name);
        if (-1 != backStackId) {
            try {
                fragmentManager.popBackStack(backStackId, 0);
                return;
            } catch (IllegalStateException ignored) {
                return;
            }
        }
        fragmentTransaction.addToBackStack(name);
    }
}
