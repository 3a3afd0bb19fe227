/*
 * Encrypts small byte arrays under an RSA public key built from a modulus and exponent, using
 * PKCS#1 v1.5 padding, and returns Base64 text. The Cipher and key are created on the first call
 * and reused, with the cipher re-initialised on each call.
 */
package com.telbetor.skitrace.server;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {

    private Cipher cipher;
    private BigInteger modulus;
    private BigInteger exponent;
    private PublicKey publicKey;

    public RsaEncryptor(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    /**
     * Only the first call builds the key; later calls re-init the one stored Cipher, so all
     * callers of this instance share its state.
     */
    private Cipher getCipher(boolean encrypt) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        if (this.cipher == null) {
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            RSAPublicKeySpec pub = new RSAPublicKeySpec(this.modulus, this.exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            this.publicKey = fact.generatePublic(pub);
        }
        cipher.init((encrypt) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, this.publicKey);

        return this.cipher;
    }

    public String encrypt(byte[] keyMaterial) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = getCipher(true);
        // The input is Base64-encoded before encryption, which lengthens it: 48 bytes become 64
        // characters plus the trailing newline that DEFAULT adds, 65 bytes. That must fit within
        // the modulus size less the 11 padding bytes.
        byte[] encodedBytes = Base64.encode(keyMaterial, Base64.DEFAULT);
        byte[] cipherBytes = c.doFinal(encodedBytes);

        // DEFAULT also inserts line breaks every 76 characters and a final newline into the
        // returned text.
        return new String(Base64.encode(cipherBytes, Base64.DEFAULT));
    }
}
