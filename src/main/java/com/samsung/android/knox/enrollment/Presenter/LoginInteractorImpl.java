/*
 * Splits login data between two model objects: token results and connectivity go to the
 * LogInRepository, while the account name, remembered user name and save-ID checkbox are kept in
 * ContextRepository fields.
 */
package com.samsung.android.knox.enrollment.Presenter;

import android.util.Log;

import com.samsung.android.knox.enrollment.Model.ContextRepository;
import com.samsung.android.knox.enrollment.Model.LogInRepository;
import com.samsung.android.knox.enrollment.Model.Token.Token;

import java.util.List;

/**
 * Interacts with the model to read and store login data
 */

public class LoginInteractorImpl implements LoginInteractor {
    private static String LOG_TAG = "KDA:LogInInteractor";
    private LogInRepository auth;
    private ContextRepository store;

    public LoginInteractorImpl( LogInRepository auth,
                                ContextRepository store) {
        Log.d(LOG_TAG,"onConstructor");
        this.auth = auth;
        this.store = store;
    }

    public void saveLoginResults(Token token, List<String> serverUrls) {
        Log.d(LOG_TAG,"saveLoginResults");
        // Delegates to the repository's saveLoginResults, passing serverUrls through as given.
        auth.saveLoginResults(token, serverUrls);
    }

    public void setAccountName(String accountName){
        // Stored in the forget-login field, the same value getAccountName and
        // DeviceState.getAccountName read.
        store.setForgetLogin(accountName);
    }

    /**
     * The save-ID checkbox is stored in the forget-login checkbox field, and isSaveIdChecked reads
     * it back from that same field.
     */
    public void setSaveIdChecked(boolean checked){
        store.setForgetLoginCheckbox(checked);
    }
    public boolean isNetworkAvailable(){
        Log.d(LOG_TAG,"isNetworkAvailable");
        return auth.isConnected();
    }

    /**
     * The user name lives in the remember-login field, separate from the forget-login account name
     * set above, so the two values can differ.
     */
    @Override
    public String getUserName() {
        return store.getRememberLogin();
    }

    @Override
    public void setUserName(String userName) {
        store.setRememberLogin(userName);
    }

    @Override
    public boolean isSaveIdChecked(){
        return store.isForgetLoginCheckbox();
    }
}
