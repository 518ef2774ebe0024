// Stand-in for the com.ldpenal.rsa helper library: encrypts and decrypts strings with a given RSA Cipher.
package com.ldpenal.rsa;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Runs the caller's Cipher (for example "RSA/None/PKCS1Padding") in the operation mode set with
 * setOperationMode. Ciphertext travels as Base64 with line breaks (Base64.DEFAULT). Encrypting
 * uses the public key when there is one, decrypting the private key when there is one; each falls
 * back to the other key.
 */
public class CryptoHelper {

    private final Cipher cipher;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private int operationMode = Cipher.ENCRYPT_MODE;

    public CryptoHelper(Cipher cipher, PublicKey publicKey, PrivateKey privateKey) {
        this.cipher = cipher;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
    }

    /** UTF-8 bytes of text through the cipher, returned as Base64. */
    public String encryptString(String text) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        cipher.init(operationMode, publicKey != null ? publicKey : privateKey);
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }

    /** Base64 text through the cipher, returned as a UTF-8 string. */
    public String decryptString(String text) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        Key key = privateKey != null ? privateKey : publicKey;
        cipher.init(operationMode, key);
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
    }
}
