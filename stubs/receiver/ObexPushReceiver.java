/*
 * Stand-in for the phone that receives a Bluetooth send: a device of its own on BlueCove's emulated
 * radio, discoverable, serving OBEX Object Push (UUID 0x1105) over RFCOMM. It answers CONNECT, PUT
 * and DISCONNECT as the program's OBEX code expects and writes each file it is sent, under the name
 * it is sent with, into the folder named on its command line.
 */
package receiver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class ObexPushReceiver implements Runnable {
    /** The largest packet this side takes, told to the sender in the CONNECT reply. */
    public static final int MAX_PACKET = 4096;

    private final File folder;
    private final StreamConnectionNotifier notifier;

    public ObexPushReceiver(File folder) throws IOException {
        this.folder = folder;
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1105) + ";name=OBEX Object Push");
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        folder.mkdirs();
        ObexPushReceiver receiver = new ObexPushReceiver(folder);
        System.out.println("Receiving into " + folder.getAbsolutePath());
        receiver.run();
    }

    public void run() {
        while (true) {
            StreamConnection connection;
            try {
                connection = notifier.acceptAndOpen();
            } catch (IOException ex) {
                return;
            }
            try {
                serve(new DataInputStream(connection.openInputStream()), connection.openOutputStream());
            } catch (IOException ex) {
                System.out.println("Receiving stopped: " + ex);
            } finally {
                try {
                    connection.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        String name = null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            int opcode = in.read();
            if (opcode == -1) {
                return;
            }
            byte[] packet = new byte[in.readUnsignedShort() - 3];
            in.readFully(packet);
            switch (opcode) {
                case 0x80:
                    reply(out, 0xA0, new byte[]{0x10, 0, (byte) (MAX_PACKET >> 8), (byte) MAX_PACKET});
                    break;
                case 0x02:
                case 0x82:
                    int i = 0;
                    while (i < packet.length) {
                        int id = packet[i] & 0xff;
                        int length = id >= 0xC0 ? 5 : id >= 0x80 ? 2 : (packet[i + 1] & 0xff) << 8 | packet[i + 2] & 0xff;
                        if (id == 0x01) {
                            name = decodeName(packet, i + 3, length - 3);
                        } else if (id == 0x48 || id == 0x49) {
                            body.write(packet, i + 3, length - 3);
                        }
                        i += length;
                    }
                    if (opcode == 0x82) {
                        FileOutputStream file = new FileOutputStream(new File(folder, name));
                        body.writeTo(file);
                        file.close();
                        System.out.println("Received " + name + ", " + body.size() + " bytes");
                        body.reset();
                        reply(out, 0xA0, new byte[0]);
                    } else {
                        reply(out, 0x90, new byte[0]);
                    }
                    break;
                case 0x81:
                    reply(out, 0xA0, new byte[0]);
                    return;
                default:
                    reply(out, 0xD1, new byte[0]);
            }
        }
    }

    /** The program sends each UTF-8 byte of the name as a two-byte unit, ending in a zero unit. */
    private static String decodeName(byte[] packet, int offset, int length) throws IOException {
        byte[] utf8 = new byte[length / 2 - 1];
        for (int j = 0; j < utf8.length; j++) {
            utf8[j] = packet[offset + 2 * j + 1];
        }
        return new String(utf8, "UTF-8");
    }

    private static void reply(OutputStream out, int code, byte[] data) throws IOException {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) code;
        frame[1] = (byte) (frame.length >> 8);
        frame[2] = (byte) frame.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        out.write(frame);
        out.flush();
    }
}
