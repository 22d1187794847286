package io.pelveria.linki.networking;

// ---
// An interface for handling successful responses (2xx), as well as Bad Request (400) and Not Found (404).
// ---

public interface ResponseHandler {

    /**
     * Other status codes never reach this interface; NetworkRequest handles them itself.
     */
    public void on2xx(NetworkRequest networkRequest, String responseBody);
    public void on400(NetworkRequest networkRequest, String responseBody);
    public void on404(NetworkRequest networkRequest, String responseBody);

}
