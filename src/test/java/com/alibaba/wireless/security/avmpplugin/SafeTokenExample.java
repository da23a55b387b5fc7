/*
 * Drives the plugin once as a host would, under Robolectric, and prints each result rather than
 * asserting it: load, fetch the safe-token component by its interface type, init, then save,
 * check, encrypt, decrypt, sign, remove and check again. Every input comes from a system property
 * with a default. The first SecException ends the sequence and is printed only by its code, while
 * any other exception fails the test.
 */
package com.alibaba.wireless.security.avmpplugin;

import com.alibaba.wireless.security.framework.IRouterComponent;
import com.alibaba.wireless.security.framework.ISGPluginInfo;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.avmp.IAVMPSafeTokenComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

/**
 * Plays the host: loads the plug-in and runs each safe-token job once.
 * mvn -q test -Dtest=SafeTokenExample [-DlibraryName= -DauthCode= -Dtoken= -Dvalue= -Ddata=]
 */
@RunWith(RobolectricTestRunner.class)
public class SafeTokenExample {

    @Test
    public void run() {
        String token = System.getProperty("token", "token");
        // The default charset is used both here and by new String on decrypt, so the printed round
        // trip matches the input.
        byte[] data = System.getProperty("data", "hello").getBytes();
        try {
            SecurityGuardAVMPPlugin plugin = new SecurityGuardAVMPPlugin();
            plugin.onPluginLoaded(RuntimeEnvironment.getApplication(), new IRouterComponent() {},
                    new ISGPluginInfo() {}, System.getProperty("libraryName", "prefs"));
            IAVMPSafeTokenComponent safeToken = (IAVMPSafeTokenComponent) plugin.getInterface(IAVMPSafeTokenComponent.class);
            System.out.println("init: " + safeToken.initAVMPSafeToken(System.getProperty("authCode", "")));
            System.out.println("save: " + safeToken.saveToken(token, System.getProperty("value", "secret"), null, 0));
            System.out.println("exists: " + safeToken.isTokenExisted(token));
            // With AVMPMachine the sealed bytes are a random 12-byte IV, then the ciphertext, then
            // a 16-byte tag, so "hello" gives 33 bytes and a different Base64 string on each run.
            byte[] sealed = safeToken.encryptWithToken(token, data, 0);
            System.out.println("encrypted: " + Base64.getEncoder().encodeToString(sealed));
            System.out.println("decrypted: " + new String(safeToken.decryptWithToken(token, sealed, 0)));
            System.out.println("signature: " + Base64.getEncoder().encodeToString(safeToken.signWithToken(token, data, 0)));
            System.out.println("remove: " + safeToken.removeToken(token));
            System.out.println("exists: " + safeToken.isTokenExisted(token));
        } catch (SecException e) {
            System.out.println("SecException " + e.getErrorCode());
        }
    }
}
