package com.sellelia.tipon.old.utils;

import com.ldpenal.rsa.CryptoHelper;
import com.ldpenal.rsa.KeyConstructor;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.Profile;

import javax.crypto.Cipher;

/**
 * Decrypts a received message text with the user's own RSA private key. Friends encrypt with
 * this user's public key (RSA with PKCS#1 padding, Base64 text). The private key is stored in the
 * profile as the server sends it: Base64 PKCS#8, obfuscated like the public keys (SimplexOne).
 */
public class CryptoWrapper {

    public static String getString(SQLite sqLite, String encrypted) {
        return getString(sqLite.getProfile(), encrypted);
    }

    /**
     * The plain text, or the text unchanged when it cannot be decrypted with the stored key.
     */
    public static String getString(Profile profile, String encrypted) {
        try {
            CryptoHelper helper = new CryptoHelper(Cipher.getInstance("RSA/ECB/PKCS1Padding"), null,
                    new KeyConstructor().generateRsaPrivateKeyFromString(new SimplexOne().decrypt(profile.getPrivateKey())));
            helper.setOperationMode(Cipher.DECRYPT_MODE);
            return helper.decryptString(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return encrypted;
        }
    }
}
