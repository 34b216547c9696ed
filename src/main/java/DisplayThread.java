/*
 * Logs and shows a screen on its own thread; the screen sits in a static field, so each
 * construction replaces it for all instances.
 */
import javax.microedition.lcdui.Displayable;

public final class DisplayThread extends Thread {
    public static Displayable displayable;

    public DisplayThread(Displayable displayable) {
        DisplayThread.displayable = displayable;
    }

    public final void run() {
        System.out.println("Отображено в Thread: " + displayable.toString());
        DisplayManager.show(displayable);
    }
}
