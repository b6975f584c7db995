/*
 * Keeps secret property values encrypted with AES-GCM under keys derived from one AES-256 master
 * key. Each value's key comes from diversifyMasterKey, hashing the PID and property key and
 * encrypting the folded hash with the master key, so a value encrypted for one PID and key fails
 * GCM authentication when decrypted for another. encrypt writes "{AES-GCM,<Base64 IV>}<Base64
 * ciphertext with tag>" into the properties; decrypt parses that form back.
 */
package org.evdevia.svc.runner;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretsStore {

    private final byte[] masterKey;

    private final String kvc;

    private final Properties properties;

    private static final int GCM_IV_LENGTH = 12;

    private static final int GCM_TAG_LENGTH = 16;

    private static final String AES_GCM_ALGO = "AES-GCM";

    private static final SecureRandom secureRandom = new SecureRandom();

    private static String calcKVC(final byte[] mk) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            final SecretKeySpec cryptor = new SecretKeySpec(mk, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, cryptor);
            // Encrypts a single zero block and keeps its first 3 bytes as 6 uppercase hex
            // characters, a check value that identifies the master key without revealing it.
            final byte[] enc = cipher.doFinal(new byte[16]);
            return HexFormat.of().withUpperCase().formatHex(enc, 0, 3);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Secrets store is unable to calculate KVC of 32 byte AES-256 master key.", e);
        }
    }

    /**
     * @param properties must not be null
     * @param masterKey  Base64 encoded 32 byte AES-256 master key
     */
    public SecretsStore(final Properties properties, final String masterKey) {
        super();

        final Base64.Decoder dec = Base64.getDecoder();
        // Base64.Decoder throws IllegalArgumentException on malformed input; 32 bytes need 44
        // Base64 characters.
        final byte[] mk = dec.decode(masterKey);
        if (mk.length != 32) {
            throw new IllegalArgumentException("Secrets store must be initialized with a 32 byte AES-256 master key.");
        }
        this.properties = properties;
        this.masterKey = mk;
        this.kvc = calcKVC(mk);
    }

    public Properties getProperties() {
        return properties;
    }

    public String getKvc() {
        return kvc;
    }

    /**
     * The newline byte after each part keeps the boundary visible: PID "ab" with key "c" and PID
     * "a" with key "bc" hash differently. The result is always 16 bytes, so the derived cipher is
     * AES-128.
     */
    public byte[] diversifyMasterKey(final String pid, final String key) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(pid.getBytes("UTF-8"));
        md.update((byte) 10);
        md.update(key.getBytes("UTF-8"));
        md.update((byte) 10);
        final byte[] diversifier = md.digest();
        // Folds the 32-byte digest to one AES block: byte i becomes d[i] XOR d[i+16] for i from 0
        // to 15, and only those 16 bytes are encrypted.
        for (int i = 0; i < 16; ++i) {
            diversifier[i] ^= diversifier[i + 16];
        }
        final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        final SecretKeySpec mk = new SecretKeySpec(masterKey, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, mk);
        return cipher.doFinal(diversifier, 0, 16);
    }

    public void encrypt(final String pid, final String key, final String value) throws Exception {
        final byte[] diversified = diversifyMasterKey(pid, key);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        final SecretKeySpec cryptor = new SecretKeySpec(diversified, "AES");
        final byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh random 12-byte IV per call, stored with the value, so the same plaintext
        // encrypts differently each time.
        secureRandom.nextBytes(iv);
        final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
        cipher.init(Cipher.ENCRYPT_MODE, cryptor, gcmParameterSpec);
        final byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        final Base64.Encoder b64Enc = Base64.getEncoder();
        final String encryptedValue = "{" + AES_GCM_ALGO + "," + b64Enc.encodeToString(iv) + "}"
                + b64Enc.encodeToString(encrypted);
        properties.setProperty(key, encryptedValue);
    }

    public String decrypt(final String pid, final String key) throws Exception {
        final String encryptedValue = properties.getProperty(key);
        if (encryptedValue == null) {
            return null;
        }
        if (!encryptedValue.startsWith("{")) {
            throw new IllegalArgumentException("Encrypted value does not contain an encryption tag.");
        }
        final int endOfTags = encryptedValue.indexOf('}', 1);
        if (endOfTags < 0) {
            throw new IllegalArgumentException("Encrypted value does not contain the end of an encryption tag.");
        }
        // split drops trailing empty strings, so "{AES-GCM}" yields one tag and fails the count
        // check after the algorithm check passes.
        final String[] tags = encryptedValue.substring(1, endOfTags).split(",");
        final String algo = tags[0];
        if (!AES_GCM_ALGO.equals(algo)) {
            throw new IllegalArgumentException(
                    "Encrypted value contains encryption tag with unknown algorithm [" + algo + "].");
        }
        if (tags.length != 2) {
            throw new IllegalArgumentException("Encrypted value contains encryption tag for algorithm [" + algo
                    + "] with wrong number of arguments.");
        }

        final Base64.Decoder b64Dec = Base64.getDecoder();
        final byte[] iv = b64Dec.decode(tags[1]);
        final byte[] encrypted = b64Dec.decode(encryptedValue.substring(endOfTags + 1));

        final byte[] diversified = diversifyMasterKey(pid, key);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        final SecretKeySpec cryptor = new SecretKeySpec(diversified, "AES");
        final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
        cipher.init(Cipher.DECRYPT_MODE, cryptor, gcmParameterSpec);
        // GCM checks the 16-byte tag here; a wrong PID, key, IV or altered ciphertext throws
        // AEADBadTagException instead of returning text.
        final byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, "UTF-8");
    }

}
