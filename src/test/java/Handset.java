import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless launcher and plays it as a
 * player would, through the canvas's key and command handlers. The test takes over the game's
 * timer: each tick runs the MIDlet's own GameTimerTask and then paints the canvas, as the
 * handset's timer and display would.
 */
public final class Handset {
    public final JavaGolfMIDlet midlet;
    public final GolfCanvas canvas;
    private final Graphics screen;

    /** A new handset with an empty record store. */
    public Handset() {
        this(null);
    }

    /** A new handset whose record store holds what an earlier one saved. */
    public Handset(final Handset before) {
        final RecordStoreManager records = before == null ? null
                : MIDletBridge.getRecordStoreManager();
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--device", "golf/device.xml", "--appclassloader", "system",
                "JavaGolfMIDlet"});
        JavaGolfMIDlet started = null;
        for (int i = 0; i < 2000 && started == null; ++i) {
            started = (JavaGolfMIDlet) MIDletBridge.getCurrentMIDlet();
            if (started == null) pause(5);
        }
        if (started == null) throw new IllegalStateException("the MIDlet did not start");
        midlet = started;
        // From here the test is the timer.
        midlet.timer.cancel();
        canvas = midlet.canvas;
        if (records != null) {
            ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        }
        for (int i = 0; i < 2000 && midlet.paused; ++i) pause(5);
        screen = Image.createImage(240, 266).getGraphics();
    }

    public void tick(final int count) {
        for (int i = 0; i < count; ++i) {
            midlet.ticker.run();
            canvas.paint(screen);
        }
    }

    /** Ticks until the MIDlet is in the state, at most max ticks; returns whether it got there. */
    public boolean tickUntil(final int state, final int max) {
        for (int i = 0; i < max && midlet.state != state; ++i) tick(1);
        return midlet.state == state;
    }

    /** From the first tick to the main menu, pressing a key on each logo. */
    public Handset toMainMenu() {
        tickUntil(1, 20);
        tick(5);
        press('5');
        tickUntil(2, 10);
        tick(5);
        press('5');
        tickUntil(3, 10);
        tick(8);
        return this;
    }

    /**
     * Moves a menu's wheel down by steps (up when negative), letting it settle after each, then
     * fires and lets the next screen slide in.
     */
    public void choose(final int steps) {
        for (int i = 0; i < Math.abs(steps); ++i) {
            if (steps > 0) down();
            else up();
            tick(8);
        }
        fire();
        tick(8);
    }

    /** Left or right on a carousel (-1 or 1), letting it settle. */
    public void page(final int direction) {
        if (direction < 0) left();
        else right();
        tick(6);
    }

    /** Presses and releases a key, then lets the game read it: one tick to latch, one to act. */
    public void press(final int keyCode) {
        final int index = keyCode >= '0' && keyCode <= '9' ? keyCode - '0'
                : keyCode == '*' ? 11 : keyCode == '#' ? 10 : -1;
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        for (int i = 0; i < 200 && index >= 0 && !canvas.keyDown[index]; ++i) pause(5);
        display.keyReleased(keyCode);
        for (int i = 0; i < 200 && index >= 0 && !canvas.keyUp[index]; ++i) pause(5);
        pause(20);
        tick(2);
    }

    public void up() {
        action(Canvas.UP, 2);
    }

    public void down() {
        action(Canvas.DOWN, 8);
    }

    public void left() {
        action(Canvas.LEFT, 4);
    }

    public void right() {
        action(Canvas.RIGHT, 6);
    }

    public void fire() {
        action(Canvas.FIRE, 5);
    }

    private void action(final int gameAction, final int index) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        final int keyCode = canvas.getKeyCode(gameAction);
        display.keyPressed(keyCode);
        for (int i = 0; i < 200 && !canvas.keyDown[index]; ++i) pause(5);
        display.keyReleased(keyCode);
        for (int i = 0; i < 200 && !canvas.keyUp[index]; ++i) pause(5);
        tick(2);
    }

    /** The left soft key, then a tick for the game to act on it. */
    public void leftSoft() {
        canvas.commandAction(canvas.leftCommand, canvas);
        tick(1);
    }

    public void rightSoft() {
        canvas.commandAction(canvas.rightCommand, canvas);
        tick(1);
    }

    /** The label the soft key shows now, or null when it shows none. */
    public String leftLabel() {
        return canvas.leftAction == -1 ? null : canvas.leftCommand.getLabel();
    }

    public String rightLabel() {
        return canvas.rightAction == -1 ? null : canvas.rightCommand.getLabel();
    }

    /** The text of item slot on the screen shown (list 0), or null when it holds none. */
    public String text(final int slot) {
        final PanelRenderer item = midlet.sprites[0][slot];
        return item.textChars == null ? null : new String(item.textChars);
    }

    static void pause(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
