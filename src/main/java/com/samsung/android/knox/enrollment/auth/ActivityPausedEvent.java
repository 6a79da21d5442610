package com.samsung.android.knox.enrollment.auth;

/**
 * Posted when StartActivity pauses.
 */
public class ActivityPausedEvent {
}
