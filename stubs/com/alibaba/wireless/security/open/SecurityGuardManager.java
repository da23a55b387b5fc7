// Stand-in for the host framework's manager: it hands out only the AVMP machine stand-in.
package com.alibaba.wireless.security.open;

import android.content.Context;

import com.alibaba.wireless.security.open.avmp.AVMPMachine;
import com.alibaba.wireless.security.open.avmp.IAVMPGenericComponent;

public class SecurityGuardManager {

    private static SecurityGuardManager manager = null;
    private final AVMPMachine machine = new AVMPMachine();

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (manager == null) {
            manager = new SecurityGuardManager();
        }
        return manager;
    }

    public Object getInterface(Class clazz) {
        return clazz == IAVMPGenericComponent.class ? machine : null;
    }
}
