/*
 * Stand-in for the phone's speaker, for machines with no sound card (CI, Xvfb). It offers one
 * output line that takes the synthesizer's samples at the real playback rate and discards them,
 * so MicroEmulator's MIDI player really plays a track to its end. Machines with a sound card keep
 * using their own mixers, which the JDK lists first.
 */
package phone.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Registers one mixer whose only line type is a SourceDataLine. getMixer builds a fresh mixer for
 * the exact INFO object and getLine a fresh line each call. The line discards bytes but paces
 * write to the format's frame rate from start.
 */
public class SpeakerMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Phone speaker", "stand-in", "discards sound", "1") {
    };
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100f, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException();
        }
        return new SpeakerMixer();
    }

    static class SpeakerMixer extends Speaker implements Mixer {
        SpeakerMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException();
            }
            return new SpeakerLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException();
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Base of the mixer and its line: open state, no controls, no listeners. */
    static class Speaker implements Line {
        private final Line.Info info;
        boolean open;

        Speaker(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException();
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** An output line that consumes bytes at the format's real rate. */
    static class SpeakerLine extends Speaker implements SourceDataLine {
        private AudioFormat format = ((DataLine.Info) LINE).getFormats()[0];
        private int bufferSize = 4096;
        private long framesWritten;
        private long startNanos;
        private boolean running;

        SpeakerLine() {
            super(LINE);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            if (bufferSize > 0) {
                this.bufferSize = bufferSize;
            }
            open();
        }

        public void open(AudioFormat format) {
            open(format, bufferSize);
        }

        /**
         * Unlike a real SourceDataLine, which blocks only while its buffer is full, this keeps no
         * buffer and sleeps until 50 ms before the new frames are due. For example, 4096 bytes of
         * 16-bit stereo is 1024 frames, about 23 ms at 44100 Hz.
         */
        public int write(byte[] b, int off, int len) {
            long frames = len / format.getFrameSize();
            // wait until the frames written so far would have been played
            long dueNanos = startNanos + (long) ((framesWritten + frames) * 1e9 / format.getFrameRate());
            long waitMillis = (dueNanos - System.nanoTime()) / 1000000L - 50;
            if (waitMillis > 0) {
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            framesWritten += frames;
            return len;
        }

        /**
         * Returns at once, unlike the javax.sound drain, which blocks until queued data has
         * played.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            if (!running) {
                running = true;
                startNanos = System.nanoTime() - (long) (framesWritten * 1e9 / format.getFrameRate());
            }
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) framesWritten;
        }

        public long getLongFramePosition() {
            return framesWritten;
        }

        public long getMicrosecondPosition() {
            return (long) (framesWritten * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
