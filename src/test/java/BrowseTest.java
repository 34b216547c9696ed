/*
 * Walks the phone's file browser over a small tree written before the tests: a folder holding one
 * text file and an empty image file. It checks the root list's first and last rows, moving down,
 * up and back, going to a typed path and refreshing. It also checks that copy and cut are refused
 * with no file chosen, that paste is refused with nothing copied, and that the help form opens.
 */
import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowseTest {
    static Main main;

    @BeforeClass
    public static void startPhone() throws Exception {
        main = Phone.start();
        Phone.write("docs/notes/a.txt", "salom".getBytes());
        // An empty file is enough, since only its row in the listing is checked.
        Phone.write("docs/b.png", new byte[0]);
    }

    @Test
    public void startShowsRootsThenPanelAndAbout() throws Exception {
        List roots = Phone.roots();
        assertEquals("c/", roots.getString(0));
        assertEquals("Boshqaruv paneli", roots.getString(roots.size() - 2));
        assertEquals("Dastur haqida", roots.getString(roots.size() - 1));
    }

    @Test
    public void browseDownUpBackAndByPath() throws Exception {
        List list = Phone.open("docs");
        // Row 0 of every folder list is "..." for the parent, and folder rows end with a slash.
        assertEquals("...", list.getString(0));
        assertEquals("notes/", list.getString(1));
        assertEquals("b.png", list.getString(2));
        Phone.select("notes/");
        list = (List) Phone.await("/c/docs/notes/");
        assertEquals("a.txt", list.getString(1));
        Phone.select("...");
        Phone.await("/c/docs/");
        Phone.press("Orqaga");
        Phone.await("/c/");
        Phone.press("Yo'l");
        Phone.type("/c/docs/notes/");
        Phone.press("Borish");
        list = (List) Phone.await("/c/docs/notes/");
        assertEquals("a.txt", list.getString(1));
        Phone.press("Yangilash");
        assertEquals("a.txt", ((List) Phone.await("/c/docs/notes/")).getString(1));
        Phone.open("");
        // Going back from the top folder leaves the browser for the root list.
        Phone.press("Orqaga");
        Phone.await(main.rootList.getTitle());
    }

    @Test
    public void pasteWithNothingCopiedIsRefused() throws Exception {
        String[] commands = {"Nusxalash", "Joylashtirish"};
        for (int i = 0; i < commands.length; i++) {
            Phone.open("docs");
            // The test chooses no file, so copy or cut is refused and nothing reaches the
            // clipboard, which the paste then reports.
            Phone.press(commands[i]);
            assertEquals("Bajarib bo'lmayapti!!!", Phone.alert().getString());
            Phone.dismiss();
            Phone.await("/c/docs/");
            Phone.press("Qo'shish");
            assertEquals("Hech narsa nusxalanmagan", Phone.alert().getString());
        }
    }

    @Test
    public void aboutShowsHelpText() throws Exception {
        Phone.open("");
        // "Telefon" returns from the browser to the root list.
        Phone.press("Telefon");
        Phone.await(main.rootList.getTitle());
        Phone.select("Dastur haqida");
        Form form = (Form) Phone.await("Yordam");
        assertTrue(Phone.formText(form), Phone.formText(form).contains("Mobile File Explorer"));
    }
}
