package app.image;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Turns an image request into its response.
 */
public interface RequestInterceptor {

    /**
     * Handles the given request.
     * @param request The request.
     * @return The response.
     */
    Response intercept(final Request request);

}
