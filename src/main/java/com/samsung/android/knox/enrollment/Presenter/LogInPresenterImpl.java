/*
 * Mediates the login screen. Network checks and saved-ID settings go through LoginInteractorImpl,
 * while sign-in itself is started by the view and its outcome arrives later on the event bus. The
 * presenter registers on the bus in its constructor. onDestroy unregisters it and drops the view
 * and interactor, and the bus handlers rely on that having happened before the view goes away,
 * since they use view directly.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.util.Log;

import androidx.annotation.Keep;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.View.LogInView;
import com.samsung.android.knox.enrollment.auth.AuthResult;
import com.samsung.android.knox.enrollment.auth.AccountExpiredEvent;
import com.samsung.android.knox.enrollment.auth.ConnectionLostEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class LogInPresenterImpl implements AccountPresenter {

  private LoginInteractor interactor;
  private LogInView view;
  private Bus eventBus;

  private static String TAG = "KDA:LogInPresenter";

  public LogInPresenterImpl(LogInRepository logInRepository, ContextRepository contextRepository, LogInView view) {
    this.view = view;
    this.interactor = new LoginInteractorImpl(logInRepository, contextRepository);
    this.eventBus = KnoxDeploymentApp.getInstance().getEventBus();
    this.eventBus.register(this);
  }

  @Override
  public void checkNetwork() {
    if (view != null ) {
      // Only reacts to a missing network; when a network is available nothing is shown.
      if (!interactor.isNetworkAvailable()) {
        view.showNetworkDialog();
      }
    }
  }

  @Override
  public void setAccountName(String accountName) {
    interactor.setAccountName(accountName);
  }

  @Override
  public void validateCredentials(String username, String password) {
    Log.d(TAG, "validateCredentials");
    // A null view (after onDestroy) makes the call do nothing. Without a network only the dialog
    // appears, and neither progress nor authentication starts.
    if (view != null) {
      if (!interactor.isNetworkAvailable()) {
        view.showNetworkDialog();
      }
      else {
        view.showProgress();
        view.startAuthenticating(username, password);
      }
    }
  }

  @Override
  public void setSaveIdChecked(boolean checked) {
    interactor.setSaveIdChecked(checked);
  }

  @Override
  public String getUserName() {
    return interactor.getUserName();
  }

  @Override
  public void setUserName(String userName) {
    interactor.setUserName(userName);
  }

  @Override
  public void onDestroy(){
    Log.d(TAG, "onDestroy");
    interactor = null;
    view = null;
    if (eventBus != null) {
      eventBus.unregister(this);
    }
    eventBus = null;
  }

  @Override
  public boolean isSaveIdChecked(){
    return interactor.isSaveIdChecked();
  }

  @Subscribe
  @Keep
  public void onAccountExpire(AccountExpiredEvent event) {
    Log.d(TAG, "onAccountExpire");
    view.showAccountExpired();
  }

  @Subscribe
  @Keep
  public void onConnectionLost(ConnectionLostEvent event) {
    Log.d(TAG, "onConnectionLost");
    // Connection loss reuses the login-failure display with error code 0.
    view.showLoginFailure(0);
  }

  @Subscribe
  @Keep
  public void onLoginFinished(AuthResult authResult) {
    Log.d(TAG, "onLoginFinished");
    // StartPresenterImpl handles the same AuthResult event too, saving profile and account data
    // and navigating. Here a valid result only stores the token and server URLs.
    if (!authResult.isValid()) {
      view.showLoginFailure(authResult.getErrorCode());
    } else {
      interactor.saveLoginResults(authResult.getToken(), authResult.getServerUrls());
    }
  }

}
