/*
 * Carries out file-browser actions on a JSR-75 file system. performAction opens a FileConnection
 * for the chosen entry and keeps it in a shared field. Copy only records a source, paste and
 * remove hand a source and target to FileCopyThread, and the other actions show a screen whose
 * commands come back to commandAction. commandAction then finishes the job on that same stored
 * connection, so it must still be the one performAction opened when the user confirms. Copy has to
 * run before paste or remove, since those read the source URL and name it stored. Batch deletion
 * is set up by confirmDeleteItems and also finishes in commandAction.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 *
 * Asosiy ekranda ko'rsatilgan ro'yhatdan papkalarni o'chirish yoki ko'chirishga
 * otadi
 */
public final class FileManager implements CommandListener {

    /**
     * Matn kiritish oynasi
     */
    private TextBox           inputBox      ;
    /**
     * Orqaga buyrug'i
     */
    public static Command          backCommand   = new Command ("Orqaga", Command.BACK, 1);
    /**
     * Orqaga qaytar buyuriq
     */
    public static Command          backToListCommand = new Command ("Orqaga", Command.BACK, 1);
    /**
     * o'chirish buyruq
     */
    public static Command          deleteCommand = new Command ("Yo'qotish", Command.OK, 0);
    private Command                createDirCommand;
    private Command                createFileCommand;
    private Form                   confirmForm;
    private Command                renameCommand; 
    private Command                applyAttributesCommand;
    private ChoiceGroup            attributesGroup;
    /**
     * Built once in the constructor and reused for every paste and remove.
     */
    public FileCopyThread          transfer ;
    public BluetoothFileSender     sender;
    private Main                   midlet;
    /**
     * Shared by the delete, rename, create and attribute paths. Each performAction and each
     * deleteUrl replaces it, and deleteDirectory swaps it for each child while it recurses.
     */
    private FileConnection         connection;
    /**
     * Set by copy and also by send; paste and remove test it for null to tell whether anything was
     * copied.
     */
    private String                 sourceUrl;
    /**
     * Name of the copied entry, reused as the entry's name at the destination; a folder name keeps
     * its trailing '/'.
     */
    private String                 sourceName;
    private String                 targetUrl;
    /**
     * Set together with baseUrl by confirmDeleteItems; while both are non-null, the next
     * deleteCommand deletes this batch instead of the current connection.
     */
    private Stack                  pendingNames;
    private String                 baseUrl;
    /**
     * Read by the List.SELECT_COMMAND handling in commandAction to find the chosen transfer
     * method.
     */
    private List                   bluetoothList;
/**
 * Ko'chirish, yo'qotish, qayta nomlash va yangi papka ochish uchun zarur bo'lgan ma'lumotlarni
 * ushlab beradi
 * @param midlet Asosiy sinf
 */
    public FileManager (Main midlet) {
        this.midlet = midlet;
        transfer =  new FileCopyThread (midlet);
    }
/**
 * Matn kiritish oynasini yaratadi
 */
    private void showInputBox (String defaultText, String title) {
        // Only builds the box with a back command. Each caller adds its own OK command and shows
        // it, and the box is replaced each time, so commandAction always reads the latest one.
        // Typed names are capped at 256 characters.
        inputBox = new TextBox (title, defaultText, 256, TextField.ANY);
        inputBox.addCommand (FileManager.backCommand);
        inputBox.setCommandListener (this);
    }
/**
 * Tanlangan bandga qarab buyuruqni bajaradi.
 * @param url Bajariladigan bandning nomi
 * @param command Buyuriq
 */
    public final void performAction (String url, String command) {
        // Tanlangan band uchun ulanish ochiladi
        try {
            // The previous action's connection is no longer needed once a new action starts.
            if (connection != null) {
                connection.close ();
            }
            connection = (FileConnection) Connector.open (url);
        } catch (Exception ex) {
            // On failure nothing else runs, so the screen stays as it was and any stored copy
            // source is kept.
            Main.message ("Xato: " + ex, 0);
            System.out.println ("Xato: " + ex);
            return;
        }
        if (command.equals ("delete")) {
            // Names ending in "..." are refused here, and again for rename and copy.
            if (connection.getName ().endsWith ("...")) {
                Main.message ("Bajarib bo'lmadi", 2);
                return;                     // Yo'qotib bo'lmaydigan papkalar
            }
            confirmForm = new Form ("Ogohlantirish! fayl o'chirilyapti!!!");
            confirmForm.append (ImageItemFactory.createImageItem ("/delete.png"));
            confirmForm.append ("Siz buni o'chirmoqchimisiz " + connection.getName ());
            // A new command object is put in the static field, and commandAction compares against
            // that field by identity, so this form's command still matches. confirmDeleteItems
            // later reuses whichever object is current.
            deleteCommand = new Command ("Yo'qotish", Command.OK, 0);
            confirmForm.addCommand (deleteCommand);
            confirmForm.addCommand (backCommand);
            confirmForm.setCommandListener (this);
            DisplayManager.show (confirmForm);
            return;                // Biror fayl nomini o'zgartirish
        } else if (command.equals ("rename")) {
            if (connection.getName ().endsWith ("...")) {
                Main.message ("Bajarib bo'lmadi", 2);
                return;
            }
            try {
                String fileName;
                if (connection.isDirectory ()) {
                    // Directory names from FileConnection end in '/', which is cut off so the box
                    // shows "Music" for "Music/"; renameCurrent passes the typed text straight to
                    // rename.
                    fileName = connection.getName ().substring (0, connection.getName ().length () - 1);
                } else {
                    fileName = connection.getName ();
                }
                showInputBox (fileName, "Yangi nom " + fileName);
                renameCommand = new Command ("Nomlash", Command.OK, 0);
                inputBox.addCommand (renameCommand);
                inputBox.setCommandListener (this);
                DisplayManager.show (inputBox);
                return;
            } catch (Exception e) {
                return;        // Yangi papka ochish
            }
        } else if (command.equals ("createDir")) {     
            // The new folder is made inside the folder this connection points at: commandAction
            // appends the typed name and a '/' to its full URL.
            showInputBox ("Yangi", "Yangi faylni nomlang: ");
            createDirCommand = new Command ("Yasash", Command.OK, 0);
            inputBox.addCommand (createDirCommand);
            inputBox.setCommandListener (this);
            DisplayManager.show (inputBox);
            return;               // Yangi fayl yaratish
        } else if (command.equals ("createFile")) {   
            // The box starts with ".txt" already typed, and createFile appends whatever the user
            // leaves there to the folder URL.
            showInputBox (".txt", "Yangi faylni nomlang: ");
            createFileCommand = new Command ("Yasash", Command.OK, 0);
            inputBox.addCommand (createFileCommand);
            inputBox.setCommandListener (this);
            DisplayManager.show (inputBox);
            return;                // bandlarni nusxasini olish
        } else if (command.equals ("copy")) { 
            if (connection.getName ().endsWith ("...")) {
                Main.message ("Bajarib bo'lmayapti!!!", 2);
                return;                      
            }
            // Only records what to copy; nothing is written until paste or remove, which reuse
            // sourceName as the name at the target.
            sourceUrl = url;
            System.out.println (sourceUrl);
            sourceName = connection.getName ();
            System.out.println (sourceName);
            return;
        } else if (command.equals ("paste")) { 
            if (sourceUrl == null) {
                Main.message ("Hech narsa nusxalanmagan", 2);
                return;
            }
            targetUrl = fileUrl (connection) + sourceName;
            pasteItem ();
            return;
        } else if (command.equals ("send")) {
            // Folder URLs end in '/', so only plain files get past this check.
            if (url.endsWith ("/") || url.endsWith ("...")) {
                Main.message ("Faqat fayllarni jo'natish mumkin!!!", 2);
                return;
            } else             // Bandlarni jo'natish
            sourceUrl = url;
            Image btImage = null;
            try {
                // If the icon cannot be loaded, btImage stays null, and List.append accepts a null
                // image, so the entry shows as text only.
                btImage = Image.createImage ("/images/bt.png");
            } catch (Exception ex) {
            }
            bluetoothList = new List ("Jo'natish... ", List.IMPLICIT);
            // Choosing the entry delivers List.SELECT_COMMAND to commandAction, which reads the
            // selected index from bluetoothList.
            bluetoothList.setSelectCommand (List.SELECT_COMMAND);
            bluetoothList.addCommand (backCommand);
            bluetoothList.append ("Bluetooth", btImage);            
            bluetoothList.setCommandListener (this);
            DisplayManager.show (bluetoothList);
            return;
        } else if (command.equals ("properties")) {
            try {
                Form information = new Form ("Tarkibi " + connection.getName ());
                applyAttributesCommand = new Command ("Belgilash", Command.OK, 0);
                information.addCommand (applyAttributesCommand);
                information.addCommand (backToListCommand);
                information.setCommandListener (this);
                if (connection.isDirectory ()) {
                    // Figures for the whole store holding this folder, in decimal megabytes; used
                    // space is total minus available.
                    StringItem totalMemory = new StringItem ("Xotiradagi joy: ", formatMegabytes (connection.totalSize ()));
                    StringItem freeMemory = new StringItem ("Xotiradagi bo'sh joy: ", formatMegabytes (connection.availableSize ()));
                    StringItem usedMemory = new StringItem ("Xotira band: ", formatMegabytes (connection.totalSize () - connection.availableSize ()));
                    // directorySize(true) also counts the contents of subfolders.
                    StringItem size = new StringItem ("Papka hajmi: ", formatSize (connection.directorySize (true)));
                    String[] attributesLabels = {"O'qish", "Yozish", "Maxfiy"};
                    // Index order 0 read, 1 write, 2 hidden must match the checks in commandAction
                    // that write these flags back to the connection.
                    attributesGroup = new ChoiceGroup ("Boshqalar", Choice.MULTIPLE, attributesLabels, null);
                    if (connection.canRead ()) {
                        attributesGroup.setSelectedIndex (0, true);
                    }
                    if (connection.canWrite ()) {
                        attributesGroup.setSelectedIndex (1, true);
                    }
                    if (connection.isHidden ()) {
                        attributesGroup.setSelectedIndex (2, true);
                    }
                    information.append (totalMemory);
                    information.append (freeMemory);
                    information.append (usedMemory);
                    information.append (size);
                    information.append (attributesGroup);
                } else if (connection.getName ().endsWith ("...")) {
                    // A non-folder whose name ends in "..." gets only the store figures, with no
                    // size and no attribute group.
                    StringItem totalMemory = new StringItem ("Xotiradagi joy: ", formatMegabytes (connection.totalSize ()));
                    StringItem freeMemory = new StringItem ("Xotiradagi bo'sh joy: ", formatMegabytes (connection.availableSize ()));
                    StringItem usedMemory = new StringItem ("Xotira band: ", formatMegabytes (connection.totalSize () - connection.availableSize ()));
                    information.append (totalMemory);
                    information.append (freeMemory);
                    information.append (usedMemory);
                } else {
                    StringItem fileSize = new StringItem ("Fayl h\u0430jmi: ", formatSize (connection.fileSize ()));
                    // Read from this same connection's lastModified, so formatModifiedDate must
                    // run while the connection is open.
                    StringItem lastModified = new StringItem ("O'zgartirilgan sana: ", formatModifiedDate ());
                    String[] attributesLabels = {"O'qish", "Yozish", "Maxfiy"};
                    attributesGroup = new ChoiceGroup ("Boshqalar", Choice.MULTIPLE, attributesLabels, null);
                    if (connection.canRead ()) {
                        attributesGroup.setSelectedIndex (0, true);
                    }
                    if (connection.canWrite ()) {
                        attributesGroup.setSelectedIndex (1, true);
                    }
                    if (connection.isHidden ()) {
                        attributesGroup.setSelectedIndex (2, true);
                    }
                    information.append (fileSize);
                    information.append (lastModified);
                    information.append (attributesGroup);
                }
                DisplayManager.show (information);
            } catch (IOException ex) {
                Main.message ("Xato: " + ex, 0);
            }
            return;
        } else if (command.equals ("remove")) {
            if (sourceUrl == null) {
                Main.message ("Hech narsa nusxalanmagan", 2);
                return;
            }
            try {
                // The target is built the same way as for paste; the move itself is handed to the
                // copy thread.
                targetUrl = fileUrl (connection) + sourceName;
                removeItem ();
            } catch (Exception e) {
                Main.message ("Xato: " + e, 0);
            }
            return;
        }
    }

    /**
     * Larger sizes are truncated, not rounded, to one decimal of a kilobyte: 1536 gives 1536 * 10
     * / 1024 = 15, then 15 / 10.0, shown as "1.5 kb".
     */
    private static String formatSize (long size) {
        String result = String.valueOf (size);
        // Sizes 0 to 99 are shown in bytes, larger ones in kb with one decimal.
        if (result.length () < 3) {
            return result + " bayt";
        } else return  "" + (size * 10 / 1024) / 10.0 + " kb";
    }

    /**
     * Integer division by 1,000,000, so 2,500,000 bytes shows as "2 Mb" and anything under a
     * million as "0 Mb".
     */
    private static String formatMegabytes (long size) {
        return size / 1000000 + " Mb";
    }

    /**
     * Builds "H:M:S, D Month Y" from the current connection's lastModified in the default time
     * zone, with no zero padding, so five minutes past shows as "5". Calendar.MONTH counts from 0,
     * which matches the array order.
     */
    private String formatModifiedDate () {
        final String[] MONTHS = new String[]{
            "Yanvar", "Fevral", "Mart", "Aprel", "May", "Iyun", "Iyul", "Avgust", "Sentabr", "Oktabr", "Noyabr", "Dekabr"
        };
        Calendar calendar = Calendar.getInstance ();
        calendar.setTime (new Date (connection.lastModified ()));
        StringBuffer time = new StringBuffer ();
        time.append (calendar.get (Calendar.HOUR_OF_DAY));
        time.append (':');
        time.append (calendar.get (Calendar.MINUTE));
        time.append (':');
        time.append (calendar.get (Calendar.SECOND));
        time.append (',').append (' ');
        time.append (calendar.get (Calendar.DATE));
        time.append (' ').append (MONTHS[calendar.get (Calendar.MONTH)]);
        time.append (' ').append (calendar.get (Calendar.YEAR));
        return time.toString ();
    }
/**
 * Belgilangan bandlarni o'chirishni tasdiqlash oynasini ko'rsatadi
 */
    public final void confirmDeleteItems (Stack names, String baseUrl, int itemsToDelete) {
        // Only asks for confirmation; nothing is deleted until deleteCommand reaches
        // commandAction, which then finds the stored stack and base URL.
        confirmForm = new Form ("Ogohlantirish!!!");
        confirmForm.append (ImageItemFactory.createImageItem ("delete.png"));
        confirmForm.append ("Siz buni o'chirmoqchimisiz " + itemsToDelete + " Obyektlarni?");
        confirmForm.addCommand (deleteCommand);
        confirmForm.addCommand (backCommand);
        confirmForm.setCommandListener (this);
        DisplayManager.show (confirmForm);
        this.baseUrl = baseUrl;
        pendingNames = names;
    }
/**
 * Yo'qotilishi kerak bo'lgan bandlar to'plamidan bittadan olib uni URL orqali 
 * yo'qotadi
 */
    private void deletePendingItems () {
        // Names are popped until the stack is empty, so the last pushed name is deleted first and
        // the caller's stack ends up empty. Each URL is baseUrl followed by the name.
        while (!pendingNames.empty ()) {
            deleteUrl (baseUrl + pendingNames.pop ());
        }
        // Clearing both sends the next confirmation back to single-item deletion of the current
        // connection.
        pendingNames = null;
        baseUrl = null;
    }
/**
 * URLi orqali topilgan bandni o'chiradi
 */
    public final void deleteUrl (String url) {
        try {
            // Replaces the shared connection, which deleteCurrent closes when it is done.
            connection = (FileConnection) Connector.open (url);
            deleteCurrent ();
        } catch (Exception e) {
            Main.message (e.getMessage (), 0);
        }
    }
/**
 * Band o'chiriladi
 */
    private void deleteCurrent () {
        try {
            // Folders go through deleteDirectory, which empties them first, because
            // FileConnection.delete fails on a folder that still has contents.
            if (connection.isDirectory ()) {
                deleteDirectory ();
            } else {
                connection.delete ();
            }
            // The listing for the deleted item's parent path is shown again; during recursion this
            // happens once for each child as well.
            midlet.fileShow (connection.getPath ());
            System.out.println ("Yo'qotildi" + connection.getName ());
            connection.close ();
        } catch (Exception ex) {
            Main.message ("Xato: " + ex, 0);
        }
    }
/**
 * Papkani o'chiradi
 */
    private void deleteDirectory () {
        try {
            String directoryUrl = fileUrl (connection);
            // With true, the list includes hidden entries. The enumeration is taken before the
            // folder's connection is closed, and each child goes through deleteCurrent, which
            // recurses into subfolders.
            Enumeration files = connection.list ("*", true);
            connection.close ();
            while (files.hasMoreElements ()) {
                String item = (String) files.nextElement ();
                connection = (FileConnection) Connector.open (directoryUrl + item);
                deleteCurrent ();
            }
            // The folder's connection is closed and the children replace the field, so the folder is
            // reopened here and deleted last, once its contents are gone.
            connection = (FileConnection) Connector.open (directoryUrl);
            connection.delete ();
        } catch (Exception ex) {
            Main.message ("Xato: " + ex, 0);
        }
    }
/**
 * Nomi o'zgartiriladi
 */
    private void renameCurrent (String newName) {
        try {
            // rename acts on the connection performAction opened and takes a bare name, not a URL;
            // afterwards the parent folder's listing is shown.
            connection.rename (newName);
            midlet.fileShow (connection.getPath ());
        } catch (IOException ex) {
            // After a failed rename the connection is closed, and a failure to close is ignored.
            Main.message ("Xato: " + ex, 0);
            try {
                connection.close ();
            } catch (IOException ee) {
            }
        } catch (Exception e) {
            Main.message ("Xato: " + e, 0);
        }
    }
/**
 * Papka yaratadi
 */
    public final void createDirectory (String url) {
        try {
            // A connection of its own, so the folder's stays for another name after an error.
            FileConnection connection = (FileConnection) Connector.open (url);
            // If the name already exists, the alert goes back to the input box on screen so
            // another name can be typed.
            if (connection.exists ()) {
                Main.message ("Xato. Bunaqa papka mavjud", 0);
            } else {
                // mkdir creates only this last folder, so the parent in the URL must already
                // exist.
                connection.mkdir ();
                midlet.fileShow (connection.getPath ());
            }
            connection.close ();
        } catch (Exception e) {
            Main.message ("Xato: " + e, 0);
        }
    }
/**
 * Fayl yaratadi
 */
    private void createFile (String url) {
        try {
            FileConnection connection = (FileConnection) Connector.open (url);
            // An existing name gives a message and creates nothing; otherwise create makes an
            // empty file and the folder's list is shown again.
            if (connection.exists ()) {
                Main.message ("Bunaqa fayl mavjud", 2);
            } else {
                connection.create ();
                midlet.fileShow (connection.getPath ());
            }
            connection.close ();
        } catch (IOException e) {
            Main.message ("Xato: " + e, 0);
        } catch (Exception e) {
            Main.message ("Xato: " + e, 0);
        }
    }
/**
 * Bandlarni ko'chirib o'tkazadi
 */
    private synchronized void pasteItem () {
        // A trailing '/' marks the copied item as a folder, so the folder copy is started;
        // otherwise a single file copy is started.
        if (sourceUrl.endsWith ("/")) {
            transfer.startCopyFolder (sourceUrl, targetUrl);
        } else {
            transfer.startCopyFile (sourceUrl, targetUrl);
        }
    }
/**
 * Tanlangan bandni yangi manzilga o'tkazishni boshlaydi
 */
    private synchronized void removeItem () {
        // Same folder test as paste: a folder goes to startCopyTree and a file to startMoveFile.
        if (sourceUrl.endsWith ("/")) {
            transfer.startCopyTree (sourceUrl, targetUrl);
        } else
            transfer.startMoveFile (sourceUrl, targetUrl);
    }
/**
 * Ishlatish mumkin bo'lgan buyuruqlar
 */
    public final void commandAction (Command command, Displayable s) {
        // Compared by identity with the static field, which performAction may have replaced with a
        // new object.
        if (command == deleteCommand) {
            Main.message ("Yo'qotilyapti...", 1);
            if ((pendingNames != null) && (baseUrl != null)) {
                deletePendingItems ();
            } else {
                // A single delete acts on the connection opened by the last performAction.
                deleteCurrent ();
            }
        }
        // Creating shows the list itself, or the box again under the error when the name exists.
        if (command == createFileCommand) {
            createFile (fileUrl (connection) + inputBox.getString ());
            return;
        }
        if (command == createDirCommand) {
            createDirectory (fileUrl (connection) + inputBox.getString () + "/");
            return;
        }
        if (command == renameCommand) {
            renameCurrent (inputBox.getString ());
        }
        // Runs for every other command, so the file list is shown again before the select and
        // attribute handlers run.
        DisplayManager.show (midlet.filesList);
        if (command == backToListCommand) {
            DisplayManager.show (midlet.filesList);
        }
        if (command == List.SELECT_COMMAND) {	             
            // Index 0 is the only entry, "Bluetooth"; the sender gets the file URL stored by send.
            switch (bluetoothList.getSelectedIndex ()) {     
                case 0:
                    try {
                        sender = new BluetoothFileSender (midlet, sourceUrl);  
                    } catch (java.lang.Error error) {
                        Main.message ("Xato" + error, 0);
                    }
                    break;
            }
        }
        if (command == applyAttributesCommand) {
            try {
                // Each box sets one flag, 0 readable, 1 writable, 2 hidden, on the connection the
                // properties form was opened for; a box that is cleared turns its flag off.
                if (attributesGroup.isSelected (0)) {
                    connection.setReadable (true);
                } else {
                    connection.setReadable (false);
                }
                if (attributesGroup.isSelected (1)) {
                    connection.setWritable (true);
                } else {
                    connection.setWritable (false);
                }
                if (attributesGroup.isSelected (2))
                {connection.setHidden (true);}
                else { connection.setHidden (false);}
            } catch (IOException ex) {
                Main.message ("Xato: " + ex, 0);
            }
        }
    }
/**
 * Band uchun to'liq URL qaytaradi
 */
    private static String fileUrl (FileConnection connection) {
        return "file://" + connection.getPath () + connection.getName ();
    }
}
