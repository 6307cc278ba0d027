/*
 * Abstract handler contract: subclasses implement execute, which takes a session id, session
 * module, outgoing id and response, and returns a result.
 */
package com.peldatec.eve.modules.api;

import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbo.message.Response;

public abstract class Handler extends ImplController {

    public abstract Object execute(String sessionId, BaseModule sessionModule, int outgoingId, Response response);
}
