package com.samsung.android.knox.enrollment.auth;

/**
 * Posted when the Bluetooth deployment's countdown runs out.
 */
public class BluetoothTimerExpiredEvent {
}
