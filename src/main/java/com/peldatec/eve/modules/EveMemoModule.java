/*
 * Spring bean that only sets its inherited module details to Module.EVE_MEMO when constructed.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class EveMemoModule extends BaseModule{

    public EveMemoModule() {
        setModuleDetails(Module.EVE_MEMO);
    }

}
