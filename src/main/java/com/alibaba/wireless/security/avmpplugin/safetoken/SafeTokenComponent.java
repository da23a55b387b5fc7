/*
 * Exposes token storage and token-based encrypt, decrypt and sign operations by forwarding each to
 * a named method on one native AVMP instance. initAVMPSafeToken must succeed first; until then
 * every other operation throws SecException 1919. The instance is static and every method locks on
 * the class, so all component objects share it and their calls run one at a time. A null required
 * argument gives 1701, and a nonzero native error code read from a four-byte buffer is rethrown as
 * that code plus 1700.
 */
package com.alibaba.wireless.security.avmpplugin.safetoken;

import com.alibaba.wireless.security.avmpplugin.SecurityGuardAVMPPlugin;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.avmp.IAVMPGenericComponent;
import com.alibaba.wireless.security.open.avmp.IAVMPSafeTokenComponent;
import com.alibaba.wireless.security.open.initialize.ISecurityGuardPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class SafeTokenComponent implements IAVMPSafeTokenComponent {

    /**
     * Both static fields are written only inside initAVMPSafeToken under the class lock; instance
     * stays null until native initialization reports success.
     */
    private static IAVMPGenericComponent genericComponent = null;
    private static IAVMPGenericComponent.IAVMPGenericInstance instance = null;
    private ISecurityGuardPlugin plugin;

    public SafeTokenComponent(SecurityGuardAVMPPlugin plugin) {
        this.init(plugin);
    }

    public byte[] decryptWithToken(String token, byte[] data, int flags) {
        synchronized(SafeTokenComponent.class) {
            // This is the same lock initAVMPSafeToken holds, so this check sees its result and no
            // two native calls overlap.
            if(instance == null) {
                throw new SecException(1919);
            } else if(token != null && data != null) {
                // the native side writes its error code (little endian) into this buffer
                byte[] errorBuffer = new byte[4];

                try {
                    // The array length travels as its own argument, and the buffer is passed last
                    // for the native side to fill.
                    return (byte[])instance.invokeAVMP("SafeTokenDecryptWithToken", byte[].class, new Object[]{token, data, data.length, flags, 0, errorBuffer});
                } catch (SecException e) {
                    // For example, buffer bytes 05 00 00 00 give code 5 and SecException 1705; a
                    // failed call that left the buffer at zero rethrows the original exception.
                    int errorCode = ByteBuffer.wrap(errorBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if(errorCode != 0) {
                        throw new SecException(errorCode + 1700);
                    } else {
                        throw e;
                    }
                }
            } else {
                // Checked after the instance test, so an uninitialized component reports 1919 even
                // for null arguments.
                throw new SecException(1701);
            }
        }
    }

    public byte[] encryptWithToken(String token, byte[] data, int flags) {
        synchronized(SafeTokenComponent.class) {
            if(instance == null) {
                throw new SecException(1919);
            } else if(token != null && data != null) {
                byte[] errorBuffer = new byte[4];

                try {
                    // Same argument layout and error mapping as decryptWithToken; only the native
                    // method name differs.
                    return (byte[])instance.invokeAVMP("SafeTokenEncryptWithToken", byte[].class, new Object[]{token, data, data.length, flags, 0, errorBuffer});
                } catch (SecException e) {
                    int errorCode = ByteBuffer.wrap(errorBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if(errorCode != 0) {
                        throw new SecException(errorCode + 1700);
                    } else {
                        throw e;
                    }
                }
            } else {
                throw new SecException(1701);
            }
        }
    }

    /**
     * Only stores the plugin, whose context initAVMPSafeToken later uses to find the generic
     * component; the extra arguments are ignored and 0 is always returned.
     */
    public int init(ISecurityGuardPlugin plugin, Object ... args) {
        this.plugin = plugin;
        return 0;
    }

    public boolean initAVMPSafeToken(String authCode) {
        synchronized(SafeTokenComponent.class) {
            // Once an instance exists, later calls return true without using authCode, so a
            // different code has no effect.
            if(instance != null) {
                return true;
            } else {
                genericComponent = (IAVMPGenericComponent)SecurityGuardManager.getInstance(this.plugin.getContext()).getInterface(IAVMPGenericComponent.class);
                IAVMPGenericComponent.IAVMPGenericInstance created = genericComponent.createAVMPInstance(authCode, "safetoken");
                // A null instance or a failed init step gives false and leaves the field null, so a
                // later call tries again.
                boolean initialized = created != null && (Boolean)created.invokeAVMP("SafeTokenComponentInit", Boolean.class, new Object[0]);
                instance = initialized?created:null;
                return initialized;
            }
        }
    }

    public boolean isTokenExisted(String token) {
        synchronized(SafeTokenComponent.class) {
            if(instance == null) {
                throw new SecException(1919);
            } else if(token == null) {
                throw new SecException(1701);
            } else {
                byte[] errorBuffer = new byte[4];
                // Here the buffer is read after a normal return too, so a nonzero code throws even
                // when the call produced a result.
                boolean exists = (Boolean)instance.invokeAVMP("SafeTokensIsTokenExist", Boolean.class, new Object[]{token, 0, errorBuffer});
                int errorCode = ByteBuffer.wrap(errorBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if(errorCode != 0) {
                    throw new SecException(errorCode + 1700);
                } else {
                    return exists;
                }
            }
        }
    }

    public boolean removeToken(String token) {
        synchronized(SafeTokenComponent.class) {
            if(instance == null) {
                throw new SecException(1919);
            } else if(token == null) {
                throw new SecException(1701);
            } else {
                byte[] errorBuffer = new byte[4];
                // As in isTokenExisted, a nonzero code overrides the returned flag.
                boolean removed = (Boolean)instance.invokeAVMP("SafeTokenRemoveToken", Boolean.class, new Object[]{token, 0, errorBuffer});
                int errorCode = ByteBuffer.wrap(errorBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if(errorCode != 0) {
                    throw new SecException(errorCode + 1700);
                } else {
                    return removed;
                }
            }
        }
    }

    public boolean saveToken(String token, String value, String extra, int flags) {
        synchronized(SafeTokenComponent.class) {
            if(instance == null) {
                throw new SecException(1919);
            } else if(token != null && value != null) {
                // Strings go to the native side as UTF-8 bytes with explicit lengths; a null extra
                // is sent as a null array of length 0.
                byte[] valueBytes = value.getBytes(Charset.forName("UTF-8"));
                byte[] extraBytes = null;
                int extraLength = 0;
                if(extra != null) {
                    extraBytes = extra.getBytes(Charset.forName("UTF-8"));
                    extraLength = extraBytes.length;
                }

                byte[] errorBuffer = new byte[4];
                boolean saved = (Boolean)instance.invokeAVMP("SafeTokenSaveToken", Boolean.class, new Object[]{token, valueBytes, valueBytes.length, extraBytes, extraLength, flags, 0, errorBuffer});
                // The buffer is checked only when saving fails; false with a zero code is returned
                // rather than thrown.
                if(!saved) {
                    int errorCode = ByteBuffer.wrap(errorBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if(errorCode != 0) {
                        throw new SecException(errorCode + 1700);
                    }
                }

                return saved;
            } else {
                throw new SecException(1701);
            }
        }
    }

    public byte[] signWithToken(String token, byte[] data, int flags) {
        synchronized(SafeTokenComponent.class) {
            if(instance == null) {
                throw new SecException(1919);
            } else if(token != null && data != null) {
                byte[] errorBuffer = new byte[4];

                try {
                    // Signing follows the decrypt pattern: a thrown SecException is remapped only
                    // when the buffer holds a nonzero code.
                    return (byte[])instance.invokeAVMP("SafeTokenSignWithToken", byte[].class, new Object[]{token, data, data.length, flags, 0, errorBuffer});
                } catch (SecException e) {
                    int errorCode = ByteBuffer.wrap(errorBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if(errorCode != 0) {
                        throw new SecException(errorCode + 1700);
                    } else {
                        throw e;
                    }
                }
            } else {
                throw new SecException(1701);
            }
        }
    }
}
