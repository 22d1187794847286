/*
 * Wraps the server's user endpoints as static calls and keeps the logged-in user. Each request
 * method passes a path, a query map or a JSON body to NetworkService, then adapts its 2xx, 400 and
 * 404 callbacks to an ObjectResponseHandler. It either parses the body into a User with the shared
 * Gson or pulls out a single string field. getUser and setUser share the static user cache:
 * getUser fills it from internal storage on first use, and setUser merges tokens from the stored
 * user, clears the cache and writes the new user.
 */
package io.pelveria.linki.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.enums.CellValidationError;
import io.pelveria.linki.model.User;
import io.pelveria.linki.networking.NetworkRequest;
import io.pelveria.linki.networking.ObjectResponseHandler;
import io.pelveria.linki.networking.ResponseHandler;

import java.io.IOException;
import java.util.HashMap;

/*
    The logged in user is persisted through InternalStorageService and cached in memory once loaded.
 */
public final class UserService {

    private static final String tag = "UserService";

    /**
     * Storage key under which the logged-in User is written by setUser and read by getUser; the
     * two must agree.
     */
    private static final String userStorageKey = "loggedInUser";

    /**
     * In-memory copy of the stored user; null means it was not loaded yet or was cleared by
     * setUser, so the next getUser reads storage again.
     */
    private static User user = null;


    /**
     * Fetches users/{id}; a 2xx body becomes a User, while 400 and 404 hand the raw body to the
     * caller. It passes true for the flag that the cell-based calls pass as false.
     */
    public static NetworkRequest findById(
            int id,
            Context context,
            final ObjectResponseHandler<User, String, String> handler
    ) {
        return NetworkService.get(
                "users/" + Integer.toString(id),
                null,
                true,
                context,
                new ResponseHandler() {
                    @Override
                    public void on2xx(NetworkRequest request, String response) {
                        Gson gson = Helpers.getGson();
                        // This local shadows the static field, so the fetched user goes only to
                        // the caller and the cache is left unchanged.
                        final User user = gson.fromJson(response, User.class);
                        handler.onSuccess(user);
                    }

                    @Override
                    public void on400(NetworkRequest request, String response) {
                        handler.onBadRequest(response);
                    }

                    @Override
                    public void on404(NetworkRequest request, String response) {
                        handler.onNotFound(response);
                    }
                }
        );
    }

    /**
     * Looks a user up by phone number through the search endpoint, sending the cell as a query
     * parameter rather than in the path.
     */
    public static NetworkRequest findByCell(
        String cell,
        Context context,
        final ObjectResponseHandler<User, String, String> handler
    ) {
        HashMap<String, String> queryString = new HashMap<>();
        queryString.put("cell", cell);

        return NetworkService.get(
            "users/search/findOneByCell",
            queryString,
            false,
            context,
            new ResponseHandler() {
                @Override
                public void on2xx(NetworkRequest request, String response) {
                    Gson gson = Helpers.getGson();
                    final User user = gson.fromJson(response, User.class);
                    handler.onSuccess(user);
                }

                @Override
                public void on400(NetworkRequest request, String response) {
                    handler.onBadRequest(response);
                }

                @Override
                public void on404(NetworkRequest request, String response) {
                    handler.onNotFound(response);
                }
            }
        );
    }

    /**
     * Registers a user by posting a JSON body with cell and countryCode; the reply is parsed into
     * a User the same way as in the lookups, and nothing is cached.
     */
    public static NetworkRequest create(
            Context context,
            String cell,
            String countryCode,
            final ObjectResponseHandler<User, String, String> handler
    ) {
        JsonObject payload = new JsonObject();
        payload.addProperty("cell", cell);
        payload.addProperty("countryCode", countryCode);

        return NetworkService.post(
                "users",
                null,
                payload,
                false,
                context,
                new ResponseHandler() {
                    @Override
                    public void on2xx(NetworkRequest request, String response) {
                        Gson gson = Helpers.getGson();
                        final User user = gson.fromJson(response, User.class);
                        handler.onSuccess(user);
                    }

                    @Override
                    public void on400(NetworkRequest request, String response) {
                        handler.onBadRequest(response);
                    }

                    @Override
                    public void on404(NetworkRequest request, String response) {
                        handler.onNotFound(response);
                    }
                }
        );
    }

    /**
     * Asks the server to check a number against defaultRegion. On 400, the reason text is mapped
     * to a CellValidationError; for example, a body of {"cell":"unparsable"} yields INVALID, the
     * same as "invalid".
     */
    public static NetworkRequest validateCell(
            Context context,
            String cell,
            String defaultRegion,
            final ObjectResponseHandler<String, CellValidationError, String> handler
    ) {
        HashMap<String, String> queryString = new HashMap<>();
        queryString.put("cell", cell);
        queryString.put("defaultRegion", defaultRegion);

        return NetworkService.get(
                "users/helpers/validateCell",
                queryString,
                false,
                context,
                new ResponseHandler() {
                    @Override
                    public void on2xx(NetworkRequest request, String response) {
                        // The handler receives whatever the body's cell entry holds, or null if
                        // there is no such entry.
                        LinkedTreeMap<String, String> json = Helpers.jsonToMap(response);
                        handler.onSuccess(json.get("cell"));
                    }

                    @Override
                    public void on400(NetworkRequest request, String response) {
                        // A 400 body without a "cell" key is reported as UNKNOWN.
                        LinkedTreeMap<String, String> json = Helpers.jsonToMap(response);
                        if (json != null && json.containsKey("cell")) {
                            String reason = json.get("cell");
                            CellValidationError error;
                            // The match is exact and case-sensitive, so any other reason text
                            // falls through to UNKNOWN.
                            switch (reason) {
                                case "missing country code":
                                    error = CellValidationError.MISSING_COUNTRY_CODE;
                                    break;
                                case "invalid":
                                    error = CellValidationError.INVALID;
                                    break;
                                case "wrong type":
                                    error = CellValidationError.WRONG_TYPE;
                                    break;
                                case "unparsable":
                                    error = CellValidationError.INVALID;
                                    break;
                                default:
                                    error = CellValidationError.UNKNOWN;
                                    break;
                            }
                            handler.onBadRequest(error);
                        } else {
                            handler.onBadRequest(CellValidationError.UNKNOWN);
                        }
                    }

                    @Override
                    public void on404(NetworkRequest request, String response) {
                        handler.onNotFound(response);
                    }
                }
        );
    }

    /**
     * Requests a one-time password for the cell; only the expiration field of the reply is passed
     * on to the handler.
     */
    public static NetworkRequest requestOneTimePassword(
        Context context,
        String cell,
        final ObjectResponseHandler<String, String, String> handler
    ) {
        HashMap<String, String> queryString = new HashMap<>();
        queryString.put("cell", cell);

        return NetworkService.get(
            "users/helpers/generateOneTimePassword",
            queryString,
            false,
            context,
            new ResponseHandler() {
                @Override
                public void on2xx(NetworkRequest request, String response) {
                    LinkedTreeMap<String, String> json = Helpers.jsonToMap(response);
                    handler.onSuccess(json.get("expiration"));
                }

                @Override
                public void on400(NetworkRequest request, String response) {
                    handler.onBadRequest(response);
                }

                @Override
                public void on404(NetworkRequest request, String response) {
                    handler.onNotFound(response);
                }
            }
        );
    }

    /**
     * Exchanges the one-time password and the cell, both sent as query parameters of a GET, for a
     * token, which is the only field passed on from the reply.
     */
    public static NetworkRequest swapOneTimePasswordForToken(
        Context context,
        String otp,
        String cell,
        final ObjectResponseHandler<String, String, String> handler
    ) {
        HashMap<String, String> queryString = new HashMap<>();
        queryString.put("cell", cell);
        queryString.put("oneTimePassword", otp);

        return NetworkService.get(
            "users/helpers/swapOneTimePasswordForToken",
            queryString,
            false,
            context,
            new ResponseHandler() {
                @Override
                public void on2xx(NetworkRequest request, String response) {
                    LinkedTreeMap<String, String> json = Helpers.jsonToMap(response);
                    handler.onSuccess(json.get("token"));
                }

                @Override
                public void on400(NetworkRequest request, String response) {
                    handler.onBadRequest(response);
                }

                @Override
                public void on404(NetworkRequest request, String response) {
                    handler.onNotFound(response);
                }
            }
        );
    }

    /**
     * Sends data as the PATCH body for users/{userId} and parses the reply into the updated User;
     * as with findById, the local cache is not touched.
     */
    public static NetworkRequest patch(
            Context context,
            int userId,
            JsonObject data,
            final ObjectResponseHandler<User, String, String> handler
    ) {
        return NetworkService.patch(
                "users/" + Integer.toString(userId),
                null,
                data,
                true,
                context,
                new ResponseHandler() {
                    @Override
                    public void on2xx(NetworkRequest request, String response) {
                        Gson gson = Helpers.getGson();
                        final User user = gson.fromJson(response, User.class);
                        handler.onSuccess(user);
                    }

                    @Override
                    public void on400(NetworkRequest request, String response) {
                        handler.onBadRequest(response);
                    }

                    @Override
                    public void on404(NetworkRequest request, String response) {
                        handler.onNotFound(response);
                    }
                }
        );
    }


    /**
     * Returns the cached user, or loads it from storage under userStorageKey. A missing object or
     * an IOException returns null without caching, so later calls try storage again; a
     * ClassNotFoundException is logged and also gives null.
     */
    public static User getUser(Context context) {
        if (UserService.user != null) {
            return UserService.user;
        }

        try {
            Object userObj = InternalStorageService.readObject(context, userStorageKey);

            if (userObj != null) {
                UserService.user = (User)userObj;
            } else {
                return null;
            }

        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            Helpers.log(Log.ERROR, tag, "Got ClassNotFoundException while trying to load the logged in user");
            e.printStackTrace();
            return null;
        }

        return UserService.user;
    }

    /*
        @return boolean indicating success or failure of saving the user
     */
    public static Boolean setUser(Context context, User user) {
        // merge user
        User existingUser = UserService.getUser(context);
        // Tokens carry over only when both users have the same cell: if the incoming user lacks a
        // token or an Android notification token, the stored value is copied onto it, so saving a
        // user parsed from a reply without tokens keeps the stored ones.
        if (existingUser != null && user != null && existingUser.getCell().equals(user.getCell())) {
            if (user.getToken() == null && existingUser.getToken() != null) {
                // This changes the caller's user object itself, not a copy.
                user.setToken(existingUser.getToken());
            }
            if (user.getAndroidNotificationToken() == null && existingUser.getAndroidNotificationToken() != null) {
                user.setAndroidNotificationToken(existingUser.getAndroidNotificationToken());
            }
        }

        // store
        UserService.user = null;
        // The cache was just cleared, so the next getUser reads back what is written here; the
        // cache also stays cleared when the write fails.
        try {
            InternalStorageService.writeObject(context, userStorageKey, user);
            return true;
        } catch (IOException e) {
            Helpers.log(Log.ERROR, tag, "Got IOException while trying to set the logged in user");
            e.printStackTrace();
        }

        // Reached only after an IOException, which is logged rather than thrown.
        return false;
    }

}
