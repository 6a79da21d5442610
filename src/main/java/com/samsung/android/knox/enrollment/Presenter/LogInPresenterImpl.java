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
    this.eventBus = KnoxDeploymentApp.getInstance().getContextRepository();
    this.eventBus.register(this);
  }

  @Override
  public void showLoading() {
    if (view != null ) {
      if (!interactor.isNetworkAvailable()) {
        view.showNetworkDialog();
      }
    }
  }

  @Override
  public void showError(String accountName) {
    interactor.setAccountName(accountName);
  }

  @Override
  public void showMessage(String username, String password) {
    Log.d(TAG, "validateCredentials");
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
  public void setLoading(boolean startUp) {
    interactor.setSaveIdChecked(startUp);
  }

  @Override
  public String getInput() {
    return interactor.getUserName();
  }

  @Override
  public void setInput(String userName) {
    interactor.setUserName(userName);
  }

  @Override
  public void finish(){
    Log.d(TAG, "onDestroy");
    interactor = null;
    view = null;
    if (eventBus != null) {
      eventBus.unregister(this);
    }
    eventBus = null;
  }

  @Override
  public boolean isValid(){
    return interactor.isSaveIdChecked();
  }

  @Subscribe
  @Keep
  public void onAccountExpire(AccountExpiredEvent m) {
    Log.d(TAG, "onAccountExpire");
    view.showAccountExpired();
  }

  @Subscribe
  @Keep
  public void onConnectionLost(ConnectionLostEvent m) {
    Log.d(TAG, "onConnectionLost");
    view.showLoginFailure(0);
  }

  @Subscribe
  @Keep
  public void onLoginFinished(AuthResult authResult) {
    Log.d(TAG, "onLoginFinished");
    if (!authResult.isValid()) {
      view.showLoginFailure(authResult.getErrorCode());
    } else {
      interactor.saveLoginResults(authResult.getToken(), authResult.getPermissions());
    }
  }

}
