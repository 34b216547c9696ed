/*
 * Checks that pressing "Chiqish" on a folder list ends the MIDlet, which was running before the
 * press.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void chiqishEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.open("");
        assertFalse(Phone.ended());
        Phone.press("Chiqish");
        assertTrue(Phone.ended());
    }
}
