/*
 * Sends files over an emulated Bluetooth radio to a receiver running in a separate JVM, and checks
 * that their bytes arrive in its inbox. The setup starts the emulator's server, copies the radio
 * settings into this JVM's properties, launches the receiver with the same settings and waits for
 * its ready line, then starts the phone. send drives the phone's screens up to picking the one
 * device found. arrived polls the inbox file until it is as long as the data, then compares the
 * bytes.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BluetoothTest {
    static File inbox;

    static Process receiver;

    /**
     * The emulated radio's server runs here on a loopback port; the receiving phone is a process of
     * its own on it, as the README's start runs it.
     */
    @BeforeClass
    public static void startRadioReceiverAndPhone() throws Exception {
        // Binding port 0 gets a free port from the system; the socket is closed at once so the
        // emulator's server can take that port.
        ServerSocket free = new ServerSocket(0);
        final String port = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Thread server = new Thread() {
            public void run() {
                try {
                    EmuServer.main(new String[]{"--port", port});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // As a daemon, the server thread does not keep the test JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        inbox = Files.createTempDirectory("inbox").toFile();
        String[] radio = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=127.0.0.1",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "-Dbluecove.inquiry.duration=2"};
        for (int i = 0; i < radio.length; i++) {
            // substring(2) drops "-D" and split gives name and value, so this JVM, where the phone
            // runs, uses the same emulator as the receiver.
            String[] setting = radio[i].substring(2).split("=");
            System.setProperty(setting[0], setting[1]);
        }
        // Polls the server's port every 100 ms and fails after about 100 tries, roughly ten
        // seconds.
        for (int tries = 0; ; tries++) {
            try {
                new Socket("127.0.0.1", Integer.parseInt(port)).close();
                break;
            } catch (IOException notYet) {
                assertTrue("the radio's server did not start", tries < 100);
                Thread.sleep(100);
            }
        }
        // Only the first three settings go to the receiver; the inquiry duration is set in this
        // JVM alone.
        receiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                radio[0], radio[1], radio[2], "receiver.ObexPushReceiver", inbox.getPath()).redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
        String line;
        // The receiver counts as ready at its "Receiving into" line; if its output ends first,
        // line is null and the next assertion fails.
        while ((line = output.readLine()) != null && !line.startsWith("Receiving into")) {
            System.out.println(line);
        }
        assertTrue("the receiver stopped", line != null);
        // Keeps reading the rest of the receiver's merged output, so the pipe is drained for as
        // long as the receiver runs.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = output.readLine()) != null; ) {
                        System.out.println(line);
                    }
                } catch (IOException ex) {
                }
            }
        }.start();
        Phone.start();
    }

    @AfterClass
    public static void stopReceiver() {
        // destroy ends the receiver JVM; the emulator's server thread is a daemon and ends with
        // this JVM.
        receiver.destroy();
    }

    static void send(String name) throws Exception {
        FileJobsTest.choose(Phone.open("bt"), name);
        Phone.press("Jo'natish");
        Phone.await("Jo'natish... ");
        Phone.select("Bluetooth");
        List devices = (List) Phone.await("Blutooth qurilmasi");
        // Only the receiver is on the emulated radio, so the inquiry must list exactly one device.
        assertEquals(1, devices.size());
        Phone.select(devices.getString(0));
    }

    static void arrived(String name, byte[] data) throws Exception {
        File file = new File(inbox, name);
        long end = System.currentTimeMillis() + 15000;
        // File.length is 0 while the file is missing, so this waits up to 15 s for the whole file;
        // the extra 100 ms lets the last write settle before the bytes are compared.
        while (file.length() < data.length && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void filesArriveWholeAtTheReceivingDevice() throws Exception {
        // 60 KB plus 7 bytes, so the data does not end on a whole kilobyte.
        byte[] big = FileJobsTest.bytes(60 * 1024 + 7);
        byte[] small = FileJobsTest.bytes(500);
        Phone.write("bt/big.bin", big);
        Phone.write("bt/small.txt", small);
        send("big.bin");
        arrived("big.bin", big);
        assertEquals("Obyekt jo'natildi!", Phone.alert().getString());
        // progressGauge is private, so reflection reads it from the sender to check that the
        // progress reached its maximum.
        java.lang.reflect.Field gauge = BluetoothFileSender.class.getDeclaredField("progressGauge");
        gauge.setAccessible(true);
        javax.microedition.lcdui.Gauge progress = (javax.microedition.lcdui.Gauge) gauge.get(Main.main.fileActions.sender);
        assertEquals(progress.getMaxValue(), progress.getValue());
        Phone.dismiss();
        // Once the alert is dismissed the folder list comes back, and a second send checks that
        // the sender works again.
        Phone.await("/c/bt/");
        send("small.txt");
        arrived("small.txt", small);
    }

    @Test
    public void sendUnderATypedNameAndRefuseAFolder() throws Exception {
        byte[] data = FileJobsTest.bytes(2000);
        Phone.write("bt2/a.txt", data);
        FileJobsTest.choose(Phone.open("bt2"), "a.txt");
        Phone.press("Jo'natish");
        Phone.await("Jo'natish... ");
        Phone.select("Bluetooth");
        Phone.await("Blutooth qurilmasi");
        Phone.press("Nomlab jo'natish");
        Phone.type("yangi.txt");
        Phone.press("Jo'natish");
        arrived("yangi.txt", data);

        // Sending with the folder row chosen is refused with an alert, since only files can be
        // sent.
        FileJobsTest.choose(Phone.open(""), "bt2/");
        Phone.press("Jo'natish");
        assertEquals("Faqat fayllarni jo'natish mumkin!!!", Phone.alert().getString());
    }
}
