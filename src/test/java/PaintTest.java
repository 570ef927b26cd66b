import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Issue 15: a paint that comes while a tick runs. The paint thread and the tick are set in the
 * order that froze the game or spoilt a screen, so each test fails every time the mend is gone.
 */
public class PaintTest {
    @Test
    public void aPaintWaitingForATickLetsTheTickOpenAScreenThatTicksAgain() throws Exception {
        final Handset h = new Handset().toMainMenu();
        h.choose(2);
        // A tick has begun (it sets updating), and a paint comes and waits for it.
        h.midlet.updating = true;
        final Thread paint = new Thread(() -> h.canvas.paint(Image.createImage(240, 266).getGraphics()));
        paint.start();
        while (paint.isAlive() && paint.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
        // The tick opens the statistics, whose setState runs tickFrame again.
        final Thread tick = new Thread(() -> h.midlet.setState(21));
        tick.start();
        tick.join(5000);
        final boolean frozen = tick.isAlive();
        h.midlet.updating = false;
        tick.join(5000);
        paint.join(5000);
        assertFalse(frozen);
        h.tick(8);
        assertEquals("Best round: 999", h.text(8));
    }

    @Test
    public void theWaitMessageLeavesTheScreenThatTheTickBuildsWhileItIsPainted() {
        final Handset h = RoundTest.round(3, 1);
        // As GolfCanvas.update redraws the view: the message, then back to the turn screen,
        // which the tick builds here while the message is being painted.
        h.midlet.setState(20);
        h.canvas.paint(new Graphics() {
            public void setClip(int x, int y, int width, int height) {
            }

            public void setFont(Font font) {
            }

            public void setColor(int color) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                if (h.midlet.state == 20) h.midlet.setState(24);
            }
        });
        h.tick(8);
        assertEquals("P1 to play", h.text(0));
    }
}
