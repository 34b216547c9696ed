/*
 * Copies a kilobyte range of a file into a new file, driven by MIDP forms. openCutForm or
 * openCutFormWithRange builds a form with start, end, name and path fields. The cut command then
 * starts run on a new thread, which turns the kilobyte fields into byte offsets and calls
 * copyFileRange. The copy keeps its connections, streams and buffer in fields, so the stop
 * command, handled on the UI thread, can close them through closeAll and make the copying thread
 * fail out of its loop. After the copy, whether it succeeded or not, the file list for the
 * destination path is shown.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Forms and screens report to commandAction(Command, Displayable), and the path button reports to
 * commandAction(Command, Item).
 */
public final class FileCutter implements CommandListener, Runnable, ItemCommandListener {
    public Command backCommand;
    public Command stopCommand;
    public Command cutCommand;
    public Command cutItemCommand;
    public Main mainApp;
    public Form cutForm;
    public TextField startField;
    public TextField endField;
    public TextField pathField;
    public TextField nameField;
    public StringItem chooseItem;
    /**
     * Full path of the file chosen in the open methods; run passes it to the copy as the source.
     */
    public String sourcePath;
    /**
     * The connections, streams and buffer are fields rather than locals so that closeAll, called
     * by the stop command on another thread, can reach whatever the copy has open.
     */
    public FileConnection destConnection;
    public FileConnection sourceConnection;
    public InputStream sourceStream;
    public OutputStream destStream;
    public byte[] buffer;

    public FileCutter(Main mainApp) {
        // backCommand and stopCommand share type and priority, and the two OK commands share a
        // label; commandAction tells them apart by object identity only.
        this.backCommand = new Command("Orqaga", Command.BACK, 3);
        this.stopCommand = new Command("Bek.qil.", Command.BACK, 3);
        this.cutCommand = new Command("Kesish", Command.OK, 0);
        this.cutItemCommand = new Command("Kesish", Command.OK, 0);
        this.mainApp = mainApp;
    }

    /**
     * Offsets are in bytes, and endOffset is exclusive. For 10240 and 20480, exactly 10240 bytes
     * are written when the source is long enough. run checks that startOffset is not above
     * endOffset.
     */
    private void copyFileRange(long startOffset, long endOffset, String sourceFile, String destFile) {

        try {
            // The progress form is shown first, so back and stop are available while the files are
            // still being opened.
            Form progressForm = new Form("Kuting ...");
            progressForm.addCommand(this.backCommand);
            progressForm.addCommand(this.stopCommand);
            progressForm.setCommandListener(this);
            DisplayManager.show(progressForm);
            boolean continueLoop = true;

            int bufferSize = 1024 * 100;
            this.destConnection = (FileConnection)Connector.open(destFile);
            // An existing destination is never overwritten. The early return still passes through
            // finally, where closeAll ignores the failures from streams that are not open.
            if (this.destConnection.exists()) {
                Main.message("Fayl: " + destFile + " Mavjud", 2);
                return;
            }

            this.destConnection.create();
            this.destStream = this.destConnection.openOutputStream();
            this.sourceConnection = (FileConnection)Connector.open(sourceFile);
            this.sourceStream = this.sourceConnection.openInputStream();
            // skip may pass fewer bytes than asked, so it repeats until startOffset bytes are
            // behind. A return of 0, for example at the end of the source, stops the loop, and
            // copying starts from wherever the stream is.
            for (long skipped = 0L, step; skipped < startOffset && (step = this.sourceStream.skip(startOffset - skipped)) > 0L; ) {
                skipped += step;
            }
            this.buffer = new byte[bufferSize];
            System.out.println("Kesish boshlandi");
            long totalSize = endOffset - startOffset;
            // The gauge maximum is the range in kilobytes, at least 1, so an empty or sub-kilobyte
            // range still gives a valid gauge.
            Gauge progressBar = new Gauge("Jarayon: ", false, Math.max(1, (int)(totalSize / 1024L)), 1);
            StringItem sourceInfo = new StringItem("Режется файл: ", this.sourceConnection.getName());
            StringItem sizeInfo = new StringItem("Hajmi: ", (endOffset - startOffset) / 1024L + " kb");
            progressForm.append(sourceInfo);
            progressForm.append(sizeInfo);
            progressForm.append(progressBar);
            DisplayManager.show(progressForm);
            int iteration = 0;

            do {
                ++iteration;
                // shrink the last chunk so the copy stops at the end offset
                int exceedAmount = (int)(iteration * bufferSize - (endOffset - startOffset));
                // With the 100 KB buffer and a 150 KB range, pass 1 gives a negative amount and a
                // full chunk. Pass 2 gives 204800 - 153600 = 51200, so the last chunk is 51200
                // bytes. An exact multiple ends with one pass of size 0, and a range of 0 writes
                // nothing.
                if (exceedAmount > 0) {
                    bufferSize = bufferSize - exceedAmount;
                    buffer = new byte[bufferSize];
                    continueLoop = false;
                }

                int filled = 0;
                // read may return fewer bytes than asked, so it loops until the chunk is full or
                // read returns -1 or 0. If the source ends early, the short chunk is written, and
                // later passes write nothing until the test above ends the loop.
                for (int count; filled < bufferSize && (count = sourceStream.read(buffer, filled, bufferSize - filled)) > 0; ) {
                    filled += count;
                }
                destStream.write(buffer, 0, filled);
                // The gauge follows the size the destination reports, in kilobytes.
                progressBar.setValue((int)(this.destConnection.fileSize() / 1024L));
            } while(continueLoop);

            System.out.println("Fayl kesildi " + this.destConnection.getName());
            // On success the fields are closed and set to null here, so the closeAll in finally
            // has nothing left to close.
            buffer = null;
            sourceStream.close();
            destStream.close();
            this.sourceStream = null;
            this.destStream = null;
            this.sourceConnection.close();
            this.sourceConnection = null;
            this.destConnection.close();
            this.destConnection = null;
        } catch (Exception e) {
            Main.message("Faylni nusxalashda xatolik: " + e.getMessage(), 0);
        } catch (Error e) {
            Main.message("Texnik nosozlik: " + e, 0);
        } finally {
            this.closeAll();
        }

    }

    private void closeAll() {
        try {
            this.sourceStream.close();
        } catch (Exception e) {}
        try {
            this.destStream.close();
        } catch (Exception e) {}
        try {
            this.sourceConnection.close();
        } catch (Exception e) {}
        try {
            this.destConnection.close();
        } catch (Exception e) {}
    }

    /**
     * The cut command hands the work to a new thread so the copy does not hold up command
     * handling, which is what lets stop be processed while it runs.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.cutCommand) {
            (new Thread(this)).start();
        }

        // Back only changes the screen; a running copy carries on, and only stop closes its
        // streams.
        if (command == this.backCommand) {
            DisplayManager.show(this.mainApp.filesList);
        }

        // Closing the streams makes the copy's next read or write throw, which ends it.
        if (command == this.stopCommand) {
            this.closeAll();
            DisplayManager.show(this.mainApp.filesList);
        }

    }

    /**
     * The path button adds Main.savethis to the main file list and shows that list through
     * rootShow.
     */
    public final void commandAction(Command command, Item item) {
        if (command == this.cutItemCommand && item == this.chooseItem) {
            this.mainApp.filesList.addCommand(Main.savethis);
            this.mainApp.rootShow();
        }

    }

    /**
     * Paths ending in '/' or '...' are refused with a message. Any other path gets a form with 0
     * and 1000 kB, the default path, and the file's own name taken after the last '/'.
     */
    public final void openCutForm(String s) {
        if (!s.endsWith("/") && !s.endsWith("...")) {
            this.sourcePath = s;
            this.cutForm = new Form("Kesish");
            this.cutForm.addCommand(this.cutCommand);
            this.cutForm.addCommand(this.backCommand);
            this.cutForm.setCommandListener(this);
            this.startField = new TextField("Boshlanishi (kb): ", "0", 10, TextField.NUMERIC);
            this.endField = new TextField("Oxiri (kb): ", "1000", 10, TextField.NUMERIC);
            this.pathField = new TextField("Yo'l: ", "Fleshka:/", 1000, TextField.ANY);
            this.nameField = new TextField("Nomi: ", s.substring(s.lastIndexOf('/') + 1), 1000, TextField.ANY);
            this.cutForm.append(this.startField);
            this.cutForm.append(this.endField);
            this.cutForm.append(this.nameField);
            this.cutForm.append(this.pathField);
            this.chooseItem = new StringItem(null, "Yo'lni tanlash", Item.BUTTON);
            this.chooseItem.setDefaultCommand(this.cutItemCommand);
            this.chooseItem.setItemCommandListener(this);
            this.cutForm.append(this.chooseItem);
            DisplayManager.show(this.cutForm);
        } else {
            Main.message("Faqat faylni mumkin!!!", 2);
        }

    }

    /**
     * Builds the same form as openCutForm, but with the given start and end in kilobytes and an
     * extra line naming the source.
     */
    public final void openCutFormWithRange(String s, int start, int end) {
        if (!s.endsWith("/") && !s.endsWith("...")) {
            this.sourcePath = s;
            this.cutForm = new Form("Kesish");
            this.cutForm.addCommand(this.cutCommand);
            this.cutForm.addCommand(this.backCommand);
            this.cutForm.setCommandListener(this);
            this.cutForm.append("Qirqish " + s);
            this.startField = new TextField("Boshlanishi (kb): ", String.valueOf(start), 10, TextField.NUMERIC);
            this.endField = new TextField("Oxiri (kb): ", String.valueOf(end), 10, TextField.NUMERIC);
            this.pathField = new TextField("Yo'l: ", "Fleshka:/", 1000, TextField.ANY);
            this.nameField = new TextField("Nomi: ", s.substring(s.lastIndexOf('/') + 1), 1000, TextField.ANY);
            this.cutForm.append(this.startField);
            this.cutForm.append(this.endField);
            this.cutForm.append(this.nameField);
            this.cutForm.append(this.pathField);
            this.chooseItem = new StringItem(null, "Yo'lni tanlash", Item.BUTTON);
            this.chooseItem.setDefaultCommand(this.cutItemCommand);
            this.chooseItem.setItemCommandListener(this);
            this.cutForm.append(this.chooseItem);
            DisplayManager.show(this.cutForm);
        } else {
            Main.message("Faqat faylni mumkin!!!", 2);
        }

    }

    public final void run() {
        long startOffset;
        long endOffset;
        try {
            // The fields hold kilobytes, and multiplying by 1024 gives byte offsets, so 10 and 20
            // become 10240 and 20480. An empty field fails parsing and is reported.
            startOffset = Long.parseLong(this.startField.getString()) * 1024L;
            endOffset = Long.parseLong(this.endField.getString()) * 1024L;
        } catch (NumberFormatException e) {
            Main.message("Boshlanishi va oxirini kiriting", 2);
            return;
        }
        // Equal values pass this test and produce an empty destination file.
        if (startOffset > endOffset) {
            Main.message("Boshlanishi oxiridan katta bo'lmasin", 2);
            return;
        }
        this.copyFileRange(startOffset, endOffset, this.sourcePath, "file:///" + this.pathField.getString() + this.nameField.getString());
        // This runs whether or not the copy succeeded, since copyFileRange reports its own errors
        // and returns normally.
        this.mainApp.fileShow('/' + this.pathField.getString());
    }
}
