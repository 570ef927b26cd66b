import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless launcher and plays it as a
 * player would, through the canvas's key and command handlers. The test takes over the game's
 * timer: each tick runs the MIDlet's own GameTimerTask and waits for the emulator to paint the
 * canvas, so a run goes the same way each time.
 */
public final class Handset {
    public final JavaGolfMIDlet midlet;
    public final GolfCanvas canvas;

    /** A new handset with an empty record store, and no sound device. */
    public Handset() {
        this(null, false);
    }

    /** A new handset whose record store holds what an earlier one saved. */
    public Handset(final Handset before) {
        this(before, false);
    }

    /** A new handset with an empty record store and a sound device that plays nothing. */
    public static Handset withSound() {
        return new Handset(null, true);
    }

    private Handset(final Handset before, final boolean sound) {
        final RecordStoreManager records = before == null ? null
                : MIDletBridge.getRecordStoreManager();
        MIDletBridge.setCurrentMIDlet(null);
        SilentMixerProvider.parkAll();
        SilentMixerProvider.on = sound;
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
    }

    /** Runs the game's timer task, then lets the emulator paint what it asked for. */
    public void tick(final int count) {
        for (int i = 0; i < count; ++i) {
            midlet.ticker.run();
            canvas.serviceRepaints();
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

    /**
     * Plays a stroke from aiming: opens the meter, stops the power needle at power (12 a tick,
     * 252 about full) and the accuracy needle at its centre.
     */
    public void swing(final int power) {
        fire();
        fire();
        tick(power / 12 - 1);
        fire();
        final int p = canvas.swingPower;
        final int step = p > 256 ? (p >> 1) - 104 : (p >> 5) + 16;
        tick((p + step - 1) / step - 2);
        fire();
    }

    /**
     * The stroke a careful player plays: the club the game offers, or a longer one when that
     * falls short, and on the green a putt with the power the distance wants; elsewhere full
     * power unless the club would go too far.
     */
    public void playStroke() {
        final int p = canvas.gameMode;
        final int yards = midlet.distanceOf(canvas.holeX - canvas.ballX[p],
                canvas.holeY - canvas.ballY[p]) >> 8;
        while (canvas.club[p] != 16 && canvas.club[p] != 0 && canvas.roundedDistance() < yards) {
            up();
        }
        final int reach = canvas.roundedDistance();
        swing(canvas.club[p] == 16 ? Math.min(252, 6 + yards * 7)
                : reach <= yards ? 252 : Math.max(36, 252 * yards / reach));
    }

    /**
     * Goes on from a stroke as a player would until the next stroke is to be aimed (state 10)
     * or the round is over (states 26, 27): fire on the result, turn and scorecard screens,
     * drop by a water hazard. Returns the state reached.
     */
    public int untilAiming(final int maxTicks) {
        for (int i = 0; i < maxTicks; ++i) {
            final int s = midlet.state;
            if (s == 10) {
                // The first ticks of aiming redraw the view, and a key pressed then is lost.
                tick(2);
                return s;
            }
            if (s == 26 || s == 27) return s;
            if ((s == 15 || s == 24 || s == 19) && midlet.stateTicks > 8) fire();
            else if (s == 16) leftSoft();
            else tick(1);
        }
        return midlet.state;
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

    /** The left soft key, then ticks until the game has acted on it (it waits for a slide). */
    public void leftSoft() {
        canvas.commandAction(canvas.leftCommand, canvas);
        for (int i = 0; i < 20 && canvas.leftPressed; ++i) tick(1);
    }

    public void rightSoft() {
        canvas.commandAction(canvas.rightCommand, canvas);
        for (int i = 0; i < 20 && canvas.rightPressed; ++i) tick(1);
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
