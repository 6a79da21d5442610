package com.samsung.android.knox.enrollment.auth;

/**
 * Posted when the server says the account must be re-activated or no valid token comes back.
 */
public class AccountExpiredEvent {
}
