import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;

/**
 * Plays one media URL on a VideoCanvas and maps keys to playback, zoom, seek and rate.
 */
public final class VideoPlayer implements Runnable, PlayerListener, KeyHandler {
	public Player player;
	public VideoCanvas canvas;
	public String mediaUrl; 
	public VideoControl videoControl;
	public Thread playThread;
	public RateControl rateControl;

	public VideoPlayer() {
		this.canvas = new VideoCanvas();
		this.canvas.keyHandler = this;
	}

	public final void playUrl(String url) {
		this.mediaUrl = url;
		
		// Показываем каноничный канвас
		DisplayManager.show(this.canvas);

		// Проверяем текущее состояние плеера
		// Если плеер уже проигрывает, то останавливаем его
		if (this.player != null && this.player.getState() == Player.STARTED) {
			this.stopAndRewind();
		}

		try {
			if (this.playThread != null) {
				// Waits on the caller's thread until the previous play thread has finished before
				// starting a new one.
				this.playThread.join();
			}
			// Создаем новый поток и запускаем его
			this.playThread = new Thread(this);
			this.playThread.start();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public final void run() {
		try {
			// Проверяем состояние плеера и останавливаем его, если он уже проигрывает
			if (this.player != null) {
				if (this.player.getState() == Player.STARTED) {
					this.stopAndRewind();
				}
			}

			// Создаем новый плеер и готовим к воспроизведению
			this.player = Manager.createPlayer(this.mediaUrl);

			// prefetch() realizes the player on its own, so the realize() that follows finds it
			// already realized.
			this.player.prefetch();
			// Подготовка к проигрыванию
			this.player.realize();
			// Добавляем слушатель событий
			this.player.addPlayerListener(this);


			// Получаем элементы управления скоростью и видео
			this.rateControl = (RateControl)this.player.getControl("RateControl");
			// Either control is null if the player doesn't provide it.
			this.videoControl = (VideoControl)this.player.getControl("VideoControl");

			if (this.videoControl != null) {
				// Инициализируем видеоконтрол и задаем размеры для отображения медиаконтента
				this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.canvas);
				// Centring example: on a 240x320 screen, a 176x144 display is placed at (32, 88).
				this.videoControl.setDisplaySize(this.canvas.screenWidth, this.canvas.screenHeight);
				this.videoControl.setVisible(true);

				// Устанавливаем позицию отображения посреди экрана
				this.videoControl.setDisplayLocation((canvas.screenWidth - this.videoControl.getDisplayWidth()) / 2,
						(canvas.screenHeight - this.videoControl.getDisplayHeight()) / 2);
			}

			// получаем длительность медиаконтента и отображаем его на нашем канвасе
			this.canvas.setDuration(this.player.getDuration(), this.player);
			this.canvas.setFullScreenMode(true);

			// Начинаем воспроизведение медиаконтента
			this.player.start();


		} catch (MediaException ex) {
			Main.message(ex.getMessage(), 0);

		} catch (Exception ex) {
			Main.message(ex.toString(), 0);
			ex.printStackTrace();            
		}
	}

	private void startPlayer() {
		try {
			this.player.start();
		} catch (MediaException mex) {
			Main.message(mex.toString(), 0);
			mex.printStackTrace();
		}
	}

	private void stopAndRewind() {
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.setMediaTime(0L);
			}
		} catch (MediaException ex) {
		}
	}

	private void pausePlayer() {
		try {
			this.player.stop();
			// Setting the time to the current time keeps the position where playback stopped.
			this.player.setMediaTime(this.player.getMediaTime());
		} catch (MediaException e) {
		}
	}

	private void togglePlayback() {
		// There is no player when its creation failed.
		if (this.player == null) {
			return;
		}
		if (this.player.getState() == Player.STARTED) {
			this.pausePlayer();
		}

		else {
			this.startPlayer();
		}
	}

	private void setRate(int rate) {
		try {
			// Any error here, including a null rate control, is printed and ignored.
			this.rateControl.setRate(rate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void seekForward(int time) {
		if (this.player == null) {
			return;
		}
		try {
			// Moves only if at least time microseconds remain; handleKey passes 10 s.
			if (this.player.getMediaTime() < this.player.getDuration() - time) {
				this.player.setMediaTime(this.player.getMediaTime() + time);
			}
		} catch (MediaException mex) {
		}
	}

	private void seekBackward(int time) {
		if (this.player == null) {
			return;
		}
		try {
			if (this.player.getMediaTime() > time) {
				this.player.setMediaTime(this.player.getMediaTime() - time);
			}
		} catch (MediaException mex) {
		}
	}

	private void releasePlayer() {
		try {
			if (this.player != null) {
				this.player.stop();
				this.player.close();
				// Later keys see player as null after this.
				this.player = null;
			}
		} catch (Exception ex) {
		}
	}

	private void zoomIn(int transform) {
		try {
			// Example: 176x144 doubled is 352x288. On a 240x320 screen it is placed at (-56, 16),
			// overhanging the edges.
			this.videoControl.setDisplaySize(
					this.videoControl.getDisplayWidth() * transform,
					this.videoControl.getDisplayHeight() * transform
					);

			this.videoControl.setDisplayLocation(
					(this.canvas.screenWidth - this.videoControl.getDisplayWidth()) / 2,
					(this.canvas.screenHeight - this.videoControl.getDisplayHeight()) / 2
					);

			this.canvas.setFullScreenMode(true);


		} catch (Exception exception) {
			Main.message(exception.toString(), 0);
		}

	}

	private void zoomOut(int transform) {
		try {
			// Integer division: a width of 175 halves to 87, so zooming out and back in may not
			// return to the original size.
			this.videoControl.setDisplaySize(
					this.videoControl.getDisplayWidth() / transform,
					this.videoControl.getDisplayHeight() / transform
					);

			videoControl.setDisplayLocation(
					(canvas.screenWidth - this.videoControl.getDisplayWidth()) / 2,
					(canvas.screenHeight - this.videoControl.getDisplayHeight()) / 2
					);

			this.canvas.setFullScreenMode(true);


		} catch (Exception exception) {
			Main.message(exception.toString(), 0);
		}

	}

	public final void handleKey(int keycode) {
		switch(keycode) {
			case -1:
				// Приблизка
				this.zoomIn(2);
				break;
			case -2:
				// Отдаление
				this.zoomOut(2);
				break;
			case -5:
				// Запуск/остановка воспроизведения медиаконтента
				this.togglePlayback();
				break;
			case -3:
				// Перемотка назад
				this.seekBackward(10000000);
				break;
			case -4:
				// Перемотка вперёд
				this.seekForward(10000000);
				break;
			case -6:
				// Возврат к списку файлов
				// Останавливаем медиаконтент
				this.releasePlayer();
				// Отображаем список файлов
				DisplayManager.show(DisplayManager.getFilesList());
				break;

			case -7:
				// Возврат к списку файлов
				// Останавливаем медиаконтент
				this.releasePlayer();
				// Отображаем список файлов
				DisplayManager.show(DisplayManager.getFilesList());
				break;

			case Canvas.KEY_POUND:
				// Кнопка "#"
				// Возврат к списку файлов
				// Останавливаем медиаконтент
				this.releasePlayer();
				// Отображаем список файлов
				DisplayManager.show(DisplayManager.getFilesList());
				break;
			case Canvas.KEY_NUM4:
				// Кнопка "4"
				if ( this.rateControl != null )
					this.setRate(this.rateControl.getMinRate());
				break;
			case Canvas.KEY_NUM6:
				// Кнопка "6"
				if ( this.rateControl != null )
					// Установка максимальной скорости воспроизведения
					this.setRate(this.rateControl.getMaxRate());
				break;
			case Canvas.KEY_NUM5: // Пауза и возобновление воспроизведения
				this.togglePlayback();
				break;
			case -48:
				this.setRate(100000);
				break;
			case -46:
				this.setRate(100000);
				break;
		}
	}

	public final void playerUpdate(Player player, String event, Object event_data) {
	}

	// Дополняет число ведущими нулями до заданной длины
	private static String padNumber(long number, int padding) {
		// Longer numbers are left unchanged; a negative number's sign counts toward the length.
		StringBuffer sb = new StringBuffer(String.valueOf(number));
		while (sb.length() < padding) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	// Форматирование микросекундного значения времени в минуты и секунды
	public static String formatTime(long timeInMicroseconds) {
		// Перевод в десятые доли секунды
		long timeInTenths = timeInMicroseconds / 100000L;

		// Разделение времени на минуты и секунды
		long minutes = timeInTenths / 600L;
		long seconds = (timeInTenths % 600L) / 10L;

		// Форматирование минут и секунд с добавлением лидирующих нулей, если это необходимо
		return padNumber(minutes, 2) + ":" + padNumber(seconds, 2);
	}

}
