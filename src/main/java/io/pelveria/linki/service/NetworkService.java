package io.pelveria.linki.service;

import android.content.Context;

import com.google.gson.JsonObject;

import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ResponseHandler;

import java.util.Map;

/**
 * Each method appends path to the API base (baseUrl), which ends in a slash, so paths are given
 * without a leading slash, e.g. "meetings/5".
 */
public final class NetworkService {
    /**
     * The API base. The system property linki.apiBaseUrl points it at another server (e.g.
     * http://127.0.0.1:PORT/api/v1/); it is read on every request.
     */
    private static String baseUrl() {
        return System.getProperty("linki.apiBaseUrl", "https://api-host.example/api/v1/");
    }

    /**
     * GET and DELETE never send a body, while PATCH and POST pass the JSON payload through. The
     * request object is returned to the caller.
     */
    public static NetworkRequest get(String path, Map<String, String> queryStringParts, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest(baseUrl() + path, queryStringParts, "GET", null, authenticate, context, handler);
    }

    public static NetworkRequest patch(String path, Map<String, String> queryStringParts, JsonObject payload, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest(baseUrl() + path, queryStringParts, "PATCH", payload, authenticate, context, handler);
    }

    public static NetworkRequest post(String path, Map<String, String> queryStringParts, JsonObject payload, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest(baseUrl() + path, queryStringParts, "POST", payload, authenticate, context, handler);
    }

    public static NetworkRequest delete(String path, Map<String, String> queryStringParts, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest(baseUrl() + path, queryStringParts, "DELETE", null, authenticate, context, handler);
    }
}
