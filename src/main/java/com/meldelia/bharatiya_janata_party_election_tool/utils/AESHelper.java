package com.meldelia.bharatiya_janata_party_election_tool.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of draft and editable-export files (config.dat): AES/CBC/PKCS5Padding with a
 * 256-bit key = SHA-256 of the given key string (the session id), a random 16-byte IV written in
 * front of the cipher text, and the whole as one line of Base64.
 */
public class AESHelper {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String doEncryption(String plain, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV is drawn per call, so the same text and key give different output each time.
        // The IV travels with the data.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));

        // The layout is 16 IV bytes followed by the cipher text. For example, 20 plain bytes pad
        // to 32, which gives 48 bytes and 64 Base64 characters.
        byte[] ivAndEncrypted = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, ivAndEncrypted, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, ivAndEncrypted, IV_LENGTH, encrypted.length);
        // NO_WRAP keeps the output on one line.
        return Base64.encodeToString(ivAndEncrypted, Base64.NO_WRAP);
    }

    /**
     * The reverse of doEncryption with the same key string; surrounding whitespace of the file
     * text is ignored.
     */
    public static String doDecryption(String cipherText, String key) throws Exception {
        byte[] ivAndEncrypted = Base64.decode(cipherText.trim(), Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are the IV. Input that decodes to fewer than 16 bytes throws
        // before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key), new IvParameterSpec(ivAndEncrypted, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(ivAndEncrypted, IV_LENGTH, ivAndEncrypted.length - IV_LENGTH);
        return new String(decrypted, UTF_8);
    }

    private static SecretKeySpec getSecretKey(String key) throws Exception {
        // A key string of any length hashes to 32 bytes, so AES-256 is always used.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }
}
