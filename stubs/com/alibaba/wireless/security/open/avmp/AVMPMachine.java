// Stand-in for the host's native AVMP machine: it keeps the safe tokens in memory and does their
// work with javax.crypto. Flags are passed and unused.
package com.alibaba.wireless.security.open.avmp;

import com.alibaba.wireless.security.open.SecException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AVMPMachine implements IAVMPGenericComponent {

    // Written into the caller's error buffer; 1 and 219 already mean other things to the caller.
    public static final int EMPTY_TOKEN = 2, EMPTY_VALUE = 3, UNKNOWN_TOKEN = 4, BAD_DATA = 5;
    public static final int NO_SUCH_CALL = 6;
    private static final int IV_LENGTH = 12;
    private static final List<String> CALLS = Arrays.asList("SafeTokenSaveToken", "SafeTokensIsTokenExist",
            "SafeTokenRemoveToken", "SafeTokenEncryptWithToken", "SafeTokenDecryptWithToken", "SafeTokenSignWithToken");

    // token -> {value, extra}
    private final HashMap<String, byte[][]> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public IAVMPGenericInstance createAVMPInstance(String authCode, String bizName) {
        return authCode == null || !"safetoken".equals(bizName) ? null : this::invoke;
    }

    private synchronized Object invoke(String name, Class returnType, Object... args) {
        if (name.equals("SafeTokenComponentInit")) {
            return true;
        } else if (!CALLS.contains(name)) {
            throw new SecException(NO_SUCH_CALL);
        }
        String token = (String) args[0];
        byte[] errorBuffer = (byte[]) args[args.length - 1];
        try {
            if (token.isEmpty()) {
                throw new SecException(EMPTY_TOKEN);
            } else if (name.equals("SafeTokensIsTokenExist")) {
                return tokens.containsKey(token);
            } else if (name.equals("SafeTokenRemoveToken")) {
                return tokens.remove(token) != null;
            }
            byte[] data = Arrays.copyOf((byte[]) args[1], (Integer) args[2]);
            if (name.equals("SafeTokenSaveToken")) {
                if (data.length == 0) {
                    throw new SecException(EMPTY_VALUE);
                }
                tokens.put(token, new byte[][]{data, (byte[]) args[3]});
                return true;
            }
            byte[][] stored = tokens.get(token);
            if (stored == null) {
                throw new SecException(UNKNOWN_TOKEN);
            }
            return crypt(name, stored[0], data);
        } catch (SecException e) {
            ByteBuffer.wrap(errorBuffer).order(ByteOrder.LITTLE_ENDIAN).putInt(e.getErrorCode());
            if (returnType == Boolean.class) {
                return false;
            }
            throw e;
        }
    }

    private byte[] crypt(String name, byte[] value, byte[] data) {
        try {
            if (name.equals("SafeTokenSignWithToken")) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(value, "HmacSHA256"));
                return mac.doFinal(data);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(value), "AES");
            if (name.equals("SafeTokenEncryptWithToken")) {
                byte[] iv = new byte[IV_LENGTH];
                random.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] out = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(data.length));
                cipher.doFinal(data, 0, data.length, out, IV_LENGTH);
                return out;
            } else if (data.length < IV_LENGTH) {
                throw new SecException(BAD_DATA);
            }
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new SecException(BAD_DATA);
        }
    }
}
