/*
 * Drives one deployment method for a view. The constructor used picks the NfcDeployer (NFC, Wi-Fi
 * Direct or Bluetooth LE), and start and stop are passed straight to it. Once register() has
 * subscribed it to the event bus, pausing the activity while the deployer reports an active push
 * marks the view's step done, and a renewed but inactive token stops deployment. refresh()
 * unregisters and leaves interactor null, so a new instance is needed after it.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LoginInfo;
import com.samsung.android.knox.enrollment.View.StepListener;
import com.samsung.android.knox.enrollment.auth.ActivityPausedEvent;
import com.samsung.android.knox.enrollment.auth.TokenHolder;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class DeploymentPresenterImpl implements ProgressPresenter {

  private StepListener view;
  private NfcDeployer interactor;
  /**
   * Set by attachView and cleared when the window loses focus. After focus is lost, regaining it
   * skips onResumeCheck until attachView runs again.
   */
  private boolean attached = false;
  private Bus eventBus;

  public DeploymentPresenterImpl(Activity activity, LoginInfo loginInfo){
    interactor = new NfcDeployerImpl(activity, loginInfo);
  }

  public DeploymentPresenterImpl(Context context, LoginInfo loginInfo, int wifiDeploymentMode, WifiDirectDeployPresenter.OnSendFinishedListener onSendFinishedListener) {
    interactor = new WifiDirectDeployPresenter(context, loginInfo, wifiDeploymentMode, onSendFinishedListener);
  }

  public DeploymentPresenterImpl(Context context, LoginInfo loginInfo, ContextRepository repository) {
    interactor = new BluetoothDeployInteractor(context, loginInfo, repository);
  }

  @Override
  public void start(){
    interactor.start();
  }

  @Override
  public void stop(){
    interactor.stop();
  }

  @Override
  public void refresh(){
    if (eventBus != null ) {
      eventBus.unregister(this);
    }
    eventBus = null;
    interactor = null;
    view = null;
    attached = false;
  }

  @Override
  public void attachView(StepListener enrollmentFragment) {

    Log.d("KDA:DeployPresenter", "attach view");
    attached = true;
    view = enrollmentFragment;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    Log.d("KDA:DeployPresenter", "onResumecheck hasfocus" + hasFocus);
    if (hasFocus) {
      if (attached) {
        interactor.onResumeCheck();
      }
    }
    else {
      attached = false;
    }
  }

  public void register(){
    eventBus = KnoxDeploymentApp.getInstance().getEventBus();
    eventBus.register(this);
  }

  @Subscribe
  @Keep
  public void onActivityPaused(ActivityPausedEvent event){
    // interactor is not null-checked here because refresh() unregisters from the bus before
    // clearing it. view is null until attachView, so nothing is reported before a view is
    // attached.
    if (view != null && interactor.isNdefPushEnabled()) {
      view.onStepDone();
    }
  }

  @Subscribe
  @Keep
  public void onTokenRenew(TokenHolder tokenHolder){
    // Only an inactive token stops deployment; an active renewed token leaves it running.
    if (interactor != null && (!tokenHolder.getToken().getActive())){
      Log.d("KDA:DeployPresenter", "onTokenRenew: Stopping deployment process");
      interactor.stop();
    }
  }

}
