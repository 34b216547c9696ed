/*
 * Draws a full-screen player view: a black background with a title, then, once setDuration has
 * supplied a Player, the elapsed and total time and a progress bar. paint asks for another repaint
 * every time, so the view redraws continuously. Key presses and releases both go to keyHandler,
 * which has to be set before the first key event.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class VideoCanvas extends Canvas {
    public int screenHeight;
    public int screenWidth;
    public KeyHandler keyHandler;
    private Graphics graphics;
    private int barHeight = 5;
    private int barWidth;
    private int barX;
    private int barY;
    private double unitsPerPixel = 0d;
    private int bottomMargin = 5;
    private String durationText;
    private Player player;

    /**
     * On a 240x320 screen the bar is 234 wide, starts at x 3 and sits at y 320 - 5 - 5 = 310.
     */
    public VideoCanvas() {
        setFullScreenMode(true);
        screenHeight = getHeight();
        screenWidth = getWidth();
        barWidth = screenWidth - 6;
        barX = (screenWidth - barWidth) / 2;
        barY = screenHeight - barHeight - bottomMargin;
    }

    public final void paint(Graphics g) {
        graphics = g;
        drawBackground();
        if (player != null) {
            // A closed player is not queried for time.
            if (player.getState() != Player.CLOSED) {
                long currentTime = player.getMediaTime();
                drawProgress(currentTime);
            }
        }
        // Schedules the next paint, so time and bar keep advancing without outside calls.
        repaint();
    }

    public final void setDuration(long totalDuration, Player player) {
        durationText = VideoPlayer.formatTime(totalDuration);
        // The long division runs before conversion to double. A duration of 60000000 over a
        // 234-pixel bar gives 256410 units per pixel.
        unitsPerPixel = totalDuration / barWidth;
        this.player = player;
    }

    private void drawBackground() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Video Player", screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawProgress(long currentTime) {
        graphics.drawString(VideoPlayer.formatTime(currentTime) + '/' + durationText, screenWidth / 2, Font.getDefaultFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
        // At 30000000 units with 256410 per pixel this is 117 pixels, half the 234-pixel bar.
        int progressX = (int) (currentTime / unitsPerPixel);
        graphics.setColor(255, 255, 255);
        graphics.fillRoundRect(barX, barY, barWidth, barHeight, 2, 2);
        graphics.setColor(100, 100, 255);
        graphics.fillRoundRect(barX, barY, progressX, barHeight, 2, 2);
    }

    public final void keyPressed(int keyCode) {
        keyHandler.handleKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases reach the handler as the key code minus 100, so a release of 53 arrives as -47
        // and can be told apart from a press.
        keyPressed(keyCode - 100);
    }
}
