package com.samsung.android.knox.enrollment.auth;

/**
 * Posted when the server can't be reached or its answer can't be read.
 */
public class ConnectionLostEvent {
}
