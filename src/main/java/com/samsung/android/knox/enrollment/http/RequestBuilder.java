package com.samsung.android.knox.enrollment.http;

import a.aa;
import a.q;
import a.v;
import a.z;

import java.util.Map;

public class RequestBuilder {

    /**
     * jsonString must not be null, since isEmpty is called on it; headers may be null.
     */
    public static z buildJsonRequest(String url, String jsonString, Map<String, String> headers) {
        aa body;

        if (jsonString.isEmpty()) {
            // An empty string still yields a body: zero bytes and no media type.
            body = aa.a(null, new byte[0]);
        } else {
            body = aa.a(v.a("application/json; charset=utf-8"), jsonString);
        }

        z.a_2 builder = new z.a_2()
                .a(url)
                .a(body);

        // A null map adds no custom headers.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.a(entry.getKey(), entry.getValue());
            }
        }

        // The Accept header goes on after the caller's headers, so it applies to every request
        // built here.
        addAcceptHeader(builder);

        return builder.a();
    }

    public static z buildGetRequest(String url, Map<String, String> headers) {
        z.a_2 builder = new z.a_2()
                .a(url);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.a(entry.getKey(), entry.getValue());
            }
        }

        addAcceptHeader(builder);

        return builder.a();
    }

    public static z buildRequestWithQuery(String url, Map<String, String> query, Map<String, String> headers) {
        q.a_2 queryBuilder = new q.a_2();

        // A null query map still builds a query, just with no entries.
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                queryBuilder.a(entry.getKey(), entry.getValue());
            }
        }

        q builtQuery = queryBuilder.a();

        z.a_2 builder = new z.a_2()
                .a(url)
                .a(builtQuery);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.a(entry.getKey(), entry.getValue());
            }
        }

        addAcceptHeader(builder);

        return builder.a();

    }

    private static void addAcceptHeader(z.a_2 builder) {
        builder.a("Accept", "application/json");
    }

}
