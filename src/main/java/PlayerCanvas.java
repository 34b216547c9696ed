/*
 * A full-screen player screen that draws the track name and title, elapsed and total time, a
 * progress bar with a moving marker, and the cut marks held in midlet.musicPlayer. refresh copies
 * track data and the bar scale from that player state, and paint redraws from it. After drawing,
 * paint sleeps 100 ms and asks for another repaint, so the screen animates until pause and starts
 * again on resume. setStartTime, setEndTime and updateRemaining fill the strings shown for the
 * cut, and key presses go to keyHandler.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class PlayerCanvas extends Canvas {
    public Main midlet;
    private Graphics graphics;
    private MusicPlayer playerState;
    /**
     * Static fields, overwritten by each instance's constructor.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Player time per bar pixel; the media time and both cut marks are divided by it to get x
     * positions.
     */
    private double msPerPixel;
    private Image joystickImage;
    private Image cutLabelImage;
    private Image markerImage;
    private int barHeight;
    private int barWidth;
    private int barLeft;
    private int barY;
    private int bottomMargin;
    private int padding;
    private int markerX;
    /**
     * Pixels the title line moves per frame in scrollOffset.
     */
    private int speed;
    private int markerStep;
    /**
     * Used both to place the bar above the bottom edge and as the point where right-moving title
     * text turns back.
     */
    private int minX;
    private String title;
    private String trackName;
    private Font titleFont;
    private Font textFont;
    private int lineHeight;
    private String totalTime;
    private String sizeText;
    private String endTime;
    private String startTime;
    private boolean paused;
    public KeyHandler keyHandler;

    public PlayerCanvas() {
        super();
        this.midlet = (Main) Main.getMIDlet();
        this.bottomMargin = 5;
        this.padding = 2;
        this.barHeight = 2;
        this.speed = 3;
        this.markerX = this.minX;
        this.markerStep = this.speed;
        this.title = new String();
        this.trackName = new String();
        this.totalTime = new String();
        this.msPerPixel = 0.0;
        this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.titleFont.getHeight();
        this.paused = false;
        this.playerState = this.midlet.musicPlayer;
        super.setFullScreenMode(true);
        PlayerCanvas.screenHeight = this.getHeight();
        PlayerCanvas.screenWidth = this.getWidth();
        try {
            this.joystickImage = Image.createImage("/joystic.png");
            this.cutLabelImage = Image.createImage("/cutLabel.png");
            this.markerImage = Image.createImage("/marker.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.barWidth = PlayerCanvas.screenWidth - this.padding * 2;
        // Example: a cut label 12 px tall and a 2 px bar give minX 5, and on a 320 px screen barY
        // = 320 - 5 - 5 = 310.
        this.minX = (this.cutLabelImage.getHeight() - this.barHeight) / 2;
        this.barLeft = this.padding;
        this.barY = PlayerCanvas.screenHeight - this.minX - this.bottomMargin;
    }

    public final void refresh() {
        this.trackName = this.playerState.getTrackName();
        // In pfs mode the total time, title and scale keep their earlier values.
        if (!this.playerState.pfsMode) {
            this.totalTime = this.playerState.getTotalTime();
            this.title = this.playerState.getTitle();
            // getDuration is divided by barWidth as integers before the result becomes a double,
            // so the fraction is lost; for example, 180000000 / 236 gives 762711.
            this.msPerPixel = this.playerState.player.getDuration() / this.barWidth;
        }
    }

    public final void paint(Graphics g) {
        this.graphics = g;

        // drawing errors are ignored
        try {
            this.drawHeader();
            if (!this.paused) {
                this.drawProgress();
            }
        } catch (Exception ignored) {
        }

        try {
            // Sleeping 100 ms inside paint and then requesting a repaint makes paint run again
            // about ten times a second. While paused, no repaint is queued, so the loop stops
            // until resume.
            Thread.sleep(100);
            if (!this.paused) this.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawHeader() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(this.titleFont);
        graphics.setColor(255, 255, 255);
        graphics.drawString("AM Player", screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("O'qilyapti: ", 0, lineHeight * 2, Graphics.TOP | Graphics.LEFT);
        // This green, set last, is the colour drawProgress uses for the track line.
        graphics.setColor(0, 150, 0);
    }

    private void drawProgress() {
        graphics.setFont(this.textFont);
        // The same text goes to scrollOffset, which moves it each frame when it is wider than the
        // screen.
        graphics.drawString(this.trackName + ' ' + this.title, this.scrollOffset(this.trackName + ' ' + this.title), lineHeight * 3, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 150, 0);

        // The timing part is skipped when there is no player or it is unrealized or closed.
        if (this.playerState.player != null && this.playerState.player.getState() != Player.UNREALIZED && this.playerState.player.getState() != Player.CLOSED) {
            if (!this.playerState.pfsMode) {
                graphics.drawString(midlet.musicPlayer.getElapsedText() + " / " + this.totalTime, 0, lineHeight * 4, Graphics.TOP | Graphics.LEFT);

            } else {
                graphics.drawString("PFS da o'qish", 0, lineHeight * 4, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(this.joystickImage, screenWidth / 2, screenHeight - this.bottomMargin - this.joystickImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
            if (!this.playerState.pfsMode) {
                // Media time divided by msPerPixel gives the marker's x; for example, 90000000 at
                // 762711 per pixel gives 118.
                this.drawMarker((int) (this.playerState.player.getMediaTime() / this.msPerPixel));
            }
            if (!this.playerState.pfsMode && this.playerState.startMark > 0L) {
                this.drawStartBar(graphics);
            }
            if (!this.playerState.pfsMode && this.playerState.endMark > 0L) {
                this.drawEndBar(graphics);
            }
        }
        // The cut text is drawn whenever a mark is set, even when the timing part above is
        // skipped. It uses the strings set through updateRemaining, setStartTime and setEndTime,
        // which must be called first.
        if (this.playerState.startMark > 0L || this.playerState.endMark > 0L) {
            graphics.setColor(255, 255, 0);
            graphics.drawString("Hajmi" + this.sizeText, this.padding, lineHeight * 6, Graphics.TOP | Graphics.LEFT);
            String str = new String();
            if (this.playerState.startMark > 0L && this.playerState.endMark > 0L) {
                str = this.startTime + "-" + this.endTime;
            } else if (this.playerState.startMark > 0L) {
                str = this.startTime + "-" + this.totalTime;
            } else if (this.playerState.endMark > 0L) {
                str = "00:00-" + this.endTime;
            }
            graphics.drawString(str, this.padding, lineHeight * 7, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawMarker(int x) {
        this.graphics.setColor(255, 255, 255);
        this.graphics.fillRoundRect(this.barLeft, this.barY, this.barWidth, this.barHeight, 2, 2);
        this.graphics.drawImage(this.markerImage, x, this.barY + this.barHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawStartBar(Graphics g) {
        g.setColor(100, 100, 100);
        // The grey part runs from the bar's left end to the start mark, and the cut label is
        // centred on the mark.
        int width = (int) (this.playerState.startMark / this.msPerPixel);
        g.fillRoundRect(this.barLeft, this.barY, width, this.barHeight, 2, 2);
        g.drawImage(this.cutLabelImage, this.padding + width, this.barY + this.barHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawEndBar(Graphics g) {
        g.setColor(100, 100, 100);
        int width = (int) (this.playerState.endMark / this.msPerPixel);
        // Here the grey part runs from the end mark to the bar's right end.
        g.fillRoundRect(this.barLeft + width, this.barY, this.barWidth - width, this.barHeight, 2, 2);
        g.drawImage(this.cutLabelImage, width + this.padding, this.barY + this.barHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Example: a start of 30 s and an end of 90 s give the 60 s between them. With only a start it
     * is the duration minus the start; with only an end it is the end itself.
     */
    private String remainingTime() {
        if (this.playerState.startMark > 0L) {
            if (this.playerState.endMark > 0L) {
                return VideoPlayer.formatTime(this.playerState.endMark - this.playerState.startMark);
            }
            return VideoPlayer.formatTime(this.playerState.player.getDuration() - this.playerState.startMark);
        }
        if (this.playerState.endMark > 0L) {
            return VideoPlayer.formatTime(this.playerState.endMark);
        }
        return "";
    }

    public final void updateRemaining() {
        this.sizeText = this.remainingTime();
    }

    public final void setEndTime(long time) {
        this.endTime = VideoPlayer.formatTime(time);
    }

    public final void setStartTime(long time) {
        this.startTime = VideoPlayer.formatTime(time);
    }

    /**
     * Text no wider than the screen sits at padding. Wider text moves left by speed on each call
     * until it has passed fully off the left edge, then moves right until markerX reaches minX,
     * then turns left again. Example: with speed 3 and 400 px text, x goes -3, -6 and on to -402,
     * then rises again.
     */
    private int scrollOffset(String text) {
        int textWidth;
        if ((textWidth = this.textFont.stringWidth(text)) > PlayerCanvas.screenWidth) {
            this.markerX -= this.markerStep;
            if (-this.markerX > textWidth) {
                this.markerStep = -this.speed;
            }
            if (this.markerX >= this.minX) {
                this.markerStep = this.speed;
            }
            return this.markerX;
        }
        return this.padding;
    }

    public final void pause() {
        // Only stops queuing repaints, so the last frame stays on screen.
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
        this.repaint();
    }

    public final void keyPressed(int keyCode) {
        // keyHandler must be set before any key is pressed.
        this.keyHandler.handleKey(keyCode);
    }
}
