/*
 * Drives the file explorer's text, HTML, image, video and music viewers inside one emulator that
 * the class starts once, so each test writes its files into a folder of its own under the phone's
 * c/ root and leaves by pressing # back to that folder's list. Each test builds its input in code,
 * opens it with Phone.open and Phone.select, presses keys by their MIDP codes (48 to 57 for the
 * digits, 35 for #) and checks the screen, the player state or the bytes saved to disk. pageText
 * and lastPage turn the page canvas's gradual loading into one settled string to compare.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ViewerTest {
    static Main main;

    /**
     * Runs once for the class; Phone.start returns only when the root list is on show, so every
     * test can begin with Phone.open.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        main = Phone.start();
    }

    /** The text on the page canvas once its reader has stopped adding to it. */
    static String pageText() throws InterruptedException {
        Phone.await(PageCanvas.class);
        long end = System.currentTimeMillis() + 10000;
        String text = "";
        // Counts consecutive 20 ms polls that saw the same non-empty text; 15 of them, about 300
        // ms unchanged, end the loop, as does the 10 s limit, after which the last text read is
        // returned even if it was still changing.
        int still = 0;
        while (System.currentTimeMillis() < end && still < 15) {
            Thread.sleep(20);
            String now = "";
            try {
                // Before the canvas has a page, getPageText can throw NullPointerException; that
                // poll counts as empty text and resets the count.
                now = PageCanvas.getPageText();
            } catch (NullPointerException notYet) {
            }
            // Text beginning with Yuklanish never counts as settled, so the count restarts until
            // other text replaces it.
            still = now.equals(text) && now.length() > 0 && !now.startsWith("Yuklanish") ? still + 1 : 0;
            text = now;
        }
        return text;
    }

    @Test
    public void textFileIsReadPagedEditedAndSaved() throws Exception {
        // The first row is not ASCII, so reading it back equal shows the windows-1251 decoding
        // worked, and 60 rows leave key 8 a further page to show.
        StringBuffer lines = new StringBuffer("\u041c\u0438\u0440 1\n");
        for (int i = 2; i <= 60; i++) {
            lines.append("qator ").append(i).append('\n');
        }
        File file = Phone.write("txt/cp.txt", lines.toString().getBytes("windows-1251"));
        Phone.open("txt");
        Phone.select("cp.txt");
        Phone.await("Sozlashdan oldin");
        // Tanlash keeps the settings form's defaults, which the first assertion needs to read
        // windows-1251.
        Phone.press("Tanlash");
        String first = pageText();
        assertTrue(first, first.startsWith("\u041c\u0438\u0440 1\nqator 2\n"));
        // Key 8 moves one page on, so the second page must no longer hold row 2; key 2 below must
        // bring back the first page unchanged.
        Phone.key(56);
        String second = pageText();
        assertTrue(second, second.startsWith("qator ") && !second.contains("qator 2\n"));
        Phone.key(50);
        assertEquals(first, pageText());
        // Key 5 opens the editor on exactly the page shown.
        Phone.key(53);
        TextBox editor = (TextBox) Phone.await(TextBox.class);
        assertEquals(first, editor.getString());
        Phone.press("Saqlash");
        assertEquals(first, pageText());
        // Saving the page unchanged must leave the file byte for byte as written.
        assertEquals(lines.toString(), new String(Files.readAllBytes(file.toPath()), "windows-1251"));
        Phone.key(53);
        editor = (TextBox) Phone.await(TextBox.class);
        editor.setString("Yangi \u041c\u0438\u0440\n");
        Phone.press("Saqlash");
        assertTrue(pageText().startsWith("Yangi \u041c\u0438\u0440\n"));
        String saved = new String(Files.readAllBytes(file.toPath()), "windows-1251");
        // The editor replaces only the shown page: the file becomes the new text followed by the
        // original text after the first page's length, so if the first page held rows 1 to 12, the
        // file is the new line then rows 13 to 60.
        assertEquals("Yangi \u041c\u0438\u0440\n" + lines.substring(first.length()), saved);
        Phone.key(35);
        Phone.await("/c/txt/");
    }

    /** Presses 8 until the page stays as it is, and returns that last page. */
    static String lastPage() throws Exception {
        String page = pageText();
        String before;
        int presses = 0;
        do {
            before = page;
            Phone.key(56);
            page = pageText();
        } while (!page.equals(before) && ++presses < 10);
        return page;
    }

    @Test
    public void utf8TextStopsAtItsEndAndGoesBack() throws Exception {
        StringBuffer lines = new StringBuffer();
        for (int i = 1; i <= 60; i++) {
            lines.append("\u0441\u0430\u0442\u0440 ").append(i).append('\n');
        }
        Phone.write("txt3/u8.txt", lines.toString().getBytes("UTF-8"));
        Phone.open("txt3");
        Phone.select("u8.txt");
        ((ChoiceGroup) ((Form) Phone.await("Sozlashdan oldin")).get(0)).setSelectedIndex(1, true);
        // The second encoding choice is picked above; only a UTF-8 reading gives rows matching the
        // checks below.
        Phone.press("Tanlash");
        String last = lastPage();
        assertTrue(last, last.contains("\u0441\u0430\u0442\u0440 60\n"));
        // From the last page, key 2 must show a page before row 60.
        Phone.key(50);
        String previous = pageText();
        assertTrue(previous, previous.startsWith("\u0441\u0430\u0442\u0440 ") && !previous.contains(" 60\n"));
        Phone.key(35);
        Phone.await("/c/txt3/");
    }

    @Test
    public void emptyTextFileOpensTheEditor() throws Exception {
        String[] encodings = {"windows-1251", "UTF-8"};
        for (int i = 0; i < encodings.length; i++) {
            // A fresh empty file each pass, since saving in a pass leaves its file non-empty.
            File file = Phone.write("txt2/bo'sh" + i + ".txt", new byte[0]);
            Phone.open("txt2");
            Phone.select(file.getName());
            ((ChoiceGroup) ((Form) Phone.await("Yozuvni o'zgartirish")).get(0)).setSelectedIndex(i, true);
            Phone.press("Tanlash");
            ((TextBox) Phone.await(TextBox.class)).setString("yangi \u041c\u0438\u0440");
            Phone.press("Saqlash");
            Phone.await("/c/txt2/");
            assertEquals(encodings[i], "yangi \u041c\u0438\u0440", new String(Files.readAllBytes(file.toPath()), encodings[i]));
        }
    }

    @Test
    public void htmlPageFollowsFolderIndexAndParentLinks() throws Exception {
        // The expected text shows what the HTML reader keeps: tags are dropped, the space between
        // elements stays, br starts a new line and &lt; and &gt; become < and >.
        Phone.write("web/page.htm", "<html><body><a name=\"boshi\">Salom</a> <b>dunyo</b><br><a href=\"sub/\">Ichki</a><p>&lt;ok&gt;</p></body></html>".getBytes());
        Phone.write("web/sub/default.htm", "<p>Ichki sahifa</p> <a href='../page.htm'>Tashqi</a>".getBytes());
        Phone.open("web");
        Phone.select("page.htm");
        String text = pageText();
        assertTrue(text, text.startsWith("Salom dunyo\nIchki <ok>"));
        // One press of key 6 puts the highlight on the sub/ link, which key 5 then follows.
        Phone.key(54);
        // The highlight leaves the whole screen open to drawing again.
        java.lang.reflect.Field kept = PageCanvas.class.getDeclaredField("graphics");
        kept.setAccessible(true);
        assertEquals(0, ((javax.microedition.lcdui.Graphics) kept.get(Phone.current())).getClipY());
        Phone.key(53);
        text = pageText();
        // sub/ names a folder, and the page shown is its default.htm; no connection to the absent
        // sub/index.htm may stay open.
        assertTrue(text, text.startsWith("Ichki sahifa"));
        Phone.closed("web/sub/index.htm");
        // The parent link resolves against the page's own folder, not the list's.
        Phone.key(54);
        Phone.key(53);
        text = pageText();
        assertTrue(text, text.startsWith("Salom dunyo"));
        Phone.key(35);
        Phone.await("/c/web/");
    }

    @Test
    public void htmlLastPageGoesBack() throws Exception {
        StringBuffer page = new StringBuffer("<html><body>");
        for (int i = 1; i <= 80; i++) {
            page.append("satr ").append(i).append("<br>");
        }
        Phone.write("web2/long.htm", page.append("</body></html>").toString().getBytes());
        Phone.open("web2");
        Phone.select("long.htm");
        String last = lastPage();
        assertTrue(last, last.contains("satr 80"));
        Phone.key(50);
        String previous = pageText();
        assertTrue(previous, previous.startsWith("satr ") && !previous.contains("satr 80"));
        Phone.key(35);
        Phone.await("/c/web2/");
    }

    /**
     * A 10-row black PNG; its width is what the image checks tell the pictures apart by.
     */
    static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void imagesStepThroughTheFolder() throws Exception {
        Phone.write("gal/a.png", png(20));
        Phone.write("gal/b.png", png(30));
        Phone.write("gal/c.png", png(40));
        Phone.write("gal/notes.txt", new byte[1]);
        List list = Phone.open("gal");
        java.util.List<Integer> widths = new java.util.ArrayList<Integer>();
        // Widths in the order the list shows the PNG rows, rebuilt from the names a, b, c (for b,
        // ('b' - 'a' + 2) * 10 = 30), so the test holds whatever order the list sorts in.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).endsWith(".png")) {
                widths.add((list.getString(i).charAt(0) - 'a' + 2) * 10);
            }
        }
        // Opens the second PNG in list order; its width turns back into its letter, e.g. 30 / 10 -
        // 2 = 1 gives b.
        Phone.select((char) ('a' + widths.get(1) / 10 - 2) + ".png");
        ImageCanvas canvas = (ImageCanvas) Phone.await(ImageCanvas.class);
        assertEquals((int) widths.get(1), canvas.image.getWidth());
        Phone.key(56);
        assertEquals((int) widths.get(2), canvas.image.getWidth());
        // A second press of 8 at the last image keeps it, so the viewer neither wraps nor steps
        // onto the text file.
        Phone.key(56);
        assertEquals((int) widths.get(2), canvas.image.getWidth());
        // Code -1 and then key 6 each step one image back.
        Phone.key(-1);
        assertEquals((int) widths.get(1), canvas.image.getWidth());
        Phone.key(54);
        assertEquals((int) widths.get(0), canvas.image.getWidth());
        Phone.key(35);
        Phone.await("/c/gal/");

        // Three bytes that are no image: opening them must still release the file connection.
        Phone.write("gal2/buzuq.png", new byte[]{1, 2, 3});
        Phone.open("gal2");
        Phone.select("buzuq.png");
        Phone.closed("gal2/buzuq.png");
    }

    static byte[] movie(int seconds) {
        // A 132-byte MP4: a 16-byte ftyp box with brand isom, then a moov box of 8 + 108 bytes
        // holding only an mvhd box; the rest stays zero.
        byte[] data = new byte[16 + 8 + 108];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        b.putInt(8 + 108).put("moov".getBytes());
        // mvhd fields: version, flags and both times 0, a timescale of 600 units a second and a
        // duration of seconds * 600, so movie(60) gives 36000 units, one minute.
        b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(600).putInt(seconds * 600);
        return data;
    }

    /**
     * Polls up to 5 s, then asserts the state so a timeout fails with both states shown, and
     * returns the media time at that moment.
     */
    static long await(Player player, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (player.getState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, player.getState());
        return player.getMediaTime();
    }

    @Test
    public void videoPlaysPausesSeeksAndZooms() throws Exception {
        Phone.write("vid/clip.mp4", movie(60));
        Phone.open("vid");
        Phone.select("clip.mp4");
        Phone.await(VideoCanvas.class);
        // The player is made after the canvas is shown, so its field is polled; this loop has no
        // time limit.
        while (main.videoPlayer.player == null) {
            Thread.sleep(20);
        }
        Player player = main.videoPlayer.player;
        await(player, Player.STARTED);
        assertEquals("01:00", VideoPlayer.formatTime(player.getDuration()));
        Phone.key(53);
        // Key 5 pauses, and a stopped MMAPI player sits in PREFETCHED.
        long paused = await(player, Player.PREFETCHED);
        Phone.key(-4);
        // Code -4 seeks 10 s (10,000,000 µs) ahead and -3 as far back, both while paused so the
        // media time holds still.
        assertEquals(paused + 10000000L, player.getMediaTime());
        Phone.key(-3);
        assertEquals(paused, player.getMediaTime());
        int width = main.videoPlayer.videoControl.getDisplayWidth();
        Phone.key(-1);
        assertEquals(width * 2, main.videoPlayer.videoControl.getDisplayWidth());
        Phone.key(-5);
        await(player, Player.STARTED);
        Phone.key(35);
        Phone.await("/c/vid/");
        assertEquals(Player.CLOSED, player.getState());

        // With no player made, pause and seek do nothing.
        File gone = Phone.write("vid2/yoq.mp4", movie(5));
        Phone.open("vid2");
        // Deleted after the list is read, so the row is still there but opening it fails.
        gone.delete();
        Phone.select("yoq.mp4");
        // Waits for the failed play attempt to end, so its alert is raised before the keys below.
        main.videoPlayer.playThread.join();
        // The error alert may still be on show, or already covered by the canvas.
        if (Phone.current() instanceof javax.microedition.lcdui.Alert) {
            Phone.dismiss();
        }
        Phone.await(VideoCanvas.class);
        Phone.key(53);
        Phone.key(-4);
        Phone.key(35);
        Phone.await("/c/vid2/");
    }

    static byte[] wav(int seconds) throws Exception {
        // 8 kHz, 8-bit, mono, unsigned PCM: 8000 bytes a second, so wav(60) holds 480,000 sample
        // bytes plus the WAVE header.
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, false, false);
        javax.sound.sampled.AudioInputStream in = new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(new byte[8000 * seconds]), format, 8000 * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(in, javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    @Test
    public void musicMarksCutAndPlaysOnBehindTheList() throws Exception {
        File song = Phone.write("mus/song.wav", wav(60));
        Phone.open("mus");
        Phone.select("song.wav");
        Phone.await(PlayerCanvas.class);
        MusicPlayer music = main.musicPlayer;
        await(music.player, Player.STARTED);
        assertEquals("01:00", music.getTotalTime());
        assertEquals("song", music.getTitle());
        Phone.key(53);
        long paused = await(music.player, Player.PREFETCHED);
        Phone.key(-4);
        // After one 10 s step from the pause, key 1 sets the start mark; after two more, key 3
        // sets the end mark 30 s past the pause, and key 0 opens the cut form.
        Phone.key(49);
        assertEquals(paused + 10000000L, music.startMark);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(51);
        assertEquals(paused + 30000000L, music.endMark);
        Phone.key(48);
        Form form = (Form) Phone.await("Kesish");
        long size = song.length();
        // Each mark shows as a kilobyte offset, the file size scaled by the mark's share of 60 s:
        // a mark at 10 s in a 480,000-byte file gives 480000 * 10000000 / 60000000 / 1024 = 78;
        // multiplying first keeps precision and fits in a long.
        assertEquals(String.valueOf(size * music.startMark / 60000000L / 1024), ((TextField) form.get(1)).getString());
        assertEquals(String.valueOf(size * music.endMark / 60000000L / 1024), ((TextField) form.get(2)).getString());
        assertSame(form, main.saveForm.cutForm);

        Phone.command(main.saveForm.backCommand, form);
        Phone.await("/c/mus/");
        Phone.select("song.wav");
        Phone.await(PlayerCanvas.class);
        await(main.musicPlayer.player, Player.STARTED);
        // Code -6 returns to the list while the music plays on, and the list's ticker shows its
        // title and time.
        Phone.key(-6);
        List list = (List) Phone.await("/c/mus/");
        assertTrue(list.getTicker().getString().startsWith("song  Vaqt:  "));
        Phone.press("Magintafon");
        assertSame(music.playerForm, Phone.await(PlayerCanvas.class));
        Player player = music.player;
        Phone.key(35);
        Phone.await("/c/mus/");
        // # on the player canvas ends playback: the player is closed and the list loses its
        // ticker.
        assertEquals(Player.CLOSED, player.getState());
        assertEquals(null, list.getTicker());
    }
}
