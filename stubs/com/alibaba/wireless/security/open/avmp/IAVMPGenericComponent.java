// Stand-in for the host framework's gate to its AVMP machine.
package com.alibaba.wireless.security.open.avmp;

public interface IAVMPGenericComponent {

    IAVMPGenericInstance createAVMPInstance(String authCode, String bizName);

    interface IAVMPGenericInstance {
        Object invokeAVMP(String name, Class returnType, Object... args);
    }
}
