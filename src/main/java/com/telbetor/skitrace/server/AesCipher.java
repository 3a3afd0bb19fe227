/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries ciphertext as
 * hex text. The key and IV are fixed for the object's lifetime. generate draws a fresh 256-bit key
 * and a 16-byte IV from one random source. encrypt can deflate the input before encrypting, and
 * decrypt can inflate after decrypting, so both sides must make the same compression choice.
 * getKeyMaterial exports the key bytes followed by the IV bytes so the pair can be sent elsewhere,
 * as BaseRequest does.
 */
package com.telbetor.skitrace.server;

import com.telbetor.skitrace.AppUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AesCipher {
    /**
     * Set once in the constructor and shared by every encrypt and decrypt call; getCipher builds a
     * new Cipher each time, so no cipher state carries over between calls.
     */
    private SecretKey key;
    private byte[] iv;

    public AesCipher(SecretKey key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public static AesCipher generate() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // The same random source seeds the key here and then fills the IV below.
        keyGen.init(256, secureRandom);
        SecretKey key = keyGen.generateKey();

        byte[] iv = new byte[16];
        secureRandom.nextBytes(iv);

        return new AesCipher(key, iv);
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so the output is twice the input length;
     * for example byte -1 masks to 255 and gives "ff", and 10 gives "a", padded to "0a".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int val = bytes[i];
            val = val & 0xff;  // remove higher bits, sign
            if (val < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(val));
        }
        return sb.toString();
    }

    private Cipher getCipher(boolean encrypt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher result;

        result = Cipher.getInstance("AES/CBC/PKCS5Padding");
        result.init((encrypt) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(this.iv));

        return result;
    }

    /**
     * Reverses toHex by reading pairs of digits; an odd trailing digit is dropped by the integer
     * division, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] fromHex(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public String encrypt(String data, boolean useCompression) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = getCipher(true);
        // Uncompressed text uses the platform default charset, as does new String in decrypt, so
        // both ends must share that default.
        byte[] cipherBytes = c.doFinal((useCompression) ? AppUtils.deflateCompress(data) : data.getBytes());
        return toHex(cipherBytes);
    }

    public String decrypt(String data, boolean inflate) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = getCipher(false);
        byte[] clearBytes = c.doFinal(fromHex(data));
        return (inflate) ? AppUtils.inflateToString(clearBytes) : new String(clearBytes);
    }

    public byte[] getKeyMaterial() {
        // The result length is the key length plus the IV length, for example 32 + 16 = 48 bytes
        // for a cipher from generate.
        byte[] keyBytes = this.key.getEncoded();
        byte[] combined = new byte[keyBytes.length + this.iv.length];

        System.arraycopy(keyBytes, 0, combined, 0, keyBytes.length);
        System.arraycopy(this.iv, 0, combined, keyBytes.length, this.iv.length);

        return combined;
    }
}
