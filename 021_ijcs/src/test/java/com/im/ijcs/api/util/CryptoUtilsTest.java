/*
 * Unit tests for round trips through AES encryption, for plain text being rejected by the DES
 * decoder, and for decryptProperties leaving unencrypted values alone.
 */
package com.im.ijcs.api.util;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class CryptoUtilsTest {

    @Test
    public void encryptedTextDecryptsToTheOriginal() throws Exception {
        String text = "<security>ünïcode</security>";
        String encrypted = CryptoUtils.encrypt(text);
        assertTrue(CryptoUtils.isAES(encrypted));
        assertFalse(CryptoUtils.hasObsoletePrefix(encrypted));
        // A second encryption of the same text differs because each call draws a new random IV.
        assertNotEquals(encrypted, CryptoUtils.encrypt(text));
        assertEquals(text, CryptoUtils.decrypt(encrypted));
    }

    @Test(expected = CryptoUtils.CryptoException.class)
    public void plainTextIsNoDesText() throws Exception {
        // Plain XML is not valid Base64, so decoding throws and the call reports a
        // CryptoException.
        CryptoUtils.decryptDES("<security/>");
    }

    @Test
    public void decryptPropertiesDecryptsOnlyEncryptedValues() throws Exception {
        Properties props = new Properties();
        props.setProperty("database.password", CryptoUtils.encrypt("secret"));
        // Has neither the AES nor the DES prefix, so it must come back unchanged.
        props.setProperty("database.url", "jdbc:derby:memory:x");
        CryptoUtils.decryptProperties(props);
        assertEquals("secret", props.getProperty("database.password"));
        assertEquals("jdbc:derby:memory:x", props.getProperty("database.url"));
    }
}
