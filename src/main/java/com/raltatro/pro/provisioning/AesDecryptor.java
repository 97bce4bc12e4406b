/*
 * Decrypts Base64 text with AES in CBC mode, using a key and IV derived from two fixed strings.
 * The public static decrypt builds a fresh instance, Base64-decodes the input, runs the cipher and
 * turns the plaintext bytes into UTF-8 text. Each private step wraps its exceptions in a
 * RuntimeException carrying only the message. Decrypt catches all of them, prints the stack trace
 * and returns null.
 */
package com.raltatro.pro.provisioning;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {
    /**
     * An all-zero 16-byte IV, used only when the constructor gets a null IV string; decrypt always
     * passes ivSeed, so that call never reaches it.
     */
    private static final IvParameterSpec zeroIv = new IvParameterSpec(new byte[16]);
    private static String ivSeed = "7895871230321456";
    private static String secretKey = "YOUR_SECRET_KEY";
    private Cipher cipher;
    private Key key;
    private IvParameterSpec iv;

    // Key and IV are the MD5 digests of the given strings
    private AesDecryptor(String keyString, String ivString) {
        // A 16-byte MD5 digest gives an AES-128 key and exactly fills the 16-byte CBC IV.
        this.key = new SecretKeySpec(AesDecryptor.hashString("MD5", keyString), "AES");
        if (ivString != null) {
            this.iv = new IvParameterSpec(AesDecryptor.hashString("MD5", ivString));
        } else {
            this.iv = zeroIv;
        }

        try {
            // With PKCS5 padding, doFinal strips the padding and throws on input whose length is
            // not a multiple of 16 bytes or whose padding is wrong.
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] hashString(String algo, String data) {
        try {
            // Both branches encode as UTF-8; the Charset lookup by name covers devices below API
            // 19, where StandardCharsets is not available.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? AesDecryptor.hashBytes(algo, data.getBytes(StandardCharsets.UTF_8)) : AesDecryptor.hashBytes(algo, data.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] hashBytes(String algo, byte[] dataBytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algo);
            messageDigest.update(dataBytes);
            return messageDigest.digest();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private String decryptBase64(String data) {
        try {
            return this.decryptBytes(Base64.decode(data, Base64.DEFAULT));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private String decryptBytes(byte[] dataBytes) {
        try {
            // Init runs on every call, resetting the cipher so each input is decrypted from the
            // start of its own CBC chain with the same key and IV.
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
            byte[] outputBytes = this.cipher.doFinal(dataBytes);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new String(outputBytes, StandardCharsets.UTF_8) : new String(outputBytes, Charset.forName("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing on malformed Base64, a wrong key or bad padding, so callers
     * must check the result for null.
     */
    public static String decrypt(String data) {
        String decrypted;
        try {
            // A new instance per call recomputes both MD5 digests and gets its own Cipher, so no
            // cipher state is shared between calls.
            AesDecryptor aesDecryptor = new AesDecryptor(secretKey, ivSeed);
            decrypted = aesDecryptor.decryptBase64(data);
        } catch (Exception e) {
            decrypted=null;
            e.printStackTrace();
        }
        return decrypted;
    }


}
