import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Main the way MicroEmulator starts it from the JAD, with the phone's roots in a temporary
 * folder, and drives its screens through the emulator as a user would.
 */
final class Phone {
    static File home;
    static File root;

    static Main start(String jad) throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        root = new File(home, ".microemulator/filesystem/c");
        System.setProperty("user.home", home.getPath());
        final String[] args = {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "Main", "--propertiesjad", jad};
        // Headless returns only when startApp has.
        new Thread() {
            public void run() {
                Headless.main(args);
            }
        }.start();
        long end = System.currentTimeMillis() + 10000;
        // Main's fields are read only once the emulator has made it, as its commands need the device.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Main)) {
            if (System.currentTimeMillis() > end) {
                fail("Main was not made");
            }
            Thread.sleep(50);
        }
        return Main.main;
    }

    static Main start() throws Exception {
        start("target/file-explorer.jad");
        long end = System.currentTimeMillis() + 10000;
        while (current() == null || current() != Main.main.rootList) {
            if (System.currentTimeMillis() > end) {
                fail("Main did not start");
            }
            Thread.sleep(50);
        }
        return Main.main;
    }

    /** True once the MIDlet has told the emulator that it ended. */
    static boolean ended() {
        return MIDletBridge.getMIDletContext(Main.main) == null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.main).getDisplayAccess();
    }

    /** Runs a user's action on the emulator's event thread, as its keys and commands run. */
    static void run(final Runnable action) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] thrown = new Throwable[1];
        DisplayManager.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable error) {
                    thrown[0] = error;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(15, TimeUnit.SECONDS)) {
            fail("event thread busy, on screen: " + describe(current()));
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    static void command(final Command command, final Displayable d) throws InterruptedException {
        run(new Runnable() {
            public void run() {
                display().commandAction(command, d);
            }
        });
    }

    static Displayable current() {
        // The display is asked for only once the MIDlet has made its own, or a second one is made.
        if (MIDletBridge.getMIDletAccess(Main.main).getDisplayAccess() == null) {
            return null;
        }
        return DisplayManager.getDisplay().getCurrent();
    }

    static String describe(Displayable d) {
        if (d == null) {
            return "nothing";
        }
        StringBuffer text = new StringBuffer(d.getClass().getName() + " \"" + d.getTitle() + "\"");
        if (d instanceof Alert) {
            text.append(": ").append(((Alert) d).getString());
        }
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                text.append(" [").append(((List) d).getString(i)).append(']');
            }
        }
        if (d instanceof Form) {
            text.append(' ').append(formText((Form) d));
        }
        return text.toString();
    }

    static String formText(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append(item.getLabel()).append(item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
        }
        return text.toString();
    }

    /** Waits until the screen on show has this title (an alert's title is "Xato", "Info" or "Diqqat"). */
    static Displayable await(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        Displayable d = current();
        // A folder's title is its path; the list then has to be the one Main holds now.
        while (d == null || !title.equals(d.getTitle()) || title.startsWith("/") && d != Main.main.filesList) {
            if (System.currentTimeMillis() > end) {
                fail("waited for \"" + title + "\", on screen: " + describe(d));
            }
            Thread.sleep(20);
            d = current();
        }
        return d;
    }

    /** Waits until the file list on show has this title and a row with this name. */
    static List awaitRow(String title, String row) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            List list = (List) await(title);
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(row)) {
                    return list;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("no row \"" + row + "\" in " + describe(list));
            }
            Thread.sleep(20);
        }
    }

    static Displayable await(Class type) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + type.getName() + ", on screen: " + describe(current()));
            }
            Thread.sleep(20);
        }
        return current();
    }

    static Alert alert() throws InterruptedException {
        return (Alert) await(Alert.class);
    }

    /** Presses the alert's own command, as a user closes it. */
    static void dismiss() throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Alert alert = alert();
        command((Command) ((Vector) getCommands.invoke(alert)).elementAt(0), alert);
    }

    /** Picks a row of the list on screen, as the fire key does: through the list's select command. */
    static void select(String row) throws Exception {
        List list = (List) current();
        Field selectCommand = List.class.getDeclaredField("selCommand");
        selectCommand.setAccessible(true);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                command((Command) selectCommand.get(list), list);
                return;
            }
        }
        fail("no row \"" + row + "\" in " + describe(list));
    }

    /** Presses the command with this label on the screen on show. */
    static void press(String label) throws Exception {
        Displayable d = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                command(command, d);
                return;
            }
        }
        fail("no command \"" + label + "\" on " + describe(d));
    }

    static void type(String text) throws InterruptedException {
        ((TextBox) await(TextBox.class)).setString(text);
    }

    /** Presses a key and waits until the event thread has handled it. */
    static void key(final int code) throws InterruptedException {
        run(new Runnable() {
            public void run() {
                display().keyPressed(code);
            }
        });
        run(new Runnable() {
            public void run() {
            }
        });
    }

    /** Back to the root list, as the command Telefon does, from whatever screen is on show. */
    static List roots() throws Exception {
        run(new Runnable() {
            public void run() {
                Main.main.commandAction(Main.mytelephone, current());
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (current() != Main.main.rootList) {
            if (System.currentTimeMillis() > end) {
                fail("root list not shown, on screen: " + describe(current()));
            }
            Thread.sleep(20);
        }
        return Main.main.rootList;
    }

    /** Opens the phone's root c/ from the root list, then the folder path under it. */
    static List open(String path) throws Exception {
        roots();
        select("c/");
        await("/c/");
        String shown = "/c/";
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                select(parts[i] + "/");
                shown += parts[i] + "/";
                await(shown);
            }
        }
        return (List) current();
    }

    /** The URLs of the file connections the MIDlet holds open now. */
    static java.util.List<String> openFiles() throws Exception {
        Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///c/");
        Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        java.util.List<String> urls = new java.util.ArrayList<String>();
        for (Object connection : ((java.util.List) open.get(files)).toArray()) {
            urls.add(((javax.microedition.io.file.FileConnection) connection).getURL());
        }
        return urls;
    }

    /** Fails if a connection to this path (under c/) is still open after a while. */
    static void closed(String path) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        for (boolean open = true; open; Thread.sleep(20)) {
            open = false;
            for (String url : openFiles()) {
                if (url.replace("//", "/").contains("/c/" + path)) {
                    open = true;
                    if (System.currentTimeMillis() > end) {
                        fail("still open: " + url);
                    }
                }
            }
        }
    }

    static File write(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }
}
