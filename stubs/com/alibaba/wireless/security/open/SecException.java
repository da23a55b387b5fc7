// Stand-in for the host framework's exception: the plug-in throws it with no throws clause.
package com.alibaba.wireless.security.open;

public class SecException extends RuntimeException {

    private final int errorCode;

    public SecException(int errorCode) {
        super("SecException " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
