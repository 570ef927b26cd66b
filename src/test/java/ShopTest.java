/*
 * Checks buying in the shop: shop() walks from the main menu to the shop (state 30) with a chosen
 * purse and opens one item's page. One test buys a ball, fails to buy a dearer one, switches back
 * to the first ball, and checks that money and owned balls survive a restart. The other buys a
 * hole hint for $25 and checks that buying it twice does nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Issue 3: buying balls and hole hints in the shop, with and without the money. */
public class ShopTest {
    /** Main menu, extras, shop, then the shop's item at the given wheel step. */
    static Handset shop(final int money, final int item) {
        final Handset h = new Handset().toMainMenu();
        // Money is set before the shop opens, so the prices shown are judged against this amount.
        h.midlet.money = money;
        h.choose(2);
        h.choose(1);
        assertEquals(30, h.midlet.state);
        h.choose(item);
        return h;
    }

    @Test
    public void buyingABallTakesItsPriceOnlyWhenMoneyCoversIt() {
        final Handset h = shop(100, 0);
        assertEquals(31, h.midlet.state);
        assertEquals("In use", h.text(12));
        assertNull(h.rightLabel());
        h.page(1);
        assertEquals("Distance ball", h.text(1 + 1));
        assertEquals("$50", h.text(12));
        assertEquals("Buy", h.rightLabel());
        h.rightSoft();
        // The purchase only takes effect after a few ticks, so the fields are read after tick(3).
        h.tick(3);
        assertEquals(50, h.midlet.money);
        // The starting ball already holds bit 0, and buying the ball on page 1 adds bit 1, giving
        // 1 | 2 = 3.
        assertEquals(3, h.midlet.ballBits);
        assertEquals(1, h.midlet.ballChoice);
        assertEquals("In use", h.text(12));

        h.page(1);
        assertEquals("$60", h.text(12));
        h.rightSoft();
        h.tick(3);
        // The $60 ball costs more than the $50 left, so Buy changes nothing.
        assertEquals(50, h.midlet.money);
        assertEquals(3, h.midlet.ballBits);
        assertEquals(1, h.midlet.ballChoice);

        // Two steps back from page 2 return to the first ball, which is now listed as owned rather
        // than in use.
        h.page(-1);
        h.page(-1);
        assertEquals("Owned", h.text(12));
        assertEquals("Use", h.rightLabel());
        h.rightSoft();
        h.tick(3);
        assertEquals(0, h.midlet.ballChoice);
        assertEquals(50, h.midlet.money);

        h.leftSoft();
        assertEquals(30, h.midlet.state);
        // The copy restarts from h's state, so money and ballBits must come through the restart
        // unchanged.
        final Handset again = new Handset(h).toMainMenu();
        assertEquals(50, again.midlet.money);
        assertEquals(3, again.midlet.ballBits);
    }

    @Test
    public void aHoleHintCostsTwentyFiveDollars() {
        final Handset h = shop(40, 2);
        assertEquals(33, h.midlet.state);
        h.page(1);
        assertEquals("$25", h.text(1));
        h.rightSoft();
        h.tick(3);
        assertEquals(15, h.midlet.money);
        // Starting from no hints, the hint on page 1 sets bit 1, giving 2, and 40 - 25 leaves 15.
        assertEquals(2, h.midlet.clubBits);
        assertEquals("Owned", h.text(1));
        assertNull(h.rightLabel());
        h.page(1);
        h.rightSoft();
        h.tick(3);
        assertEquals(15, h.midlet.money);
        assertEquals(2, h.midlet.clubBits);
    }
}
