/*
 * Stand-in for the phone's media engine, in place of MicroEmulator's Manager: createPlayer opens
 * the locator through Connector (file:// goes to the emulator's FileConnection) and hands back a
 * FilePlayer, which keeps time by the clock and decodes and draws nothing.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public final class Manager {
    private static final String[] VIDEO = {".3gp", ".3g2", ".avi", ".mpeg", ".mpg4", ".mp4", ".mpg", ".wmv", ".mov"};

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        String lower = locator.toLowerCase();
        boolean video = false;
        for (int i = 0; i < VIDEO.length; i++) {
            if (lower.endsWith(VIDEO[i])) {
                video = true;
            }
        }
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            InputStream in = connection.openInputStream();
            try {
                return new FilePlayer(FilePlayer.readDuration(lower, in), video);
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
    }
}
