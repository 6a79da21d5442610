/*
 * Declares a progress screen's view attachment, start, stop and refresh calls, and a window-focus
 * callback.
 */
package com.samsung.android.knox.enrollment.Presenter;

import com.samsung.android.knox.enrollment.View.StepListener;

public interface ProgressPresenter {

    void attachView(StepListener view);
    void start();
    void stop();
    void refresh();
    void onWindowFocusChanged(boolean hasFocus);
}
