package com.cyrifen.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    private static OkHttpClient okHttpClient;

    /**
     * Returns the one client the app shares, made on first use.
     */
    public static synchronized OkHttpClient initOkHttpClient(Context context) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /**
     * An empty body gives null; a body that is not a JSON array throws JSONException.
     */
    public static JSONArray getJSONArrayFromURL(String url) throws IOException, JSONException {
        String body = getStringResultFromURL(url);
        if (body.isEmpty()) {
            return null;
        }
        return new JSONArray(body);
    }

    /**
     * GETs the url and returns the body text, trimmed. A status outside 2xx throws IOException.
     */
    public static String getStringResultFromURL(String url) throws IOException, JSONException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = initOkHttpClient(BaseUtils.getContext()).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return response.body().string().trim();
        }
    }
}
