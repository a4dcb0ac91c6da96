package com.selrevex.spoon.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The payload encryption: the text is Base64 of a 16-byte IV followed by the AES/CBC/PKCS5Padding
 * cipher text; the AES key is the SHA-256 digest of the secret key's UTF-8 bytes.
 */
public class EncryptionUtils {
  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static final int IV_LENGTH = 16;

  public static String decrypt(String key, String text) throws Exception {
    byte[] data = Base64.decode(text, Base64.DEFAULT);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
    byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    return new String(plain, StandardCharsets.UTF_8);
  }

  private static SecretKeySpec secretKey(String key) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    return new SecretKeySpec(digest, "AES");
  }
}
