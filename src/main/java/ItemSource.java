/**
 * Source of the user id and password that OBEX authentication answers with.
 */
public interface ItemSource {
    BytePair getPair();

    byte[] getPassword();
}
