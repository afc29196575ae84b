// Stand-in for the platform's password cipher: AES-GCM with a key kept in a local key file, values marked "{aes:v0}".
package com.torrotro.deployit.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordEncrypter {

    private static final String PREFIX = "{aes:v0}";
    private static final String KEY_FILE_PROPERTY = "xl.keyfile";
    private static final String DEFAULT_KEY_FILE = "conf/xl-release.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    private static final class Holder {
        static final PasswordEncrypter INSTANCE = new PasswordEncrypter(loadOrCreateKey());
    }

    public static PasswordEncrypter getInstance() {
        return Holder.INSTANCE;
    }

    private static SecretKey loadOrCreateKey() {
        Path keyFile = Paths.get(System.getProperty("user.dir"))
                .resolve(System.getProperty(KEY_FILE_PROPERTY, DEFAULT_KEY_FILE));
        try {
            if (!Files.exists(keyFile)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                Files.createDirectories(keyFile.getParent());
                Files.write(keyFile, Base64.getEncoder().encode(generator.generateKey().getEncoded()));
            }
            byte[] encoded = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim());
            return new SecretKeySpec(encoded, "AES");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read or create the key file " + keyFile, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public boolean isEncodedAndDecryptable(String value) {
        if (!isEncrypted(value)) {
            return false;
        }
        try {
            decrypt(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] message = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, message, IV_LENGTH, cipherText.length);
            return PREFIX + Base64.getEncoder().encodeToString(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // Any undecodable or tampered value surfaces as IllegalArgumentException.
    public String decrypt(String encrypted) {
        if (!isEncrypted(encrypted)) {
            throw new IllegalArgumentException("Value is not encrypted");
        }
        try {
            byte[] message = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, message, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Value cannot be decrypted", e);
        }
    }

    public String ensureDecrypted(String value) {
        return isEncrypted(value) ? decrypt(value) : value;
    }

    public static void main(String[] args) {
        System.out.println(getInstance().encrypt(args[0]));
    }
}
