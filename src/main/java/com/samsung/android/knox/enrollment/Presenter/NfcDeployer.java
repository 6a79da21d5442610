/*
 * Declares starting and stopping NFC push deployment and an NDEF push check.
 */
package com.samsung.android.knox.enrollment.Presenter;

/**
 * Handles NFC-based deployment actions.
 */
interface NfcDeployer {
    void start();
    void stop();
    void onResumeCheck();

    boolean isNdefPushEnabled();
}
