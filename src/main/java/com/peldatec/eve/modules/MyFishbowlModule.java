/*
 * A Spring bean tied to Module.MY_FISHBOWL whose one client-callable method, timeout refresh,
 * answers by building a response from the incoming request and MSG_RESPONSE.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class MyFishbowlModule extends BaseModule {
	public MyFishbowlModule() {
		// Sets the module details at construction, before any client call reaches this bean.
		setModuleDetails(Module.MY_FISHBOWL);
	}

	@SuppressWarnings("unused")
	@ClientCalled(methodName = MethodConst.TIMEOUT_REFRESH)
	public EVEvent timeoutRefresh(EVEvent request) {
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}
}
