/*
 * Stand-in for the phone's media engine: a Player that runs a clock over the file's duration
 * (read from WAV/AU/AIFF headers or an MP4/3GP 'mvhd' box), scaled by its rate, and tells its
 * listeners STARTED, STOPPED and END_OF_MEDIA. It decodes and draws nothing.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

final class FilePlayer implements Player {
    private final long duration;
    private final Vector listeners = new Vector();
    private final VideoControl videoControl;
    private final RateControl rateControl;
    private int state = UNREALIZED;
    private int rate = 100000;
    private long baseTime;
    private long startedAt;
    private int run;

    FilePlayer(long duration, boolean video) {
        this.duration = duration;
        this.videoControl = video ? new Display() : null;
        this.rateControl = new Rate();
    }

    static long readDuration(String name, InputStream in) throws IOException {
        if (name.endsWith(".wav") || name.endsWith(".au") || name.endsWith(".aif") || name.endsWith(".aiff")) {
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new BufferedInputStream(in));
                if (format.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
                    return TIME_UNKNOWN;
                }
                return (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate());
            } catch (Exception ex) {
                return TIME_UNKNOWN;
            }
        }
        try {
            return readMovieHeader(new DataInputStream(in), Long.MAX_VALUE);
        } catch (EOFException ex) {
            return TIME_UNKNOWN;
        }
    }

    /**
     * Walks the boxes (32-bit size, 4-char type) down into 'moov' and reads 'mvhd's timescale
     * and duration.
     */
    private static long readMovieHeader(DataInputStream in, long end) throws IOException {
        long pos = 0;
        while (pos + 8 <= end) {
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return TIME_UNKNOWN;
            }
            if (type == 0x6d6f6f76) {
                return readMovieHeader(in, size - header);
            }
            if (type == 0x6d766864) {
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                long timescale;
                long length;
                if (version == 1) {
                    in.skipBytes(16);
                    timescale = in.readInt() & 0xffffffffL;
                    length = in.readLong();
                } else {
                    in.skipBytes(8);
                    timescale = in.readInt() & 0xffffffffL;
                    length = in.readInt() & 0xffffffffL;
                }
                return timescale == 0 ? TIME_UNKNOWN : length * 1000000L / timescale;
            }
            long skip = size - header;
            while (skip > 0) {
                int step = in.skipBytes((int) Math.min(skip, Integer.MAX_VALUE));
                if (step <= 0) {
                    throw new EOFException();
                }
                skip -= step;
            }
            pos += size;
        }
        return TIME_UNKNOWN;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (duration != TIME_UNKNOWN && baseTime >= duration) {
            baseTime = 0;
        }
        startedAt = System.currentTimeMillis();
        state = STARTED;
        final int thisRun = ++run;
        new Thread() {
            public void run() {
                watch(thisRun);
            }
        }.start();
        notify(PlayerListener.STARTED, new Long(baseTime));
    }

    private void watch(int thisRun) {
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return;
            }
            synchronized (this) {
                if (run != thisRun || state != STARTED) {
                    return;
                }
                if (duration != TIME_UNKNOWN && getMediaTime() >= duration) {
                    baseTime = duration;
                    state = PREFETCHED;
                    notify(PlayerListener.END_OF_MEDIA, new Long(duration));
                    return;
                }
            }
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            baseTime = getMediaTime();
            state = PREFETCHED;
            notify(PlayerListener.STOPPED, new Long(baseTime));
        }
    }

    /**
     * Unlike JSR-135, where deallocate on a started Player stops it first, a STARTED player stays
     * STARTED here and its clock keeps running.
     */
    public synchronized void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            state = CLOSED;
            notify(PlayerListener.CLOSED, null);
            listeners.removeAllElements();
        }
    }

    /**
     * Only a closed player is refused here, while JSR-135 also throws IllegalStateException for an
     * UNREALIZED player.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (now < 0) {
            now = 0;
        }
        if (duration != TIME_UNKNOWN && now > duration) {
            now = duration;
        }
        baseTime = now;
        startedAt = System.currentTimeMillis();
        return now;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return baseTime;
        }
        long time = baseTime + (System.currentTimeMillis() - startedAt) * 10L * rate / 1000L;
        return duration != TIME_UNKNOWN && time > duration ? duration : time;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Always null here, whereas a JSR-135 Player reports the content type of its media and throws
     * IllegalStateException when unrealized or closed.
     */
    public String getContentType() {
        return null;
    }

    /**
     * The count is ignored: the clock runs one pass to END_OF_MEDIA, or never ends for an unknown
     * duration, while JSR-135 plays the media that many times, or without end for -1.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return videoControl == null ? new Control[]{rateControl} : new Control[]{videoControl, rateControl};
    }

    public Control getControl(String type) {
        if (type.endsWith("VideoControl")) {
            return videoControl;
        }
        if (type.endsWith("RateControl")) {
            return rateControl;
        }
        return null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void notify(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    private final class Rate implements RateControl {
        public int setRate(int millirate) {
            synchronized (FilePlayer.this) {
                baseTime = getMediaTime();
                startedAt = System.currentTimeMillis();
                rate = Math.max(getMinRate(), Math.min(getMaxRate(), millirate));
                return rate;
            }
        }

        /**
         * The 50000 to 200000 range is fixed here, while a real engine reports the range that its
         * own playback supports.
         */
        public int getMinRate() {
            return 50000;
        }

        public int getMaxRate() {
            return 200000;
        }
    }

    private static final class Display implements VideoControl {
        private int x, y, width = 176, height = 144;
        private boolean visible;

        /**
         * Returns null for every mode; in JSR-135 that is the answer only for USE_DIRECT_VIDEO,
         * while USE_GUI_PRIMITIVE gives a GUI object such as an Item.
         */
        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
}
