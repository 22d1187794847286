package io.pelveria.linki.networking;

import com.koushikdutta.ion.Response;

// ---
// A handler for consistent handling of web request callbacks and reporting common error cases
// consistently. Not a single standardized and generic implementation because the handler might
// do any number of things.
// ---

public interface ResponseStatusCodeHandler {

    /**
     * The response is null for timeouts and connection failures, so implementations must allow for
     * that.
     */
    public void handle(NetworkRequest networkRequest, Response<String> response);

}
