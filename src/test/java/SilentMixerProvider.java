import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a sound device that plays nothing at the pace of real audio, so MicroEmulator's
 * MIDI player can start on a machine without a sound card, as it would on the handset. It is
 * there only while {@link #on} is set: each MIDI player keeps two synthesizers running for
 * good, so the tests that do not look at sound start their MIDlets without it.
 */
public class SilentMixerProvider extends MixerProvider {
    static volatile boolean on;

    /** The lines handed out so far; a parked line takes a second over each write. */
    static final java.util.List<SilentLine> LINES = new java.util.ArrayList<SilentLine>();

    /**
     * Slows to a crawl the lines of the MIDlets started so far, whose synthesizers MicroEmulator
     * never closes, so that they stop taking the processor from the next one.
     */
    static synchronized void parkAll() {
        for (final SilentLine line : LINES) line.parked = true;
    }

    static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(final Mixer.Info info) {
        return new SilentMixer();
    }

    static final class SilentMixer extends Quiet implements Mixer {
        static final Line.Info LINE = new Line.Info(SourceDataLine.class);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(final Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(final Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(final Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(final Line.Info info) {
            final SilentLine line = new SilentLine();
            synchronized (SilentMixerProvider.class) {
                LINES.add(line);
            }
            return line;
        }

        public int getMaxLines(final Line.Info info) {
            return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(final Line[] lines, final boolean maintainSync) {
        }

        public void unsynchronize(final Line[] lines) {
        }

        public boolean isSynchronizationSupported(final Line[] lines, final boolean sync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

    }

    /** Takes the bytes written to it and waits as long as they would take to play. */
    static final class SilentLine extends Quiet implements SourceDataLine {
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        boolean running;
        volatile boolean parked;
        long frames;

        public void open(final AudioFormat format, final int bufferSize) {
            open(format);
        }

        public void open(final AudioFormat format) {
            this.format = format;
        }

        public int write(final byte[] b, final int off, final int len) {
            final int frameCount = len / format.getFrameSize();
            frames += frameCount;
            try {
                Thread.sleep(parked ? 1000 : (long) (frameCount * 1000L / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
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
            return (int) format.getFrameRate() * format.getFrameSize() / 10;
        }

        public int available() {
            return getBufferSize();
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return 0;
        }

        public Line.Info getLineInfo() {
            return SilentMixer.LINE;
        }
    }

    /** What a line that does nothing answers: no controls, no listeners. */
    abstract static class Quiet implements Line {
        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(final Control.Type type) {
            return false;
        }

        public Control getControl(final Control.Type type) {
            throw new IllegalArgumentException(type.toString());
        }

        public void addLineListener(final LineListener listener) {
        }

        public void removeLineListener(final LineListener listener) {
        }
    }
}
