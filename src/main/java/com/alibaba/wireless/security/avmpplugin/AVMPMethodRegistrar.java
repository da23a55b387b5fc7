/*
 * Puts a single SafeTokenComponent, built around the given plugin, into the caller's map under
 * IAVMPSafeTokenComponent.class, so only that key finds anything there.
 */
package com.alibaba.wireless.security.avmpplugin;

import com.alibaba.wireless.security.avmpplugin.safetoken.SafeTokenComponent;
import com.alibaba.wireless.security.open.avmp.IAVMPSafeTokenComponent;

import java.util.HashMap;

/**
 * Fills the plugin's interface map, keyed by the type that getInterface is asked for.
 */
public class AVMPMethodRegistrar {

    public void register(HashMap interfaceMap, SecurityGuardAVMPPlugin plugin) {
        interfaceMap.put(IAVMPSafeTokenComponent.class, new SafeTokenComponent(plugin));
    }
}
