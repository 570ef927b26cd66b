/*
 * Checks the statistics, help and about pages reached from the main menu: their text lines, paging
 * with page(1) and page(-1), the soft keys and the states they return to. Values are written
 * straight into the midlet's fields before a page opens, so the lines it builds can be compared
 * with known numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Issue 3: the statistics pages, the help pages and the about page. */
public class PagesTest {
    @Test
    public void statisticsPageLeftAndRightThroughRecordsScoresMoneyAndPoints() {
        final Handset h = new Handset().toMainMenu();
        h.midlet.holesPlayed = 12;
        h.midlet.money = 75;
        h.midlet.playerStats[1] = 4;
        // Extras, then its first item, opens the statistics (state 21).
        h.choose(2);
        h.choose(0);
        assertEquals(21, h.midlet.state);
        // With no round finished, the best round shows 999.
        assertEquals("Best round: 999", h.text(8));
        h.page(1);
        assertEquals("Holes played: 12", h.text(8));
        assertEquals("Holes in one: 0", h.text(12));
        h.page(1);
        assertEquals("Money: $75", h.text(9));
        h.page(1);
        h.page(1);
        // The fourth page holds an image sprite, mode 4, rather than lines of text.
        assertEquals(4, h.midlet.sprites[0][9].mode);
        assertNotNull(h.midlet.sprites[0][9].image);
        // Paging back passes the earnings page and ends on the first page again.
        h.page(-1);
        h.page(-1);
        assertEquals("Total earnings: $0", h.text(8));
        h.page(-1);
        h.page(-1);
        assertEquals("Best round: 999", h.text(8));
        h.page(-1);
        assertEquals(6, h.midlet.spriteLayouts[0][22] >> 8);
        // Leaving the statistics goes back to state 6, not to the main menu.
        h.leftSoft();
        assertEquals(6, h.midlet.state);
    }

    @Test
    public void helpPagesStepForwardAndBackAndLeadBackToTheMenu() {
        final Handset h = new Handset().toMainMenu();
        h.choose(3);
        assertEquals(43, h.midlet.state);
        assertEquals("AIMING", h.text(0));
        assertEquals("Next", h.rightLabel());
        // The right key, labelled Next, steps through help pages 44 to 48; the left key steps back
        // one.
        for (int page = 44; page <= 48; ++page) {
            h.rightSoft();
            h.tick(8);
            assertEquals(page, h.midlet.state);
        }
        assertEquals("MONEY AND POINTS", h.text(0));
        h.leftSoft();
        h.tick(8);
        assertEquals(47, h.midlet.state);
        assertEquals("GAME MODES", h.text(0));
        h.rightSoft();
        h.tick(8);
        // Next on the last page returns to the main menu.
        h.rightSoft();
        assertEquals(3, h.midlet.state);
        h.tick(8);
        h.choose(3);
        // On the first help page the left key leaves straight to the menu.
        h.leftSoft();
        assertEquals(3, h.midlet.state);
    }

    @Test
    public void aboutIsAPageOfTextThatLeftLeaves() {
        final Handset h = new Handset().toMainMenu();
        // The fifth item opens the about page, state 28.
        h.choose(4);
        assertEquals(28, h.midlet.state);
        assertEquals("ABOUT", h.text(0));
        assertEquals("A golf game for phones", h.text(3));
        h.leftSoft();
        assertEquals(3, h.midlet.state);
    }
}
