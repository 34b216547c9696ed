/*
 * A MIDlet file browser for a phone's file system. startApp loads settings, builds the file list
 * and icons, creates the FileManager helper, and then shows a list of storage roots. Picking a
 * root calls fileShow, which opens a read-only FileConnection on that directory and fills
 * filesList with its entries, each given an icon by its suffix. commandAction handles the commands
 * and selections from every screen. Copy, cut and delete work on the single selected file through
 * FileManager, or, in mark mode, collect the checked names into copyStack for FileCopyThread or
 * FileManager to use later. currentConnection is the shared state that every URL helper reads to
 * find the directory being shown.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Main is the application entry point and the single CommandListener for the root list, file
 * lists, path box and open-with list. The static main field lets other classes reach the running
 * instance through getMIDlet.
 */
public class Main
        extends MIDlet
        implements CommandListener {

    /**
     * These labels are used for commands and list rows. MANAGEMENT_PANEL is both appended to the
     * root list and compared against the selected row's text in commandAction, so a change to it
     * applies to both places.
     */
    public static String MY_TELEPHONE = "Telefon",
            REFRESH = "Yangilash",
            EXIT = "Chiqish",
            BACK = "Orqaga",
            CUT = "Joylashtirish",
            COPY = "Nusxalash",
            INSERT = "Qo'shish",
            RENAME = "Nomlash",
            CREATE_FILE = "Fayl taxlash",
            MAKE_DIR = "Papka taxlash",
            PROPERTIES = "Tarkibi",
            PLAYER = "Magintafon",
            DELETE = "Yo'qotish",
            MARK = "Belgilash",
            PATH = "Yo'l",
            ENTER = "Borish",
            CANCEL = "Bek.qil.",
            SEND = "Jo'natish",
            SENDING = "Yuborish",
            SAVE_THIS = "Shu yerda saqlash",
            RECUT = "Kesmoq",
            OPEN_WITH = "Ochish ...",
            OK_STR = "Tanlash",
            ICON_SIZE = "Belgilar hajmi",
            MANAGEMENT_PANEL = "Boshqaruv paneli",
            INFO = "Qurilma haqida ma'lumot";
    /**
     * Icons are loaded from the application's resources as imageDir plus a file name, so every
     * icon file must sit under this folder.
     */
    public static String imageDir = "/16x16/";
    /**
     * Row index 0 is handled in commandAction by opening FileEncodingEditor. A new entry needs its
     * own case there, and getOpenWithList's image array must have the same length or the List
     * constructor rejects it.
     */
    public static String[] OPEN_WITH_LIST = {"Yozuv o'zgartirish"};
    /**
     * commandAction compares commands with ==, so each command is one shared instance told apart
     * by reference, not by label. The numbers are priorities, which MIDP uses to order menu items;
     * lower values come first.
     */
    public static final Command mytelephone = new Command(MY_TELEPHONE, Command.SCREEN, 9),
            refresh = new Command(REFRESH, Command.SCREEN, 12),
            exit = new Command(EXIT, Command.SCREEN, 14),
            back = new Command(BACK, Command.EXIT, 0),
            cut = new Command(CUT, Command.SCREEN, 2),
            copy = new Command(COPY, Command.SCREEN, 1),
            paste = new Command(INSERT, Command.OK, 0),
            remove = new Command(INSERT, Command.OK, 0),
            rename = new Command(RENAME, Command.SCREEN, 4),
            createFile = new Command(CREATE_FILE, Command.SCREEN, 6),
            createDir = new Command(MAKE_DIR, Command.SCREEN, 5),
            properties = new Command(PROPERTIES, Command.SCREEN, 11),
            player = new Command(PLAYER, Command.SCREEN, 0),
            OK = new Command(OK_STR, Command.SCREEN, 0),
            delete = new Command(DELETE, Command.SCREEN, 3),
            epath = new Command(PATH, Command.SCREEN, 10),
            enter = new Command(ENTER, Command.OK, 0),
            backToList = new Command(BACK, Command.BACK, 1),
            mark = new Command(MARK, Command.SCREEN, 15),
            cancel = new Command(CANCEL, Command.SCREEN, 7),
            send = new Command(SEND, Command.SCREEN, 5),
            sending = new Command(SENDING, Command.SCREEN, 0),
            savethis = new Command(SAVE_THIS, Command.SCREEN, 0),
            recut = new Command(RECUT, Command.SCREEN, 7),
            openWith = new Command(OPEN_WITH, Command.SCREEN, 0);
    /**
     * Fayl va papkalarga belgi tanlash uchun nom oxirlari!
     */
    public static String[] GRAPHICSDIR = {"graphics/", "images/", "photos/", "Foto/", "Surat/", "Rasm/"},
            MUSICDIR = {"music/", "sound/", "ringtones/", "songs/", "Musiqa/", "Qo'shiq/", "recording/"},
            OTHERDIR = {"other/", "extra/", "gallery/", "themes/"},
            VIDEODIR = {"videos/", "video/", "Video/"},
            GRAPHICFILE = {".png", ".jpg", ".gif", ".jpeg"},
            SONGFILE = {".mp3", ".aac", ".wma", ".wav", ".mid", ".midi", ".amr"},
            TEXTFILE = {".txt", ".info", ".cpp"},
            VIDEOFILE = {".3gp", ".3g2", ".avi", ".mpeg", ".mpg4", ".mp4", ".mpg", ".wmv"},
            ARCHIVEFILE = {".zip", ".rar", ".tar", ".jz", ".7z", ".iso", ".nth"},
            JAVAFILE = {".jar", ".jad", ".class"},
            FLASHFILE = {".swf", ".fla"},
            PPTFILE = {".ppt", ".pptx"},
            DOCFILE = {".doc", ".docx"},
            XLSFILE = {".xls", ".xlsx"},
            EXEFILE = {".exe"},
            COMFILE = {".com"},
            CMDFILE = {".cmd", ".bat"},
            WEBDOCUMENT = {".htm", ".html", ".php", ".asp", ".wml", ".oms", ".mht", ".xml"},
            CONFIGFILE = {".ini", ".conf", ".inf"};
    /**
     * Created by the epath command. The enter command reads its text as a path for fileShow.
     */
    private TextBox pathBox;
    /**
     * Rebuilt from scratch on every rootShow call.
     */
    public List rootList;
    /**
     * Replaced by initFilesList with a single-choice IMPLICIT list, or by the mark command with a
     * MULTIPLE list. Commands added later attach to whichever instance is current at that moment.
     */
    public List filesList;
    private List openWithList;
    /**
     * Opened by fileShow on the directory being shown. currentFileURL, currentURL, onDrive and the
     * back/up logic all read its path and name, so these need at least one fileShow first.
     */
    public FileConnection currentConnection;
    /**
     * Holds "/" plus the root name as listed, for example "/E:/" for a root named "E:/".
     */
    public String currentRootPath;
    public VideoPlayer videoPlayer;
    public FileCutter saveForm;
    public FileManager fileActions;
    public MusicPlayer musicPlayer;
    public FileEncodingEditor textViewer;
    public static Main main;
    public static Displayable previousDisplayable;
    /**
     * Reused both for the root enumeration and for directory listings, and cleared after each
     * loop.
     */
    private Enumeration rootEnumeration;
    private String fileName;
    public Ticker ticker;

    /**
     * While true, fileShow omits the "..." row and counts the entries into markedCount. The copy,
     * cut and delete handlers then scan rows 0 to markedCount for checked items.
     */
    private boolean markMode = false;
    /**
     * When true, the pending paste (copyMode) or remove (cutMode) hands copyStack to
     * FileCopyThread. When false, it asks FileManager to act on the single file it was given.
     */
    public boolean copyMode = false,
            cutMode = false;
    /**
     * Index of the last row in mark mode: starts at -1 and rises by one for each listed entry.
     */
    private int markedCount;

    /**
     * Qaysi papkadan nusxalanayotganini anlash uchun!
     */
    private String copySourceUrl;
    /**
     * Filled in startApp. If one image fails to load, it and every image after it in that try
     * block stay null; List.append accepts a null image, so rows simply show no icon.
     */
    private Image dirIcon,
            musicDirIcon,
            videoDirIcon,
            graphicDirIcon,
            otherDirIcon,
            fileIcon,
            songIcon,
            videoIcon,
            swfIcon,
            rarIcon,
            webIcon,
            jarIcon,
            imageIcon,
            txtIcon,
            confIcon,
            docIcon,
            xlsIcon,
            pptIcon,
            exeIcon,
            comIcon,
            upIcon;
    /**
     * Static so that screens outside this class can reuse the same image.
     */
    public static Image help;
    private Image settingIcon,
            rootIcon;

    // Belgilangan fayllar nomlari
    private Stack copyStack;

    /**
     * Publishes this instance for getMIDlet before the platform calls startApp.
     */
    public Main() {
        main = this;
    }

    /**
     * Runs the full setup only when the MIDlet-Vendor attribute equals a fixed value. Otherwise it
     * shows an error alert, waits five seconds and ends the MIDlet. MIDP may call startApp again
     * after a pause, and each call rebuilds the lists and helpers.
     */
    public void startApp() {
        if (getAppProperty("MIDlet-Vendor").equals("Example Soft")) {
            SettingsMenu.loadSettings();
            // filesList must exist before any root is opened, because fileShow clears and fills
            // it.
            initFilesList();
            try {
                // All icons are loaded in one try block. The empty catch lets startup go on with
                // whatever images loaded before the failing one.
                dirIcon = Image.createImage(imageDir + "dir.png");
                musicDirIcon = Image.createImage(imageDir + "musicdir.png");
                videoDirIcon = Image.createImage(imageDir + "videodir.png");
                graphicDirIcon = Image.createImage(imageDir + "graphicdir.png");
                otherDirIcon = Image.createImage(imageDir + "dir.png");
                fileIcon = Image.createImage(imageDir + "file.png");
                songIcon = Image.createImage(imageDir + "song.png");
                videoIcon = Image.createImage(imageDir + "video.png");
                imageIcon = Image.createImage(imageDir + "image.png");
                swfIcon = Image.createImage(imageDir + "swf.png");
                rarIcon = Image.createImage(imageDir + "rar.png");
                webIcon = Image.createImage(imageDir + "web.png");
                jarIcon = Image.createImage(imageDir + "jar.png");
                txtIcon = Image.createImage(imageDir + "txt.png");
                confIcon = Image.createImage(imageDir + "conffile.png");
                docIcon = Image.createImage(imageDir + "doc.png");
                Image.createImage(imageDir + "docx.png");
                xlsIcon = Image.createImage(imageDir + "xls.png");
                pptIcon = Image.createImage(imageDir + "ppt.png");
                exeIcon = Image.createImage(imageDir + "exe.png");
                comIcon = Image.createImage(imageDir + "com.png");
                upIcon = Image.createImage(imageDir + "up.png");
                help = Image.createImage(imageDir + "help.png");
                settingIcon = Image.createImage(imageDir + "seting.png");
                rootIcon = Image.createImage(imageDir + "root.png");
            } catch (IOException ex) {
            }
            // Created before rootShow, so the FileManager instance already exists when the user
            // reaches a directory and issues file commands.
            fileActions = new FileManager(this);
            this.rootShow();
        } else {
            message("Dastur tarkibi buzilgan!!!", 0);
            try {
                // Blocks for 5000 ms so the alert stays visible before notifyDestroyed closes the
                // application.
                Thread.sleep(5000);
            } catch (Exception ex) {
            }
            this.notifyDestroyed();
        }
    }

    public void rootShow() {
        // The list title is the platform name reported by the system property.
        rootList = new List(System.getProperty("microedition.platform"), List.IMPLICIT);
        rootList.addCommand(exit);
        rootList.setCommandListener(this);
        // Appends one row per root reported by FileSystemRegistry, then the two fixed rows.
        // commandAction recognises the fixed rows by their text, and treats every other row as a
        // root.
        rootEnumeration = FileSystemRegistry.listRoots();
        while (rootEnumeration.hasMoreElements()) {
            rootList.append((String) rootEnumeration.nextElement(), rootIcon);
        }
        rootEnumeration = null;
        rootList.append(MANAGEMENT_PANEL, settingIcon);
        rootList.append("Dastur haqida", help);
        DisplayManager.show(rootList);
    }

    public void fileShow(String path) {
        filesList.deleteAll();
        markedCount = -1;
        filesList.setTitle(path);
        DisplayManager.show(filesList);
        try {
            currentConnection = (FileConnection) Connector.open("file://" + path, Connector.READ);
            if (!markMode) {
                // In normal mode row 0 is always this "..." entry, which commandAction treats as
                // the up-one-level row.
                filesList.append("...", upIcon);
            }
            // The true argument includes hidden entries. Directory names come back ending in "/",
            // which iconFor and openFile rely on. For example, entries "a.txt" and "b/" produce
            // the rows "...", "a.txt", "b/".
            rootEnumeration = currentConnection.list("*", true);
            while (rootEnumeration.hasMoreElements()) {
                if (markMode) {
                    markedCount++;
                }
                fileName = (String) rootEnumeration.nextElement();
                // The name is lower-cased only for icon matching; the row keeps the original
                // spelling, and URLs are later built from that row text.
                filesList.append(fileName, iconFor(fileName.toLowerCase()));
            }
            rootEnumeration = null;
        } catch (Exception error) {
            message(error.toString(), 0);
        }
    }

    /**
     * Listda chiqadigan fayllar uchun belgi(ikonka)lar chiqarish uchun!
     *
     */
    private Image iconFor(String path) {
        // Tests run in a fixed order and the first match wins. Named directories are checked
        // before the generic "/" test, so "music/" gets the music-folder icon instead of the plain
        // one. File suffixes come after that; for example, "song.mp3" fails every directory test
        // and the graphic and video tests, then matches ".mp3" and gets songIcon.
        for (int i = 0; i < GRAPHICSDIR.length; i++) {
            if (path.endsWith(GRAPHICSDIR[i])) {
                return graphicDirIcon;
            }
        }
        for (int i = 0; i < MUSICDIR.length; i++) {
            if (path.endsWith(MUSICDIR[i])) {
                return musicDirIcon;
            }
        }
        for (int i = 0; i < OTHERDIR.length; i++) {
            if (path.endsWith(OTHERDIR[i])) {
                return otherDirIcon;
            }
        }
        for (int i = 0; i < VIDEODIR.length; i++) {
            if (path.endsWith(VIDEODIR[i])) {
                return videoDirIcon;
            }
        }
        // Any other directory that matched no named directory suffix.
        if (path.endsWith("/")) {
            return dirIcon;
        }
        for (int i = 0; i < GRAPHICFILE.length; i++) {
            if (path.endsWith(GRAPHICFILE[i])) {
                return imageIcon;
            }
        }
        for (int i = 0; i < VIDEOFILE.length; i++) {
            if (path.endsWith(VIDEOFILE[i])) {
                return videoIcon;
            }
        }
        for (int i = 0; i < SONGFILE.length; i++) {
            if (path.endsWith(SONGFILE[i])) {
                return songIcon;
            }
        }
        for (int i = 0; i < TEXTFILE.length; i++) {
            if (path.endsWith(TEXTFILE[i])) {
                return txtIcon;
            }
        }
        for (int i = 0; i < ARCHIVEFILE.length; i++) {
            if (path.endsWith(ARCHIVEFILE[i])) {
                return rarIcon;
            }
        }
        for (int i = 0; i < JAVAFILE.length; i++) {
            if (path.endsWith(JAVAFILE[i])) {
                return jarIcon;
            }
        }
        for (int i = 0; i < FLASHFILE.length; i++) {
            if (path.endsWith(FLASHFILE[i])) {
                return swfIcon;
            }
        }
        for (int i = 0; i < PPTFILE.length; i++) {
            if (path.endsWith(PPTFILE[i])) {
                return pptIcon;
            }
        }
        for (int i = 0; i < DOCFILE.length; i++) {
            if (path.endsWith(DOCFILE[i])) {
                return docIcon;
            }
        }
        for (int i = 0; i < XLSFILE.length; i++) {
            if (path.endsWith(XLSFILE[i])) {
                return xlsIcon;
            }
        }
        for (int i = 0; i < EXEFILE.length; i++) {
            if (path.endsWith(EXEFILE[i])) {
                return exeIcon;
            }
        }
        for (int i = 0; i < COMFILE.length; i++) {
            if (path.endsWith(COMFILE[i])) {
                return comIcon;
            }
        }
        // .cmd and .bat files share the icon used for .com files.
        for (int i = 0; i < CMDFILE.length; i++) {
            if (path.endsWith(CMDFILE[i])) {
                return comIcon;
            }
        }
        for (int i = 0; i < WEBDOCUMENT.length; i++) {
            if (path.endsWith(WEBDOCUMENT[i])) {
                return webIcon;
            }
        }
        for (int i = 0; i < CONFIGFILE.length; i++) {
            if (path.endsWith(CONFIGFILE[i])) {
                return confIcon;
            }
        }
        // Fallback for any name that matches no list.
        return fileIcon;
    }

    /**
     * path is the selected row's text, relative to the current directory. It returns true when a
     * handler took the file and false otherwise; commandAction does not use the result. A
     * directory is opened by appending it to the current path, so "/E:/" plus "music/" becomes
     * fileShow("/E:/music/").
     */
    private boolean openFile(String path) {
        String lower = path.toLowerCase();


        if (path.endsWith("/")) {
            fileShow(currentConnection.getPath() + currentConnection.getName() + path);
            return true;
        }
        for (int i = 0; i < SONGFILE.length; i++) {
            if (lower.endsWith(SONGFILE[i])) {
                // One music player is created on first use and reused afterwards; init runs only
                // on creation. showTicker and the player command depend on this instance existing.
                if (musicPlayer == null) {
                    musicPlayer = new MusicPlayer();
                    musicPlayer.init();
                }
                musicPlayer.playFile(currentFileURL());
                return true;
            }
        }
        for (int i = 0; i < VIDEOFILE.length; i++) {
            if (lower.endsWith(VIDEOFILE[i])) {
                // Also created lazily and reused for later videos.
                if (videoPlayer == null) {
                    videoPlayer = new VideoPlayer();
                }
                videoPlayer.playUrl(currentFileURL());
                return true;
            }
        }
        for (int i = 0; i < GRAPHICFILE.length; i++) {
            if (lower.endsWith(GRAPHICFILE[i])) {
                // A new viewer is built for each image.
                ImageViewer imageViewer = new ImageViewer();
                imageViewer.loadImage(currentFileURL());
                return true;
            }
        }
        // Only .htm and .html go to PageLoader. Other web suffixes fall through: .php reaches the
        // text check below, and the rest are not opened.
        if (lower.endsWith(".htm") || lower.endsWith(".html")) {
            try {
                PageLoader openPage = new PageLoader(currentFileURL());
                openPage.showPage();
            } catch (Exception ex) {
                message(ex.getMessage(), 0);
                return false;
            }
            return true;
        }
        // This suffix set is wider than TEXTFILE: it also opens .java, .cmd, .bat, .php, .ini and
        // .inf in the text editor.
        if (lower.endsWith(".txt") || lower.endsWith(".inf") || lower.endsWith(".ini") || lower.endsWith(".info") || lower.endsWith(".cpp") || lower.endsWith(".java") || lower.endsWith(".cmd") || lower.endsWith(".bat") || lower.endsWith(".php")) {
            textViewer = new FileEncodingEditor(currentFileURL());
            return true;
        }
        return false;
    }

    /**
     * Needs musicPlayer to be non-null. The ticker attaches to the filesList instance current at
     * call time; a later initFilesList or mark creates a new list without it.
     */
    public void showTicker() {
        ticker = new Ticker(musicPlayer.getTitle() + "  Vaqt:  " + musicPlayer.getTime());
        filesList.setTicker(ticker);
    }

    /**
     * Needs showTicker to have run first so that ticker exists.
     */
    public void setTickerString(String text) {
        ticker.setString(text);
    }

    /**
     * type 0 gives an error alert, 1 an info alert and 2 a warning. Any other value leaves alert
     * null. Exceptions thrown while showing are swallowed. It is static so other screens can
     * report through it.
     */
    public static void message(String text, int type) {
        Alert alert = null;
        switch (type) {
            case 0:
                alert = new Alert("Xato", text, null, AlertType.ERROR);
                break;
            case 1:
                alert = new Alert("Info", text, null, AlertType.INFO);
                break;
            case 2:
                alert = new Alert("Diqqat", text, null, AlertType.WARNING);
                break;
        }
        try {
            DisplayManager.showAlert(alert, DisplayManager.getCurrent());
        } catch (Exception ex) {
        }
    }

    public String currentFileURL() {
        return "file://" + currentConnection.getPath() + currentConnection.getName() + filesList.getString(filesList.getSelectedIndex());
    }

    public String currentURL() {
        // Same as currentFileURL without a row name, so the result ends with the directory's
        // trailing "/".
        return "file://" + currentConnection.getPath() + currentConnection.getName();
    }

    public boolean onDrive() {
        if (("file://" + currentConnection.getPath()).equals(currentConnection.getURL())) {
            return true;
        }
        return false;
    }

    public static MIDlet getMIDlet() {
        // Returns the instance stored by the constructor, or null before it runs.
        return main;
    }

    public void destroyApp(boolean force) {
        notifyDestroyed();
    }

    /**
     * Nothing is released on pause; connections, lists and players are kept.
     */
    public void pauseApp() {
    }

    /**
     * Builds a fresh single-choice list with the standard commands, replacing any mark-mode list.
     * paste, remove, savethis, sending, player and cancel are not part of this set; other handlers
     * add them as needed.
     */
    private void initFilesList() {
        filesList = new List("Mobile File Explorer", List.IMPLICIT);
        filesList.addCommand(back);
        filesList.addCommand(openWith);
        filesList.addCommand(exit);
        filesList.addCommand(cut);
        filesList.addCommand(send);
        filesList.addCommand(copy);
        filesList.addCommand(rename);
        filesList.addCommand(delete);
        filesList.addCommand(createFile);
        filesList.addCommand(createDir);
        filesList.addCommand(properties);
        filesList.addCommand(mytelephone);
        filesList.addCommand(epath);
        filesList.addCommand(refresh);
        filesList.addCommand(mark);
        filesList.addCommand(recut);
        filesList.setCommandListener(this);
    }

    /**
     * The blocks are separate if statements, not one else-if chain, so a single event can pass
     * through several of them. Only mytelephone returns early. The closing back check catches back
     * from screens other than filesList.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exit) {
            this.destroyApp(false);
            this.notifyDestroyed();
        }
        // Opens the file still selected in filesList, because showing the open-with list leaves
        // filesList unchanged.
        if (displayable == openWithList && command == OK) {
            switch (openWithList.getSelectedIndex()) {
                case 0:
                    textViewer = new FileEncodingEditor(currentFileURL());
                    break;
            }
        }
        if (command == List.SELECT_COMMAND && displayable == rootList) {
            // Fixed rows are recognised by their text. Any other row is a root: for example, "E:/"
            // becomes currentRootPath "/E:/" and is listed.
            if (rootList.getString(rootList.getSelectedIndex()).equals("Dastur haqida")) {
                HelpScreen helpScreen = new HelpScreen(this);
                helpScreen.showHelp("/help/about.txt");
            } else if (rootList.getString(rootList.getSelectedIndex()).equals("Magintafon")) {
                DisplayManager.show(musicPlayer.playerForm);
            } else if (rootList.getString(rootList.getSelectedIndex()).equals(MANAGEMENT_PANEL)) {
                DisplayManager.show(new SettingsMenu().createMenu());
            } else {
                currentRootPath = "/" + rootList.getString(rootList.getSelectedIndex());
                fileShow(currentRootPath);
            }
        }

        if (command == List.SELECT_COMMAND && displayable == filesList) {
            // Row 0 is the "..." entry. At the top of a drive this returns to the roots; otherwise
            // getPath is the parent, so "/E:/music/" goes to fileShow("/E:/"). Mark mode uses a
            // MULTIPLE list, which does not fire SELECT_COMMAND, so this branch never sees a real
            // entry at row 0.
            if (filesList.getSelectedIndex() == 0) {
                String path = "file://" + currentConnection.getPath();
                if (path.equals(currentConnection.getURL())) {
                    rootShow();
                } else {
                    fileShow(currentConnection.getPath());
                }
            } else {
                openFile(filesList.getString(filesList.getSelectedIndex()));
            }
        } else if (command == back && displayable == filesList) {
            // Same up-one-level decision as the "..." row.
            String path = "file://" + currentConnection.getPath();
            if (path.equals(currentConnection.getURL())) {
                rootShow();
            } else {
                fileShow(currentConnection.getPath());
            }
        } else if (command == backToList) {
            // Returns from the path box to the list DisplayManager reports, without reloading it.
            DisplayManager.show(DisplayManager.getFilesList());
        }
        if (command == enter) {
            // The text is passed as is, so it must have the "/E:/dir/" form that fileShow expects;
            // the box is prefilled in that form.
            fileShow(pathBox.getString());
        } else if (displayable == filesList) {
            if (command == rename) {
                fileActions.performAction(currentFileURL(), "rename");
            } else if (command == createDir) {
                fileActions.performAction(currentURL(), "createDir");
            } else if (command == copy) {
                // In mark mode the checked rows 0 to markedCount are pushed with the source
                // directory, mark mode ends, a normal list is rebuilt and the directory is shown
                // again. Without mark mode, FileManager gets the single selected file, and
                // copyMode false routes the later paste to FileManager.
                if (markMode) {
                    copyStack = new Stack();
                    copySourceUrl = currentURL();
                    System.out.println("Barchasini: " + markedCount);
                    // The bound is inclusive because markedCount is the last row index, not the
                    // row count.
                    for (int i = 0; i <= markedCount; i++) {
                        System.out.println("Elementni tekshirish: " + i);
                        if (filesList.isSelected(i)) {
                            copyStack.push(filesList.getString(i));
                            System.out.println("Belgilash: " + filesList.getString(i));
                        }
                    }
                    markMode = false;
                    copyMode = true;
                    initFilesList();
                    fileShow(currentConnection.getPath() + currentConnection.getName());
                } else {
                    System.out.println("file:///" + currentConnection.getPath() + currentConnection.getName());
                    copyMode = false;
                    fileActions.performAction(currentFileURL(), "copy");
                }
                // Added after either branch, to the list current at that point. The paste handler
                // removes it once used.
                filesList.addCommand(paste);
            } else if (command == cut) {
                // Mirrors copy but sets cutMode. Without mark mode it sends the same "copy"
                // action; the later remove step, which asks FileManager for "remove", is what
                // makes it a move.
                if (markMode) {
                    copyStack = new Stack();
                    System.out.println("Barchasini: " + (markedCount + 1));
                    for (int i = 0; i <= markedCount; i++) {
                        copySourceUrl = currentURL();
                        if (filesList.isSelected(i)) {
                            copyStack.push(filesList.getString(i));
                            System.out.println("Belgilash: " + filesList.getString(i));
                        }
                    }
                    markMode = false;
                    cutMode = true;
                    initFilesList();
                    fileShow(currentConnection.getPath() + currentConnection.getName());
                } else {
                    cutMode = false;
                    fileActions.performAction(currentFileURL(), "copy");
                }
                filesList.addCommand(remove);
            } else if (command == paste) {
                // The destination is the directory shown when paste is chosen, so the user
                // navigates first and then pastes.
                if (copyMode) {
                    FileCopyThread pasteWorker = new FileCopyThread(this);
                    pasteWorker.startCopyItems(copyStack, copySourceUrl, currentURL());
                } else {
                    fileActions.performAction(currentURL(), "paste");
                }
                filesList.removeCommand(paste);
            } else if (command == remove) {
                // Moves the marked names from copySourceUrl to the current directory when cutMode
                // is set; otherwise FileManager completes the single-file move.
                if (cutMode) {
                    FileCopyThread moveWorker = new FileCopyThread(this);
                    moveWorker.startMoveItems(copyStack, copySourceUrl, currentURL());
                } else {
                    fileActions.performAction(currentURL(), "remove");
                }
                filesList.removeCommand(remove);
            } else if (command == createFile) {
                this.fileActions.performAction(currentURL(), "createFile");
            } else if (command == properties) {
                this.fileActions.performAction(currentFileURL(), "properties");
            } else if (command == send) {
                this.fileActions.performAction(currentFileURL(), "send");
            } else if (command == sending) {
                DisplayManager.show(fileActions.sender.sendForm);
            } else if (command == delete) {
                // Collects the checked names and their count, leaves mark mode with a fresh normal
                // list, and passes the stack to FileManager's confirmDeleteItems. Only this
                // field's reference is cleared afterwards.
                if (markMode) {
                    int selectedCount = 0;
                    copyStack = new Stack();
                    String url = currentURL();
                    for (int idx = 0; idx <= markedCount; idx++) {
                        if (filesList.isSelected(idx)) {
                            selectedCount++;
                            copyStack.push(filesList.getString(idx));
                        }
                    }
                    initFilesList();
                    markMode = false;
                    this.fileActions.confirmDeleteItems(copyStack, url, selectedCount);
                    copyStack = null;
                } else {
                    fileActions.performAction(currentFileURL(), "delete");
                }
            } else if (command == savethis) {
                filesList.removeCommand(savethis);
                saveForm.pathField.setString(currentURL().substring(currentURL().indexOf("///") + 3));
                DisplayManager.show(saveForm.cutForm);
            } else if (command == recut) {
                // A new FileCutter is made for each recut, taking the selected file's URL.
                saveForm = new FileCutter(this);
                saveForm.openCutForm(this.currentFileURL());
            } else if (command == epath) {
                // Prefilled with the current directory, for example "/E:/music/", and limited to
                // 1000 characters.
                pathBox = new TextBox(PATH, currentConnection.getPath() + currentConnection.getName(), 1000, TextField.ANY);
                pathBox.addCommand(backToList);
                pathBox.addCommand(enter);
                pathBox.setCommandListener(this);
                DisplayManager.show(pathBox);
            } else if (command == refresh) {
                // Reopens the same directory to pick up changes.
                fileShow(currentConnection.getPath() + currentConnection.getName());
            } else if (command == player) {
                // Needs musicPlayer to exist from an earlier audio file.
                DisplayManager.show(musicPlayer.playerForm);
            } else if (command == mark) {
                // fileShow starts the count at -1 and adds one per listed entry and, in this mode,
                // no "..." row, so markedCount ends as the last valid index. With three entries it
                // ends at 2, and loops over 0..markedCount visit every row.
                markedCount = -1;
                // markMode must be set before fileShow so the "..." row is left out. The MULTIPLE
                // list lets several rows be checked; the copy, cut and delete handlers then read
                // them with isSelected.
                markMode = true;
                filesList = new List(MARK, List.MULTIPLE);
                filesList.setCommandListener(this);
                filesList.addCommand(cut);
                filesList.addCommand(copy);
                filesList.addCommand(delete);
                filesList.addCommand(createFile);
                filesList.addCommand(createDir);
                filesList.addCommand(epath);
                filesList.addCommand(refresh);
                filesList.addCommand(cancel);
                filesList.addCommand(exit);
                fileShow(currentConnection.getPath() + currentConnection.getName());
            } else if (command == cancel) {
                // Returns to a normal list and re-lists the same directory, dropping any checks.
                initFilesList();
                markMode = false;
                fileShow(currentConnection.getPath() + currentConnection.getName());
            } else if (command == openWith) {
                // Builds a new open-with list each time it is chosen.
                DisplayManager.show(this.getOpenWithList());
            }
        }
        if (command == mytelephone) {
            // Returns at once so the back check below cannot also run for this event.
            rootShow();
            return;
        }
        // This runs for back from any other screen; the filesList branch above has already
        // navigated.
        if (command == back && displayable != filesList) {
            DisplayManager.show(DisplayManager.getFilesList());
        }
    }

    /**
     * One null image per entry, so images must stay as long as OPEN_WITH_LIST. Setting OK as the
     * select command means choosing a row fires OK, which commandAction matches against this list.
     */
    public List getOpenWithList() {
        Image[] images = new Image[]{null};
        openWithList = new List(OPEN_WITH, List.IMPLICIT, OPEN_WITH_LIST, images);
        openWithList.setCommandListener(this);
        openWithList.setSelectCommand(OK);
        openWithList.addCommand(back);
        return openWithList;
    }
}
