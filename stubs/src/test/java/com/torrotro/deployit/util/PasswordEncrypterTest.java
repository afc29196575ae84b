// Tests of the platform stand-in's password cipher: a round trip with a key file created in target/.
package com.torrotro.deployit.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordEncrypterTest {

    @Test
    void encryptsWithAKeyFileAndDecryptsBack() throws IOException {
        Path keyFile = Paths.get("target", "test-xl.key");
        Files.deleteIfExists(keyFile);
        System.setProperty("xl.keyfile", keyFile.toString());
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();

        String encrypted = encrypter.encrypt("s3cret");
        assertTrue(Files.exists(keyFile));
        assertTrue(encrypted.startsWith("{aes:v0}"));
        assertNotEquals(encrypted, encrypter.encrypt("s3cret"));
        assertEquals("s3cret", encrypter.decrypt(encrypted));
        assertTrue(encrypter.isEncodedAndDecryptable(encrypted));
        assertFalse(encrypter.isEncodedAndDecryptable("{aes:v0}bm90IGEgY2lwaGVydGV4dA=="));
        assertEquals("plain", encrypter.ensureDecrypted("plain"));
        assertEquals("s3cret", encrypter.ensureDecrypted(encrypted));
    }
}
