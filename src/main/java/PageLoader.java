/*
 * Shows a local HTML file one screen at a time on a PageCanvas. The constructor starts a
 * low-priority thread that opens the file and calls parsePage, which blocks in the canvas's reset
 * until the canvas is shown and painted. parsePage reads bytes from the current stream position
 * and decodes each through CyrillicCodec.decodeCp1251. It draws plain text, turns anchors into
 * links, breaks lines at <br>, drops style and script bodies and other tags, and stops when the
 * page is full. offset counts the bytes consumed, and offsetStack holds the start of each page
 * shown, so goBack can reopen the file and skip to the previous page.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;

public final class PageLoader implements Runnable, KeyHandler {
    private String url;
    /**
     * Every character read for the current page, tags included. The element tests in readTag look
     * at its end, and it is recreated for each page.
     */
    private StringBuffer textBuffer;
    private PageCanvas page;
    private FileConnection connection;
    private DataInputStream input;
    /**
     * Only readByte sets this, at end of stream; goBack clears it after rewinding.
     */
    private boolean eof = false;
    private boolean rendering = true;
    /**
     * Bytes consumed from the start of the file, counted once per read attempt, including the
     * attempt that hits the end.
     */
    private long offset = 0L;
    /**
     * Start offsets of the pages shown, oldest at the bottom; the top is the page on screen.
     */
    private Stack offsetStack = new Stack();

    public PageLoader(String url) {
        this.url = url;
        System.out.println(url);
        this.page = new PageCanvas(url.substring(url.lastIndexOf('/') + 1));
        this.page.listener = this;
        // Minimum priority keeps parsing behind the UI thread. The thread then waits in reset
        // until showPage has put the canvas on screen and it has been painted.
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public final void showPage() {
        DisplayManager.show(this.page);
    }

    public final void run() {
        try {
            // If opening fails, the error is shown and nothing is read.
            this.connection = (FileConnection)Connector.open(this.url, Connector.READ);
            this.input = this.connection.openDataInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            Main.message("Xato: " + e, 0);
            return;
        }

        this.parsePage();
    }

    /**
     * Reads on from the current stream position until the page is full or the input ends, so
     * calling it again shows the following page. Synchronized with goBack, so a key pressed while
     * a page is parsed waits for it.
     */
    private synchronized void parsePage() {
        // Records where this page starts, before reading it, so goBack can return here.
        if (!this.eof) {
            this.offsetStack.push(new Long(this.offset));
        }

        // The first reset carries a placeholder text. The second reset clears it, together with
        // the link table, before the real content goes in.
        this.page.reset();
        this.page.appendText("Yuklanish...");
        this.page.repaint();
        this.page.reset();
        this.textBuffer = new StringBuffer();

        char ch;
        // The loop ends when the page is full, or when readCharRecorded returns 0 because of end
        // of stream, a read error or a decoded 0.
        while(!PageCanvas.pageFull && (ch = this.readCharRecorded()) != 0 && !this.eof) {
            if (ch == '<') {
                System.out.println("Find tag");
                this.readTag();
            } else if (ch == '&') {
                System.out.println("Find specialsymbol");
                // readEntity consumes up to ';'. Only nbsp, lt and gt produce a character; other
                // entities produce nothing.
                String entity = this.readEntity();
                if (entity.startsWith("nbsp")) {
                    this.page.appendChar(' ', false);
                }

                if (entity.startsWith("lt")) {
                    this.page.appendChar('<', false);
                }

                if (entity.startsWith("gt")) {
                    this.page.appendChar('>', false);
                }
            } else if (this.rendering && ch != '\n' && ch != '\r') {
                // Stops as soon as the page refuses a character.
                if (!this.page.appendChar(ch, false)) {
                    break;
                }

                System.out.print(ch);
            }
        }

        System.out.println();

        try {
            // The scrollbar compares offset with the file size, so the thumb grows as reading
            // moves through the file.
            long length = this.connection.fileSize();
            this.page.drawScrollbar(this.offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.page.repaint();
    }

    /**
     * The offset is counted before the read, so the attempt that hits the end is counted too. At
     * end of stream this sets eof and returns 0. Other errors return 0 with eof unchanged, which
     * also ends the caller's loop.
     */
    private char readByte() {
        try {
            ++this.offset;
            return CyrillicCodec.decodeCp1251(this.input.readUnsignedByte());
        } catch (EOFException e) {
            this.eof = true;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns 0 both at the end and on errors, and records only characters that were actually
     * read.
     */
    private char readCharRecorded() {
        char ch;
        if ((ch = this.readByte()) != 0 && !this.eof) {
            this.textBuffer.append(ch);
            return ch;
        } else {
            return 0;
        }
    }

    private String readTag() {
        StringBuffer tagBuffer = new StringBuffer();

        try {
            System.out.print("Reading tag:<");
            tagBuffer.append('<');

            char ch;
            // Each character goes into both buffers: textBuffer for the element tests below and
            // tagBuffer for the tag that is returned.
            while((ch = this.readByte()) != 0 && ch != '>' && !this.eof) {
                this.textBuffer.append(ch);
                tagBuffer.append(ch);
                System.out.print(ch);
                // The whole element up to its closing tag is consumed here; style and script
                // bodies are discarded.
                // The anchor is read whole up to "</a>", so the text after it is not a tag.
                if (this.textBuffer.toString().endsWith("<a")) {
                    this.handleAnchor(this.readContainer("a"));
                    return tagBuffer.toString();
                }

                if (this.textBuffer.toString().endsWith("<style")) {
                    this.readContainer("style");
                    return tagBuffer.toString();
                }

                if (this.textBuffer.toString().endsWith("<script")) {
                    this.readContainer("script");
                    return tagBuffer.toString();
                }
            }

            // ch is '>' here, or 0 when the read ended.
            tagBuffer.append(ch);
            this.textBuffer.append(ch);
            System.out.print(ch + "\r\n");
            // tagBuffer starts with '<', so only a tag read exactly as <br> adds a line break;
            // every other tag draws nothing.
            if (tagBuffer.toString().endsWith("<br>")) {
                this.page.appendChar('\n', true);
            }

            return tagBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads up to and including the closing tag and no further, so the returned string ends
     * exactly with "</tagName>"; handleAnchor relies on that ending.
     */
    private String readContainer(String tagName) {
        char ch = 0;
        StringBuffer containerBuffer = new StringBuffer();
        System.out.println("\r\nReading contener:");
        // Begins with '<' and the name, because readTag has already read them.
        containerBuffer.append('<' + tagName);

        // Stops after the closing tag, at end of stream, or on a 0 from readByte; in the last two
        // cases the result has no closing tag. For "a", reading  href="x.htm">Go</a> yields <a
        // href="x.htm">Go</a>.
        while(!containerBuffer.toString().endsWith("</" + tagName + ">") && !this.eof && (ch = this.readByte()) != 0) {
            this.textBuffer.append(ch);
            containerBuffer.append(ch);
        }

        System.out.println(containerBuffer.toString());
        return containerBuffer.toString();
    }

    /**
     * Reads the name after '&' and consumes the ';' without returning it, so "&lt;" gives "lt".
     */
    private String readEntity() {
        StringBuffer entityBuffer = new StringBuffer();
        char ch;
        while(!this.eof && (ch = this.readByte()) != 0 && ch != ';') {
            this.textBuffer.append(ch);
            entityBuffer.append(ch);
        }

        return entityBuffer.toString();
    }

    /**
     * Example: <a href="x.htm">Go</a> gives url x.htm and text Go. An anchor without href, such as
     * <a name="top">Up</a>, gives plain text. Any exception is printed and no link is added.
     */
    private void handleAnchor(String tagString) {
        try {
            System.out.println("Tag A read. read parametrs...");
            System.out.println(tagString);
            // With no href, the index becomes -1 + 5 = 4. The value cut from there is then left
            // unused, because the test below sends such anchors to appendText.
            int hrefIndex = tagString.indexOf("href=");
            hrefIndex += 5;
            int hrefEnd;
            // For <a href="x.htm">Go</a>, hrefIndex is 8 at the opening quote and the closing
            // quote is at 14. hrefIndex then moves to 9, so refTo is substring(9, 14), which is
            // x.htm.
            if (tagString.charAt(hrefIndex) == '"') {
                hrefEnd = tagString.indexOf('"', hrefIndex + 1);
                ++hrefIndex;
            } else if (tagString.charAt(hrefIndex) == '\'') {
                hrefEnd = tagString.indexOf('\'', hrefIndex + 1);
                ++hrefIndex;
            } else {
                // unquoted value ends at the first space or the end of the tag
                int endOfTag = tagString.indexOf('>', hrefIndex + 1);
                hrefEnd = tagString.indexOf(' ', hrefIndex + 1);
                if (hrefEnd == -1) {
                    hrefEnd = endOfTag;
                } else if (endOfTag < hrefEnd) {
                    hrefEnd = endOfTag;
                }
            }

            // content between the opening tag and the closing "</a>"
            int elementStart = tagString.indexOf('>') + 1;
            // Length minus 4 drops the "</a>" that readContainer leaves at the end. In the example
            // the text runs from 16 to 18, giving Go.
            int elementEnd = tagString.length() - 4;
            String text = tagString.substring(elementStart, elementEnd);
            System.out.println("Text in A:" + text);

            // strip nested tags from the link text
            while(text.indexOf('<') != -1) {
                // Each pass cuts one span from '<' to '>', so <b>Go</b> becomes Go after two
                // passes.
                int delimiter = text.indexOf('<');
                int delimiterEnd = text.indexOf('>', delimiter);
                text = text.substring(0, delimiter) + text.substring(delimiterEnd + 1);
                System.out.println(text);
            }

            System.out.println("URL S:" + hrefIndex + ' ' + hrefEnd);
            String refTo = tagString.substring(hrefIndex, hrefEnd);
            String linkText = text;
            System.out.println(linkText + ' ' + refTo);
            if (tagString.indexOf("href=") == -1) {
                this.page.appendText(linkText);
            } else {
                // addLink returns false and stores nothing once the page is full.
                this.page.addLink(linkText, refTo);
            }
            System.out.println("Tag A reading end...");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the next page from where the last one stopped; after end of stream nothing happens.
     */
    private void reload() {
        if (!this.eof) {
            this.parsePage();
        }

    }

    /**
     * The top of the stack is the current page's start, and 0 there means the first page is on
     * screen, so nothing happens. Both the current and the previous start are popped, and
     * parsePage pushes the previous one again. With starts 0, 1200 and 2500, offset becomes 1200
     * and the stack holds 0 and 1200 after the redraw.
     */
    private synchronized void goBack() {
        if (!this.offsetStack.empty() && (Long)this.offsetStack.peek() != 0L) {
            try {
                long pageStart = 0L;
                if (!this.offsetStack.empty()) {
                    pageStart = (Long)this.offsetStack.pop();
                }

                if (!this.offsetStack.empty()) {
                    pageStart = (Long)this.offsetStack.pop();
                }

                this.offset = pageStart;
                this.eof = false;
                System.out.println(" Offset (Previewer):" + pageStart);
                // The stream is reopened from the file start and skipped to the page start. Errors
                // here are ignored, and the page is still parsed from wherever the stream is.
                this.input.close();
                this.input = this.connection.openDataInputStream();
                this.input.skip(pageStart);
            } catch (Exception e) {
            }

            this.parsePage();
        }

    }

    /**
     * The connection is closed before the stream. An exception on either skips clearing the
     * fields.
     */
    private void closeStreams() {
        try {
            this.connection.close();
            this.input.close();
            this.textBuffer = null;
            this.page = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void followLink() {
        String link = this.page.getSelectedUrl();
        if (!link.startsWith("http://") && !link.startsWith("www.") && link.indexOf('@') == -1) {
            // A link is relative to the folder of the page on show.
            String url = this.url.substring(0, this.url.lastIndexOf('/') + 1);
            // Handles one "../" level: "a/b/c/" becomes "a/b/".
            if (link.startsWith("../")) {
                link = link.substring(3);
                url = url.substring(0, url.lastIndexOf('/'));
                url = url.substring(0, url.lastIndexOf('/') + 1);
            }

            // A folder link tries four default file names in order and takes the first that
            // exists. If none exists, or a probe throws, the link stays the folder path.
            if (link.endsWith("/")) {
                String[] fileNames = new String[]{"index.htm", "index.html", "default.htm", "default.html"};

                try {
                    for(int i = 0; i < fileNames.length; ++i) {
                        FileConnection fc = (FileConnection)Connector.open(url + link + fileNames[i], Connector.READ);
                        boolean found = fc.exists();
                        fc.close();
                        if (found) {
                            link = link + fileNames[i];
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            System.out.println("Manzillar orqali kirish:" + url + link + " Fayl ochilyapti:" + this.page.getSelectedUrl());
            // This loader is closed before the new one is built; the new one starts its own thread
            // and is shown at once.
            this.closeStreams();
            new PageLoader(url + link).showPage();
        }

    }

    /**
     * Several keys share an action: -1 and KEY_NUM2 go back a page, -2 and KEY_NUM8 load the next
     * page, -3 and KEY_NUM4 select the previous link, and -4 and KEY_NUM6 select the next one. -6,
     * -7 and KEY_POUND close the file and show the file list.
     */
    public final void handleKey(int keyCode) {
        switch(keyCode) {
            case -7:
                this.closeStreams();
                DisplayManager.show(DisplayManager.getFilesList());
                break;
            case -6:
                this.closeStreams();
                DisplayManager.show(DisplayManager.getFilesList());
                break;
            case -4:
                this.page.selectNextLink();
                break;
            case -3:
                this.page.selectPreviousLink();
                break;
            case -2:
                this.reload();
                break;
            case -1:
                this.goBack();
                break;
            case Canvas.KEY_POUND:
                this.closeStreams();
                DisplayManager.show(DisplayManager.getFilesList());
                break;
            case Canvas.KEY_NUM2:
                this.goBack();
                break;
            case Canvas.KEY_NUM4:
                this.page.selectPreviousLink();
                break;
            case Canvas.KEY_NUM5:
                // With no link selected this falls into default and breaks, so it never reaches
                // the KEY_NUM6 case.
                if (this.page.selectedLink != 0) {
                    this.followLink();
                    break;
                }
            default:
                break;
            case Canvas.KEY_NUM6:
                this.page.selectNextLink();
                break;
            case Canvas.KEY_NUM8:
                this.reload();
        }

    }
}
