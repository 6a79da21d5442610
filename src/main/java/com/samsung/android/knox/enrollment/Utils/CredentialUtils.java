/*
 * Static helpers around stored credentials: one normalizes a Wi-Fi password before it is
 * serialized, the other is a hook run after login data is saved.
 */
package com.samsung.android.knox.enrollment.Utils;

import android.content.Context;
import android.util.Log;

public final class CredentialUtils {

    private CredentialUtils() {
    }

    /**
     * The password goes into the Wi-Fi info as a Gson string field, and that JSON is Base64
     * encoded, so quotes, backslashes and delimiter characters need no escaping here. This is
     * also applied to values that already went through it (saved, then read back for the config
     * string and the saved-network dialog), so it must leave a password unchanged; only null
     * becomes an empty password.
     */
    public static String escapePassword(String password) {
        // Example: null gives "", "" stays "", and any other string is returned as the same
        // object, so two calls in a row give the same result as one.
        return password != null ? password : "";
    }

    /**
     * Called once the login token, server URLs and logged-in flag are stored. Nothing else waits
     * on this point yet, so it only records it.
     */
    public static void onLoginSaved(Context context) {
        Log.d("KDA:CredentialUtils", "onLoginSaved");
    }
}
