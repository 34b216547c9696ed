/*
 * Shows a text file one screen page at a time on a PageCanvas, reading it on a background thread
 * and moving forwards or back on key presses. The constructor builds and shows the view, then
 * starts run, which opens the file and its stream (plus a UTF-8 reader for encoding 1) and reads
 * the first page. Each readPage pushes the page's start offset on a stack. restoreOffset pops back
 * to the previous start, reopens the stream and skips to that start. The offset and eof fields are
 * shared by the read methods and must stay in step with the stream that is open.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class FilePageReader implements KeyHandler, Runnable {
    private String path;
    private FileConnection fileConnection;
    private DataInputStream dataInput;
    private InputStreamReader reader;
    private PageCanvas view;
    private StringBuffer textBuffer;
    private boolean eof;
    /**
     * Count of characters taken from the stream since it was opened at position 0. For encodings 0
     * and 2 each char is one byte; for encoding 1 it counts decoded chars, which is also what
     * reader.skip counts when going back.
     */
    private long offset;
    private int encoding;
    /**
     * Holds the start offset of each page read, as a Long, with the current page's start on top.
     */
    private Stack offsetStack;

    /**
     * Constructs a new FilePageReader and starts reading the given file.
     *
     * @param path     the path of the file to open
     * @param font     the font for rendering
     * @param encoding the text encoding; 1 reads UTF-8
     */
    public FilePageReader(String path, Font font, int encoding) {
        this.eof = false;
        this.offset = 0L;
        this.offsetStack = new Stack();
        this.path = path;
        this.encoding = encoding;
        System.out.println(path);
        // Title is filename without directory
        String title = path.substring(path.lastIndexOf('/') + 1);
        this.view = new PageCanvas(title, font);
        this.view.listener = this;
        DisplayManager.show(this.view);
        // Opening and reading run off the calling thread, and the view is already shown, so it
        // stays blank until the first page is drawn.
        new Thread(this).start();
    }

    public final void run() {
        try {
            fileConnection = (FileConnection) Connector.open(this.path, Connector.READ);
            dataInput = fileConnection.openDataInputStream();
            if (this.encoding == 1) {
                reader = new InputStreamReader(this.dataInput, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Main.message("Xato: " + e, 0);
            // On failure the error is shown through Main.message and no page is read, so the
            // stream fields stay null.
            return;
        }
        this.readPage();
    }

    // Synchronized with restoreOffset, so a key pressed while a page is read waits for it.
    private synchronized void readPage() {
        // At the end of the file no start is pushed, so the stack keeps only pages that began
        // before the end.
        if (!this.eof) {
            this.offsetStack.push(new Long(this.offset));
        }
        this.view.reset();
        // A fixed message is shown and repainted while the page loads, then the view is reset so
        // the page text replaces it.
        this.view.appendText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
        this.view.repaint();
        this.view.reset();
        this.textBuffer = new StringBuffer();

        char c;
        // The loop ends when the canvas reports the page full, when a read gives '\0' (end of
        // file, read error or a NUL char in the file), or when appendChar rejects a char.
        while (!PageCanvas.pageFull && (c = this.readCharAndAppend()) != '\0' && !this.eof) {
            if (!this.view.appendChar(c, true)) {
                break;
            }
        }
        try {
            final long size = this.fileConnection.fileSize();
            // offset and the file's size in bytes set the scrollbar's position and total; if the
            // size query fails, only the scrollbar is skipped.
            this.view.drawScrollbar(this.offset, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Page readed. Offset:" + this.offset);
        this.view.repaint();
    }

    private char readChar() {
        char c = '\0';
        try {
            // offset is counted before the read, so it also grows on the read that meets the end
            // or fails.
            ++this.offset;
            switch (this.encoding) {
                case 0:
                    // Encoding 0 and any unlisted value decode one byte with decodeCp1251, and
                    // encoding 2 uses decodeRaw.
                    c = CyrillicCodec.decodeCp1251(this.dataInput.readUnsignedByte());
                    break;
                case 1:
                    c = (char) this.reader.read();
                    // The reader gives -1 at the end instead of throwing EOFException.
                    if (c == '\uffff') {
                        this.eof = true;
                    }
                    break;
                case 2:
                    c = CyrillicCodec.decodeRaw(this.dataInput.readUnsignedByte());
                    break;
                default:
                    c = CyrillicCodec.decodeCp1251(this.dataInput.readUnsignedByte());
                    break;
            }
        } catch (EOFException e) {
            this.eof = true;
        } catch (Exception e2) {
            // Other read errors are only logged; c stays '\0', which ends the page loop.
            e2.printStackTrace();
        }
        return c;
    }

    private char readCharAndAppend() {
        final char c = this.readChar();
        if (c != '\0' && !this.eof && c != '\uffff') {
            this.textBuffer.append(c);
            return c;
        }
        return '\0';
    }

    private void reloadPage() {
        // At the end of the file this key does nothing and the last page stays shown.
        if (!this.eof) {
            this.readPage();
        }
    }

    private synchronized void restoreOffset() {
        long pageStart = 0L;
        // Runs only when the current page did not start at 0, so on the first page the key does
        // nothing.
        if (!this.offsetStack.empty() && ((Long) this.offsetStack.peek()) != 0L) {
            try {
                if (!this.offsetStack.empty()) {
                    // The first pop drops the current page's start and the second gives the
                    // previous page's, which readPage then pushes again. Example: a stack of 0,
                    // 500, 1000 becomes 0, 500, with the page at 500 read anew.
                    pageStart = (Long) this.offsetStack.pop();
                }
                if (!this.offsetStack.empty()) {
                    pageStart = (Long) this.offsetStack.pop();
                }
                this.offset = pageStart;
                System.out.println("Offset:" + pageStart);
                this.eof = false;
                this.dataInput.close();
                // The stream is reopened at position 0 and skipped forward, since its read
                // position cannot be moved back.
                this.dataInput = this.fileConnection.openDataInputStream();
                if (this.encoding == 1) {
                    reader = new InputStreamReader(this.dataInput, "UTF-8");
                }
                if (this.encoding == 1) {
                    // For UTF-8 the reader skips decoded chars, matching how offset counts them;
                    // the other encodings skip bytes.
                    this.reader.skip(pageStart);
                } else {
                    this.dataInput.skip(pageStart);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.readPage();
        }
    }

    public final void closeStreams() {
        try {
            this.fileConnection.close();
            this.dataInput.close();
            if (this.reader != null) {
                this.reader.close();
            }
            this.textBuffer = null;
            if (this.view != null) {
                // After this, view is null and the reader is not meant to be used again.
                this.view.release();
            }
            this.view = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void handleKey(final int keyCode) {
        switch (keyCode) {
            case -7:
            case Canvas.KEY_POUND:
            case -6:
                this.closeStreams();
                // The streams are closed before control passes to FileEncodingEditor.
                FileEncodingEditor.getInstance().closeAndRestore();
                break;
            case Canvas.KEY_NUM2:
            case -1:
                this.restoreOffset();
                break;
            case Canvas.KEY_NUM4:
            case -3:
                this.view.selectPreviousLink();
                break;
            case Canvas.KEY_NUM6:
            case -4:
                this.view.selectNextLink();
                break;
            case Canvas.KEY_NUM8:
            case -2:
                this.reloadPage();
                break;
            case Canvas.KEY_NUM5:
            case -5:
                // Only encoding 0 passes the page on, with its start offset and its end: the
                // current offset less the last char counted, which the page did not take.
                if (this.encoding == 0) {
                    final String pageText = PageCanvas.getPageText();
                    this.closeStreams();
                    ((Main) Main.getMIDlet()).textViewer.openText(pageText, ((Long) this.offsetStack.peek()).longValue(), this.offset - 1);
                    return;
                }
                break;
        }
    }
}
