package com.peldatec.eve.modules;

import com.dortevia.fbo.message.Response;

/**
 * Runs one kind of XML/JSON API request. A handler is a bean in com.dortevia.sapi.impl named after
 * the request element it answers (e.g. a request {@code <XyzRq>} is run by the bean "XyzRq");
 * RequestProcessorModule looks it up by that name.
 */
public interface SapiHandler {

    /**
     * Runs the request and adds its reply to the response.
     *
     * @param request the request element as XML text, e.g. {@code <XyzRq>...</XyzRq>}
     * @param userId the id of the user the request runs as
     * @param response the reply being built; the handler adds its own response to the reply's
     *        response list and sets the status code and message when the request fails
     */
    void execute(String request, int userId, Response response);
}
