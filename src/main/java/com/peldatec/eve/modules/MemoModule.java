/*
 * Spring-managed module that only sets the memo module details and inherits everything else from
 * BaseModule.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class MemoModule extends BaseModule {

    public MemoModule() {
        setModuleDetails(Module.MEMO);
    }

}
