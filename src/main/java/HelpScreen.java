/*
 * Shows a bundled text resource as a help screen. The named file is read as UTF-8, one character
 * at a time, into a buffer, then placed in a single StringItem with a medium proportional font on
 * a form whose Main.backToList command is handled by the midlet.
 */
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

    public HelpScreen (Main midlet) {
        this.midlet = midlet;
    }

    public final void showHelp (String file) {
        try {
            InputStreamReader help = new InputStreamReader (getClass ().getResourceAsStream (file), "UTF8");
            StringBuffer text = new StringBuffer ();
            int c;
            // read returns -1 at the end of the stream; any other value is one character.
            while ((c = help.read ()) != -1) {
                text.append ((char) c);
            }
            Form form = new Form ("Yordam");
            form.addCommand (Main.backToList);
            form.setCommandListener (midlet);
            StringItem helpItem = new StringItem (null, text.toString ());
            helpItem.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            form.append (helpItem);
            help.close ();
            DisplayManager.show (form);
        } catch (IOException ex) {
            // An unsupported encoding name raises UnsupportedEncodingException, which is an
            // IOException, so it is reported here too.
            Main.message ("Xato: " + ex, 0);
        }
    }
}
