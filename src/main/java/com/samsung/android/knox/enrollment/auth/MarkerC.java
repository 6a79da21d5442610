package com.samsung.android.knox.enrollment.auth;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class MarkerC {
}
