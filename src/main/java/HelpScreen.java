import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Yordam ekrani o'qiladi
 */
public final class HelpScreen {

    public Main midlet;

    public HelpScreen (Main a) {
        midlet = a;
    }

    public final void showHelp (String file) {
        try {
            // The help resource is decoded as UTF-8 so letters beyond ASCII show correctly.
            InputStreamReader help = new InputStreamReader (getClass ().getResourceAsStream (file), "UTF8");
            StringBuffer letter = new StringBuffer ();
            int temp = 0;
            // Reads one character at a time until read returns -1 at the end of the stream.
            while ((temp = help.read ()) != -1) {
                letter.append ((char) temp);
            }
            Form forma = new Form ("Yordam");
            forma.addCommand (Main.backToList);
            forma.setCommandListener (midlet);
            StringItem helpItem = new StringItem (null, letter.toString ());
            helpItem.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            forma.append (helpItem);
            help.close ();
            DisplayManager.show (forma);
        } catch (IOException ex) {
            Main.message ("Xato: " + ex, 0);
        }
    }
}
