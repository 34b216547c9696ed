import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInput extends TextBox {
    public TextInput(String text) {
        // No title. Holds up to 307200 characters. Commands and listener come from the shared
        // FileEncodingEditor instance.
        super(null, text, 307200, TextField.ANY);
        addCommand(FileEncodingEditor.getInstance().backCommand);
        addCommand(FileEncodingEditor.getInstance().saveCommand);
        setCommandListener(FileEncodingEditor.getInstance());
    }

    public final String getText() {
        return getString();
    }
}
