/**
 * The user id and password of an OBEX authentication answer; nothing here sets them, so both
 * start null.
 */
public final class BytePair {
    public byte[] userId;
    public byte[] password;
}
