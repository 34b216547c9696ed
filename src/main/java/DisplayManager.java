/*
 * Static helpers switch what the MIDlet's Display shows, saving in a shared field the screen shown
 * before each switch, or the alert itself for showAlert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayManager {
	public static Displayable current;

	public static Display getDisplay() {
		return Display.getDisplay(Main.getMIDlet());
	}

	public static void show(Displayable canvas) {
		Display display = Display.getDisplay(Main.getMIDlet());
		current = display.getCurrent();
		display.setCurrent(canvas);
	}

	public static void showAlert(Alert alert, Displayable next) {
		Display display = Display.getDisplay(Main.getMIDlet());
		current = alert;
		display.setCurrent(alert, next);

	}

	public static Displayable getCurrent() {
		return getDisplay().getCurrent();
	}

	public static Displayable getSavedDisplayable() {
		return current;
	}

	public static Displayable getFilesList() {
		Main midlet = (Main) Main.getMIDlet();
		return midlet.filesList;
	}

	/**
	 * Does the switch from a new maximum-priority thread, so it happens asynchronously; the thread
	 * is returned so a caller can join it.
	 */
	public static Thread showInThread(Displayable d) {
		Thread displayThread = new Thread(new DisplayThread(d));
		displayThread.setPriority(Thread.MAX_PRIORITY);
		displayThread.start();

		return displayThread;
	}
}
