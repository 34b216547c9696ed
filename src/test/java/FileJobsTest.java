/*
 * Drives the phone's file jobs on real files under Phone.root and checks the disk afterwards. It
 * covers the management panel, creating folders and files, renaming, deleting, properties and
 * attributes, copy, cut-and-paste moves, mark mode and cutting a byte range out of a file. Each
 * test writes its own folders, so no two tests touch the same files. The helpers build patterned
 * data, tick list rows by their text, enter mark mode with given rows ticked, and wait for a move
 * to empty a folder. Several tests end with Phone.closed to check that the program let go of a
 * file.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileJobsTest {
    static Main main;

    @BeforeClass
    public static void startPhone() throws Exception {
        main = Phone.start();
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The i / 256 term shifts the pattern every 256 bytes, so a block copied to the wrong
            // offset still differs: byte 0 is 0, while byte 256 is (1792 + 1) & 0xFF = 1.
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    static File file(String path) {
        return new File(Phone.root, path);
    }

    /** Waits until a move has taken everything out of this folder. */
    static void awaitEmpty(String folder) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 s, then fails with the names still left in the folder.
        while (file(folder).list().length > 0) {
            if (System.currentTimeMillis() > end) {
                fail(folder + " still holds " + Arrays.asList(file(folder).list()));
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void managementPanelStoresIconSizeAndShowsDeviceInfo() throws Exception {
        Phone.roots();
        Phone.select("Boshqaruv paneli");
        Phone.await("Boshqaruv paneli");
        Phone.select("Qurilma haqida ma'lumot");
        String info = Phone.formText((Form) Phone.await("Dastur haqida ma'lumot"));
        assertTrue(info, info.contains("Qurilma: " + System.getProperty("microedition.platform")));
        assertTrue(info, info.contains("CLDC-1.1") && info.contains("MIDP-2.0") && info.contains("Bo'sh joy"));
        Phone.press("Orqaga");
        Phone.await("Boshqaruv paneli");
        Phone.select("Belgilar hajmi");
        Phone.await("Belgilar hajmi");
        Phone.select("16x16");
        // Choosing a size returns to the root list, whose title is the platform name.
        Phone.await(System.getProperty("microedition.platform"));
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("seting", false);
        // Record 1 of the "seting" record store holds one byte, 0, after the 16x16 choice.
        assertArrayEquals(new byte[]{0}, store.getRecord(1));
    }

    @Test
    public void createFolderAndRefuseExistingName() throws Exception {
        Phone.open("");
        new File(Phone.root, "mk").mkdir();
        Phone.open("mk");
        Phone.press("Papka taxlash");
        Phone.type("photos");
        Phone.press("Yasash");
        Phone.awaitRow("/c/mk/", "photos/");
        assertTrue(file("mk/photos").isDirectory());

        Phone.press("Papka taxlash");
        Phone.type("photos");
        Phone.press("Yasash");
        // A second folder with the same name is refused, and after the alert the name form is
        // back, so another name can be typed at once.
        assertEquals("Xato. Bunaqa papka mavjud", Phone.alert().getString());
        Phone.dismiss();
        Phone.type("photos2");
        Phone.press("Yasash");
        Phone.awaitRow("/c/mk/", "photos2/");
    }

    @Test
    public void createFileAndWarnOnExistingName() throws Exception {
        new File(Phone.root, "mf").mkdir();
        Phone.open("mf");
        Phone.press("Fayl taxlash");
        Phone.type("bo'sh.txt");
        Phone.press("Yasash");
        Phone.awaitRow("/c/mf/", "bo'sh.txt");
        assertEquals(0, file("mf/bo'sh.txt").length());

        Phone.press("Fayl taxlash");
        Phone.type("bo'sh.txt");
        Phone.press("Yasash");
        // An existing file name only brings a warning; the name form stays up afterwards.
        assertEquals("Bunaqa fayl mavjud", Phone.alert().getString());
        Phone.dismiss();
        Phone.await("Yangi faylni nomlang: ");
    }

    @Test
    public void renameEntry() throws Exception {
        Phone.write("rn/old.txt", bytes(10));
        choose(Phone.open("rn"), "old.txt");
        Phone.press("Nomlash");
        Phone.type("new.txt");
        Phone.press("Nomlash");
        // MicroEmulator's rename leaves the connection's path as "//c/rn/".
        Phone.awaitRow("//c/rn/", "new.txt");
        assertFalse(file("rn/old.txt").exists());
        assertArrayEquals(bytes(10), read(file("rn/new.txt")));
    }

    static void choose(List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            // Every row with equal text is selected or ticked; the other rows are left as they
            // were.
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    @Test
    public void deleteFileAndFolderWithContent() throws Exception {
        Phone.write("del/one.txt", bytes(5));
        Phone.write("del/tree/sub/two.txt", bytes(5));
        Phone.write("del/tree/.yashirin", bytes(5));
        Phone.open("del");
        // Each entry is deleted through a confirm screen; the folder holds a nested file and a dot
        // file, and it must still be gone afterwards.
        for (String name : new String[]{"one.txt", "tree/"}) {
            choose((List) Phone.current(), name);
            Phone.press("Yo'qotish");
            Phone.await("Ogohlantirish! fayl o'chirilyapti!!!");
            Phone.press("Yo'qotish");
            Phone.await("/c/del/");
            assertFalse(name, file("del/" + name).exists());
        }

        // The "..." row stands for the parent, which cannot be deleted, so the folder is still on
        // disk.
        choose((List) Phone.current(), "...");
        Phone.press("Yo'qotish");
        assertEquals("Bajarib bo'lmadi", Phone.alert().getString());
        assertTrue(file("del").exists());
    }

    @Test
    public void propertiesShowSizeAndApplyAttributes() throws Exception {
        File song = Phone.write("pr/a.txt", bytes(3000));
        Phone.open("pr");
        Phone.select("...");
        Phone.await("/c/");
        choose((List) Phone.current(), "pr/");
        Phone.press("Tarkibi");
        String folder = Phone.formText((Form) Phone.await("Tarkibi pr/"));
        // 3000 bytes is 2.93 KB, shown with one decimal as "2.9 kb"; the folder holds only this
        // file, so its size is the same.
        assertTrue(folder, folder.contains("Xotiradagi joy: ") && folder.contains("Papka hajmi: 2.9 kb"));

        Phone.open("pr");
        choose((List) Phone.current(), "a.txt");
        Phone.press("Tarkibi");
        Form form = (Form) Phone.await("Tarkibi a.txt");
        String text = Phone.formText(form);
        assertTrue(text, text.contains("2.9 kb") && text.contains("O'zgartirilgan sana: "));
        ChoiceGroup attributes = (ChoiceGroup) form.get(2);
        // Item 2 of the form is the attribute group; its second choice starts ticked for this
        // writable file, and unticking it removes the owner's write permission.
        assertTrue(attributes.isSelected(1));
        attributes.setSelectedIndex(1, false);
        Phone.press("Belgilash");
        assertFalse(Files.getPosixFilePermissions(song.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // The next action lets go of the file.
        choose((List) Phone.await("/c/pr/"), "...");
        Phone.press("Tarkibi");
        Phone.await("Tarkibi ...");
        Phone.closed("pr/a.txt");
    }

    @Test
    public void copyAndPasteFileAndFolder() throws Exception {
        Phone.write("cp/small.txt", bytes(300));
        Phone.write("cp/big.bin", bytes(250000));
        Phone.write("cp/dir/inner/x.txt", bytes(40));
        file("cpdst").mkdir();
        String[] names = {"small.txt", "big.bin", "dir/"};
        String[] shown = {"/c/cpdst/", "/c/cpdst/", "/c/cpdst/dir/"};
        for (int i = 0; i < names.length; i++) {
            choose(Phone.open("cp"), names[i]);
            Phone.press("Nusxalash");
            Phone.open("cpdst");
            Phone.press("Qo'shish");
            // After a paste the list shows where the copy went: the target folder for a file, or
            // the copied folder's own contents for a folder, hence "inner/".
            Phone.awaitRow(shown[i], i < 2 ? names[i] : "inner/");
        }
        assertArrayEquals(bytes(300), read(file("cpdst/small.txt")));
        assertArrayEquals(bytes(250000), read(file("cpdst/big.bin")));
        assertArrayEquals(bytes(40), read(file("cpdst/dir/inner/x.txt")));
        // The source stays in place after a copy, and Phone.closed checks that the copied folder
        // was let go.
        assertArrayEquals(bytes(40), read(file("cp/dir/inner/x.txt")));
        Phone.closed("cp/dir/");

        choose(Phone.open("cp"), "small.txt");
        Phone.press("Nusxalash");
        Phone.open("cpdst");
        Phone.press("Qo'shish");
        // Pasting over an existing file is refused with this text, in which the name is joined
        // without spaces, and the target file is let go.
        assertEquals("Xato: Bunaqa fayl/small.txtMavjud!", Phone.alert().getString());
        Phone.closed("cpdst/small.txt");
    }

    @Test
    public void cutAndPasteMovesFileAndFolder() throws Exception {
        Phone.write("mv/a.bin", bytes(5000));
        Phone.write("mv/dir/b.txt", bytes(20));
        Phone.write("mv/dir/c.txt", bytes(30));
        Phone.write("mv/dir/sub1/s.txt", bytes(40));
        Phone.write("mv/dir/sub1/deep/d.txt", bytes(50));
        // An empty subfolder is moved as well and must still be a folder at the destination.
        file("mv/dir/sub2").mkdirs();
        file("mvdst").mkdir();
        choose(Phone.open("mv"), "a.bin");
        Phone.press("Joylashtirish");
        Phone.open("mvdst");
        Phone.press("Qo'shish");
        Phone.awaitRow("/c/mvdst/", "a.bin");
        choose(Phone.open("mv"), "dir/");
        Phone.press("Joylashtirish");
        Phone.open("mvdst");
        Phone.press("Qo'shish");
        // The test waits for the source to empty before it reads the destination.
        awaitEmpty("mv");
        Phone.awaitRow("/c/mvdst/dir/", "b.txt");
        assertArrayEquals(bytes(5000), read(file("mvdst/a.bin")));
        assertArrayEquals(bytes(20), read(file("mvdst/dir/b.txt")));
        assertArrayEquals(bytes(30), read(file("mvdst/dir/c.txt")));
        assertArrayEquals(bytes(40), read(file("mvdst/dir/sub1/s.txt")));
        assertArrayEquals(bytes(50), read(file("mvdst/dir/sub1/deep/d.txt")));
        assertTrue(file("mvdst/dir/sub2").isDirectory());
    }

    static List mark(String folder, String[] names) throws Exception {
        Phone.open(folder);
        Phone.press("Belgilash");
        // Mark mode lists the rows anew, so the test waits for a row known to be there before
        // making any tick.
        List list = (List) Phone.awaitRow("/c/" + folder + "/", names[0]);
        for (int i = 0; i < names.length; i++) {
            choose(list, names[i]);
        }
        return list;
    }

    @Test
    public void markModeCopiesMovesAndDeletesTickedEntries() throws Exception {
        Phone.write("mk1/a.txt", bytes(10));
        Phone.write("mk1/b.txt", bytes(20));
        Phone.write("mk1/c.txt", bytes(30));
        file("mk2").mkdir();
        file("mk3").mkdir();
        mark("mk1", new String[]{"a.txt"});
        // A refresh lists the rows anew, so the ticks are made again.
        Phone.press("Yangilash");
        choose(Phone.awaitRow("/c/mk1/", "a.txt"), "a.txt");
        choose((List) Phone.current(), "c.txt");
        // Only the ticked a.txt and c.txt are copied; b.txt was never ticked.
        Phone.press("Nusxalash");
        Phone.open("mk2");
        Phone.press("Qo'shish");
        Phone.awaitRow("/c/mk2/", "c.txt");
        Phone.awaitRow("/c/mk2/", "a.txt");
        assertFalse(file("mk2/b.txt").exists());
        assertArrayEquals(bytes(30), read(file("mk2/c.txt")));

        Phone.write("mk2/dir/sub/x.txt", bytes(40));
        // A folder among the ticked rows is moved whole, nested file included.
        mark("mk2", new String[]{"a.txt", "dir/", "c.txt"});
        Phone.press("Joylashtirish");
        Phone.open("mk3");
        Phone.press("Qo'shish");
        awaitEmpty("mk2");
        Phone.awaitRow("/c/mk3/", "a.txt");
        Phone.awaitRow("/c/mk3/", "c.txt");
        Phone.awaitRow("/c/mk3/", "dir/");
        assertArrayEquals(bytes(40), read(file("mk3/dir/sub/x.txt")));

        mark("mk1", new String[]{"a.txt", "b.txt"});
        Phone.press("Yo'qotish");
        // Deleting ticked rows goes through a confirm screen titled differently from the one for a
        // single delete.
        Phone.await("Ogohlantirish!!!");
        Phone.press("Yo'qotish");
        Phone.await("/c/mk1/");
        assertArrayEquals(new String[]{"c.txt"}, file("mk1").list());

        mark("mk1", new String[]{"c.txt"});
        // "Bek.qil." leaves mark mode without touching the ticked file, and the "..." row is back
        // in the list.
        Phone.press("Bek.qil.");
        Phone.awaitRow("/c/mk1/", "...");
        assertTrue(file("mk1/c.txt").exists());

        // A single copy after a ticked one that was not pasted pastes the single item.
        Phone.write("mk1/d.txt", bytes(7));
        mark("mk1", new String[]{"c.txt"});
        Phone.press("Nusxalash");
        choose(Phone.awaitRow("/c/mk1/", "d.txt"), "d.txt");
        Phone.press("Nusxalash");
        file("mk4").mkdir();
        Phone.open("mk4");
        Phone.press("Qo'shish");
        Phone.awaitRow("/c/mk4/", "d.txt");
        assertFalse(file("mk4/c.txt").exists());
    }

    @Test
    public void cutPartOfFileIntoChosenFolder() throws Exception {
        // A 10 KB file, so start and end fields given in KB map to byte offsets 2048 and 5120.
        Phone.write("kes/song.mp3", bytes(10 * 1024));
        file("kesdst").mkdir();
        choose(Phone.open("kes"), "song.mp3");
        Phone.press("Kesmoq");
        Form form = (Form) Phone.await("Kesish");
        ((TextField) form.get(0)).setString("2");
        ((TextField) form.get(1)).setString("5");
        ((TextField) form.get(2)).setString("part.mp3");
        // The choose-folder command is sent straight to the form's command handler through
        // Phone.run.
        Phone.run(new Runnable() {
            public void run() {
                main.saveForm.commandAction(main.saveForm.cutItemCommand, main.saveForm.chooseItem);
            }
        });
        Phone.roots();
        Phone.open("kesdst");
        Phone.press("Shu yerda saqlash");
        Phone.await("Kesish");
        // Item 3 of the form now holds the chosen folder's path.
        assertEquals("c/kesdst/", ((TextField) form.get(3)).getString());
        String[] starts = {"", "6"};
        // An empty start and a start past the end (6 > 5) are each refused, and the form comes
        // back for the next try.
        String[] refusals = {"Boshlanishi va oxirini kiriting", "Boshlanishi oxiridan katta bo'lmasin"};
        for (int i = 0; i < starts.length; i++) {
            ((TextField) form.get(0)).setString(starts[i]);
            Phone.press("Kesish");
            assertEquals(refusals[i], Phone.alert().getString());
            Phone.dismiss();
            Phone.await("Kesish");
        }
        ((TextField) form.get(0)).setString("2");
        Phone.press("Kesish");
        Phone.awaitRow("/c/kesdst/", "part.mp3");
        // The part is bytes 2048 up to 5120 of the source, 3072 bytes in all.
        assertArrayEquals(Arrays.copyOfRange(bytes(10 * 1024), 2048, 5120), read(file("kesdst/part.mp3")));

        // An existing name is refused and its file let go.
        choose(Phone.open("kes"), "song.mp3");
        Phone.press("Kesmoq");
        form = (Form) Phone.await("Kesish");
        ((TextField) form.get(2)).setString("part.mp3");
        ((TextField) form.get(3)).setString("c/kesdst/");
        Phone.press("Kesish");
        Phone.await("/c/kesdst/");
        Phone.closed("kesdst/part.mp3");
        // The refused cut leaves the earlier 3072-byte part as it was.
        assertEquals(3072, file("kesdst/part.mp3").length());
    }
}
