/*
 * Signs a user in against remote token endpoints, finds the regional server endpoints that belong
 * to the account, and reports every outcome on a shared event bus instead of returning it. A login
 * intent first asks a lookup service for a gateway URL, gets a JWT from that gateway and reads the
 * user's country. If that lookup fails, the code falls back to a password-grant token and a
 * two-step user and tenant lookup. The country picks a region suffix for buildType; when that
 * region differs from the current one, discovery starts again under the new region. The fields
 * token, countryCode, isChinaAccount, retryCount, countryChecked and kdaServices carry state
 * across these calls, which call each other, so the order in which they are updated matters.
 */
package com.samsung.android.knox.enrollment.Service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonObject;
import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.R;
import com.samsung.android.knox.enrollment.View.StartActivity;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Utils.CountryCodes;
import com.samsung.android.knox.enrollment.auth.AuthResult;
import com.samsung.android.knox.enrollment.auth.AccountExpiredEvent;
import com.samsung.android.knox.enrollment.auth.ConnectionLostEvent;
import com.samsung.android.knox.enrollment.auth.TokenHolder;
import com.samsung.android.knox.enrollment.http.RequestBuilder;
import com.samsung.android.knox.enrollment.http.RequestHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent for one intent at a time on its own worker thread. That is why
 * the blocking HTTP calls and the recursive retries below can run straight through without any
 * locking.
 */
public class KnoxDeploymentService extends IntentService{

    /**
     * Has the form prefix_region, and ServerUrlTable keys the client id and every base URL on it.
     * It is reloaded from ServerUrlTable for each intent, so a region suffix that updateBuildType
     * set during one intent does not carry over to the next.
     */
    private String buildType;
    /**
     * Set only by the otherTokenGet intent. Every China retry resends login and password from
     * these fields, not from the arguments it was given.
     */
    private String login = "";
    private String password = "";
    /**
     * Null until the first token request ends. Each request that gets a server answer deactivates
     * the old token before this field is replaced, and a failed request still stores an inactive
     * Token here.
     */
    private Token token;
    /**
     * Region code that the shown code sets to "US", "EU" or "CN". It goes out in AuthResult, and
     * the user lookups compare it with the region they derive to decide whether to restart
     * discovery.
     */
    private String countryCode  = "US";
    /**
     * Raw country string from the last user lookup, not mapped to a region.
     * composeRedirectionRequest sends it as country_iso, so it must be set before the lookup
     * calls.
     */
    private String userCountryCode = "US";
    /**
     * Serves both as the region suffix for buildType and as the placeholder entry put in the
     * server list when lookups are skipped for China accounts.
     */
    private String chinaCountryCode = "CN";
    /**
     * Default endpoints. The lookup methods overwrite these fields and then return them, so a
     * lookup that fails returns whatever value the field last held.
     */
    private String kmeServerUrl = "https://scan-api.qa.example:443";
    private String kcServerUrl = "https://kc.qa.example:443";
    private String kgServerUrl = "https://kg-portal.qa.example:443";
    private String kagServerUrl = "https://kag-extapi.qa.example";
    /**
     * Fixed KC endpoints for China accounts, used instead of a lookup. The choice between them
     * depends only on whether buildType contains prod_CN.
     */
    private String cnQaKcUrl = "https://kc.cn-qa.example:443";
    private String cnKcUrl = "https://kc.cn.example:443";
    /**
     * Appended to the kgServerUrl field (not to a local variable) by fetchKgProfile.
     */
    private String usersPath = "/af/v1/admin/users?isEnroll=true";
    /**
     * Shared by both JWT token calls. It is appended to kagServerUrl on login and to the server
     * URL from the intent on renewal.
     */
    private String tokenPath = "/ams/v1/auth/token";
    private String amsUserPath = "/ams/v1/users/amsUser";
    private String kdaUserPath = "/ams/v1/users/kdaUser";
    private String customersPath = "/ams/v1/customers/";

    /**
     * Taken from the application and registered for each intent in onHandleIntent, then
     * unregistered in onDestroy. Every result, whether success or failure, leaves the service
     * through this bus.
     */
    private com.squareup.otto.Bus eventBus;
    /**
     * Becomes true once a user lookup has derived a region. After that, a successful token request
     * builds the result directly instead of running the lookup again. JSON and IO failures during
     * a token request clear it.
     */
    private boolean countryChecked = false;
    /**
     * Is either 0 or 1, which allows exactly one retry under the China region after a failure. It
     * is reset to 0 when the second failure is reported and after a region restart.
     */
    private int retryCount = 0;
    /**
     * When true, the shown code uses the fixed KC URLs and chinaCountryCode placeholders instead
     * of lookup calls, and fetchKgProfile is not called.
     */
    private boolean isChinaAccount = false;

    private String profileId = "";

    /**
     * A plain string searched with contains for "AF", "KC" and "KME". fetchKdaUser replaces it,
     * fetchUserServiceId appends "KC", and fetchKgProfile removes "AF".
     */
    private String kdaServices = "";
    /**
     * Only used to pick result code 1 when a JWT login has no allowed services.
     */
    private String enrolledServices = "";

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;


    /**
     * IntentService uses this name for its worker thread.
     */
    public KnoxDeploymentService() {
        super("KnoxDeploymentService");
    }

    /**
     * Password-grant login that sends its parameters as a query. On the first success it hands off
     * to fetchUserId. Once the country is known, it builds the server list, always in the order
     * KME, KC, KG, and posts AuthResult. After a failure it retries once under the China region.
     */
    private void requestApiToken(String email, String password) {
        Log.i("KDA:KnoxDeployService", "requestAPIToken");
        String clientId = ServerUrlTable.getClientId(buildType);
        String tokenUrl = ServerUrlTable.getTokenUrl(buildType);
        Token myToken;

        RequestHandler handler = new RequestHandler();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("grant_type", "password");
        parameters.put("username", email);
        parameters.put("client_id", clientId);
        parameters.put("password", password);

        try {
            // The request carries no extra headers. A response is only needed to get past this
            // line, so an IO failure leaves the previous token untouched until the assignment
            // below.
            String serverResponse = handler.execute(RequestBuilder.buildRequestWithQuery(tokenUrl, parameters, null));
            if (token != null) {
                token.deactivate();
            }
            JSONObject json = new JSONObject(serverResponse);
            // Every one of the five fields is required; a missing field throws JSONException and
            // leads to the inactive-token branch.
            myToken = new Token(json.getString("access_token"), json.getString("token_type"), json.getInt("expires_in"), json.getString("refresh_token"), json.getString("scope"), getApplicationContext());
            myToken.activate();
        } catch (JSONException e) {
            // Clearing countryChecked makes the next successful token request run the user lookup
            // again.
            myToken = new Token();
            myToken.deactivate();
            countryChecked = false;
        } catch (IOException e) {
            myToken = new Token();
            Log.e("KDA:KnoxDeployService", "Error when connecting: " +   e.toString());
            myToken.deactivate();
            countryChecked = false;
        } catch (RuntimeException e) {
            // Only the exact message "Must re-activate account" ends the flow with
            // AccountExpiredEvent, leaving the token field unchanged. Any other runtime failure is
            // treated as a rejected login, and unlike the two handlers above it keeps
            // countryChecked as it was.
            String reason = e.getMessage();
            if(reason != null && reason.equals("Must re-activate account")) {
                Log.d("KDA:KnoxDeployService", "Must re-activate account");
                eventBus.post(new AccountExpiredEvent());
                return;
            }
            Log.d("KDA:KnoxDeployService", "Resource Owner authentication failed");
            myToken = new Token();
            myToken.deactivate();

        }
        // The token is stored even when it is inactive, so that isTokenValid and the posted result
        // see the failed token.
        token = myToken;

        if(myToken.getActive()) {
            Log.i("KDA:KnoxDeployService", "Valid Token received? " + myToken.getActive());
            if(!countryChecked) {
                Log.i("KDA:KnoxDeployService", "Checking country code");
                // The user lookup posts the final result itself, so nothing more happens on this
                // path.
                fetchUserId();
                return;
            } else {
                Log.i("KDA:KnoxDeployService", "Country code already checked.");
                // These locals hide the fields with the same names. The fetch methods update the
                // fields and return them, and the locals collect those return values.
                String kmeServerUrl = "";
                String kgServerUrl = "";
                String profileId = "";
                // isTokenValid is not a pure check: if a lookup has deactivated the token, for
                // example after fetchKmeServerUrl fails, it posts a failure AuthResult on its own.
                // For China accounts it is not evaluated here, because of the short circuit.
                if(!isChinaAccount && isTokenValid()) {
                    kmeServerUrl = fetchKmeServerUrl();
                    kgServerUrl = fetchKgServerUrl();
                    profileId = fetchKgProfile();
                } else {
                    // China accounts skip the lookups. The region code fills the KME and KG slots,
                    // and profileId stays empty.
                    kmeServerUrl = chinaCountryCode;
                    kgServerUrl = chinaCountryCode;
                }
                this.profileId = profileId;

                if(isTokenValid()) {
                    String kcServerUrl = "";
                    if(!isChinaAccount) {
                        kcServerUrl = fetchKcServerUrl();
                    } else {
                        // A buildType such as prod_CN selects cnKcUrl; any buildType without
                        // prod_CN selects cnQaKcUrl.
                        kcServerUrl = buildType.contains("prod_CN") ? cnKcUrl : cnQaKcUrl;
                    }

                    List<String> serverList = new ArrayList<String>();
                    serverList.add(kmeServerUrl);
                    serverList.add(kcServerUrl);
                    serverList.add(kgServerUrl);

                    // The final argument 0 is the result code. A code of 0 together with
                    // showNotification(0) puts the service in the foreground with the running
                    // notification.
                    eventBus.post(new AuthResult( token, serverList, countryCode, login, profileId, kdaServices, 0));
                    showNotification(0);
                    return;
                } else {
                    token.deactivate();
                    // A rejected result always has a null server list and empty strings.
                    eventBus.post(new AuthResult( token, null, "", "", "", "", 0));
                }
            }
        } else {
            Log.i("KDA:KnoxDeployService", "requestAPIToken retryCount : " + retryCount);

            // Example: a US account with a wrong password fails here with retryCount 0. The code
            // switches buildType to _CN, sets retryCount to 1 and calls itself again. The second
            // failure resets both flags and posts the rejected result.
            if(retryCount == 0) {
                updateBuildType(chinaCountryCode);
                countryCode = chinaCountryCode;
                isChinaAccount = true;
                retryCount++;
                requestApiToken(login, this.password);
                return;
            } else {
                isChinaAccount = false;
                retryCount = 0 ;
                token.deactivate();
                eventBus.post(new AuthResult( token, null, "", "", "", "", 0));
            }
        }
    }

    /**
     * Returns true only for an active token. An inactive token is deactivated again, and a failure
     * AuthResult plus the running notification are posted before false is returned, so callers
     * that check it several times can post several times. A null token returns false with no side
     * effects.
     */
    private Boolean isTokenValid() {
        if(token != null) {
            if(token.getActive()) {
                return true;
            } else {
                token.deactivate();
                eventBus.post(new AuthResult( token, null, "", "", "", "", 0));
                showNotification(0);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Refresh-grant renewal under the region the intent supplied. Both success and final failure
     * post a TokenHolder, and receivers tell them apart by the token's active flag. Before that,
     * one failure retries under the China region with the same refresh token.
     */
    private void refreshApiToken(String refreshToken) {
        Log.i("KDA:KnoxDeployService", "refreshAPIToken");
        // This has to run before the two lookups below so that the client id and token URL match
        // the region given in the intent's countryCode.
        updateBuildType(countryCode);

        String clientId = ServerUrlTable.getClientId(buildType);
        String tokenUrl = ServerUrlTable.getTokenUrl(buildType);
        Token myToken;

        RequestHandler handler = new RequestHandler();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("grant_type", "refresh_token");
        parameters.put("refresh_token", refreshToken);
        parameters.put("client_id", clientId);

        try {
            String serverResponse = handler.execute(RequestBuilder.buildRequestWithQuery(tokenUrl, parameters, null));

            if (token != null) {
                token.deactivate();
            }
            JSONObject json = new JSONObject(serverResponse);
            myToken = new Token(json.getString("access_token"), json.getString("token_type"), json.getInt("expires_in"), json.getString("refresh_token"), json.getString("scope"), getApplicationContext());
            myToken.activate();
        } catch (JSONException e) {
            Log.e("KDA:KnoxDeployService", "JSON Error");
            myToken = new Token();
            myToken.deactivate();
        } catch (IOException e) {
            myToken = new Token();
            Log.e("KDA:KnoxDeployService", "Error when connecting: " +   e.toString());
            myToken.deactivate();
        } catch (RuntimeException e) {
            String reason = e.getMessage();
            if(reason != null && reason.equals("Must re-activate account")) {
                Log.d("KDA:KnoxDeployService", "Must re-activate account");
                eventBus.post(new AccountExpiredEvent());
                return;
            }
            Log.d("KDA:KnoxDeployService", "Resource Owner authentication failed");
            myToken = new Token();
            myToken.deactivate();
        }
        token = myToken;
        Log.i("KDA:KnoxDeployService", "Valid Token received? " + myToken.getActive());

        if(myToken.getActive()) {
            eventBus.post(new TokenHolder(token));
        } else {
            // Unlike requestApiToken, the second failure does not reset retryCount and still
            // reaches the TokenHolder post below.
            if(retryCount == 0) {
                updateBuildType(chinaCountryCode);
                countryCode = chinaCountryCode;
                isChinaAccount = true;
                retryCount++;
                refreshApiToken(refreshToken);
                return;
            } else {
                isChinaAccount = false;
            }
            eventBus.post(new TokenHolder(token));
        }
    }



    /**
     * JWT login that posts a JSON body to the gateway resolved by fetchKagServerUrl. On the first
     * success it runs fetchKdaUser. Once the country is known, the gateway URL fills every
     * non-China slot in the server list. The China retry goes through requestApiToken, the
     * password-grant flow, and does not come back to this method.
     */
    private void requestAmsApiToken(String username, String password) {
        Log.i("KDA:KnoxDeployService", "requestAMSToken");
        String clientId = ServerUrlTable.getClientId(buildType);
        String tokenUrl = kagServerUrl + tokenPath;
        Token myToken = null;

        Map<String, String> headerParameters = new HashMap<String, String>();
        headerParameters.put("Content-Type", "application/json");

        RequestHandler handler = new RequestHandler();
        JsonObject parameters = new JsonObject();
        parameters.addProperty("grant_type", "password");
        parameters.addProperty("username", username);
        parameters.addProperty("client_id", clientId);
        parameters.addProperty("password", password);

        try {
            // The answer holds only jwtToken. fetchKgProfile later picks the X-SES-JWT header
            // whenever token.getJwt() is non-null.
            String serverResponse = handler.execute(RequestBuilder.buildJsonRequest(tokenUrl, parameters.toString(), headerParameters));
            if (token != null) {
                token.deactivate();
            }
            JSONObject json = new JSONObject(serverResponse);
            myToken = new Token(json.getString("jwtToken"), getApplicationContext());
            myToken.activate();
        } catch (JSONException e) {
            myToken = new Token();
            myToken.deactivate();
            countryChecked = false;
        } catch (IOException e) {
            myToken = new Token();
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            myToken.deactivate();
            countryChecked = false;
        } catch (RuntimeException e) {
            String reason = e.getMessage();
            if (reason != null && reason.equals("Must re-activate account")) {
                Log.i("KDA:KnoxDeployService", "Must re-activate account");
                eventBus.post(new AccountExpiredEvent());
                return;
            }
            Log.i("KDA:KnoxDeployService", "Resource Owner authentication failed");
            myToken = new Token();
            myToken.deactivate();
        }
        token = myToken;

        if (myToken.getActive()) {
            Log.i("KDA:KnoxDeployService", "Valid Token received? " + myToken.getActive());
            if (!countryChecked) {
                Log.i("KDA:KnoxDeployService", "Checking country code");
                fetchKdaUser();
                return;
            } else {
                Log.i("KDA:KnoxDeployService", "Country code already checked.");
                // "KG" stays in the KG slot only when the token is no longer valid.
                String kgServerUrl = "KG";
                if(isTokenValid()) {
                    kgServerUrl = kagServerUrl;
                    this.profileId = fetchKgProfile();
                }
            	
                // An empty service list counts as supported here
            	boolean supported = false;
                // Example: kdaServices "" or any string that contains "KME" gives supported true,
                // while a string containing none of the three names gives false. fetchKdaUser, by
                // contrast, treats an empty string as unsupported.
                if (kdaServices.isEmpty() || kdaServices.contains("AF") || kdaServices.contains("KC") || kdaServices.contains("KME")) {
                    supported = true;
                }
                
                String kmeServerUrl = "";
                if(!isChinaAccount && isTokenValid()) {
                    kmeServerUrl = kagServerUrl;

                } else {
                    // Also reached for a non-China account whose token has gone invalid. In that
                    // case isTokenValid has already posted a failure.
                    kmeServerUrl = chinaCountryCode;
                }

                if (isTokenValid() && supported) {
                    String kcServerUrl = "";
                    if (!isChinaAccount) {
                        kcServerUrl = kagServerUrl;
                    } else {
                        kcServerUrl = buildType.contains("prod_CN") ? cnKcUrl : cnQaKcUrl;
                    }

                    List<String> serverList = new ArrayList<String>();
                    serverList.add(kmeServerUrl);
                    serverList.add(kcServerUrl);
                    serverList.add(kgServerUrl);

                    eventBus.post(new AuthResult(token, serverList, countryCode, login, profileId, kdaServices, 0));
                    showNotification(0);
                    return;
                } else {
                    token.deactivate();
                    eventBus.post(new AuthResult(token, null, "", "", "", "", 0));
                }
            }
        } else {
            Log.i("KDA:KnoxDeployService", "requestAMSAPIToken retryCount : " + retryCount);

            if (retryCount == 0) {
                updateBuildType(chinaCountryCode);
                countryCode = chinaCountryCode;
                isChinaAccount = true;
                retryCount++;
                requestApiToken(login, this.password);
                return;
            } else {
                isChinaAccount = false;
                retryCount = 0;
                token.deactivate();
                eventBus.post(new AuthResult(token, null, "", "", "", "", 0));
            }
        }
    }

    /**
     * Password-grant user lookup that reads UserID and TenantID with the bearer token and client
     * id as headers. An empty UserID triggers the single China retry; otherwise the tenant id is
     * passed to fetchUserServiceId.
     */
    private void fetchUserId() {
        Log.i("KDA:KnoxDeployService", "getUserId()");
        if(isChinaAccount) {
            // The region suffix has to be CN before the URL and client id are read below, because
            // a China retry reaches this method through requestApiToken.
            updateBuildType(chinaCountryCode);
        }
        String baseUrl = ServerUrlTable.getBulkEnrollUrl(buildType);
        String userId = "";
        String tenantId = "";

        RequestHandler handler = new RequestHandler();
        String clientId = ServerUrlTable.getClientId(buildType);
        try {
            Map<String, String> headerParameters = new HashMap<String, String>();
            headerParameters.put("Authorization", "Bearer " + token.getValue());
            headerParameters.put("client_id", clientId);
            String serverResponse = handler.execute(RequestBuilder.buildGetRequest(baseUrl, headerParameters));
            JSONObject json = new JSONObject(serverResponse);

            userId = json.getString("UserID");
            tenantId = json.getString("TenantID");
        } catch (JSONException e) {
            // userId stays empty after this event, so the retry logic below still runs.
            eventBus.post(new ConnectionLostEvent());
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "IOException : " + e.toString());
        } catch (RuntimeException e) {
            String reason = e.getMessage();
            if(reason != null && reason.equals("Must re-activate account")) {
                Log.d("KDA:KnoxDeployService", "Must re-activate account");
                eventBus.post(new AccountExpiredEvent());
                return;
            }
            Log.d("KDA:KnoxDeployService", "Resource Owner authentication failed");
        }

        if(userId == null || userId.isEmpty()) {
            if(retryCount == 0) {
                updateBuildType(chinaCountryCode);
                countryCode = chinaCountryCode;
                isChinaAccount = true;
                retryCount++;
                // The retry sends a fresh password-grant request, which leads back into this
                // method with retryCount 1.
                requestApiToken(login, password);
                return;
            } else {
                isChinaAccount = false;
                retryCount = 0 ;
                eventBus.post(new ConnectionLostEvent());
                return;
            }
        }else if(isTokenValid()){
            fetchUserServiceId(tenantId);
        }
    }

    /**
     * Reads the user's country from the IAM URL followed by the tenant id, maps it to a region,
     * and either restarts discovery under the new region or gathers the KG, KME and KC endpoints
     * and posts AuthResult.
     */
    private void fetchUserServiceId(String tenantId) {
        Log.i("KDA:KnoxDeployService", "getUserServiceId()");
        String baseUrl = ServerUrlTable.getIamUrl(buildType)+tenantId;
        // This local hides the field. The raw country is kept here and in userCountryCode, while
        // this.countryCode holds the region.
        String countryCode = "";

        RequestHandler handler = new RequestHandler();
        try {
            Map<String, String> headerParameters = new HashMap<String, String>();
            headerParameters.put("Authorization", "Bearer " + token.getValue());

            String serverResponse = handler.execute(RequestBuilder.buildGetRequest(baseUrl, headerParameters));
            JSONObject json = new JSONObject(serverResponse);

            countryCode = json.getString("countryCode");
            // Set before any lookup so that the redirection requests built later carry the user's
            // country.
            userCountryCode = countryCode;
            Log.d("KDA:KnoxDeployService", "countryCode: " + countryCode);
        } catch (JSONException e){
            eventBus.post(new ConnectionLostEvent());

        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " +   e.toString());
            eventBus.post(new ConnectionLostEvent());
        } catch (RuntimeException e) {
            String reason = e.getMessage();
            if(reason != null && reason.equals("Must re-activate account")) {
                Log.d("KDA:KnoxDeployService", "Must re-activate account");
                eventBus.post(new AccountExpiredEvent());
                return;
            }
        }

        if(countryCode.isEmpty()){
            eventBus.post(new ConnectionLostEvent());
            return;
        }
        if(isTokenValid()) {
            countryChecked = true;
            Log.i("KDA:KnoxDeployService", "myCountryCode =" + countryCode + " countryCode = " + this.countryCode);
            String myNewCode = "EU";
            // Only the US check uppercases its input. The China check is case-sensitive, so "CN"
            // maps to CN while "cn" falls through to EU, and a country such as "DE" that is not in
            // the US set also maps to EU.
            if (CountryCodes.US_REGION_CODES.contains(countryCode.toUpperCase())) {
                myNewCode = "US";
            } else if (countryCode.equals(chinaCountryCode)) {
                myNewCode = chinaCountryCode;
                // This appends with no separator and runs every time this branch is reached, so
                // repeated passes leave "KC" in the string more than once.
                kdaServices += "KC";
            } else {
                myNewCode = "EU";
            }

            // Example: the current region is US and the user's country maps to EU. countryCode
            // becomes EU, buildType ends in _EU, isChinaAccount is cleared, and the whole flow
            // starts again from the gateway lookup for EU.
            if (!myNewCode.equals(this.countryCode)) {
                Log.i("KDA:KnoxDeployService", "CountryCode is invalid and need to be updated");
                this.countryCode = myNewCode;
                if(isTokenValid()) {
                    updateBuildType(this.countryCode);
                    if (this.countryCode.equals(chinaCountryCode)) {
                        isChinaAccount = true;
                    } else {
                        isChinaAccount = false;
                    }
                }
                fetchKagServerUrl(login, password);
                // This runs only after the nested flow started above has returned, because every
                // call here is synchronous.
                retryCount = 0;
            } else {
                Log.d("KDA:KnoxDeployService", "CountryCode is valid");
                String kgServerUrl = "";
                String kmeServerUrl = "";
                if (isTokenValid() && !isChinaAccount) {
                    // The order matters: fetchKgProfile reads the kgServerUrl field that
                    // fetchKgServerUrl has just set.
                    kgServerUrl = fetchKgServerUrl();
                    this.profileId = fetchKgProfile();
                    kmeServerUrl= fetchKmeServerUrl();
                } else {
                    kgServerUrl = chinaCountryCode;
                    this.profileId = "";
                    kmeServerUrl = chinaCountryCode;
                }

                // fetchKmeServerUrl deactivates the token when it fails, and this check catches
                // that case.
                if (isTokenValid()) {
                    String kcServerUrl = "";
                    if (!isChinaAccount) {
                        kcServerUrl = fetchKcServerUrl();
                    } else {
                        kcServerUrl = buildType.contains("prod_CN") ? cnKcUrl : cnQaKcUrl;
                    }

                    List<String> serverList = new ArrayList<String>();
                    serverList.add(kmeServerUrl);
                    serverList.add(kcServerUrl);
                    serverList.add(kgServerUrl);

                    eventBus.post(new AuthResult(token, serverList, this.countryCode, login, profileId, kdaServices, 0));
                    showNotification(0);
                } else {
                    token.deactivate();
                    eventBus.post(new AuthResult(token, null, "", "", "", "", 0));
                }
            }
        }

    }

    /**
     * Posts a signed redirection request to the lookup service to find the gateway. The result is
     * stored as both the gateway and the KG URL, and the JWT login follows. Any failure falls back
     * to the password-grant flow with the same credentials.
     */
    private void fetchKagServerUrl(String username, String password) {
        Log.i("KDA:KnoxDeployService", "getKAGServerUrl()");
        String baseUrl = ServerUrlTable.getGslbUrl(buildType) + "/KnoxGSLB/v2/lookup/kagscan";
        RequestHandler handler = new RequestHandler();
        try {
            Map<String, String> headerParameters = new HashMap<String, String>();
            headerParameters.put("Content-Type", "application/json");
            String serverResponse = handler.execute(RequestBuilder.buildJsonRequest(baseUrl, composeRedirectionRequest(), headerParameters));

            JSONObject json = new JSONObject(serverResponse);

            // Only the second endpoint entry is used. If the array has fewer than two entries,
            // JSONException sends the flow to the fallback.
            JSONObject endpoint= json.getJSONArray("endpoint").getJSONObject(1);
            String[] kagScanArr = endpoint.getString("url").split("/", 2);

            String kagScanUrl = kagScanArr.length > 1? kagScanArr[0] + "/" + kagScanArr[1]: kagScanArr[0];
            kagServerUrl = endpoint.getString("protocol") + "://" + kagScanUrl;
            Log.d("KDA:KnoxDeployService", "KAG URL updated: " + kagServerUrl);

            // KG requests now go through the gateway, so fetchKgProfile targets the gateway's
            // users path.
            kgServerUrl = kagServerUrl;
            Log.d("KDA:KnoxDeployService", "KG URL updated: " + kgServerUrl);

            Log.d("KDA:KnoxDeployService", "Call request AMS Token.");
            // This call is inside the try, so a RuntimeException that escapes the nested JWT flow
            // also lands in the last handler below and starts the password-grant flow.
            requestAmsApiToken(username, password);
        } catch (JSONException e) {
            // On any failure fall back to the API token request
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            requestApiToken(username, password);
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            requestApiToken(username, password);
        } catch (RuntimeException e) {
            Log.d("KDA:KnoxDeployService", "Error when uploading: SrvResponse.SRUnauthorized");
            Log.d("KDA:KnoxDeployService", "Error: " + e.getMessage());
            requestApiToken(username, password);
        }
    }

    /**
     * Looks up the KG endpoint with the bearer token. Every failure is only logged and leaves the
     * field unchanged, so the caller receives the previous or default URL and the token stays
     * active.
     */
    private String fetchKgServerUrl() {
        Log.i("KDA:KnoxDeployService", "getKGServerUrl()");
        String baseUrl = ServerUrlTable.getGslbUrl(buildType) + "/KnoxGSLB/v2/lookup/kgscan";
        RequestHandler handler = new RequestHandler();
        try {
            Map<String, String> headerParameters = new HashMap<String, String>();
            headerParameters.put("Authorization", "Bearer " + token.getValue());
            headerParameters.put("Content-Type", "application/json");
            String serverResponse = handler.execute(RequestBuilder.buildJsonRequest(baseUrl, composeRedirectionRequest(), headerParameters));

            JSONObject json = new JSONObject(serverResponse);

            JSONObject endpoint= json.getJSONArray("endpoint").getJSONObject(1);
            String[] kgScanArr = endpoint.getString("url").split("/", 2);

            String kgScanUrl = kgScanArr.length > 1? kgScanArr[0] + "/" + kgScanArr[1]: kgScanArr[0];
            kgServerUrl = endpoint.getString("protocol") + "://" + kgScanUrl;

            Log.d("KDA:KnoxDeployService", "KG URL updated: " + kgServerUrl);
        } catch (JSONException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            e.printStackTrace();
        }

        return kgServerUrl;
    }

    /**
     * Reads the profile id from the KG users endpoint, which asks for enrolment users. It returns
     * "" on any failure.
     */
    private String fetchKgProfile() {
        Log.i("KDA:KnoxDeployService", "getKGprofile()");
        RequestHandler kgHandler = new RequestHandler();
        String usersUrl = kgServerUrl + usersPath;
        String profileId = "";
        try {
            Map<String, String> kgHeaderParameters = new HashMap<String, String>();

            String authHeader;
            String authValue;
            // A JWT login sends the JWT in its own header; a password-grant token uses a bearer
            // Authorization header.
            if(token.getJwt() == null) {
                authHeader = "Authorization";
                authValue =  "Bearer " + token.getValue();
            }else {
                authHeader = "X-SES-JWT";
                authValue = token.getJwt();
            }
            kgHeaderParameters.put(authHeader, authValue);
            kgHeaderParameters.put("Content-Type", "application/json");

            String serverResponse = kgHandler.execute(RequestBuilder.buildGetRequest(usersUrl, kgHeaderParameters));
            JSONObject json = new JSONObject(serverResponse);
            profileId = json.getString("profileId");

        } catch (JSONException e) {
            Log.e("KDA:KnoxDeployService", "JSONException: " + e.getMessage());
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "IOException: " + e.toString());

            // A failed permission check removes AF from the allowed services
            if("4010109".equals(e.getMessage())) {
                Log.e("KDA:KnoxDeployService", "IOException: USER_PERMISSION_CHECK_FAILED");
                kdaServices = kdaServices.replace("AF", "" );
                Log.i("KDA:KnoxDeployService", "@ service : " + kdaServices);
            }
        } catch (RuntimeException e) {
            Log.e("KDA:KnoxDeployService", "RuntimeException: " + e.getMessage());
        }
        return profileId;
    }

    /**
     * Same lookup pattern as fetchKgServerUrl but for the KC endpoint. Failures return the
     * previous field value and leave the token active.
     */
    private String fetchKcServerUrl() {
        Log.i("KDA:KnoxDeployService", "getKCServerUrl()");
        String baseUrl = ServerUrlTable.getGslbUrl(buildType) + "/KnoxGSLB/v2/lookup/kcscan";
        RequestHandler handler = new RequestHandler();
        try {
            Map<String, String> headerParameters = new HashMap<String, String>();
            headerParameters.put("Authorization", "Bearer " + token.getValue());
            headerParameters.put("Content-Type", "application/json");
            String serverResponse = handler.execute(RequestBuilder.buildJsonRequest(baseUrl, composeRedirectionRequest(), headerParameters));

            JSONObject json = new JSONObject(serverResponse);

            JSONObject endpoint= json.getJSONArray("endpoint").getJSONObject(1);
            String[] kcScanArr = endpoint.getString("url").split("/", 2);

            String kcScanUrl = kcScanArr.length > 1? kcScanArr[0] + "/" + kcScanArr[1]: kcScanArr[0];
            kcServerUrl = endpoint.getString("protocol") + "://" + kcScanUrl;

            Log.d("KDA:KnoxDeployService", "KC URL updated: " + this.kcServerUrl);
        } catch (JSONException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            e.printStackTrace();
        }
        return kcServerUrl;
    }

    /**
     * Looks up the KME endpoint. Unlike the other lookups, any failure deactivates the token, so
     * the next isTokenValid call posts a failure result.
     */
    private String fetchKmeServerUrl() {
        Log.i("KDA:KnoxDeployService", "getKMEServerUrl()");
        String baseUrl = ServerUrlTable.getGslbUrl(buildType) + "/KnoxGSLB/v2/lookup/bescan";
        RequestHandler handler = new RequestHandler();
        try {
            Map<String, String> headerParameters = new HashMap<String, String>();
            headerParameters.put("Authorization", "Bearer " + token.getValue());
            headerParameters.put("Content-Type", "application/json");
            String serverResponse = handler.execute(RequestBuilder.buildJsonRequest(baseUrl, composeRedirectionRequest(), headerParameters));

            JSONObject json = new JSONObject(serverResponse);
            JSONObject endpoint= json.getJSONArray("endpoint").getJSONObject(1);

            String[] kmeScanArr = endpoint.getString("url").split("/", 2);
            String kmeScanUrl = kmeScanArr.length > 1? kmeScanArr[0] + ":" + endpoint.getString("port") + "/" + kmeScanArr[1]: kmeScanArr[0] + ":" + endpoint.getString("port");
            kmeServerUrl = endpoint.getString("protocol") + "://" + kmeScanUrl;

            Log.d("KDA:KnoxDeployService", "KME URL updated: " + this.kmeServerUrl);

        } catch (JSONException e) {
            token.deactivate();
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            token.deactivate();
        } catch (RuntimeException e) {
            Log.e("KDA:KnoxDeployService", "Error when uploading: SrvResponse.SRUnauthorized");
            Log.e("KDA:KnoxDeployService", "Error: " + e.getMessage());
            token.deactivate();
        }
        return this.kmeServerUrl;
    }



    /**
     * JWT user lookup on the gateway that reads the customer, the country and two service lists.
     * An empty customerId triggers the single China retry. Otherwise the country is mapped to a
     * region as in fetchUserServiceId, but the endpoints come from the gateway instead of lookups,
     * and the result depends on which services are allowed.
     */
    private void fetchKdaUser() {
        Log.i("KDA:KnoxDeployService", "getKdaUser()");

        String customerId = "";
        String countryCode = "";
        if(isChinaAccount) {
            // The URL below does not use buildType. The CN suffix matters for later steps such as
            // the prod_CN check.
            updateBuildType(chinaCountryCode);
        }
        String baseUrl = kagServerUrl + kdaUserPath;
        RequestHandler handler = new RequestHandler();
        try {
            Map<String, String> headerParameters = new HashMap<String, String>();
            headerParameters.put("X-SES-JWT", token.getJwt());

            String serverResponse = handler.execute(RequestBuilder.buildGetRequest(baseUrl, headerParameters));
            JSONObject json = new JSONObject(serverResponse);

            customerId = json.getString("customerId");
            countryCode = json.getString("country");
            this.userCountryCode = countryCode;
            kdaServices = json.getString("servicesAllowedForKdaEnroll");
            enrolledServices = json.getString("servicesEnrolled");
            Log.d("KDA:KnoxDeployService", "@ kdaServices : " + kdaServices);
            Log.d("KDA:KnoxDeployService", "@ enrolledServices : " + enrolledServices);
        } catch (JSONException e) {
            Log.e("KDA:KnoxDeployService", "JSONException : " + e.toString());
            e.printStackTrace();
            // customerId stays empty, so the retry logic below still runs after this event.
            eventBus.post(new ConnectionLostEvent());
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "IOException : " + e.toString());
            e.printStackTrace();
        } catch (RuntimeException e) {
            String reason = e.getMessage();

            if(reason != null && reason.equals("Must re-activate account")) {
                Log.d("KDA:KnoxDeployService", "Must re-activate account");
                eventBus.post(new AccountExpiredEvent());
                return;
            }

            Log.d("KDA:KnoxDeployService", "Resource Owner authentication failed");
        }

        if(customerId != null) {
            Log.i("KDA:KnoxDeployService", "@ customer_id " + customerId);
        }

        if (customerId == null || customerId.isEmpty()) {
            Log.i("KDA:KnoxDeployService", "@ customer_id is null.");
            Log.i("KDA:KnoxDeployService", "@ retryCount : " + retryCount);
            if (retryCount == 0) {
                updateBuildType(chinaCountryCode);
                this.countryCode = chinaCountryCode;
                isChinaAccount = true;
                Log.i("KDA:KnoxDeployService", "@ isChinaAccount true");
                retryCount++;
                // The retry runs the password-grant flow, not the JWT flow.
                requestApiToken(login, password);
                return;
            } else {
                isChinaAccount = false;
                retryCount = 0;
                eventBus.post(new ConnectionLostEvent());
            }
        } else if(isTokenValid()){

            if(countryCode.isEmpty()){
                eventBus.post(new ConnectionLostEvent());
                return;
            }

            countryChecked = true;
            Log.d("KDA:KnoxDeployService", "myCountryCode = " + countryCode + " countryCode = " + this.countryCode);
            String myNewCode = "EU";
            if (CountryCodes.US_REGION_CODES.contains(countryCode.toUpperCase())) {
                myNewCode = "US";
            } else if (countryCode.equals(chinaCountryCode)) {
                myNewCode = chinaCountryCode;
            } else {
                myNewCode = "EU";
            }

            if (!myNewCode.equals(this.countryCode)) {
                Log.i("KDA:KnoxDeployService", "CountryCode is invalid and need to be updated");
                this.countryCode = myNewCode;
                if(isTokenValid()) {
                    updateBuildType(this.countryCode);
                    if (this.countryCode.equals(chinaCountryCode)) {
                        isChinaAccount = true;
                    } else {
                        isChinaAccount = false;
                    }
                }
                // As in fetchUserServiceId, a region change restarts discovery and retryCount is
                // cleared only after that nested flow returns.
                fetchKagServerUrl(login, password);
                retryCount = 0;
            } else {
                Log.d("KDA:KnoxDeployService", "CountryCode is valid");
                String kgServerUrl = "KG";
                if(isTokenValid()) {
                    // fetchKgProfile reads the kgServerUrl field, which fetchKagServerUrl set to
                    // the gateway; this local only fills the list slot.
                    kgServerUrl = kagServerUrl;
                    this.profileId = fetchKgProfile();
                }

                String kmeServerUrl = "";
                if(isTokenValid() && !isChinaAccount) {
                    kmeServerUrl = kagServerUrl;

                } else {
                    kmeServerUrl = chinaCountryCode;
                }

                boolean supported = false;
                // Example: kdaServices "" or one holding none of AF, KC and KME gives false and
                // rejects the login, while "KME" gives true.
                if (!kdaServices.isEmpty() && (kdaServices.contains("AF") || kdaServices.contains("KC") || kdaServices.contains("KME"))) {
                    Log.i("KDA:KnoxDeployService", "Services are exist. ");
                    supported = true;
                }

                boolean isEnrolled = false;
                if(enrolledServices.contains("AF") || enrolledServices.contains("KC") ||  enrolledServices.contains("KME")) {
                    isEnrolled = true;
                }

                if(isTokenValid() && supported) {

                    String kcServerUrl = "";

                    if(!isChinaAccount) {
                        kcServerUrl = kagServerUrl;
                    } else {
                        kcServerUrl = buildType.contains("prod_CN") ? cnKcUrl : cnQaKcUrl;
                    }

                    List<String> serverList = new ArrayList<String>();
                    serverList.add(kmeServerUrl);
                    serverList.add(kcServerUrl);
                    serverList.add(kgServerUrl);

                    eventBus.post(new AuthResult(token, serverList, this.countryCode, login, profileId, kdaServices, 0));
                    showNotification(0);
                    return;
                } else {
                    token.deactivate();
                    Log.i("KDA:KnoxDeployService", "Login Invalid");
                    AuthResult result;
                    // Code 1 marks an account that has no allowed services but is already enrolled
                    // in one. Example: kdaServices "" and enrolledServices containing "KC" give
                    // code 1; every other rejection gives 0.
                    if(!supported && isEnrolled){
                        result = new AuthResult(token, null, "", "", "", "", 1);
                    }else{
                        result = new AuthResult(token, null, "", "", "", "", 0);
                    }
                    eventBus.post(result);
                }
            }
        }
    }

    /**
     * Renews a JWT by sending the stored token to the gateway URL named in the intent. Success
     * posts a TokenHolder. Every kind of failure ends in AccountExpiredEvent, and there is no
     * China retry.
     */
    private void requestAmsToken(String refreshToken, String serverUrl) {
        Log.i("KDA:KnoxDeployService", "requestAMSToken");
        String clientId = ServerUrlTable.getClientId(buildType);
        String tokenUrl = serverUrl + tokenPath;
        Token myToken = new Token();

        Map<String, String> headerParameters = new HashMap<String, String>();
        headerParameters.put("Content-Type", "application/json");

        RequestHandler handler = new RequestHandler();
        JsonObject parameters = new JsonObject();
        parameters.addProperty("grant_type", "password");
        parameters.addProperty("client_id", clientId);
        parameters.addProperty("token", refreshToken);

        try {
            String serverResponse = handler.execute(RequestBuilder.buildJsonRequest(tokenUrl, parameters.toString(), headerParameters));
            if (token != null) {
                token.deactivate();
            }
            JSONObject json = new JSONObject(serverResponse);
            myToken = new Token(json.getString("jwtToken"), getApplicationContext());
            myToken.activate();
        } catch (JSONException e) {
            Log.e("KDA:KnoxDeployService", "JSON Error");
            e.printStackTrace();
            myToken = new Token();
            myToken.deactivate();
        } catch (IOException e) {
            Log.e("KDA:KnoxDeployService", "Error when connecting: " + e.toString());
            e.printStackTrace();
            myToken = new Token();
            myToken.deactivate();
        } catch (RuntimeException e) {
            e.printStackTrace();
            String reason = e.getMessage();
            // This handler matches any message that contains "expired", not one exact message as
            // the other handlers do.
            if (reason != null && reason.contains("expired") ) {
                Log.d("KDA:KnoxDeployService", "Must re-activate account");
                eventBus.post(new AccountExpiredEvent());
                return;
            } else {
                Log.d("KDA:KnoxDeployService", "Resource Owner authentication failed");
                myToken = new Token();
                myToken.deactivate();
            }
        }
        token = myToken;

        Log.d("KDA:KnoxDeployService", "Valid Token received? " + myToken.getActive());
        if (myToken.getActive()) {
            eventBus.post(new TokenHolder(token));
        } else {
            eventBus.post(new AccountExpiredEvent());
        }
    }

    /**
     * Sends the logout request with the given value as the JWT header. Every exception is caught
     * and only logged, and no event is posted, so callers never learn the outcome.
     */
    private void logOut(String token, String serverUrl) {
        Log.d("KDA:KnoxDeployService", "onLogOut()");

        String logoutUrl = serverUrl + "/ams/v1/samsung/logout";

        RequestHandler logoutHandler = new RequestHandler();

        Map<String, String> logoutHeaderParameters = new HashMap<String, String>();
        logoutHeaderParameters.put("X-SES-JWT", token);

        try {
            String serverResponse = logoutHandler.execute(RequestBuilder.buildGetRequest(logoutUrl, logoutHeaderParameters));

            Log.d("KDA:KnoxDeployService", "serverResponse: " + serverResponse);

        } catch (Exception e){
            Log.e("KDA:KnoxDeployService", "serverResponse: " + e);
        }

    }


    /**
     * Builds {"data":{"deviceid","country_iso"},"signature"} for the lookup calls. The signature
     * is computed over data.toString(), so data must not change after signing or the signature
     * would no longer match the sent JSON.
     */
    private String composeRedirectionRequest() throws JSONException {
        Log.i("KDA:KnoxDeployService", "composeRedirectionRequest()");

        JSONObject redirectionRequest = new JSONObject();
            JSONObject data = new JSONObject();
                // A new random id is generated on every call, so every lookup sends a different
                // deviceid.
                String deviceId = generateRandomDeviceId();
                data.put("deviceid", deviceId);
                data.put("country_iso", userCountryCode);
                redirectionRequest.put("data", data);
            SignatureGenerator signatureGenerator = new SignatureGenerator();
            String signature = signatureGenerator.getSignature(data.toString(), "GSLB", null, 0L);
            redirectionRequest.put("signature", signature);

        return redirectionRequest.toString();
    }

    /**
     * Returns a random 64-bit value as unsigned hex without leading zeros, 1 to 16 characters
     * long. Example: 255 gives "ff", and any negative long gives 16 characters.
     */
    private String generateRandomDeviceId() {

        SecureRandom r = new SecureRandom();
        long randomLong = r.nextLong();

        return Long.toHexString(randomLong);
    }
    /**
     * Removes the notification with id 2 posted by showNotification(0), and stopForeground(true)
     * also removes the foreground notification started with id 1.
     */
    public void cancelNotification() {
        Log.i("KDA:KnoxDeployService", "@@ cancelNotification()");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
        stopForeground(true);
    }

    /**
     * Type 0 builds the ongoing running notification, which is posted under id 2 and also starts
     * the foreground state under id 1. Any other type builds the session expiry notice under id 3
     * and does not affect the foreground state. Tapping either notification opens StartActivity.
     */
    public void showNotification(int notificationType) {
        Log.i("KDA:KnoxDeployService", "@@ showNotification(), noti_type : " + notificationType);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.app_icon).setPriority(Notification.PRIORITY_HIGH);

        if (notificationType == 0) {
            notificationBuilder.setSubText(getResources().getText(R.string.notification_subtext_kda_running)).setOngoing(true);
        } else {
            notificationBuilder.setContentTitle(getResources().getText(R.string.notification_content_title_session_expiration)).setContentText(getResources().getText(R.string.notification_content_text_session_expiration));
        }

        Intent notificationIntent = new Intent(this, StartActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notificationBuilder.setGroup("KDA_NOTIFICATION_GROUP").setSortKey("1").setContentIntent(contentIntent);

        // Android 8.0 and later need a channel for a notification to be shown. Creating a channel
        // id that already exists again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("KDA", name, importance);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder.setChannelId("KDA");
        }

        Notification notification = notificationBuilder.build();

        if (notificationType == 0) {
            notificationManager.notify(2, notification);
            startForeground(1, notification);
        } else {
            notificationManager.notify(3, notification);
        }
    }

    /**
     * Keeps the text before the first underscore and appends the region. Examples: "qa_US" with
     * "CN" gives "qa_CN", and "a_b_c" gives "a_CN". A buildType without an underscore is left as
     * it is.
     */
    void updateBuildType(String region) {
        Log.d("KDA:KnoxDeployService", "updatedBuildType : " + region);

        if (buildType.contains("_")) {
            buildType = buildType.split("_")[0] + "_" + region;
            Log.d("KDA:KnoxDeployService", "mBuildType : " + buildType);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("KDA:KnoxDeployService", "Service created");
    }

    @Override
    public void onDestroy() {
        Log.d("KDA:KnoxDeployService", "Service destroyed");

        // eventBus is null when no intent was handled, because registration happens in
        // onHandleIntent.
        if(eventBus != null) {
            eventBus.unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent. It registers with the bus, reloads
     * buildType, which drops any earlier region suffix, and sends the action to its flow. Actions
     * it does not know do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        eventBus = KnoxDeploymentApp.getInstance().getEventBus();
        eventBus.register(this);

        buildType = ServerUrlTable.getBuildType();
        Log.d("KDA:KnoxDeployService", "onHandleIntent: mBuildType : " + buildType);
        Log.d("KDA:KnoxDeployService", "onHandleIntent: intent.getAction() : " + intent.getAction());

        switch (intent.getAction()) {
            case "com.samsung.android.knox.enrollment.otherTokenGet":
                login = intent.getStringExtra("com.samsung.android.knox.enrollment.otherLogin");
                password = intent.getStringExtra("com.samsung.android.knox.enrollment.otherPass");

                // Only this action sets the stored credentials that later retries depend on.
                fetchKagServerUrl(login, password);
                break;

            case "com.samsung.android.knox.enrollment.otherTokenRenew": {
                String refreshToken = intent.getStringExtra("com.samsung.android.knox.enrollment.otherRefreshToken");
                // refreshApiToken applies this region to buildType before it reads any URL.
                countryCode = intent.getStringExtra("com.samsung.android.knox.enrollment.countryCode");
                Log.i("KDA:KnoxDeployService", "onHandleIntent: countryCode : " + countryCode);
                refreshApiToken(refreshToken);
            }
                break;
            case  "com.samsung.android.knox.enrollment.otherAMSTokenRenew" : {
                String refreshToken = intent.getStringExtra("com.samsung.android.knox.enrollment.otherRefreshToken");
                String kagServerUrlFromIntent = intent.getStringExtra("com.samsung.android.knox.enrollment.kagServerURL");
                countryCode = intent.getStringExtra("com.samsung.android.knox.enrollment.countryCode");
                Log.i("KDA:KnoxDeployService", "onHandleIntent: countryCode : " + countryCode + " server : " + kagServerUrlFromIntent);
                // The gateway URL comes from the extra and not from kagServerUrl, which may still
                // hold its default in this service instance.
                requestAmsToken(refreshToken, kagServerUrlFromIntent);
            }
            break;
            case "com.samsung.android.knox.enrollment.logOut" : {

                String refreshToken = intent.getStringExtra("com.samsung.android.knox.enrollment.otherRefreshToken");
                String kagServerUrlFromIntent = intent.getStringExtra("com.samsung.android.knox.enrollment.kagServerURL");

                Log.i("KDA:KnoxDeployService", "onHandleIntent: server : " + kagServerUrlFromIntent);

                // The refresh-token extra is passed as the JWT header value for logout.
                logOut(refreshToken, kagServerUrlFromIntent);
            }


            break;

            case "com.samsung.android.knox.enrollment.stopNotification" :
                cancelNotification();
                break;

            case "com.samsung.android.knox.enrollment.sessionExpired":
                // Type 1 posts the session expiry notice under its own id and leaves the running
                // notification in place.
                showNotification(1);
                break;
        }
    }
}
