/*
 * Plays one media URL through an MMAPI Player shown on a PlayerCanvas, and turns canvas key codes
 * into pause, seek, mark, cut and leave actions. playFile must follow init, since it refreshes and
 * shows playerForm; it replaces any earlier player and clears both marks. The marks are media
 * times in microseconds and are taken only when the duration is known, that is when pfsMode is
 * false. cutMarkedPart turns the marks into KB offsets for FileCutter, and playerUpdate rewrites
 * the file list's ticker when a track ends while that ticker is set.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one song on a PlayerCanvas, keeps the start and end marks and hands the marked part to
 * FileCutter.
 */
public final class MusicPlayer implements PlayerListener, KeyHandler {
	public Player player;
	/**
	 * True when the player reports no duration; marking and cutting are then ignored and seeking
	 * is not capped at the end.
	 */
	public boolean pfsMode;
	/**
	 * Media times in microseconds; zero means unset, and a zero endMark stands for the end of the
	 * file.
	 */
	public long startMark, endMark;
	public PlayerCanvas playerForm;
	private String mediaUrl;
	private Main midlet;

	public MusicPlayer() {
		this.midlet = (Main) Main.getMIDlet();
	}

	/**
	 * PlayerCanvas reads midlet.musicPlayer in its constructor, so this runs once Main holds it.
	 */
	public final void init() {
		this.playerForm = new PlayerCanvas();
		this.playerForm.keyHandler = this;
	}

	public final void playFile(String url) {
		this.mediaUrl = url;
		// The old player is released before a new one is made, and the marks are reset so they
		// never refer to another track.
		this.closePlayer();
		this.startMark = 0L;
		this.endMark = 0L;
		try {
			this.player = Manager.createPlayer(url);
			this.player.realize();
			this.player.prefetch();
			this.player.addPlayerListener(this);
			this.pfsMode = this.player.getDuration() == Player.TIME_UNKNOWN;
			this.player.start();
			this.playerForm.refresh();
			this.playerForm.resume();
			DisplayManager.show(this.playerForm);
		} catch (MediaException ex) {
			Main.message(ex.getMessage(), 0);
		} catch (Exception ex) {
			Main.message(ex.toString(), 0);
			ex.printStackTrace();
		}
	}

	private void closePlayer() {
		if (this.player != null) {
			try {
				// stop can throw in some player states; the exception is swallowed so that close
				// still runs.
				this.player.stop();
			} catch (Exception ex) {
			}
			this.player.close();
			this.player = null;
		}
	}

	public final String getTrackName() {
		return this.mediaUrl.substring(this.mediaUrl.lastIndexOf('/') + 1);
	}

	public final String getTitle() {
		String name = this.getTrackName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	public final String getTotalTime() {
		return VideoPlayer.formatTime(this.player.getDuration());
	}

	public final String getElapsedText() {
		return VideoPlayer.formatTime(this.player.getMediaTime());
	}

	public final String getTime() {
		return this.getElapsedText() + " / " + this.getTotalTime();
	}

	private void togglePlayback() throws MediaException {
		// Any state other than STARTED counts as paused, so a player stopped at the end of the
		// track starts again.
		if (this.player.getState() == Player.STARTED) {
			this.player.stop();
			this.playerForm.pause();
		} else {
			this.player.start();
			this.playerForm.resume();
		}
	}

	private void seek(long time) throws MediaException {
		// The argument is relative: at 5 s a step of -10 s gives -5 s, which the last line raises
		// to 0.
		time += this.player.getMediaTime();
		if (!this.pfsMode && time > this.player.getDuration()) {
			time = this.player.getDuration();
		}
		this.player.setMediaTime(time < 0L ? 0L : time);
	}

	/**
	 * The marks' share of the track is taken as the same share of the file's size, in KB.
	 */
	private void cutMarkedPart() throws Exception {
		FileConnection file = (FileConnection) Connector.open(this.mediaUrl, Connector.READ);
		long size = file.fileSize();
		file.close();
		long duration = this.player.getDuration();
		// The marks' share of the duration is applied to the byte size. Example: a 4,000,000-byte
		// file of 200 s with the start mark at 50 s gives 4,000,000 × 50,000,000 / 200,000,000 /
		// 1024 = 976 KB.
		int startKb = (int) (size * this.startMark / duration / 1024L);
		int endKb = (int) ((this.endMark > 0L ? size * this.endMark / duration : size) / 1024L);
		this.midlet.saveForm = new FileCutter(this.midlet);
		this.midlet.saveForm.openCutFormWithRange(this.mediaUrl, startKb, endKb);
	}

	public final void handleKey(int keyCode) {
		// Keys pressed before the first playFile, or after the pound key has closed the player, do
		// nothing.
		if (this.player == null) {
			return;
		}
		try {
			switch (keyCode) {
				case Canvas.KEY_NUM5:
				case -5:
					this.togglePlayback();
					break;
				case -3:
					// Offsets are in microseconds, so each press moves the playback ten seconds.
					this.seek(-10000000L);
					break;
				case -4:
					this.seek(10000000L);
					break;
				case Canvas.KEY_NUM1:
					if (!this.pfsMode) {
						this.startMark = this.player.getMediaTime();
						this.playerForm.setStartTime(this.startMark);
						this.playerForm.updateRemaining();
					}
					break;
				case Canvas.KEY_NUM3:
					if (!this.pfsMode) {
						this.endMark = this.player.getMediaTime();
						this.playerForm.setEndTime(this.endMark);
						this.playerForm.updateRemaining();
					}
					break;
				case Canvas.KEY_NUM0:
					if (!this.pfsMode) {
						this.cutMarkedPart();
					}
					break;
				case -6:
				case -7:
					// Back to the list while the music plays on.
					this.midlet.filesList.addCommand(Main.player);
					this.midlet.showTicker();
					DisplayManager.show(this.midlet.filesList);
					break;
				case Canvas.KEY_POUND:
					this.closePlayer();
					this.midlet.filesList.removeCommand(Main.player);
					this.midlet.filesList.setTicker(null);
					DisplayManager.show(this.midlet.filesList);
					break;
			}
		} catch (Exception ex) {
			// A failure in any action, including opening the file for a cut, is shown as a message
			// rather than thrown to the canvas.
			Main.message(ex.toString(), 0);
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// The pound key clears the ticker when it closes the player, so after that an end of media
		// changes nothing.
		if (event == PlayerListener.END_OF_MEDIA && this.midlet.filesList.getTicker() != null) {
			this.midlet.setTickerString(this.getTitle() + "  Vaqt:  " + this.getTime());
		}
	}
}
