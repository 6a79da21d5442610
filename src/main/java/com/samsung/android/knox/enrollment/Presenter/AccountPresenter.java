package com.samsung.android.knox.enrollment.Presenter;

/**
 * Input is held as one string through setInput and getInput.
 */
public interface AccountPresenter {
    void showMessage(String title, String body);
    void finish();
    void showError(String msg);
    boolean isValid();
    void setLoading(boolean flag);
    void showLoading();
    void setInput(String input);
    String getInput();
}
