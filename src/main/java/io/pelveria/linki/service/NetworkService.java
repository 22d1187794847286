package io.pelveria.linki.service;

import android.content.Context;

import com.google.gson.JsonObject;

import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ResponseHandler;

import java.util.Map;

/**
 * Each method appends path to one fixed API base that ends in a slash, so paths are given without
 * a leading slash, e.g. "meetings/5".
 */
public final class NetworkService {
    /**
     * GET and DELETE never send a body, while PATCH and POST pass the JSON payload through. The
     * request object is returned to the caller.
     */
    public static NetworkRequest get(String path, Map<String, String> queryStringParts, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest("https://api-host.example/api/v1/" + path, queryStringParts, "GET", null, authenticate, context, handler);
    }

    public static NetworkRequest patch(String path, Map<String, String> queryStringParts, JsonObject payload, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest("https://api-host.example/api/v1/" + path, queryStringParts, "PATCH", payload, authenticate, context, handler);
    }

    public static NetworkRequest post(String path, Map<String, String> queryStringParts, JsonObject payload, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest("https://api-host.example/api/v1/" + path, queryStringParts, "POST", payload, authenticate, context, handler);
    }

    public static NetworkRequest delete(String path, Map<String, String> queryStringParts, Boolean authenticate, Context context, ResponseHandler handler) {
        return new NetworkRequest("https://api-host.example/api/v1/" + path, queryStringParts, "DELETE", null, authenticate, context, handler);
    }
}
