/*
 * encrypt decodes the Base64 key, builds a public key from it, encrypts the UTF-8 bytes of the
 * text and returns the result as one Base64 line. A fresh Cipher is made on each call, so calls
 * share no state.
 */
package com.prinevia.sdk;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts what the SDK sends secretly (passwords, card data) with the public key that the server
 * hands out: RSA with PKCS#1 padding, the key X.509 and the ciphertext Base64.
 */
public class CryptoUtils {

    public static String encrypt(String plain, String key) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 padding limits the input to the key length in bytes minus 11, e.g. 245 bytes for
        // a 2048-bit key. Longer text makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
