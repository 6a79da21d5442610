/*
 * Builds OkHttp requests for JSON endpoints: a POST with a JSON body, a GET, and a POST with
 * form-encoded fields. Each public builder copies the caller's optional headers onto the request,
 * then appends an Accept: application/json header through one shared helper, so callers get
 * JSON-oriented requests without setting that header themselves.
 */
package com.samsung.android.knox.enrollment.http;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.Map;

public class RequestBuilder {

    public static Request buildJsonRequest(String url, String jsonString, Map<String, String> headers) {
        RequestBody body;

        // jsonString must not be null; an empty string sends a zero-length body with no content
        // type instead of an empty JSON document.
        if (jsonString.isEmpty()) {
            body = RequestBody.create(null, new byte[0]);
        } else {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        }

        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);

        // A null map adds no headers; addHeader keeps duplicates, so an Accept entry from the
        // caller ends up alongside the one added below.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        addAcceptHeader(builder);

        return builder.build();
    }

    public static Request buildGetRequest(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder()
                .url(url);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        addAcceptHeader(builder);

        return builder.build();
    }

    public static Request buildRequestWithQuery(String url, Map<String, String> query, Map<String, String> headers) {
        // Fields go into a form-encoded POST body, not the URL; a null or empty map still produces
        // a POST with an empty form.
        FormBody.Builder queryBuilder = new FormBody.Builder();

        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                queryBuilder.add(entry.getKey(), entry.getValue());
            }
        }

        FormBody builtQuery = queryBuilder.build();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(builtQuery);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        addAcceptHeader(builder);

        return builder.build();

    }

    private static void addAcceptHeader(Request.Builder builder) {
        builder.addHeader("Accept", "application/json");
    }

}
