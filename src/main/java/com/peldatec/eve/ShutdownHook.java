/*
 * Registers itself with the JVM as a shutdown hook on construction. At JVM exit it calls onClose
 * on each module passed to addModule, in the order added, ignoring null modules.
 */
package com.peldatec.eve;

import com.peldatec.eve.modules.BaseModule;

import java.util.ArrayList;

public class ShutdownHook extends Thread {

    private ArrayList<BaseModule> moduleList = new ArrayList<>();

    public ShutdownHook() {
        super("ShutdownHook");
        Runtime.getRuntime().addShutdownHook(this);

    }

    public void addModule(BaseModule module) {
        if (module == null) {
            return;
        }
        this.moduleList.add(module);
    }

    @Override
    public void run() {
        for (BaseModule module : this.moduleList) {
            module.onClose();
        }
    }
}
