package com.samsung.android.knox.enrollment.http;

import a.ab;
import a.w;
import a.z;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {
    private static final String TAG = "KDA:RequestHandler";
    /**
     * Built once per handler and reused for every execute call.
     */
    private w client;

    public RequestHandler() {
        // Request bodies are only logged outside the prod build
        a.b.a_2 interceptor = new a.b.a_2();
        interceptor.a("prod".equals("prod") ? a.b.a_2.a_3.NONE : a.b.a_2.a_3.BODY);

        // Both limits are 30000 ms, i.e. 30 seconds each.
        client = new w.a_2()
                .a(30000L, TimeUnit.MILLISECONDS)
                .b(30000L, TimeUnit.MILLISECONDS)
                .a(interceptor)
                .a();
    }

    /**
     * Any non-success response ends in an IOException, never a null return.
     */
    public String execute(z request) throws IOException {

        ab response = client.a(request).a();
        // The body is read before the status check, so it is available to the error parsing below.
        String body = response.g().d();

        if (response.c()) {
            return body;
        }

        int responseCode = response.b();

        if (responseCode == 400) {
            try {
                // The IOException thrown here is not a JSONException, so it leaves the method; for
                // {"code":7} its message is "7".
                JSONObject object = new JSONObject(body);
                int errorCode = object.getInt("code");
                throw new IOException(errorCode + "");
            } catch (JSONException ex) {
                // A body that is not JSON or lacks "code" falls through to the generic exception
                // below.
                Log.e(TAG, "Unable to parse" + ex.getMessage());
            }
        } else if (responseCode == 401) {
            try {
                // On a 401, the message is the body's "error_description" text when that can be
                // parsed.
                JSONObject object = new JSONObject(body);
                String errorDescription = object.getString("error_description");
                throw new IOException(errorDescription);
            } catch (JSONException ex) {
                Log.e(TAG, "Unable to parse" + ex.getMessage());
            }
        }

        throw new IOException(response.d());
    }

}
