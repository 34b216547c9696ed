/*
 * Full-screen canvas that lays out page text character by character with wrapping, records where
 * links sit and highlights the selected one. Drawing goes straight to the Graphics kept from the
 * first paint call, so reset must wait for that paint before any text is added; paint itself only
 * sets the font. Every character added is mirrored into pageText, along with the line breaks made
 * by wrapping, so highlightLink can wipe the content area and replay the same layout over fresh
 * link backgrounds. pageFull, pageText and the screen sizes are static and shared by every
 * instance, and PageLoader reads pageFull to stop filling a page.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PageCanvas extends Canvas {
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Set when the next line would pass the content height. While it is set, appendChar and
     * addLink refuse input; reset and highlightLink clear it.
     */
    public static boolean pageFull;
    private Graphics graphics;
    private int contentHeight;
    private int contentWidth;
    private String title;
    /**
     * Mirror of the drawn text, with '\n' at every line end. It is static, so it belongs to
     * whichever canvas last reset it.
     */
    private static StringBuffer pageText;
    private Font font = Font.getDefaultFont();
    /**
     * Maps an Integer index from 1 to linkCount to the array built in addLink.
     */
    private Hashtable links;
    private int linkCount;
    /**
     * 0 means no link is selected; otherwise the value lies in 1..linkCount.
     */
    public int selectedLink;
    private int lineHeight;
    private int headerHeight = font.getHeight();
    private final int[] textColor = {0, 0, 0};
    /**
     * Position of the next character. cursorY is the top of the current line and starts just under
     * the header.
     */
    private int cursorX;
    private int cursorY;
    public KeyHandler listener;

    public PageCanvas(String title) {
        super.setFullScreenMode(true);
        this.title = title;
        this.lineHeight = this.font.getHeight();
        this.screenHeight = getHeight();
        this.screenWidth = getWidth();
        // Leaves a 6-pixel column at the right for drawScrollbar.
        this.contentWidth = this.screenWidth - 6;
        this.contentHeight = this.screenHeight - this.headerHeight;
    }

    public PageCanvas(String title, Font font) {
        super.setFullScreenMode(true);
        this.font = font;
        this.lineHeight = font.getHeight();
        this.title = title;
        // Here the header height follows the given font, while the first constructor uses the
        // default font's height.
        this.headerHeight = this.lineHeight;
        this.screenHeight = getHeight();
        this.screenWidth = getWidth();
        this.contentWidth = this.screenWidth - 6;
        this.contentHeight = this.screenHeight - this.headerHeight;
    }

    /**
     * Draws the link in its own color followed by a space, and stores the start and end cursor
     * positions, with the end taken after the space. Indexes start at 1. pageFull is checked only
     * before drawing, so a link cut off by the page end is still stored.
     */
    public final boolean addLink(String linkText, String refTo) {
        if (!pageFull) {
            this.linkCount++;
            int linkStartX = this.cursorX;
            int linkStartY = this.cursorY;
            this.appendColoredText(linkText);
            this.appendChar(' ', false);
            // text, url, start x, start y, end x, end y
            Object[] link = new Object[]{linkText, refTo, new Integer(linkStartX), new Integer(linkStartY), new Integer(this.cursorX), new Integer(this.cursorY)};
            this.links.put(new Integer(this.linkCount), link);
            System.out.println("Add link. Text:" + linkText + " url:" + refTo + " index:" + this.linkCount);
            return true;
        } else {
            return false;
        }
    }

    public final void selectNextLink() {
        // The selection stops at linkCount; from 0, the first call selects link 1.
        if (this.selectedLink + 1 <= this.linkCount) {
            System.out.println("Select next link");
            ++this.selectedLink;
            this.highlightLink(this.selectedLink);
        }
    }

    public final void selectPreviousLink() {
        // The selection stops at 1, so it never returns to 0 once set.
        if (this.selectedLink - 1 >= 1) {
            System.out.println("Select prev link");
            --this.selectedLink;
            this.highlightLink(this.selectedLink);
        }
    }

    private void highlightLink(int linkIndex) {
        // The text is taken before pageText is replaced and is then replayed. links and linkCount
        // stay as they are, so the stored positions apply to the replayed layout.
        String text = getPageText();
        Object[] linkData = (Object[]) this.links.get(new Integer(linkIndex));
        // The clip keeps the clearing and backgrounds inside the content area, away from the
        // header and the scrollbar column.
        this.graphics.setClip(0, this.headerHeight, this.contentWidth, this.contentHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRect(0, this.headerHeight, this.contentWidth, this.contentHeight);
        pageFull = false;
        this.cursorX = 0;
        this.cursorY = this.headerHeight + 1;
        pageText = new StringBuffer();
        this.drawLinkHighlights();
        String linkText = (String)linkData[0];
        int linkStartX = (Integer)linkData[2];
        int linkStartY = (Integer)linkData[3];
        int linkEndX = (Integer)linkData[4];
        int linkEndY = (Integer)linkData[5];
        this.graphics.setColor(165, 205, 255);
        int i;
        // A link that fits on its start row gets one rectangle as wide as its text. Otherwise rows
        // counts the line steps from start to end. With lineHeight 16, start y 50 and end y 82,
        // rows is 2: the first row runs from linkStartX to the right edge, the loop fills row 66
        // across, and row 82 runs from 0 to linkEndX.
        if (this.font.stringWidth(linkText) + linkStartX < this.contentWidth) {
            this.graphics.fillRect(linkStartX, linkStartY, this.font.stringWidth(linkText), this.lineHeight);
        } else {
            int rows = (linkEndY - linkStartY) / this.lineHeight;
            this.graphics.fillRect(linkStartX, linkStartY, this.contentWidth - linkStartX, this.lineHeight);

            for(i = 1; i < rows; ++i) {
                this.graphics.fillRect(0, linkStartY + i * this.lineHeight, this.contentWidth, this.lineHeight);
            }

            this.graphics.fillRect(0, linkStartY + this.lineHeight * rows, linkEndX, this.lineHeight);
        }

        // The replay draws every character, link text included, in textColor.
        this.graphics.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
        this.appendText(text);
        // The clip is widened back to the whole screen for later drawing such as the header and
        // the scrollbar.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.repaint();
    }

    /**
     * Paints the lighter background of every link; highlightLink then paints the selected one over
     * it in a stronger color, which is why this runs first.
     */
    private void drawLinkHighlights() {
        for(int i = 1; i <= this.linkCount; ++i) {
            Object[] linkData = (Object[]) this.links.get(new Integer(i));
            String linkText = (String)linkData[0];
            int linkStartX = (Integer)linkData[2];
            int linkStartY = (Integer)linkData[3];
            int linkEndX = (Integer)linkData[4];
            int linkEndY = (Integer)linkData[5];
            this.graphics.setColor(175, 252, 255);
            if (this.font.stringWidth(linkText) + linkStartX < this.contentWidth) {
                this.graphics.fillRect(linkStartX, linkStartY, this.font.stringWidth(linkText), this.lineHeight);
            } else {
                int rows = (linkEndY - linkStartY) / this.lineHeight;
                this.graphics.fillRect(linkStartX, linkStartY, this.contentWidth - linkStartX, this.lineHeight);

                for(int j = 1; j < rows; ++j) {
                    this.graphics.fillRect(0, linkStartY + j * this.lineHeight, this.contentWidth, this.lineHeight);
                }

                this.graphics.fillRect(0, linkStartY + this.lineHeight * rows, linkEndX, this.lineHeight);
            }
        }

    }

    /**
     * With checkNewLine true, a '\n' only moves to the next line; any other character that does
     * not fit wraps. When the next line would pass contentHeight, it sets pageFull and returns
     * false.
     */
    public final boolean appendChar(char ch, boolean checkNewLine) {
        if (!pageFull) {
            if (checkNewLine && ch == '\n') {
                if (this.cursorY + this.lineHeight > this.contentHeight) {
                    pageFull = true;
                    return false;
                } else {
                    this.cursorY += this.lineHeight;
                    pageText.append("\n");
                    this.cursorX = 0;
                    return true;
                }
            } else if (this.cursorX + this.font.stringWidth(String.valueOf(ch)) < this.contentWidth) {
                this.graphics.drawChar(ch, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
                pageText.append(ch);
                this.cursorX += this.font.stringWidth(String.valueOf(ch));
                return true;
            } else if (this.cursorY + this.lineHeight > this.contentHeight) {
                pageFull = true;
                return false;
            } else {
                // On a wrap the character starts the new line, and pageText gets a '\n' too, so a
                // replay breaks at the same place.
                this.cursorY += this.lineHeight;
                this.cursorX = 0;
                this.graphics.drawChar(ch, this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
                pageText.append("\n" + ch);
                this.cursorX += this.font.stringWidth(String.valueOf(ch));
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * textColor is restored after the character so the link color does not carry over to later
     * text.
     */
    private boolean appendCharWithColor(char ch, int[] rgbColor) {
        this.graphics.setColor(rgbColor[0], rgbColor[1], rgbColor[2]);
        boolean result = this.appendChar(ch, true);
        this.graphics.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
        return result;
    }

    /**
     * Return values are ignored; once pageFull is set, the remaining characters are dropped.
     */
    public final void appendText(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            char aChar = chars[i];
            this.appendChar(aChar, true);
        }

    }

    private void appendColoredText(String text) {
        int[] color = new int[]{80, 80, 180};
        char[] chars = text.toCharArray();
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            char aChar = chars[i];
            this.appendCharWithColor(aChar, color);
        }

    }

    /**
     * The track fills the 6-pixel column in light gray. The thumb height is the read fraction of
     * contentHeight, computed in double, minus headerHeight. With contentHeight 300, headerHeight
     * 20 and 500 of 1000 bytes read, it is 150 - 20 = 130 pixels.
     */
    public final void drawScrollbar(long bytesRead, long totalBytes) {
        this.graphics.setColor(220, 220, 220);
        this.graphics.fillRect(this.contentWidth, this.headerHeight, 6, this.contentHeight);
        this.graphics.setColor(180, 180, 180);
        double progressRatio = (double)bytesRead * this.contentHeight / totalBytes;
        int scrollbarHeight = (int)progressRatio - this.headerHeight;
        this.graphics.fillRect(this.contentWidth, this.headerHeight, 6, scrollbarHeight);
    }

    /**
     * Synchronized with reset. The first call stores g and wakes a reset waiting for it; later
     * calls keep that first Graphics.
     */
    public final synchronized void paint(Graphics g) {
        if (this.graphics == null) {
            this.graphics = g;
            notifyAll();
        }

        this.graphics.setFont(this.font);
    }

    /**
     * Must run before any text is added, since it creates links and pageText, which addLink and
     * appendChar use. It waits for the first paint to hand over its Graphics.
     */
    public final synchronized void reset() {
        // A loop rather than a single wait, so any wakeup without a stored Graphics waits again.
        // Interrupts are ignored.
        while (this.graphics == null) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        pageFull = false;
        this.cursorX = 0;
        this.cursorY = this.headerHeight + 1;
        this.links = new Hashtable();
        pageText = new StringBuffer();
        this.linkCount = 0;
        this.selectedLink = 0;
        this.drawHeader();
    }

    /**
     * Also clears the content area to white, so a reset leaves a blank page.
     */
    private void drawHeader() {
        this.graphics.setColor(180, 180, 180);
        this.graphics.fillRect(0, 0, this.screenWidth, this.headerHeight);
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString(this.title, 1, 0, Graphics.TOP | Graphics.LEFT);
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRect(0, this.headerHeight, this.screenWidth, this.contentHeight);
        this.graphics.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
    }

    /**
     * pageText is null after release until the next reset.
     */
    public static String getPageText() {
        return pageText.toString();
    }

    /**
     * index must be a stored link in 1..linkCount. For 0 there is no entry and reading it fails,
     * so PageLoader checks selectedLink before calling getSelectedUrl.
     */
    private String getLinkUrl(int index) {
        Object[] link = (Object[]) this.links.get(new Integer(index));
        return (String)link[1];
    }

    public final String getSelectedUrl() {
        return this.getLinkUrl(this.selectedLink);
    }

    /**
     * reset rebuilds both, and must run before this canvas is drawn on again.
     */
    public final void release() {
        pageText = null;
        this.links = null;
    }

    /**
     * listener must be set before the first key press, as PageLoader does in its constructor.
     */
    public final void keyPressed(int keyCode) {
        this.listener.handleKey(keyCode);
    }
}
