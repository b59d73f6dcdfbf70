/*
 * An unchecked exception thrown for invalid request input and used to wrap checked encoding or
 * cryptographic failures.
 */
package com.huawei.appgallery.connect.common.signer;

public class SignerException extends RuntimeException {
    private static final long serialVersionUID = -8369860601902648875L;

    public SignerException(String message) {
        super(message);
    }

    public SignerException(Throwable throwable) {
        super(throwable);
    }
}
