import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class ImageItemFactory {


    /**
     * A failed load yields a 1x1 image, so an item is always returned.
     */
    public static ImageItem createImageItem(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (IOException ex) {
            return new ImageItem(null, Image.createImage(1, 1), ImageItem.LAYOUT_CENTER, null);

        }
        return new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null);

    }
}
