/*
 * Jetty handler wrapper for private-network preflights: an OPTIONS request that sends the
 * private-network request header set to "true" gets the matching allow header, and every request
 * then passes on to the wrapped handler.
 */
package com.meldetix.podpisuj.desktopapp.api;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class PrivateNetworkHandler extends Handler.Wrapper {

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())
                && "true".equals(request.getHeaders().get("Access-Control-Request-Private-Network"))) {
            response.getHeaders().put("Access-Control-Allow-Private-Network", "true");
        }

        // Reached for all requests, so the header is added alongside the normal handling, not in
        // place of it.
        return super.handle(request, response, callback);
    }
}
