/**
 * Holds two byte arrays; nothing here sets them, so both start null.
 */
public final class BytePair {
    public byte[] firstBytes;
    public byte[] secondBytes;
}
