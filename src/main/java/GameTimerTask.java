import java.util.TimerTask;

/** Timer task that calls {@link JavaGolfMIDlet#tickFrame} on each run. */
public class GameTimerTask extends TimerTask {
    public JavaGolfMIDlet midlet;

    public GameTimerTask(final JavaGolfMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Synchronized, so runs on this task object are serialized before tickFrame is called.
     */
    public final synchronized void run() {
        midlet.tickFrame();
    }
}
