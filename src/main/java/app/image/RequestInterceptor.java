package app.image;

import u5.a0_2;
import u5.c0_2;

/**
 * Turns an image request into its response.
 */
public interface RequestInterceptor {

    /**
     * Handles the given request.
     * @param request The request.
     * @return The response.
     */
    c0_2 intercept(final a0_2 request);

}
