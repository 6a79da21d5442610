package com.samsung.android.knox.enrollment.auth;

/**
 * Posted when the token expiry alarm fires.
 */
public class TokenExpiredEvent {
}
