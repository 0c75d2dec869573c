package com.xtendersolutions.webxtender.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/* Stand-in (see README) for the vendor's URL crypto: AES-GCM under a key derived (SHA-256) from the
   key password; the random IV and the cipher text go out as URL-safe Base64. */
public class WxCrypto5 {

    private static final SecureRandom random = new SecureRandom();

    /* Encrypts the ticket, user name and password, one per line. */
    public String GenUrlCryptString50(String ticket, String userName, String password, String keyPassword) throws CryptoException {
        return GenUrlCryptString(ticket + "\n" + userName + "\n" + password, keyPassword);
    }

    public String GenUrlCryptString(String text, String keyPassword) throws CryptoException {
        if (keyPassword == null || keyPassword.isEmpty()) {
            throw new CryptoException("No key password");
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(keyPassword.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Encryption failed", e);
        }
    }
}
