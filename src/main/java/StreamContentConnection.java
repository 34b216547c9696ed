import javax.microedition.io.ContentConnection;

/**
 * Adds nothing to ContentConnection; it only gives a separate type.
 */
public abstract interface StreamContentConnection
  extends ContentConnection
{}
