/*
 * Opens the URL through Connector, casts it to a StreamConnection (a ClassCastException otherwise)
 * and returns it wrapped in a PacketConnection.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectionFactory {
	public static Connection open(final String connectionUrl) throws IOException {
		StreamConnection firstConnection = (StreamConnection) Connector.open(connectionUrl);
		
		// Оборачиваем соединение в PacketConnection
		return new PacketConnection(firstConnection);
	}
}
