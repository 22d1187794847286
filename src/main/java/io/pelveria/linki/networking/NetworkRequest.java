/*
 * Sends one HTTP request through Ion as soon as it is constructed and routes its single completion
 * to the matching handler. The constructor appends query parameters to the URL, adds a JSON body
 * and basic authentication when asked, schedules the delayed loading overlay, and registers a
 * callback that calls routeResponseToHandler. That router marks the request complete, dismisses
 * the overlay, then sends transport failures to onTimeout or onException and status codes to the
 * caller's ResponseHandler (2xx, 400, 404), the replaceable on403 and on405 fields, or the
 * built-in on401, on402, on410 and onUnhandledStatusCode. The public flags and handler fields are
 * read only later, when the delayed runnables and the callback run, so callers change them right
 * after construction.
 */
package io.pelveria.linki.networking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.activity.LoginActivity;
import io.pelveria.linki.model.User;
import io.pelveria.linki.service.DialogService;
import io.pelveria.linki.service.UserService;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

// ---
// Simplifies web requests by combining all callbacks into one object.
// ---

public class NetworkRequest {

    /**
     * Log tag passed to Helpers.log.
     */
    private final static String tag = "NetworkRequest";
    /**
     * Kept because the overlay, dialogs and login screen all need it after the constructor has
     * returned.
     */
    private Context context;
    /**
     * Holds the full built URL with its query string, so every log and report message shows the
     * exact address requested.
     */
    public String url;
    public String method;
    public JsonObject payload;
    /**
     * Unboxed in the constructor, so it must not be null.
     */
    public Boolean authenticated;
    /**
     * Called only for 2xx, 400 and 404 responses, so it must be non-null whenever one of those can
     * arrive.
     */
    public ResponseHandler handler; // for handling specific cases, such as success and not found

    // properties
    public Boolean shouldShowAlerts = true;
    /**
     * Read both by the first delayed runnable and by the router before hiding the overlay.
     */
    public Boolean shouldShowLoadingOverlay = true;
    /**
     * With the 5 ms first post plus this delay, the overlay appears about 355 ms after
     * construction, and only if no response has arrived by then.
     */
    private static final int loadingOverlayDelayMillis = 350;
    /**
     * Set by the router; the second delayed runnable skips the overlay once it is true, so fast
     * responses never flash it.
     */
    private Boolean complete = false;

    // loading overlay
    private AlertDialog loadingOverlay;

    // handlers common to multiple cases
    public ResponseStatusCodeHandler onTimeout = new ResponseStatusCodeHandler() {
        @Override
        public void handle(NetworkRequest request, Response<String> response) {
            // Called with a null response for timeouts, unknown hosts and refused connections, so
            // it must not read the response.
            Helpers.log(Log.ERROR, NetworkRequest.tag, method + " request to " + NetworkRequest.this.url + " timed out.");
            if (shouldShowAlerts) {
                DialogService.showDangerAlert(
                        NetworkRequest.this.context,
                        "Took Too Long",
                        "Sorry but it took too long to connect to our website. It could be a problem with our website, or your internet connection. Please try again."
                );
            }
        }
    };
    /**
     * Prints the original stack trace, then wraps the cause's message with method and URL in a new
     * Exception and reports it, with the generic alert only when alerts are allowed.
     */
    public ResponseExceptionHandler onException = new ResponseExceptionHandler() {
        @Override
        public void handle(NetworkRequest request, Exception e) {
            e.printStackTrace();
            Exception exception = new Exception(method + " request to " + request.url + " resulted in exception: " + e.getLocalizedMessage());
            if (shouldShowAlerts) {
                Helpers.reportErrorShowGenericErrorAlert(NetworkRequest.this.context, exception);
            } else Helpers.reportError(exception);
        }
    };
    /**
     * Replaceable field; by default it reports the response's text form with method and URL,
     * showing the generic alert only when alerts are allowed.
     */
    public ResponseStatusCodeHandler on403 = new ResponseStatusCodeHandler() {
        @Override
        public void handle(NetworkRequest request, Response<String> response) {
            Exception exception = new Exception(method + " request to " + url + " resulted in 403: " + response);
            if (shouldShowAlerts) {
                Helpers.reportErrorShowGenericErrorAlert(context, exception);
            } else Helpers.reportError(exception);
        }
    };
    /**
     * Same default reporting as on403, with 405 in the message.
     */
    public ResponseStatusCodeHandler on405 = new ResponseStatusCodeHandler() {
        @Override
        public void handle(NetworkRequest request, Response<String> response) {
            Exception exception = new Exception(method + " request to " + url + " resulted in 405: " + response);
            if (shouldShowAlerts) {
                Helpers.reportErrorShowGenericErrorAlert(context, exception);
            } else Helpers.reportError(exception);
        }
    };

    /**
     * Starts the request before returning; queryStringParts and payload may be null, url may not.
     */
    public NetworkRequest(String url, Map<String, String> queryStringParts, String method, JsonObject payload, Boolean authenticated, final Context context, ResponseHandler handler) {
        // build the URL with its query string
        if (url.indexOf("?") > 0) {
            // Only logs; the request still proceeds with the URL as given.
            Helpers.log(Log.ERROR, tag, "URL should not contain a query string: " + url);
        }
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        if (queryStringParts != null) {
            // Each entry is encoded by appendQueryParameter and joined in map order; for example,
            // key page with value 2 turns /meetings into /meetings?page=2.
            for (Map.Entry<String, String> queryStringPart : queryStringParts.entrySet()) {
                uriBuilder.appendQueryParameter(queryStringPart.getKey(), queryStringPart.getValue());
            }
        }
        Uri builtUrl = uriBuilder.build();
        final String urlFinal = builtUrl.toString();
        this.url = urlFinal;
        this.method = method;
        this.payload = payload;
        this.authenticated = authenticated;
        this.context = context;
        this.handler = handler;

        // if the loading overlay is showing by the time the request is finished,
        // hide it in the response callback
        showLoadingOverlayDelayed();
        // request
        Builders.Any.B request = Ion.with(context).load(method, urlFinal);
        // The payload becomes a JSON body; a null payload sends no body.
        if (payload != null) request.setJsonObjectBody(payload);
        // Credentials are the stored user's cell and token, read once here at construction.
        if (authenticated) {
            User user = UserService.getUser(context);
            request.basicAuthentication(user.getCell(), user.getToken());
        }
        // withResponse keeps the headers alongside the body so the router can read the status
        // code; the callback receives either an exception or a response.
        request.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                routeResponseToHandler(context, e, response);
            }
        });
    }

    /**
     * Runs once per request, from the Ion callback, and decides which single handler sees the
     * outcome.
     */
    private void routeResponseToHandler(Context context, Exception e, Response<String> response) {
        // Set first so a pending overlay runnable sees it and does not show the overlay after the
        // response has arrived.
        complete = true;
        if (shouldShowLoadingOverlay) hideLoadingOverlay();

        // Timeouts, unknown hosts and refused connections are all shown to the user as taking too
        // long; each branch returns so no status handler also runs.
        if ((e != null && e instanceof TimeoutException) || (e instanceof UnknownHostException)) {
            onTimeout.handle(this, null);
            return;
        } else if (e != null && e instanceof ConnectException) {
            onTimeout.handle(this, null);
            return;
        } else if (e != null) {
            onException.handle(this, e);
            return;
        } else if (response.getException() != null) {
            onException.handle(this, response.getException());
            return;
        }

        // Handle the response by its status code.
        int statusCode = response.getHeaders().code();
        // The raw body text, passed unparsed to every status handler.
        String responseBody = response.getResult();

        // Any 2xx, such as 200 or 204, goes to the caller's handler; other codes are matched
        // exactly, so 500 or 422 fall to onUnhandledStatusCode.
        if (statusCode >= 200 && statusCode < 300) {
            handler.on2xx(this, responseBody);
        } else {
            switch(statusCode) {
                // 4xx responses.
                case 400:
                    // Bad request.
                    handler.on400(this, responseBody);
                    break;
                case 401:
                    // User not logged in.
                    on401(context, this, responseBody);
                    break;
                case 402:
                    // Payment required.
                    on402(context, this, responseBody);
                    break;
                case 403:
                    // Forbidden.
                    on403.handle(this, response);
                    break;
                case 404:
                    // Not found.
                    handler.on404(this, responseBody);
                    break;
                case 405:
                    // Method not allowed.
                    on405.handle(this, response);
                    break;
                case 410:
                    // Gone.
                    on410(context, this, responseBody);
                    break;
                default:
                    onUnhandledStatusCode(context, this, statusCode, responseBody);
                    break;
            }
        }
    }

    /**
     * Creating a Handler binds it to the current thread's Looper, so the request must be
     * constructed on a thread that has one. The 5 ms post runs after the constructing code, so a
     * flag changed right after construction is honored.
     */
    private void showLoadingOverlayDelayed() {
        // check whether the loading overlay should show after a slight delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (shouldShowLoadingOverlay) showLoadingOverlayAfterDelay();
            }
        }, 5); // give a bit of time for properties to be set
    }

    /**
     * Shows the overlay only if no response has arrived within 350 ms, and keeps the dialog so
     * hideLoadingOverlay can dismiss it.
     */
    private void showLoadingOverlayAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!NetworkRequest.this.complete) {
                    loadingOverlay = DialogService.showLoadingOverlay(NetworkRequest.this.context);
                }
            }
        }, loadingOverlayDelayMillis);
    }

    /**
     * The null check covers responses that arrive before the overlay was shown; clearing the field
     * makes a second call do nothing.
     */
    private void hideLoadingOverlay() {
        if (loadingOverlay != null) {
            loadingOverlay.dismiss();
            loadingOverlay = null;
        }
    }

    /**
     * The stored user is cleared even when alerts are off; only opening the login screen depends
     * on shouldShowAlerts.
     */
    public void on401(Context context, NetworkRequest request, String responseBody) {
        // Reset the user, treating them like they don't have an account.
        UserService.setUser(context, null);
        // Show login activity. (Only if the alert should show.)
        if (shouldShowAlerts) {
            Intent newIntent = new Intent(context, LoginActivity.class);
            context.startActivity(newIntent);
        }
    }

    /**
     * Always logs the method and URL; the update alert shows only when alerts are allowed.
     */
    public void on402(Context context, NetworkRequest request, String responseBody) {
        // Payment required => user must update app before continuing.
        Helpers.log(Log.ERROR, tag, "Payment required to " + this.method + " to " + this.url);
        if (shouldShowAlerts) {
            DialogService.showDangerAlert(
                    context,
                    "Update Linki",
                    "It looks like you have an old version of Linki. Please update to the latest version: " + // trailing space is important
                    "\n\n" +
                    " Open the Play Store, open the menu, click 'My Apps & Games', find Linki in the list and click the 'Update' button. " + // trailing space is important
                    "\n\n" +
                    "Otherwise you can get in touch by emailing me at: support@mail.example"
            );
        }
    }

    /**
     * Shows the same update alert as on402 but logs nothing.
     */
    public void on410(Context context, NetworkRequest request, String responseBody) {
        // Gone => user must update app before continuing in many cases.
        if (shouldShowAlerts) {
            DialogService.showDangerAlert(
                    context,
                    "Update Linki",
                    "It looks like you have an old version of Linki. Please update to the latest version: " + // trailing space is important
                            "\n\n" +
                            " Open the Play Store, open the menu, click 'My Apps & Games', find Linki in the list and click the 'Update' button. " + // trailing space is important
                            "\n\n" +
                            "Otherwise you can get in touch by emailing me at: support@mail.example"
            );
        }
    }

    /**
     * Reports like onUnhandledStatusCode, with 500 and the body in the message.
     */
    public void on500(Context context, NetworkRequest request, String responseBody) {
        Exception exception = new Exception(this.method + " request to " + this.url + " resulted in 500: " + responseBody);
        if (this.shouldShowAlerts) {
            Helpers.reportErrorShowGenericErrorAlert(context, exception);
        } else Helpers.reportError(exception);
    }

    /**
     * Builds a message such as GET request to the URL resulted in unhandled status code 500
     * followed by the body, and reports it, with the generic alert only when shouldShowAlerts is
     * true.
     */
    public void onUnhandledStatusCode(Context context, NetworkRequest request, int statusCode, String responseBody) {
        Exception exception = new Exception(
                this.method + " request to " + this.url + " resulted in unhandled status code " +
                        statusCode + ": " + responseBody
        );
        if (this.shouldShowAlerts) {
            Helpers.reportErrorShowGenericErrorAlert(context, exception);
        } else Helpers.reportError(exception);
    }

}
