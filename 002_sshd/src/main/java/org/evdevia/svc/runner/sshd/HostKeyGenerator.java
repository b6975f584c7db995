/*
 * Creates SSH host key pairs (ECDSA on a named curve, Ed25519 through the EdDSA provider, or RSA)
 * and stores each one as an OpenSSH-format private key in a new file. Each public generator checks
 * the requested size, takes a dated comment from makeComment, and builds the pair with a JCA
 * KeyPairGenerator. It then hands the pair to writePrivateKey, which writes the file with a null
 * passphrase argument and narrows its permissions. The comment is returned so callers can log it
 * or match it against the written key.
 */
package org.evdevia.svc.runner.sshd;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.i2p.crypto.eddsa.spec.EdDSAGenParameterSpec;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HostKeyGenerator {

    private static final Logger log = LoggerFactory.getLogger(HostKeyGenerator.class);

    /**
     * Builds the key comment from a fixed prefix plus the current date as eight digits (year,
     * month, day) in the default time zone, so keys made on the same day get identical comments.
     */
    protected static String makeComment() {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        return "gogo-ssh-" + df.format(new Date());
    }

    /**
     * CREATE_NEW makes the open fail if the file already exists, so an existing key is never
     * overwritten. Permissions are applied only after the stream has been closed.
     */
    protected static void writePrivateKey(KeyPair kp, String comment, Path file) throws Exception {
        OpenSSHKeyPairResourceWriter keyPairWriter = new OpenSSHKeyPairResourceWriter();
        try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            keyPairWriter.writePrivateKey(kp, comment, null, out);
        }
        // restrict access to the key file: read-only, no access for others
        PosixFileAttributeView posix = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        // POSIX systems get read for owner and group and nothing for others. Where only DOS
        // attributes exist, the read-only flag is the sole restriction. If neither view is
        // available, the file keeps its default permissions.
        if (posix != null) {
            posix.setPermissions(PosixFilePermissions.fromString("r--r-----"));
        } else {
            DosFileAttributeView dos = Files.getFileAttributeView(file, DosFileAttributeView.class);
            if (dos != null) {
                dos.setReadOnly(true);
            }
        }
    }

    public static String generateECDSAHostKey(Path file, int keySize) throws Exception {
        String comment = makeComment();
        String algorithm;
        // The size selects a named curve: 256, 384 and 521 map to secp256r1, secp384r1 and
        // secp521r1. Note that the largest is 521, not 512.
        switch (keySize) {
        case 256:
            algorithm = "secp256r1";
            break;
        case 384:
            algorithm = "secp384r1";
            break;
        case 521:
            algorithm = "secp521r1";
            break;
        default:
            throw new IllegalArgumentException(
                    "EC key size [" + keySize + "] is not in the set {256, 384, 521}.");
        }

        log.info("Generating [{}] ECDSA host key with comment [{}]...", algorithm, comment);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec(algorithm));
        KeyPair kp = kpg.generateKeyPair();

        log.info("Writing ECDSA host key with comment [{}] to [{}].", comment, file);
        writePrivateKey(kp, comment, file);
        return comment;
    }

    public static String generateEdDSAHostKey(Path file, int keySize) throws Exception {
        String comment = makeComment();
        // Ed25519 has a fixed size, so 256 is the only accepted value.
        switch (keySize) {
        case 256:
            break;
        default:
            throw new IllegalArgumentException(
                    "EdEC key size [" + keySize + "] is not 256.");
        }

        String algorithm = "Ed25519";

        log.info("Generating [{}] EdDSA host key with comment [{}]...", algorithm, comment);
        // The second argument names the JCA provider. If no provider called EdDSA is registered,
        // getInstance throws NoSuchProviderException.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EdDSA", "EdDSA");
        kpg.initialize(new EdDSAGenParameterSpec(algorithm));
        KeyPair kp = kpg.generateKeyPair();

        log.info("Writing EdDSA host key with comment [{}] to [{}].", comment, file);
        writePrivateKey(kp, comment, file);
        return comment;
    }

    public static String generateRSAHostKey(Path file, int keySize) throws Exception {
        // Both bounds are inclusive: 2048 and 8192 pass, while 1024 or 16384 throw before any
        // comment or key is made.
        if (keySize < 2048 || keySize > 8192) {
            throw new IllegalArgumentException("RSA key size [" + keySize + "] is not in the range [2048, 8192].");
        }
        String comment = makeComment();
        log.info("Generating RSA-{} host key with comment [{}]...", keySize, comment);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(keySize);
        KeyPair kp = kpg.generateKeyPair();

        log.info("Writing RSA host key with comment [{}] to [{}].", comment, file);
        writePrivateKey(kp, comment, file);
        return comment;
    }

}
