/*
 * A full-screen canvas that paints one image centred on white, with an optional label bar across
 * the top, and forwards every key press to keyHandler. show sets what to draw, and paint draws it
 * with the Graphics it is given. That Graphics is kept in the graphics field for the draw helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas {
    public Image image;
    public Graphics graphics;
    public int height;
    public int width;
    private boolean showLabel;
    private String label;
    public KeyHandler keyHandler;


    public ImageCanvas() {
        // Full-screen mode is set before the size is read, so width and height cover the whole
        // screen.
        super.setFullScreenMode(true);
        this.showLabel = true;
        this.height = this.getHeight();
        this.width = this.getWidth();
    }

    /**
     * Only stores the image and label: the caller must request a repaint, and the image must be
     * set before paint runs.
     */
    public final void show(Image image, String label) {
        this.image = image;
        this.label = label;
    }

    public final void paint(Graphics g) {
        this.graphics = g;
        this.drawImage(this.image);
        if (this.showLabel) {
            this.drawLabel(this.label);
        }
    }

    private void drawImage(Image image) {
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRect(0, 0, this.width, this.height);
        final int height = image.getHeight();
        // The y offset centres vertically and goes negative for
        // images taller than the screen.
        this.graphics.drawImage(image, this.width / 2, (this.height - height) / 2, Graphics.HCENTER | Graphics.TOP);
        if (this.showLabel) {
            this.drawLabel(this.label);
        }
    }

    private void drawLabel(final String str) {
        this.graphics.setColor(0, 0, 190);
        final Font font = Font.getDefaultFont();
        // The bar is one default-font line tall, with corner arcs of 10.
        this.graphics.fillRoundRect(0, 0, this.width, font.getHeight(), 10, 10);
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(str, this.width / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }

    public final void toggleLabel() {
        this.showLabel = !this.showLabel;
    }

    public final void keyPressed(final int keyCode) {
        // keyHandler must be set before any key is pressed.
        this.keyHandler.handleKey(keyCode);
    }
}
