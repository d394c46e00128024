/*
 * Obtains one AES cipher in CBC mode with PKCS5 padding when constructed and keeps it for the
 * object's whole life.
 */
package com.ixlefen.videochat;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CryptLib {
    private final Cipher cipher;

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
}
