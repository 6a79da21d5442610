/*
 * Sends OkHttp requests synchronously through one client with 30-second connect and read timeouts,
 * and returns the response body as text. Failures surface as IOException: for 400 the message is
 * the JSON "code" field, for 401 the "error_description" field, and otherwise, or when that JSON
 * cannot be parsed, the HTTP status message.
 */
package com.samsung.android.knox.enrollment.http;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {
    private static final String TAG = "KDA:RequestHandler";
    private OkHttpClient client;

    public RequestHandler() {
        // Request bodies are only logged outside the prod build
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel("prod".equals("prod") ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.BODY);

        client = new OkHttpClient.Builder()
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .addInterceptor(interceptor)
                .build();
    }

    public String execute(Request request) throws IOException {

        Response response = client.newCall(request).execute();
        // The body is read in full before the status check so it can still be parsed for error
        // details below.
        String body = response.body().string();

        if (response.isSuccessful()) {
            return body;
        }

        int responseCode = response.code();

        if (responseCode == 400) {
            try {
                JSONObject object = new JSONObject(body);
                int errorCode = object.getInt("code");
                // This IOException is not a JSONException, so it leaves the method; for example, a
                // body of {"code": 4001} gives the message "4001".
                throw new IOException(errorCode + "");
            } catch (JSONException ex) {
                // On a parse failure, execution falls through to the generic status-message
                // exception at the end.
                Log.e(TAG, "Unable to parse" + ex.getMessage());
            }
        } else if (responseCode == 401) {
            try {
                JSONObject object = new JSONObject(body);
                String errorDescription = object.getString("error_description");
                throw new IOException(errorDescription);
            } catch (JSONException ex) {
                Log.e(TAG, "Unable to parse" + ex.getMessage());
            }
        }

        throw new IOException(response.message());
    }

}
