/*
 * Hashes chars with MD5, feeding only each char's low eight bits. update may be called several
 * times, then finish stores the hash that getDigest returns.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 over chars taken one byte each, as OBEX authentication hashes "nonce:password".
 */
public final class Digest {
    private MessageDigest md5;
    private byte[] digest;

    public Digest() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public final void update(char[] chars, int length) {
        for (int i = 0; i < length; i++) {
            // The cast keeps only the low byte, so two chars that differ only above 0xFF hash the
            // same.
            md5.update((byte) chars[i]);
        }
    }

    public final void finish() {
        // digest() also resets md5, so later updates start a new hash.
        digest = md5.digest();
    }

    public final byte[] getDigest() {
        return digest;
    }
}
