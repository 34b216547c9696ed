/*
 * Checks that a build whose JAD names a different MIDlet-Vendor shows the integrity alert, stays
 * running while that alert is up, then ends within ten seconds without building the root list.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WrongVendorTest {
    @Test
    public void otherVendorIsRefusedAndTheMidletEnds() throws Exception {
        String jad = new String(Files.readAllBytes(new File("target/file-explorer.jad").toPath()), "UTF-8");
        File other = File.createTempFile("other", ".jad");
        Files.write(other.toPath(), jad.replace("MIDlet-Vendor: Example Soft", "MIDlet-Vendor: Boshqa").getBytes("UTF-8"));
        Main main = Phone.start(other.getPath());
        assertEquals("Dastur tarkibi buzilgan!!!", Phone.alert().getString());
        assertFalse(Phone.ended());
        // Polls every 50 ms with a ten-second cap, so a MIDlet that never ends fails the assertion
        // below instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (!Phone.ended() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(Phone.ended());
        assertNull(main.rootList);
    }
}
