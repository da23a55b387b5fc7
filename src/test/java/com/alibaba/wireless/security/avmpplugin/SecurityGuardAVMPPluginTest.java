/*
 * Checks the plugin against SecurityGuardManager and the AVMPMachine it hands out. Loading must
 * return the router and expose the safe-token component under its interface type only. A library
 * that will not load must give 103, and calls made before a successful init must give 1919. Each
 * kind of bad argument must give its own code. The component helper gives every other test a
 * freshly loaded and initialized component.
 */
package com.alibaba.wireless.security.avmpplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.wireless.security.avmpplugin.safetoken.SafeTokenComponent;
import com.alibaba.wireless.security.framework.IRouterComponent;
import com.alibaba.wireless.security.framework.ISGPluginInfo;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.avmp.IAVMPGenericComponent;
import com.alibaba.wireless.security.open.avmp.IAVMPSafeTokenComponent;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecurityGuardAVMPPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final IRouterComponent router = new IRouterComponent() {};
    private final ISGPluginInfo info = new ISGPluginInfo() {};
    private final byte[] data = "data".getBytes();

    /**
     * Loads a new plugin with the "prefs" library and inits with an empty auth code, which
     * AVMPMachine accepts because it rejects only a null one.
     */
    private IAVMPSafeTokenComponent component() {
        SecurityGuardAVMPPlugin plugin = new SecurityGuardAVMPPlugin();
        plugin.onPluginLoaded(context, router, info, "prefs");
        IAVMPSafeTokenComponent component = (IAVMPSafeTokenComponent) plugin.getInterface(IAVMPSafeTokenComponent.class);
        assertTrue(component.initAVMPSafeToken(""));
        return component;
    }

    /**
     * Fails unless the call throws SecException carrying exactly this code, so a normal return or
     * any other exception type fails the test.
     */
    private static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(SecException.class, call).getErrorCode());
    }

    @Test
    public void loadsAndHandsOutTheComponent() {
        SecurityGuardAVMPPlugin plugin = new SecurityGuardAVMPPlugin();
        assertSame(router, plugin.onPluginLoaded(context, router, info, "prefs"));
        assertSame(context, plugin.getContext());
        assertSame(router, plugin.getRouter());
        assertSame(info, plugin.getSGPluginInfo());
        assertTrue(plugin.getInterface(IAVMPSafeTokenComponent.class) instanceof SafeTokenComponent);
        // A null type and a type that was never registered are expected to give null rather than
        // throw.
        assertNull(plugin.getInterface(null));
        assertNull(plugin.getInterface(String.class));
    }

    @Test
    public void aLibraryThatWillNotLoadGives103() {
        SecurityGuardAVMPPlugin plugin = new SecurityGuardAVMPPlugin();
        assertCode(103, () -> plugin.onPluginLoaded(context, router, info, "no-such-library"));
        // The component is expected to be handed out even after the load has failed.
        assertNotNull(plugin.getInterface(IAVMPSafeTokenComponent.class));
    }

    @Test
    public void callsWaitForTheMachine() throws Exception {
        // Clearing this static field (it is set with a null receiver) makes the result independent
        // of any init done by another test, so the first save is expected to give 1919.
        Field instance = SafeTokenComponent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SecurityGuardAVMPPlugin plugin = new SecurityGuardAVMPPlugin();
        plugin.onPluginLoaded(context, router, info, "prefs");
        IAVMPSafeTokenComponent component = (IAVMPSafeTokenComponent) plugin.getInterface(IAVMPSafeTokenComponent.class);
        assertCode(1919, () -> component.saveToken("t", "v", null, 0));
        // a machine whose init step fails leaves the component uninitialized
        Field manager = SecurityGuardManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // This manager's machine answers false to every call, init included, so initAVMPSafeToken
        // is expected to fail.
        manager.set(null, new SecurityGuardManager() {
            @Override
            public Object getInterface(Class clazz) {
                return (IAVMPGenericComponent) (authCode, bizName) -> (name, returnType, args) -> false;
            }
        });
        assertFalse(component.initAVMPSafeToken("code"));
        // With no manager left, getInstance builds a fresh one that holds a new, empty
        // AVMPMachine.
        manager.set(null, null);
        // A failed init must leave the component unusable, even though a working machine is now
        // available.
        assertCode(1919, () -> component.saveToken("t", "v", null, 0));
        // AVMPMachine.createAVMPInstance gives null for a null auth code, so this init fails too.
        assertFalse(component.initAVMPSafeToken(null));
        assertTrue(component.initAVMPSafeToken("code"));
        assertTrue(component.saveToken("t", "v", null, 0));
    }

    @Test
    public void badArgumentsGiveTheirCodes() {
        IAVMPSafeTokenComponent component = component();
        // The expected codes are 1701 for a null token or value, 1702 for an empty token, 1703 for
        // an empty value, 1704 for a token never saved and 1705 for data sealed under another
        // token.
        assertCode(1701, () -> component.saveToken("bad", null, null, 0));
        assertCode(1701, () -> component.encryptWithToken(null, data, 0));
        assertCode(1702, () -> component.saveToken("", "v", "x", 0));
        assertCode(1702, () -> component.isTokenExisted(""));
        assertCode(1702, () -> component.signWithToken("", data, 0));
        assertCode(1703, () -> component.saveToken("bad", "", null, 0));
        assertCode(1704, () -> component.encryptWithToken("unknown", data, 0));
        assertTrue(component.saveToken("bad1", "v1", null, 0));
        assertTrue(component.saveToken("bad2", "v2", null, 0));
        byte[] sealed = component.encryptWithToken("bad1", data, 0);
        // AVMPMachine derives each AES-GCM key from the SHA-256 of the token's value, so bad2's
        // key fails the tag check on bad1's data, and the machine reports that as bad data.
        assertCode(1705, () -> component.decryptWithToken("bad2", sealed, 0));
    }

    @Test
    public void savesChecksAndRemovesTokens() {
        IAVMPSafeTokenComponent component = component();
        assertTrue(component.saveToken("keep1", "v1", "extra", 0));
        assertTrue(component.saveToken("keep2", "v2", null, 0));
        assertTrue(component.removeToken("keep1"));
        assertFalse(component.isTokenExisted("keep1"));
        assertTrue(component.isTokenExisted("keep2"));
        // Removing a token that is already gone is expected to return false rather than throw.
        assertFalse(component.removeToken("keep1"));
    }

    @Test
    public void encryptsAndDecrypts() {
        IAVMPSafeTokenComponent component = component();
        component.saveToken("crypt", "value", null, 0);
        byte[] sealed = component.encryptWithToken("crypt", data, 0);
        // A random IV makes the sealed bytes differ on every call, so only the round trip can be
        // compared: "data" seals to 12 + 4 + 16 = 32 bytes.
        assertArrayEquals(data, component.decryptWithToken("crypt", sealed, 0));
    }

    @Test
    public void signsWithTheToken() {
        IAVMPSafeTokenComponent component = component();
        component.saveToken("sign1", "v1", null, 0);
        component.saveToken("sign2", "v2", null, 0);
        byte[] signature = component.signWithToken("sign1", data, 0);
        // HMAC-SHA256 keyed by the token's value is deterministic, so the same token and data
        // always give the same 32 bytes, while another value gives different ones.
        assertArrayEquals(signature, component.signWithToken("sign1", data, 0));
        assertFalse(Arrays.equals(signature, component.signWithToken("sign2", data, 0)));
    }
}
