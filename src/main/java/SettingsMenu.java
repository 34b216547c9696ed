/*
 * Builds the management panel list with two entries, icon size and info, and handles the commands
 * from it and from the screens it opens. Choosing an icon size stores a one-byte flag as record 1
 * of the record store "seting" and restarts the app through startApp. loadSettings reads that
 * record back into Main.imageDir. Both stored values, 0 and 1, select the same "/16x16/" folder.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class SettingsMenu implements CommandListener {
    private List menuList;
    private String[] menuItems = {Main.ICON_SIZE, Main.INFO};
    private Image[] menuIcons;
    private List iconSizeList;

    public final Displayable createMenu() {
        menuList = new List(Main.MANAGEMENT_PANEL, List.IMPLICIT, menuItems, menuIcons);
        menuList.setCommandListener(this);
        menuList.addCommand(Main.back);
        return menuList;
    }

    /**
     * Both entries show the same label and image and differ only by index: 0 stores 0, and 1
     * stores 1. If an image cannot be loaded, the method returns null.
     */
    private Displayable createIconSizeList() {
        try {
            iconSizeList = new List(Main.ICON_SIZE, List.IMPLICIT);
            iconSizeList.append("16x16", Image.createImage("/" + "16x16" + "/dir.png"));
            iconSizeList.append("16x16", Image.createImage("/" + "16x16" + "/dir.png"));
            iconSizeList.setCommandListener(this);
            iconSizeList.addCommand(Main.back);
            return iconSizeList;
        } catch (Exception ex) {
            return null;
        }
    }

    private void handleMenuSelection(String selectedItem) {
        // Dispatches on the label text. menuItems is built from these same constants, so each
        // label matches exactly one branch.
        if (selectedItem.equals(Main.ICON_SIZE)) {
            DisplayManager.show(createIconSizeList());
        }
        if (selectedItem.equals(Main.INFO)) {
            DisplayManager.show(createInfoForm());
        }
    }

    private static void saveSetting(int recordNum, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("seting", true);
            // Record ids start at 1, so on an empty store the loop adds empty records first to
            // make the data land at recordNum. For recordNum 3, i goes 1 to 2 and 2 to 3, adding
            // two blanks, and the data gets id 3.
            if (rs.getNumRecords() == 0) {
                if (recordNum != 1) {
                    int i = 1;
                    while (i < recordNum) {
                        ++i;
                        rs.addRecord(null, 0, 0);
                    }
                }
                System.out.println(rs.addRecord(data, 0, data.length));
            } else {
                // On a store that already has records, recordNum must exist. Otherwise setRecord
                // throws, and the catch below reports it.
                rs.setRecord(recordNum, data, 0, data.length);
            }
        } catch (Exception ex) {
            Main.message(ex.toString(), 0);
            ex.printStackTrace();
        } finally {
            try {
                // rs is still null if opening failed. The resulting exception is swallowed, like
                // any failure to close.
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    private Displayable createInfoForm() {
        String infoText = "Qurilma: " + System.getProperty("microedition.platform") + "\r\n";
        infoText += "Dastur uchun ajratilgan xotira: " +
                    Runtime.getRuntime().totalMemory() / 1024 + " kb. \r\n";
        infoText += "Bo'sh joy: " + Runtime.getRuntime().freeMemory() / 1024 + " kb.\r\n";
        infoText += "Displerdagi ranglar soni:" + DisplayManager.getDisplay().numColors() + "\r\n";
        infoText += "Конфигурация платформы Java:" + System.getProperty("microedition.configuration") + "\r\n";
        infoText += "Java profil: " + System.getProperty("microedition.profiles");
        Form infoForm = new Form("Dastur haqida ma'lumot");
        infoForm.append(infoText);
        infoForm.setCommandListener(this);
        infoForm.addCommand(Main.back);
        return infoForm;
    }

    public static void loadSettings() {
        RecordStore rs = null;
        try {
            // Opens without creating, so a missing store throws and the catch leaves Main.imageDir
            // as it was.
            rs = RecordStore.openRecordStore("seting", false);
            if (rs.getNumRecords() == 0) return;
            byte[] data = rs.getRecord(1);
            System.out.println("Reading RMS RecordID 1:" + data[0]);
            // A stored 0 or 1 sets the 16x16 folder, and any other value leaves Main.imageDir
            // unchanged.
            if (data[0] != 0) {
                if (data[0] == 1) {
                    Main.imageDir = "/16x16/";
                }
            } else {
                Main.imageDir = "/16x16/";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    /**
     * Handles commands from menu items.
     */
    public final void commandAction(Command cmd, Displayable src) {
        if (src == menuList) {
            // Back from the top menu restarts the app screen, and a select passes the chosen label
            // on.
            if (cmd == Main.back) {
                ((Main) Main.getMIDlet()).startApp();
            } else if (cmd == List.SELECT_COMMAND) {
                String selected = menuList.getString(menuList.getSelectedIndex());
                handleMenuSelection(selected);
            }
        } else if (src == iconSizeList) {
            if (cmd == Main.back) {
                DisplayManager.show(menuList);
            } else if (cmd == List.SELECT_COMMAND) {
                System.out.print("Select ico size:");
                // Saves before restarting, so loadSettings sees the same choice later.
                if (iconSizeList.getSelectedIndex() == 0) {
                    Main.imageDir = "/16x16/";
                    saveSetting(1, new byte[]{(byte) 0});
                    System.out.println("16x16");
                } else if (iconSizeList.getSelectedIndex() == 1) {
                    Main.imageDir = "/16x16/";
                    saveSetting(1, new byte[]{(byte) 1});
                    System.out.println("16x16");
                }
                ((Main) Main.getMIDlet()).startApp();
            }
        } else {
            // Any other screen with this listener, such as the info form, returns to the top menu
            // on Back.
            if (cmd == Main.back) {
                DisplayManager.show(menuList);
            }
        }
    }
}
