package io.pelveria.linki.networking;

// ---
// For extracting objects from successful responses (2xx), and handling unsuccessful responses
// (4xx).
// ---

public interface ObjectResponseHandler<SuccessType, BadRequestType, NotFoundType> {

    /**
     * One callback per outcome; each type parameter is the parsed body for that outcome.
     */
    void onSuccess(SuccessType success);
    void onBadRequest(BadRequestType badRequest);
    void onNotFound(NotFoundType notFound);

}
