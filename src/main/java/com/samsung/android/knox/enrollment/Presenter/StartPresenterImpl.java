/*
 * Coordinates the app-level session. It owns StartActivityPresenterImpl, sends an attached
 * EnrollmentNavigator to the login or deployment screens, and reacts to bus events for login,
 * token expiry and renewal, connection loss and the Bluetooth timer. It registers on the bus at
 * construction and unregisters in refresh(). Token state drives navigation: without a valid token
 * most screens fall back to login, and stop() logs out, clears the token and shows login. A
 * Bluetooth timer that fires while no view is attached is remembered until the BLE deployment
 * screen attaches.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.util.Log;

import androidx.annotation.Keep;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.Model.ServiceRepository;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Model.WifiRepo;
import com.samsung.android.knox.enrollment.View.EnrollmentNavigator;
import com.samsung.android.knox.enrollment.View.FragmentFactory.FragmentType;
import com.samsung.android.knox.enrollment.auth.AuthResult;
import com.samsung.android.knox.enrollment.auth.BluetoothTimerExpiredEvent;
import com.samsung.android.knox.enrollment.auth.ConnectionLostEvent;
import com.samsung.android.knox.enrollment.auth.TokenExpiredEvent;
import com.samsung.android.knox.enrollment.auth.TokenHolder;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class StartPresenterImpl implements EnrollmentLauncher {

  private StartActivityPresenter interactor;
  private EnrollmentNavigator view;
  private Bus eventBus;
  /**
   * Set when the timer fires with no view attached. Only an attach of BLE_DEPLOYMENT_FRAGMENT
   * reads it and resets it.
   */
  private boolean pendingTimerExpired = false;

  public StartPresenterImpl(ContextRepository settings, LogInRepository logInRepository,
      ServiceRepository serviceRepository, WifiRepo wifiRepository) {
    this.interactor = new StartActivityPresenterImpl(settings, logInRepository, serviceRepository,
        wifiRepository);
    this.eventBus = KnoxDeploymentApp.getInstance().getEventBus();
    this.eventBus.register(this);
  }

  @Override
  public void start() {
    Log.d("KDA:StartPresenterImpl", "onCheckHardware");
    this.interactor.checkHardwareFeatures();
  }

  private void clearSession() {
    interactor.clearConfig();
  }

  @Override
  public void onTokenSaved(Token token) {
    interactor.storeToken(token);
  }

  @Override
  public void detach(FragmentType fragmentType) {
    Log.d("KDA:StartPresenterImpl", "detach View");
    view = null;
  }

  @Override
  public void attach(EnrollmentNavigator view, FragmentType fragmentType) {
    Log.d("KDA:StartPresenterImpl", "attachView currentFragment : " + fragmentType);
    this.view = view;
    // Cases that return skip the generic check below. Any other fragment type stays where it is
    // with a valid token and goes to login otherwise.
    switch (fragmentType) {
      case NULL_FRAGMENT:
        view.showLogInScreen();
        return;

      case LOGIN_FRAGMENT:
        // A still-valid token skips the login screen and passes on whether this account is logging
        // in for the first time.
        if (interactor.hasValidToken()) {
          view.onLogInSuccess(interactor.isFirstRun());
          return;
        }
        view.showLogInScreen();
        return;
      case BLE_DEPLOYMENT_FRAGMENT:
        // Example: the timer fired while the app was in the background, so pendingTimerExpired is
        // true, and on return with a valid token enrollment finishes. Without a valid token login
        // is shown, and the pending flag is dropped anyway.
        if (!interactor.hasValidToken()) {
          view.showLogInScreen();
        } else if (pendingTimerExpired) {
          view.finishEnrollment();
        }
        pendingTimerExpired = false;
        return;
    }
    if (interactor.hasValidToken()) {
      return;
    }
    view.showLogInScreen();
  }

  private void clearToken() {
    interactor.clearToken();
  }

  /**
   * Starts a logout only when a saved token with a JWT exists. It then stops connectivity
   * monitoring and notifications, clears the token and returns an attached view to login. The bus
   * handlers call it on connection loss, on a failed or inactive renewal and on an expiry that
   * cannot be recovered.
   */
  @Override
  public void stop() {
    if (interactor != null) {
      if (interactor.getSavedToken() != null) {
        String jwt = interactor.getSavedToken().getJwt();
        if (jwt != null) {
          interactor.startLogout(jwt);
        }
      }
      interactor.registerConnectivityReceiver(false);
      interactor.stopNotification();
      clearToken();
    }
    if (view != null) {
      view.showLogInScreen();
    }
  }

  /**
   * Unlike stop(), it neither logs out nor clears the token. It only stops connectivity
   * monitoring, releases the interactor and view, and unregisters from the bus.
   */
  @Override
  public void refresh() {
    if (interactor != null) {
      interactor.registerConnectivityReceiver(false);
      interactor = null;
    }
    this.view = null;
    eventBus.unregister(this);
  }

  @Subscribe
  @Keep
  public void onBluetoothTimerExpired(BluetoothTimerExpiredEvent event) {
    Log
        .d("KDA:StartPresenterImpl",
            "onBluetoothTimer Expired");
    if (view != null) {
      view.finishEnrollment();
    } else {
      pendingTimerExpired = true;
    }
  }

  @Subscribe
  @Keep
  public void onConnectionLost(ConnectionLostEvent event) {
    Log.e("KDA:StartPresenterImpl", "onConnectionLost : " + event.toString());
    stop();
  }

  @Subscribe
  @Keep
  public void onLogInFinished(AuthResult result) {
    Log.d("KDA:StartPresenterImpl", "onLogInFinished" + result);
    if (result.isValid()) {
      // Country code, profile id and services are saved on every valid login, before the first-run
      // check.
      interactor.setCountryCode(result.getCountryCode());
      interactor.saveProfileId(result.getKgProfileId());
      interactor.saveServices(result.getServices());
      boolean firstRun;
      // Comparing the returned login with the stored account name decides first run. A different
      // account clears the previous session configuration before its own name is stored.
      if (result.getLogin().equals(this.interactor.getAccountName())) {
        Log.d("KDA:StartPresenterImpl", "Previously logged in");
        firstRun = false;
        this.interactor.setFirstRun(false);
      } else {
        Log.d("KDA:StartPresenterImpl", "First time login");
        firstRun = true;
        clearSession();
        this.interactor.setAccountName(result.getLogin());
        this.interactor.setFirstRun(true);
      }
      if (view != null) {
        view.onLogInSuccess(firstRun);
      }
      // Connectivity monitoring starts only after a valid login; stop() and refresh() turn it off.
      this.interactor.registerConnectivityReceiver(true);
    }
  }

  @Subscribe
  @Keep
  public void onTokenExpiration(TokenExpiredEvent event) {
    Log.d("KDA:StartPresenterImpl", "onTokenExpiration");
    // Recovery order is renewal with a refresh token, else a fresh login with the saved JWT. Both
    // return and wait for later bus events. Only when neither exists is the session expired and
    // stop() called, and stop() also runs directly when interactor is null.
    if (interactor != null) {
      if (interactor.getRefreshToken() != null) {
        interactor.startTokenRenew(interactor.getRefreshToken());
        return;
      } else if (interactor.getSavedToken() != null && interactor.getSavedToken().getJwt() != null) {
        interactor.startLogin(interactor.getSavedToken().getJwt());
        return;
      } else {
        interactor.onSessionExpired();
      }
    }
    stop();
  }

  @Subscribe
  @Keep
  public void onTokenRenew(final TokenHolder tokenHolder) {
    Log.d("KDA:StartPresenterImpl", "onTokenRenew");
    // A renewal that yields no token or an inactive one ends the session through stop().
    // DeploymentPresenterImpl receives the same event and stops deployment when the token is
    // inactive.
    if (interactor != null && tokenHolder.getToken() != null && tokenHolder
        .getToken().getActive()) {
      interactor.persistToken(tokenHolder.getToken());
    } else {
      stop();
    }
  }

  @Override
  public Token getToken() {
    Log.d("KDA:StartPresenterImpl", "getToken");
    return interactor.getSavedToken();
  }

  @Override
  public String getServices() {
    return interactor.getServices();
  }
}
