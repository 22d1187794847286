package io.pelveria.linki.networking;

// ---
// An interface for consistent handling of web request callbacks and reporting common error cases
// consistently. Not a single standardized and generic implementation because the handler might
// do any number of things.
// ---

public interface ResponseExceptionHandler {

    /**
     * Receives the request and either a transport exception or one carried by the response.
     */
    public void handle(NetworkRequest networkRequest, Exception e);

}
