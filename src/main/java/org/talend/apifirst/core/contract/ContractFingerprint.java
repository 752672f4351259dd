/*
 * Captures a contract's content as its byte count plus a SHA-256 digest over the exact bytes,
 * rendered as "sha256:" followed by 64 lowercase hex digits. Null content is treated as empty, so
 * it yields size 0 and the digest of zero bytes.
 */
package org.talend.apifirst.core.contract;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Lightweight fingerprint of a contract file's content (size + SHA-256).
 */
public final class ContractFingerprint {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final String digest;
    private final long size;

    private ContractFingerprint(String digest, long size) {
        this.digest = Objects.requireNonNull(digest, "digest");
        this.size = size;
    }

    /** Fingerprint raw contract bytes. Uses SHA-256 over the exact content. */
    public static ContractFingerprint sha256(byte[] content) {
        // A null input becomes an empty array, so null and empty content give identical
        // fingerprints.
        byte[] bytes = content != null ? content : new byte[0];
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return new ContractFingerprint("sha256:" + toHex(md.digest(bytes)), bytes.length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 digest is not available", e);
        }
    }

    public String getDigest() {
        return digest;
    }

    public long getSize() {
        return size;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The unsigned shift and masks pick the high and low nibble of each byte regardless of
            // sign; byte 0xA5 yields index 10 then 5, giving "a5".
            sb.append(HEX[(b >>> 4) & 0x0F]);
            sb.append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
