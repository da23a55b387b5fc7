// Stand-in for the host framework's safe-token API, which the plug-in implements.
package com.alibaba.wireless.security.open.avmp;

public interface IAVMPSafeTokenComponent {

    boolean initAVMPSafeToken(String authCode);

    boolean saveToken(String token, String value, String extra, int flags);

    boolean isTokenExisted(String token);

    boolean removeToken(String token);

    byte[] encryptWithToken(String token, byte[] data, int flags);

    byte[] decryptWithToken(String token, byte[] data, int flags);

    byte[] signWithToken(String token, byte[] data, int flags);
}
