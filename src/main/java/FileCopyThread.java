/*
 * Runs file and folder copy or move jobs on a worker thread while showing a progress form. Each
 * start method stores its paths and a mode number in fields, then starts a new thread on this
 * object, and run dispatches on that mode: 1 copies a stack of items, 2 copies a folder, 3 moves a
 * stack of items, 4 copies one file, 5 moves one file, 6 moves a folder. Folder jobs recurse
 * through copyFolder, and every file ends up in copyFile, which streams it in chunks of up to
 * 100000 bytes and updates a gauge. After a job, run sends the file list back to a folder of the
 * target through main.fileShow. The worker and the UI thread's command handler share the stream
 * and connection fields, so one job has to end before the next start call resets them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Each start method wraps this object in a new Thread rather than starting it directly, so run
 * executes on that new thread.
 */
public final class FileCopyThread extends Thread implements CommandListener {
    private InputStream inStream;
    private OutputStream outStream;
    private FileConnection destFile;
    private FileConnection sourceFile;
    /**
     * Opened only to ask whether a path is a folder, and closed again straight away.
     */
    private FileConnection currentConn;
    private Main main;
    private Gauge progressGauge;
    private Form progressForm;
    public String sourcePath;
    public String targetPath;
    /**
     * True while copyFile still has chunks to read. It is cleared once the last, shortened chunk
     * is sized, and again in finally.
     */
    public boolean copying = false;
    public byte[] buffer;
    /**
     * Folder URLs that each relative name on pathStack is appended to, for the source and target
     * side.
     */
    private String sourceBase;
    private String targetBase;
    /**
     * Relative item names for modes 1 and 3. The worker uses the caller's stack directly and
     * empties it.
     */
    private Stack pathStack;
    /**
     * Job number read by run. Modes 1 to 3 are set by number, modes 4 to 6 through the three
     * fields below.
     */
    private int mode;
    private int modeCopyFile = 4;
    private int modeMoveFile = 5;
    private int modeCopyTree = 6;
    private String sourceFolder;
    private String targetFolder;
    private Thread worker;
    private Command backCommand = new Command("Orqaga", Command.BACK, 0);
    private Command stopCommand = new Command("Bek.qil", Command.STOP, 0);

    public FileCopyThread(Main main) {
        this.main = main;
    }

    public final void run() {
        String backPath;
        switch (mode) {
            case 1:
                try {
                    while (!pathStack.empty()) {
                        currentConn = (FileConnection) Connector.open(sourceBase + ((String) pathStack.peek()));
                        boolean isFolder = currentConn.isDirectory();
                        currentConn.close();
                        if (isFolder) {
                            // Arguments are evaluated left to right, so the peek for the target
                            // and the pop for the source read the same name before it leaves the
                            // stack.
                            copyFolder(targetBase + ((String) pathStack.peek()),
                                    (sourceBase + ((String) pathStack.pop())), false);
                        } else {
                            copyFile(targetBase + ((String) pathStack.peek()),
                                    (sourceBase + ((String) pathStack.pop())));
                        }
                    }
                    // Reached only when every item copied. An exception jumps to the catch with
                    // the rest of the stack still uncopied and copyMode still set.
                    main.copyMode = false;
                } catch (Exception e) {
                    Main.message("Xato" + e, 0);
                }
                int backIndex = targetBase.indexOf('/') + 2;
                backPath = targetBase.substring(backIndex);
                main.fileShow(backPath);
                break;
            case 2:
                copyFolder(targetFolder, sourceFolder, false);
                int startIdx = targetFolder.indexOf('/') + 2;
                String folderName = targetFolder.substring(startIdx);
                main.fileShow(folderName);
                break;
            // Moves each item, a folder as in mode 6. The source is deleted only after copyFile
            // returns without throwing. The catch sits inside the loop, so an item that fails is
            // left where it was and the loop goes on to the next.
            case 3:
                FileManager fmManager = new FileManager(main);
                while (!pathStack.empty()) {
                    try {
                        currentConn = (FileConnection) Connector.open(sourceBase + ((String) pathStack.peek()));
                        boolean isFolder = currentConn.isDirectory();
                        currentConn.close();
                        if (isFolder) {
                            copyFolder(targetBase + ((String) pathStack.peek()),
                                    sourceBase + ((String) pathStack.pop()), true);
                        } else {
                            copyFile(targetBase + ((String) pathStack.peek()),
                                    sourceBase + ((String) pathStack.peek()));
                            fmManager.deleteUrl(sourceBase + ((String) pathStack.pop()));
                        }
                    } catch (IOException e) {
                        pathStack.pop();
                    }
                }
                main.cutMode = false;
                backIndex = targetBase.indexOf('/') + 2;
                backPath = targetBase.substring(backIndex);
                main.fileShow(backPath);
                break;
            // In modes 4 and 5 an error is shown over the refreshed list, which would hide it
            // otherwise.
            case 4:
                String error = null;
                try {
                    copyFile(targetPath, sourcePath);
                } catch (IOException e4) {
                    error = e4.getMessage();
                }
                int slashIdx = targetPath.indexOf('/') + 2;
                int lastSlash = targetPath.lastIndexOf('/');
                String filePath = targetPath.substring(slashIdx, lastSlash + 1);
                main.fileShow(filePath);
                if (error != null) {
                    showError(error);
                }
                break;
            case 5:
                error = null;
                try {
                    fmManager = new FileManager(main);
                    copyFile(targetPath, sourcePath);
                    // The delete runs only if copyFile returned normally. A thrown IOException
                    // skips it and keeps the source.
                    fmManager.deleteUrl(sourcePath);
                } catch (IOException e5) {
                    error = e5.getMessage();
                }
                // Unlike mode 1, copyMode is cleared here whether or not the move succeeded.
                main.copyMode = false;
                slashIdx = targetPath.indexOf('/') + 2;
                lastSlash = targetPath.lastIndexOf('/');
                filePath = targetPath.substring(slashIdx, lastSlash + 1);
                main.fileShow(filePath);
                if (error != null) {
                    showError(error);
                }
                break;
            // Moves the whole folder: every file at any depth is copied, then deleted, and each
            // source folder goes once it is empty.
            case 6:
                copyFolder(targetFolder, sourceFolder, true);
                int idx = targetFolder.indexOf('/') + 2;
                String shownPath = targetFolder.substring(idx);
                main.fileShow(shownPath);
                break;
            default:
                return;
        }
    }

    /**
     * The display puts a screen on show through its event queue, so the error waits there behind
     * the list that fileShow asked for.
     */
    private static void showError(final String text) {
        DisplayManager.getDisplay().callSerially(new Runnable() {
            public void run() {
                Main.message("Xato: " + text, 0);
            }
        });
    }

    private synchronized void copyFile(String target, String src) throws IOException {
        try {
            // A fresh form is built for each file, so in a folder job every file gets its own
            // progress screen.
            progressForm = new Form("Kuting ...");
            progressForm.addCommand(backCommand);
            progressForm.addCommand(stopCommand);
            progressForm.setCommandListener(this);
            DisplayManager.show(progressForm);
            copying = true;
            destFile = (FileConnection) Connector.open(target);
            // An existing target is refused before the source is opened or anything is created.
            // The message carries the name from the last slash on, for example "/b.txt".
            if (destFile.exists()) {
                String fileName = target.substring(target.lastIndexOf('/'));
                throw new IOException("Bunaqa fayl" + fileName + "Mavjud!");
            }
            sourceFile = (FileConnection) Connector.open(src);
            inStream = sourceFile.openInputStream();
            // The target file is created only after the source stream has opened.
            destFile.create();
            outStream = destFile.openOutputStream();
            int bufferSize = 100000;
            int iteration = 0;
            buffer = new byte[bufferSize];
            System.out.println("Nusxalash boshlandi ");
            // The gauge counts in units of 1000 bytes. Math.max keeps the maximum at least 1,
            // which a non-interactive Gauge requires, so files under 1000 bytes still get a valid
            // range.
            progressGauge = new Gauge("Jarayon: ", false, Math.max(1, (int) (sourceFile.fileSize() / 1000)), 1);
            StringItem fileNameItem = new StringItem("Fayl nusxalanyapti: ", sourceFile.getName());
            StringItem fileSizeItem = new StringItem("Hajm: ", String.valueOf(sourceFile.fileSize() / 1000) + " Kb");
            StringItem copyProgressItem = new StringItem("Nusxalandi: ", "0 kb");
            progressForm.append(fileNameItem);
            progressForm.append(fileSizeItem);
            progressForm.append(copyProgressItem);
            progressForm.append(progressGauge);
            DisplayManager.show(progressForm);
            do {
                iteration = iteration + 1;
                // For a 250000-byte file, passes 1 and 2 read 100000 each. On pass 3 the excess is
                // 300000 - 250000 = 50000, so the chunk shrinks to 50000 and copying turns false.
                // A file of exactly 200000 bytes gets a third pass with a chunk of size 0.
                int exceedAmount = (int) ((bufferSize * iteration) - sourceFile.fileSize());
                if (exceedAmount > 0) {
                    bufferSize = bufferSize - exceedAmount;
                    buffer = new byte[bufferSize];
                    copying = false;
                }
                int filled = 0;
                // read may return fewer bytes than asked, so this keeps reading until the chunk is
                // full or read returns 0 or -1 at the end of the stream.
                for (int count; filled < bufferSize && (count = inStream.read(buffer, filled, bufferSize - filled)) > 0; ) {
                    filled += count;
                }
                outStream.write(buffer, 0, filled);
                // Progress comes from the size the destination reports after the write, not from a
                // running count.
                progressGauge.setValue((int) (destFile.fileSize() / 1000));
                copyProgressItem.setText(String.valueOf(destFile.fileSize() / 1000) + " Kb");
                if (!copying) {
                    copyProgressItem.setText("Nusxalandi !!!");
                }
            } while (copying);
            System.out.println("Faylni nusxalash " + destFile.getName());
            buffer = null;
            inStream.close();
            outStream.close();
            inStream = null;
            outStream = null;
            sourceFile.close();
            sourceFile = null;
            destFile.close();
            destFile = null;
        } catch (Error e) {
            Main.message("Xatolik: " + e, 0);
            copying = false;
        } finally {
            copying = false;
            // Also runs after the normal close above. The fields are then null, so each close
            // inside closeAll throws and is ignored.
            closeAll();
        }
    }

    /**
     * Each close has its own try, so a null field or a close that fails does not stop the others.
     * It is also called from the UI thread to stop a copy.
     */
    private void closeAll() {
        try {
            inStream.close();
        } catch (Exception e) {}
        try {
            outStream.close();
        } catch (Exception e) {}
        try {
            sourceFile.close();
        } catch (Exception e) {}
        try {
            destFile.close();
        } catch (Exception e) {}
    }

    /**
     * Mode 1 copies each name on items from sourceDir into targetDir, folders with everything in
     * them.
     */
    public final void startCopyItems(Stack items, String sourceDir, String targetDir) {
        pathStack = items;
        sourceBase = sourceDir;
        targetBase = targetDir;
        mode = 1;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Mode 3 moves each name on items from sourceDir into targetDir.
     */
    public final void startMoveItems(Stack items, String sourceDir, String targetDir) {
        pathStack = items;
        sourceBase = sourceDir;
        targetBase = targetDir;
        mode = 3;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Mode 2 copies the whole folder srcDir into dstDir and leaves the source in place.
     */
    public final synchronized void startCopyFolder(String srcDir, String dstDir) {
        sourceFolder = srcDir;
        targetFolder = dstDir;
        mode = 2;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Mode 4 copies one file from src to dst.
     */
    public final synchronized void startCopyFile(String src, String dst) {
        targetPath = dst;
        sourcePath = src;
        mode = modeCopyFile;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Mode 6 moves the folder, because run calls copyFolder with move set to true.
     */
    public final synchronized void startCopyTree(String srcDir, String dstDir) {
        sourceFolder = srcDir;
        targetFolder = dstDir;
        mode = modeCopyTree;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Mode 5 copies src to dst, then deletes src.
     */
    public final synchronized void startMoveFile(String src, String dst) {
        targetPath = dst;
        sourcePath = src;
        mode = modeMoveFile;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Recursively copies a tree, creating each destination folder before its entries. Each level
     * catches its own errors, so a failed subfolder stops only its own remaining entries and the
     * parent carries on. A move deletes each file once it is copied, and each folder once all of
     * its entries have moved.
     */
    private void copyFolder(String targetDir, String sourceDir, boolean move) {
        try {
            FileManager fmManager = new FileManager(main);
            // The destination folder is made before listing, so files copied into it below have a
            // parent.
            main.fileActions.createDirectory(targetDir);
            FileConnection folder = (FileConnection) Connector.open(sourceDir);
            // The second argument includes hidden entries. Folder names from list end with a
            // slash, so appending an entry to sourceDir or targetDir yields the child folder URL
            // the recursion expects.
            Enumeration entries = folder.list("*", true);
            while (entries.hasMoreElements()) {
                String entryName = (String) entries.nextElement();
                currentConn = (FileConnection) Connector.open(sourceDir + entryName);
                boolean isFolder = currentConn.isDirectory();
                currentConn.close();
                if (isFolder) {
                    copyFolder(targetDir + entryName, sourceDir + entryName, move);
                } else {
                    copyFile(targetDir + entryName, sourceDir + entryName);
                    if (move) {
                        fmManager.deleteUrl(sourceDir + entryName);
                    }
                }
            }
            entries = null;
            if (move) {
                // Reached only when no entry threw, so the folder is empty by now.
                folder.delete();
            }
            folder.close();
        } catch (Exception e) {
            Main.message("Papkani nusxalashda xatolik" + e.getMessage(), 0);
        }
    }

    /**
     * "Back" only switches the screen while the copy keeps running. "Stop" closes the streams and
     * connections used by copyFile from the UI thread, so its next read or write throws and the
     * copy ends as a failed one.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (disp == progressForm) {
            if (cmd == backCommand) {
                DisplayManager.show(main.filesList);
            }
            if (cmd == stopCommand) {
                closeAll();
                // Gives the worker a chance to run into the closed streams before the list
                // replaces the progress form.
                Thread.yield();
                DisplayManager.show(main.filesList);
            }
        }
    }
}
