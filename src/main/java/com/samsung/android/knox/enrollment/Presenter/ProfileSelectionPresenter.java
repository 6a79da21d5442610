package com.samsung.android.knox.enrollment.Presenter;

public interface ProfileSelectionPresenter {
    void refresh();
    /**
     * The value is used directly as the service type, 0 or -1.
     */
    void selectServiceType(int position);
    void saveServiceName(String service);
    String getServiceName();
    void setServiceName(String service);
}
