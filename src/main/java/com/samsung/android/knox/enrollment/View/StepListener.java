/*
 * Callback with one method, onStepDone, for reporting that a step has finished.
 */
package com.samsung.android.knox.enrollment.View;

public interface StepListener {
    void onStepDone();
}
