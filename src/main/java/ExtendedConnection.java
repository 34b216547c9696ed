/*
 * Marker type: adds no members to the MIDP Connection interface it extends.
 */
import javax.microedition.io.Connection;

public interface ExtendedConnection extends Connection {
}
