/*
 * Fetches the list of enrollment profiles from a server in the background and reports it to a
 * ProfileSelector listener. doInBackground sends one authenticated GET to the URL passed as the
 * first argument and parses the JSON according to profileType: -1 reads the "contents" array and 0
 * reads "profileList". The outcome is reduced to a status code of 200, 401 or 500. onPostExecute
 * then turns that code into onProfilesLoaded or onError. The parsed list stays in the profiles
 * field between the two phases.
 */
package com.samsung.android.knox.enrollment.Service;

import android.os.AsyncTask;
import android.util.Log;

import com.samsung.android.knox.enrollment.KnoxDeploymentApp;
import com.samsung.android.knox.enrollment.Model.MdmProfile;
import com.samsung.android.knox.enrollment.Model.Token.Token;
import com.samsung.android.knox.enrollment.Presenter.ProfileSelector;
import com.samsung.android.knox.enrollment.auth.ConnectionLostEvent;
import com.samsung.android.knox.enrollment.http.RequestBuilder;
import com.samsung.android.knox.enrollment.http.RequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchProfilesTask extends AsyncTask<String, Void, Integer> {
    private Token token;
    /**
     * Rebuilt at the start of every fetch and read by deliverResult after doInBackground finishes.
     */
    private List<MdmProfile> profiles;
    private ProfileSelector.ProfileListener callback;
    /**
     * -1 and 0 select a response format; any other value parses nothing and yields 200 with an
     * empty list.
     */
    private int profileType;

    public FetchProfilesTask(Token token, int profileType, ProfileSelector.ProfileListener cb){
        this.token = token;
        this.profileType = profileType;
        this.callback = cb;
    }

    protected Integer fetchProfiles(String... resource) {
        profiles = new ArrayList<>();
        RequestHandler requestHandler = new RequestHandler();
        Map<String,String> headers = new HashMap<>();
        // Each header is sent only when its token part is non-null; when both are null the request
        // carries no auth header.
        if(token.getValue() != null) headers.put("Authorization", "Bearer " + token.getValue());
        if(token.getJwt() != null) headers.put("X-SES-JWT", token.getJwt());
        String responseJsonString = null;
        // Stays 500 unless parsing completes or the IOException matches one of the messages mapped
        // to 401.
        int responseCode = 500;
        try {
            responseJsonString = requestHandler.execute(RequestBuilder.buildGetRequest(resource[0], headers));
            JSONObject rootObject = new JSONObject(responseJsonString);

            if (this.profileType == -1){
                JSONArray mdmProfiles = rootObject.getJSONArray("contents");
                int mdmProfilecount = mdmProfiles.length();
                Log.d("KDA:FetchProfilesTask", "KC MDMProfileCount : " + mdmProfilecount);
                for (int i = 0; i < mdmProfilecount; i++) {
                    JSONObject mdmProfileJsonObject = mdmProfiles.getJSONObject(i);
                    // A profile without a profileComplete field is kept; only an explicit false
                    // skips it.
                    if(mdmProfileJsonObject.has("profileComplete")){
                        if(!mdmProfileJsonObject.getBoolean("profileComplete")){
                            Log.d("KDA:FetchProfilesTask","Incomplete profile");
                            continue;
                        }
                    }
                    String segProfileId = mdmProfileJsonObject.getString("segProfileId");
                    String name = mdmProfileJsonObject.getString("name");
                    String profileType = mdmProfileJsonObject.getString("profileType");
                    // Whitespace is removed anywhere in the value, e.g. "AB 12 C" becomes "AB12C".
                    String modelNumber = mdmProfileJsonObject.getString("modelNumber").replaceAll("\\s+","");
                    String enterprise = mdmProfileJsonObject.getString("enterprise");
                    String deviceProductType = mdmProfileJsonObject.getString("deviceProductType");
                    // The literal text "null" is stored as an empty string.
                    segProfileId = "null".equals(segProfileId) ? "" : segProfileId;
                    name = "null".equals(name) ? "" : name;
                    modelNumber = "null".equals(modelNumber) ? "" : modelNumber;
                    profileType = "null".equals(profileType) ? "" : profileType;
                    // Example: profileType "X" with enterprise "true" becomes "XEE", and an empty
                    // type becomes "EE".
                    profileType = "true".equals(enterprise) ? profileType + "EE" : profileType;
                    deviceProductType = "null".equals(deviceProductType) ? "" : deviceProductType;
                    profiles.add(new MdmProfile(segProfileId, name, profileType, -1, modelNumber, deviceProductType));
                }
            } else if (this.profileType == 0){
                JSONArray mdmProfiles = rootObject.getJSONArray("profileList");
                int mdmProfilecount = mdmProfiles.length();
                Log.d("KDA:FetchProfilesTask", "KME MDMProfileCount : " + mdmProfilecount);
                for (int i = 0; i < mdmProfilecount; i++) {
                    JSONObject mdmProfileJsonObject = mdmProfiles.getJSONObject(i);
                    String id = mdmProfileJsonObject.getString("id");
                    String name = mdmProfileJsonObject.getString("name");
                    String description = mdmProfileJsonObject.getString("description");
                    id = id.equals("null") ? "" : id;
                    name = name.equals("null") ? "" : name;
                    description = description.equals("null") ? "" : description;
                    // This format has no model number or product type, so both are passed as empty
                    // strings.
                    profiles.add(new MdmProfile(id, name, description, 0, "", ""));

                    Log.d("KDA:FetchProfilesTask", "KME MDMProfileID : " + id + " ProfileName : " + name);
                }
            }

            // Reached only when the whole array has parsed; a getString on a missing key throws
            // JSONException, and the 500 path then discards the partial list.
            responseCode = 200;
        } catch (JSONException e) {
            Log.d("KDA:FetchProfilesTask", "Server error " + responseJsonString);
        } catch (IOException e) {
            Log.d("KDA:FetchProfilesTask", " Network error " + e.getMessage());
            // Matching ignores case, and the message must equal one of the three texts; any other
            // network failure stays 500.
            if(e.getMessage() != null &&
               (e.getMessage().equalsIgnoreCase("Validation error") ||
               e.getMessage().equalsIgnoreCase("Unauthorized") ||
               e.getMessage().equalsIgnoreCase("SSL handshake timed out")))
                responseCode = 401;
        } catch (IllegalArgumentException ex) {
            Log.d("KDA:FetchProfilesTask", "IllegalArgumentException Server error " + responseJsonString);
        }
        return responseCode;
    }

    protected void deliverResult(Integer responseCode) {
        // AsyncTask's own onPostExecute does nothing, so this call does not affect the result.
        super.onPostExecute(responseCode);
        // 401 also posts a ConnectionLostEvent on the application event bus after notifying the
        // callback; any code other than 401 or 500, in practice 200, delivers the list.
        if(responseCode == 401)
        {
            this.callback.onError(responseCode, profileType);
            KnoxDeploymentApp.getInstance().getEventBus().post(new ConnectionLostEvent());
        }
        else if(responseCode == 500)
            this.callback.onError(responseCode, profileType);
        else
            this.callback.onProfilesLoaded(profiles, profileType);
    }

    @Override
    protected Integer doInBackground(String... resource) {
        return fetchProfiles(resource);
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        deliverResult(responseCode);
    }
}
