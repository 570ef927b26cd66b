/*
 * Checks the game's start-up, exit question and main-menu wheel by driving the midlet through a
 * Handset: ticking frames, pressing keys and soft keys. It asserts on the midlet's state number,
 * its sprites' text, the soft-key labels and the music player's state. Each test builds its own
 * Handset, and most reach the main menu through toMainMenu first. In the shown assertions state 0
 * carries the "Loading..." text, states 1 and 2 follow, 3 is the main menu and 29 the exit
 * question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 2: the start from the splash to the main menu, the exit question and the menu wheel. */
public class MainMenuTest {
    /**
     * Equals the STARTED state of javax.microedition.media.Player, so getState on the music player
     * can be compared with it.
     */
    static final int STARTED = 400;

    @Test
    public void startRunsFromSplashThroughBothLogosToTheMenuWithMusic() {
        final Handset h = Handset.withSound();
        h.tick(1);
        assertEquals(0, h.midlet.state);
        assertEquals("Loading...", new String(h.midlet.sprites[1][0].textChars));
        // Allows up to 20 ticks for the splash to give way to state 1.
        assertTrue(h.tickUntil(1, 20));
        h.tick(8);
        assertEquals(200, h.midlet.sprites[0][0].getContentWidth());
        // The music is not yet playing while the logos show; it starts only once the menu is
        // reached.
        assertTrue(STARTED != h.midlet.musicPlayer.getState());
        // Any key, here '7', skips the first logo; the second one is skipped by fire.
        h.press('7');
        assertEquals(2, h.midlet.state);
        h.tick(8);
        assertEquals(160, h.midlet.sprites[0][1].getContentWidth());
        h.fire();
        assertEquals(3, h.midlet.state);
        h.tick(8);
        final String[] items = {"JAVA GOLF", "Play", "Options", "Extras", "Help", "About", "Exit"};
        // Text 0 is the menu's title, and texts 1 to 6 are the six items in wheel order.
        for (int i = 0; i < items.length; ++i) assertEquals(items[i], h.text(i));
        assertEquals("$0", h.text(8));
        assertEquals(STARTED, h.midlet.musicPlayer.getState());
        assertEquals("Exit", h.leftLabel());
        assertEquals("OK", h.rightLabel());
    }

    @Test
    public void logosMoveOnByThemselvesAfterFiveSeconds() {
        final Handset h = new Handset();
        assertTrue(h.tickUntil(1, 20));
        // After 50 ticks the first logo still shows; within 3 more it must move on, then the
        // second logo within 53.
        h.tick(50);
        assertEquals(1, h.midlet.state);
        assertTrue(h.tickUntil(2, 3));
        assertTrue(h.tickUntil(3, 53));
    }

    @Test
    public void exitQuestionReturnsToTheMenuOrEndsTheMidlet() {
        final Handset h = new Handset().toMainMenu();
        h.leftSoft();
        assertEquals(29, h.midlet.state);
        h.tick(8);
        assertEquals("Exit the game?", h.text(0));
        assertEquals("No", h.leftLabel());
        assertEquals("Yes", h.rightLabel());
        // The left key answers "No", which goes back to the menu; from there the exit question is
        // opened again and answered "Yes".
        h.leftSoft();
        assertEquals(3, h.midlet.state);
        h.tick(8);
        h.leftSoft();
        h.tick(8);
        h.rightSoft();
        assertTrue(h.midlet.paused);
        // After "Yes" the midlet is paused and is no longer the emulator's current MIDlet.
        assertNotSame(h.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void wheelMovesOverTheItemsAndWrapsFromLastToFirst() {
        // From Play at step 0 the wheel goes 1 Options (state 4), 5 Exit (29), 6 back round to
        // Play (5), and -1 up round to Exit.
        assertEquals(4, stateChosenAfter(1));
        assertEquals(29, stateChosenAfter(5));
        assertEquals(5, stateChosenAfter(6));
        assertEquals(29, stateChosenAfter(-1));
    }

    /** Moves the main menu's wheel down (up when negative) and fires. */
    static int stateChosenAfter(final int steps) {
        final Handset h = new Handset().toMainMenu();
        h.choose(steps);
        return h.midlet.state;
    }
}
