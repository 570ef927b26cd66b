/*
 * Plays rounds of golf through a Handset, from the game-mode menus to the final result, and
 * reaches into the fields of the midlet and of GolfCanvas to place the ball, fix the weather and
 * wind, and read lies, scores and money. The static helpers build on one another: round picks a
 * mode and a custom hole set and stops at the first aim (state 10); place sets up a sure shot;
 * result ticks the flight until the result screen (state 15); holeOut repeats strokes until the
 * hole changes. Ball and hole positions are fixed point with 8 fractional bits, so map unit x is
 * stored as x << 8. Per-player arrays are indexed by the mode's slot, 0 for stroke play and 3 and
 * 4 for the two match-play players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/** Issue 4: a round of stroke play from the game modes to the result, and what it rests on. */
public class RoundTest {
    /**
     * A round of the mode (0 stroke play, 3 match play) on the given holes (1-based), chosen on
     * the custom grid; returns at the first aim.
     */
    static Handset round(final int mode, final int... holes) {
        // Starts from a fresh handset; the other overload lets a sound build be used.
        return round(new Handset(), mode, holes);
    }

    static Handset round(final Handset h, final int mode, final int... holes) {
        // Play, then the mode at its wheel step, then moving up one from All 18 holes reaches
        // Custom holes, the grid (state 8).
        h.toMainMenu();
        h.choose(0);
        h.choose(mode);
        h.choose(-1);
        assertEquals(8, h.midlet.state);
        // The grid starts with every hole on, so each hole not asked for is fired once to turn it
        // off. page(1) moves to the next cell first, and 3 ticks let the toggle take effect.
        for (int hole = 1; hole <= 18; ++hole) {
            if (hole > 1) h.page(1);
            boolean keep = false;
            for (final int k : holes) keep |= k == hole;
            if (!keep) {
                h.fire();
                h.tick(3);
            }
        }
        // The right key starts the round, which must come to the first aim within 50 ticks.
        h.rightSoft();
        assertEquals(10, h.untilAiming(50));
        return h;
    }

    /** Plays strokes until the hole changes or the round ends; returns the strokes played. */
    static int holeOut(final Handset h, final int max) {
        // The hole index is read for the mode's own slot, so a change to it shows that the hole
        // was finished.
        final int hole = h.canvas.holeIndex[h.canvas.gameMode];
        for (int stroke = 0; stroke < max; ++stroke) {
            h.playStroke();
            final int s = h.untilAiming(800);
            // A stroke counts as the hole's last when play stops on any state other than aiming,
            // such as the final card, or when the slot's hole index has moved on.
            if (s != 10 || h.canvas.holeIndex[h.canvas.gameMode] != hole) return stroke + 1;
        }
        throw new AssertionError("not holed in " + max + " strokes");
    }

    /**
     * An 18-hole round of stroke play on the tee of the hole (0-based), the holes before it
     * scored 4, as the round summary's continue would reload it.
     */
    static Handset resumedAt(final int hole) {
        // Play, Stroke play, All 18 holes: a plain 18-hole round.
        final Handset h = new Handset().toMainMenu();
        h.choose(0);
        h.choose(0);
        h.choose(0);
        h.untilAiming(50);
        // Earlier holes are scored 4 each, so the total is known; at hole 17 it is 68 before the
        // last hole.
        for (int i = 0; i < hole; ++i) h.midlet.holeScores[i] = 4;
        // Setting the index, then reloading the hole and redrawing the minimaps, puts the ball on
        // that hole's tee without playing the holes before it.
        h.canvas.holeIndex[0] = (byte) hole;
        h.canvas.loadHole(true);
        h.canvas.drawMinimaps();
        h.tick(3);
        return h;
    }

    static int mask(final Handset h) {
        // Joins two 16-bit layout values, the high half from entry 30 and the low half from 31,
        // into the grid's mask, with bit k for 0-based hole k. Only the 17th hole on gives 1 in
        // entry 30 and 0 in 31, so 1 << 16.
        return ((h.midlet.spriteLayouts[0][30] & 0xffff) << 16) + (h.midlet.spriteLayouts[0][31] & 0xffff);
    }

    @Test
    public void gameModesAndHoleSetsLeadToTheCustomGridThatNeedsAHole() {
        final Handset h = new Handset().toMainMenu();
        h.choose(0);
        assertEquals(5, h.midlet.state);
        final String[] modes = {"Stroke play", "Story", "Challenges", "Match play"};
        for (int i = 0; i < 4; ++i) assertEquals(modes[i], h.text(1 + i));
        h.choose(0);
        assertEquals(7, h.midlet.state);
        final String[] sets = {"All 18 holes", "Front nine", "Back nine", "Custom holes"};
        for (int i = 0; i < 4; ++i) assertEquals(sets[i], h.text(1 + i));
        h.choose(-1);
        assertEquals(8, h.midlet.state);
        // All 18 bits start set: (1 << 18) - 1.
        assertEquals((1 << 18) - 1, mask(h));
        for (int hole = 1; hole <= 18; ++hole) {
            if (hole > 1) h.page(1);
            h.fire();
            h.tick(3);
        }
        assertEquals(0, mask(h));
        // With no hole on, the start key leaves the grid where it is.
        h.rightSoft();
        h.tick(3);
        assertEquals(8, h.midlet.state);
        // One cell back from the 18th is the 17th, which is turned on alone.
        h.page(-1);
        h.fire();
        h.tick(3);
        assertEquals(1 << 16, mask(h));
        h.rightSoft();
        assertEquals(10, h.untilAiming(50));
        // The round starts on that hole, 0-based 16, and only it is enabled.
        assertEquals(16, h.canvas.holeIndex[0]);
        assertEquals(1, h.midlet.holeEnabled[16]);
        assertEquals(0, h.midlet.holeEnabled[0]);
    }

    static int pixel(final javax.microedition.lcdui.Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so the colour compares as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void theRoundStartsOnTheFirstEnabledHoleWithBothMapsAndTheView() {
        final Handset h = round(0, 3, 5);
        // Holes 3 and 5 were chosen, so play starts on 0-based hole 2, with its tee and cup at the
        // coordinates shown.
        assertEquals(2, h.canvas.holeIndex[0]);
        assertEquals(12 << 8, h.canvas.ballX[0]);
        assertEquals(32 << 8, h.canvas.ballY[0]);
        assertEquals(12 << 8, h.canvas.teeX);
        assertEquals(76 << 8, h.canvas.holeX);
        // The panorama shows the green at its place; the green map is centred on it.
        final int x = (78 * h.canvas.viewScale) >> 8, y = (32 * h.canvas.viewScale) >> 8;
        assertEquals(12320546, pixel(h.canvas.minimaps[0], x, y));
        assertEquals(12320546, pixel(h.canvas.minimaps[1], 40, 40));
        // The sky colour depends on the weather value; row 2 of the view is sky, while row 170 is
        // not.
        final int sky = h.canvas.weather[0] > 0 ? 7833753 : 7846894;
        assertEquals(sky, pixel(h.canvas.viewImage, 118, 2));
        assertNotEquals(sky, pixel(h.canvas.viewImage, 118, 170));
    }

    @Test
    public void aimingTurnsTheAimChangesClubAndSwingStyleThenFireOpensTheMeter() {
        final Handset h = round(0, 1);
        final int aim = h.canvas.aimAngle[0];
        // Left and right each turn the aim by one step.
        h.left();
        assertEquals(aim - 1, h.canvas.aimAngle[0]);
        h.right();
        h.right();
        assertEquals(aim + 1, h.canvas.aimAngle[0]);
        assertEquals(0, h.canvas.club[0]);
        final int driver = h.canvas.roundedDistance();
        // Each down step goes two club indexes along, and the longer index gives a shorter rounded
        // distance than the driver's.
        h.down();
        assertEquals(2, h.canvas.club[0]);
        h.down();
        assertEquals(4, h.canvas.club[0]);
        h.down();
        assertEquals(6, h.canvas.club[0]);
        assertTrue(h.canvas.roundedDistance() < driver);
        // Four up steps from 6 go 4, 2, 0 and then round to 16.
        h.up();
        h.up();
        h.up();
        h.up();
        assertEquals(16, h.canvas.club[0]);
        // Key '0' cycles the swing style through 0, 1, 2 and back to 0.
        h.press('0');
        assertEquals(1, h.canvas.swingStyle[0]);
        h.press('0');
        assertEquals(2, h.canvas.swingStyle[0]);
        h.press('0');
        assertEquals(0, h.canvas.swingStyle[0]);
        h.fire();
        assertEquals(11, h.midlet.state);
    }

    @Test
    public void onTheGreenThePutterStays() {
        final Handset h = round(0, 1);
        // Five map units beside the cup is on the green (lie 8), where the putter is picked and up
        // or down cannot change it.
        h.canvas.ballX[0] = h.canvas.holeX + (5 << 8);
        h.canvas.chooseClub();
        h.tick(3);
        assertEquals(8, h.canvas.lieType);
        assertEquals(16, h.canvas.club[0]);
        h.up();
        h.down();
        assertEquals(16, h.canvas.club[0]);
    }

    @Test
    public void swingMeterTakesPowerThenAccuracyAndStarBacksOut() {
        final Handset h = round(0, 1);
        h.fire();
        assertEquals(11, h.midlet.state);
        // '*' backs out of the meter to the aim.
        h.press('*');
        assertEquals(10, h.midlet.state);
        h.tick(2);
        // The first fire opens the meter and the second starts the power phase (1).
        h.fire();
        h.fire();
        assertEquals(1, h.midlet.swingPhase);
        h.tick(5);
        final int rising = h.canvas.swingPower;
        assertTrue(rising > 0);
        // The third fire fixes the power and starts the accuracy phase (2); spin starts equal to
        // the power and falls with each tick.
        h.fire();
        assertEquals(2, h.midlet.swingPhase);
        final int power = h.canvas.swingPower;
        assertTrue(power > rising);
        assertEquals(power, h.canvas.spin);
        h.tick(1);
        assertTrue(h.canvas.spin < power);
        // Stopped well before the centre: a hook, negative after the squaring.
        h.fire();
        assertEquals(12, h.midlet.state);
        assertTrue(h.canvas.spin < 0);
    }

    @Test
    public void theFlightSwingsTheGolferMovesTheBallAndShowsTheResult() {
        final Handset h = round(0, 1);
        // 252 is the full swing, the one soundsOfADrive calls a full drive.
        h.swing(252);
        assertEquals(12, h.midlet.state);
        h.tick(3);
        assertTrue(h.canvas.golferFrame > 0);
        final int x = h.canvas.ballX[0];
        h.tick(6);
        assertTrue(h.canvas.ballX[0] > x);
        assertFalse(h.canvas.landed);
        // Up and down change the topspin while the ball flies.
        h.up();
        h.up();
        assertEquals(2, h.canvas.topspin);
        h.down();
        assertEquals(1, h.canvas.topspin);
        // Up to 300 ticks let the flight end; one stroke is already on the card.
        for (int i = 0; i < 300 && h.midlet.state == 12; ++i) h.tick(1);
        assertEquals(1, h.midlet.holeScores[0]);
        // State 25 may come between the flight and the result, so up to 100 ticks are allowed for
        // state 15.
        if (h.midlet.state == 25) {
            assertTrue(h.tickUntil(15, 100));
        }
        assertEquals(15, h.midlet.state);
        h.tick(2);
        // The first line is either the shot's distance or a money event such as "Water : -$10".
        assertTrue(h.text(0), h.text(0).matches("Distance: \\d+ yards|.* : [+-]\\$\\d+"));
    }

    /**
     * Puts the current player's ball at (x, y) raw units as the game would after a stroke, with
     * a sure strike, in clear weather without wind.
     */
    static void place(final Handset h, final int x, final int y) {
        final GolfCanvas c = h.canvas;
        c.ballX[c.gameMode] = x << 8;
        c.ballY[c.gameMode] = y << 8;
        c.windVector[c.gameMode << 1] = 0;
        c.weather[c.gameMode] = -1;
        c.control[c.gameMode] = 100;
        // The club is chosen again for the new spot, as after a real stroke, and 3 ticks let the
        // aim screen settle.
        c.chooseClub();
        h.tick(3);
    }

    /**
     * Ticks through the flight until the result screen shows its first line, firing past the
     * events before it; returns that line, after the events seen joined by "|".
     */
    static String result(final Handset h) {
        String seen = "";
        // At most 400 single ticks are given for the flight to reach the result screen; 2 more let
        // its lines be built.
        for (int i = 0; i < 400 && h.midlet.state != 15; ++i) h.tick(1);
        h.tick(2);
        // Money events carry " : ". Each is noted and fired past until the plain result line
        // shows.
        while (h.text(0).contains(" : ")) {
            seen += h.text(0) + "|";
            h.fire();
            h.tick(2);
        }
        return seen + h.text(0);
    }

    @Test
    public void waterCostsAStrokeAndOffersTheDryDropOrTheReplay() {
        for (final boolean drop : new boolean[] {true, false}) {
            final Handset h = round(0, 2);
            // From this spot on hole 2 the game picks club 12, and this stroke ends in the water
            // (lie 3).
            place(h, 110, 34);
            assertEquals(12, h.canvas.club[0]);
            h.swing(150);
            assertEquals("Water : -$10|In the water!", result(h));
            assertEquals(3, h.canvas.lieType);
            h.fire();
            assertEquals(16, h.midlet.state);
            // The stroke and the one-stroke penalty make 2 on the card before the choice (state
            // 16).
            assertEquals(2, h.midlet.holeScores[1]);
            if (drop) {
                // The left key drops the ball at the point kept in lastX, which is past the spot
                // the shot was played from.
                h.leftSoft();
                assertEquals(h.canvas.lastX[0], h.canvas.ballX[0]);
                assertTrue(h.canvas.ballX[0] > 110 << 8);
            } else {
                // The right key replays from the spot the shot started at.
                h.rightSoft();
                assertEquals(110 << 8, h.canvas.ballX[0]);
            }
            assertEquals(10, h.midlet.state);
            // Either way the new lie is no longer water.
            h.canvas.updateLie();
            assertNotEquals(3, h.canvas.lieType);
        }
    }

    @Test
    public void outOfBoundsCostsAStrokeAndReplaysFromTheShotsStart() {
        final Handset h = round(0, 1);
        place(h, 150, 45);
        // With the aim turned to 180 the full swing leaves the bounds (lie -2).
        h.canvas.aimAngle[0] = 180;
        h.tick(3);
        h.swing(252);
        assertEquals("Out of bounds : -$10|Out of bounds!", result(h));
        assertEquals(-2, h.canvas.lieType);
        // No question follows: fire goes straight back to the aim at the shot's start, with the
        // penalty on the card.
        h.fire();
        assertEquals(10, h.midlet.state);
        assertEquals(2, h.midlet.holeScores[0]);
        assertEquals(150 << 8, h.canvas.ballX[0]);
        assertEquals(45 << 8, h.canvas.ballY[0]);
    }

    @Test
    public void aSlowBallDropsIntoTheCupAndAFastOneLipsOut() {
        // Two holes are chosen so that holing the first does not end the round.
        final Handset h = round(0, 1, 2);
        place(h, 151, 30);
        assertEquals(16, h.canvas.club[0]);
        // At full strength the putt passes the cup, so the ball is not left on it.
        h.swing(252);
        for (int i = 0; i < 200 && h.midlet.state == 12; ++i) h.tick(1);
        assertNotEquals(h.canvas.holeX, h.canvas.ballX[0]);
        h.untilAiming(100);
        place(h, 151, 30);
        // A putt of 36 from the same spot drops; the ball is set exactly on the cup and the card
        // shows 2.
        h.swing(36);
        final String shown = result(h);
        assertEquals(h.canvas.holeX, h.canvas.ballX[0]);
        assertEquals(h.canvas.holeY, h.canvas.ballY[0]);
        assertTrue(shown, shown.endsWith("In the hole!"));
        assertEquals(2, h.midlet.holeScores[0]);
    }

    @Test
    public void aBallFlyingLowBesideTheCupDropsIntoIt() {
        final Handset h = round(0, 1);
        final GolfCanvas c = h.canvas;
        place(h, 151, 30);
        h.swing(36);
        c.ballX[0] = c.holeX - 40;
        c.ballY[0] = c.holeY;
        // A ball barely above the ground, 40 raw units (under one map unit) short of the cup, with
        // no speed or spin, must still fall in.
        c.ballHeight = (c.heightAt(c.ballX[0], c.ballY[0]) << 1) + 4;
        c.velX = c.velY = c.velZ = c.spin = 0;
        final String shown = result(h);
        assertTrue(shown, shown.endsWith("In the hole!"));
        assertEquals(c.holeX, c.ballX[0]);
    }

    @Test
    public void betweenHolesTheScorecardLoadsTheNextHole() {
        final Handset h = round(0, 1, 2);
        place(h, 151, 30);
        h.swing(36);
        result(h);
        // After holing, fire opens the scorecard (state 19), whose first tick loads the next hole.
        h.fire();
        assertEquals(19, h.midlet.state);
        assertTrue(h.tickUntil(19, 1));
        h.tick(8);
        assertEquals(1, h.canvas.holeIndex[0]);
        assertEquals(12 << 8, h.canvas.ballX[0]);
        // The second hole's cup sits 2 map units short of x 160, and the ball is back on a tee at
        // x 12.
        assertEquals(160 << 8, h.canvas.holeX + (2 << 8));
        assertEquals("SCORECARD", h.text(0));
        assertEquals(7, h.midlet.sprites[0][2].mode);
        assertEquals("OK", h.rightLabel());
        h.fire();
        assertEquals(10, h.midlet.state);
    }

    @Test
    public void theScorecardScrollsItsHoleColumns() {
        // On the 13th hole the card has earlier holes to scroll back to.
        final Handset h = resumedAt(12);
        h.leftSoft();
        h.choose(1);
        assertEquals(14, h.midlet.state);
        final PanelRenderer row = h.midlet.sprites[0][2];
        final int first = row.findCellIndex(row.columnScroll);
        // Left raises columnScroll to 1 and shows one earlier hole column; right lowers it again
        // but never below 0.
        h.left();
        assertEquals(1, row.columnScroll);
        assertEquals(first - 1, row.findCellIndex(row.columnScroll));
        h.right();
        assertEquals(0, row.columnScroll);
        h.right();
        assertEquals(0, row.columnScroll);
        h.leftSoft();
        assertEquals(10, h.midlet.state);
    }

    @Test
    public void theRoundEndsWithTheFinalCardAndTheResultThatBanksThePrize() {
        final Handset h = round(0, 3);
        // One hole only, so holing it ends the round at the final card (state 26).
        holeOut(h, 12);
        assertEquals(26, h.midlet.state);
        h.tick(9);
        h.fire();
        assertEquals(27, h.midlet.state);
        h.tick(8);
        // The result quotes the score against 3 on this hole, formatted by the midlet.
        final int over = h.midlet.holeScores[2] - 3;
        assertEquals("\"" + h.midlet.formatScore(over) + "\"", h.text(1));
        final int prize = h.midlet.prizeMoney;
        assertEquals(prize == 0 ? "No prize money" : "Prize money: $" + prize, h.text(2));
        // The prize is banked into both money and total earnings.
        assertEquals(prize, h.midlet.money);
        assertEquals(prize, h.midlet.totalEarnings);
        assertEquals(-1, h.canvas.holeIndex[0]);
        // The round is over (hole index -1), but the best round stays 999, as only one hole was
        // played.
        assertEquals(999, h.midlet.bestScore);
        h.fire();
        assertEquals(3, h.midlet.state);
    }

    @Test
    public void aBestRoundCountsOnlyWithAllEighteenHolesPlayed() {
        final Handset h = resumedAt(17);
        place(h, 131, 34);
        h.swing(36);
        result(h);
        h.fire();
        assertEquals(26, h.midlet.state);
        // Seventeen holes of 4 and a holed putt on the last give a best round of 69.
        assertEquals(17 * 4 + 1, h.midlet.bestScore);
    }

    /**
     * Plays a full drive and says which sound effects were started from impact to landing. Each
     * effect's player is looked at through a proxy that notes every start the game asks for, so
     * an effect that ends between two ticks is seen too.
     */
    static String soundsOfADrive(final int settings) {
        final Handset h = round(Handset.withSound(), 0, 1);
        // Settings are set after the round starts, so a byte of 2 silences the effects during the
        // drive.
        h.midlet.settings = (byte) settings;
        final StringBuilder started = new StringBuilder();
        for (int k = 0; k < 9; ++k) {
            final Player player = h.midlet.soundPlayers[k];
            final String effect = String.valueOf(k);
            h.midlet.soundPlayers[k] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class<?>[] {Player.class}, (proxy, method, args) -> {
                        final Object result;
                        try {
                            // The call goes to the real player; an exception it throws is rethrown
                            // unwrapped, so the game sees the same failure.
                            result = method.invoke(player, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        // Each effect is noted once, in the order of its first start.
                        if (method.getName().equals("start") && started.indexOf(effect) < 0) {
                            started.append(effect);
                        }
                        return result;
                    });
        }
        h.swing(252);
        for (int i = 0; i < 300 && h.midlet.state == 12; ++i) h.tick(1);
        return started.toString();
    }

    @Test
    public void impactAndLandingSoundsPlayUnlessTheSoundIsOff() {
        // With settings 0 the drive starts effects 6, 8 and 5 in that order; with 2 it starts
        // none.
        assertEquals("685", soundsOfADrive(0));
        assertEquals("", soundsOfADrive(2));
    }

    /** From aiming, the pause menu's item at the given wheel step. */
    static void pauseAndChoose(final Handset h, final int item) {
        h.leftSoft();
        // Eight ticks let the pause menu build before the wheel moves.
        h.tick(8);
        h.choose(item);
    }

    @Test
    public void thePauseMenuLeadsToTheCardTheGoalTheQuitQuestionAndTheMainMenu() {
        final Handset h = round(0, 1, 2);
        h.playStroke();
        assertEquals(10, h.untilAiming(800));
        final int x = h.canvas.ballX[0], y = h.canvas.ballY[0];
        h.leftSoft();
        // The left key during aiming opens the pause menu (state 13); its items sit at texts 0 to
        // 4.
        assertEquals(13, h.midlet.state);
        h.tick(8);
        assertEquals("Main menu", h.text(0));
        assertEquals("Scorecard", h.text(1));
        assertEquals("Quit round", h.text(2));
        assertEquals("Goal", h.text(4));
        h.choose(1);
        assertEquals(14, h.midlet.state);
        h.leftSoft();
        assertEquals(10, h.midlet.state);
        pauseAndChoose(h, 3);
        assertEquals(36, h.midlet.state);
        assertEquals("Prize money: $" + h.midlet.prizeMoney, h.text(0));
        h.fire();
        assertEquals(10, h.midlet.state);
        pauseAndChoose(h, 2);
        // Step 2 asks whether to quit (state 23), and "No" returns to the pause menu.
        assertEquals(23, h.midlet.state);
        assertEquals("Quit the round?", h.text(0));
        h.leftSoft();
        assertEquals(13, h.midlet.state);
        h.tick(8);
        // Leaving for the main menu keeps the round on hole 0.
        h.choose(0);
        assertEquals(3, h.midlet.state);
        assertEquals(0, h.canvas.holeIndex[0]);
        // Play, then Stroke play, meets the running round and offers to continue it (state 22) at
        // its hole and stroke.
        h.choose(0);
        h.choose(0);
        assertEquals(22, h.midlet.state);
        assertEquals("Hole 1 - Stroke 2", h.text(1));
        h.choose(0);
        // Continuing goes through the scorecard and back to the aim, with the ball where it was.
        assertEquals(19, h.midlet.state);
        h.tick(8);
        h.fire();
        assertEquals(10, h.midlet.state);
        assertEquals(x, h.canvas.ballX[0]);
        assertEquals(y, h.canvas.ballY[0]);
        pauseAndChoose(h, 0);
        h.choose(0);
        h.choose(0);
        // This time the second answer (state 17) followed by the right key drops the round (hole
        // index -1) and opens the game modes (state 5).
        h.choose(1);
        assertEquals(17, h.midlet.state);
        h.rightSoft();
        assertEquals(5, h.midlet.state);
        assertEquals(-1, h.canvas.holeIndex[0]);
    }

    @Test
    public void aBoughtHintIsOfferedInThePauseMenu() {
        final Handset h = round(0, 1);
        // With clubBits at 1 the hole hint is offered at step 3 and opens state 38.
        h.midlet.clubBits = 1;
        h.leftSoft();
        h.tick(8);
        assertEquals("Hole hint", h.text(3));
        h.choose(3);
        assertEquals(38, h.midlet.state);
        assertEquals("\"A gentle opener: stay on the short grass and the par is yours.\"", h.text(1));
        h.fire();
        assertEquals(10, h.midlet.state);
    }

    @Test
    public void pausingTheMidletInFlightOffersToResumeTheFlight() throws Exception {
        final Handset h = round(0, 1);
        h.swing(252);
        h.tick(12);
        final int x = h.canvas.ballX[0];
        // Pausing the midlet stops the flight, so the ball does not move over the next ticks.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        h.tick(3);
        assertEquals(x, h.canvas.ballX[0]);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        h.tick(2);
        // Starting again offers to resume (state 42); fire goes back to the flight, which carries
        // on from where it stopped.
        assertEquals(42, h.midlet.state);
        h.tick(8);
        assertEquals("Back", h.text(0));
        h.fire();
        assertEquals(12, h.midlet.state);
        h.tick(2);
        assertTrue(h.canvas.ballX[0] > x);
    }

    static int yardsFromCup(final Handset h, final int slot) {
        // The distance comes from the midlet's distanceOf on the raw x and y gaps between the
        // slot's ball and the cup.
        return h.midlet.distanceOf(h.canvas.holeX - h.canvas.ballX[slot],
                h.canvas.holeY - h.canvas.ballY[slot]);
    }

    @Test
    public void matchPlayAlternatesTheFartherPlayerAndNamesTheLeader() {
        final Handset h = round(3, 1, 2);
        String turns = "";
        int firstOnHole2 = -1;
        for (int stroke = 0; stroke < 40 && h.midlet.state == 10; ++stroke) {
            // Slots 3 and 4 hold the two match-play players; at each aim the ball in slot 3 is no
            // nearer than slot 4's.
            assertTrue(yardsFromCup(h, 3) >= yardsFromCup(h, 4));
            if (h.canvas.holeIndex[3] == 1 && firstOnHole2 == -1) {
                firstOnHole2 = h.canvas.playerOnTurn;
                // Hole scores sit at slot * 18 + hole, so 54 and 72 are each player's first hole;
                // the lower scorer there tees off first on the second hole.
                assertEquals(h.midlet.holeScores[54] > h.midlet.holeScores[72] ? 1 : 0, firstOnHole2);
            }
            h.playStroke();
            // A ball in water shows the turn screen, then the drop-or-replay question.
            for (int i = 0; i < 800 && h.midlet.state != 10 && h.midlet.state != 26; ++i) {
                if (h.midlet.state == 24) {
                    h.tick(2);
                    // Character 1 of "P1 to play" is the player's number.
                    turns += h.text(0).charAt(1);
                    assertEquals("P" + (h.canvas.playerOnTurn + 1) + " to play", h.text(0));
                    h.tick(8);
                    h.fire();
                    h.tick(2);
                } else if ((h.midlet.state == 15 || h.midlet.state == 19) && h.midlet.stateTicks > 8) {
                    h.fire();
                } else if (h.midlet.state == 16) {
                    h.leftSoft();
                } else {
                    h.tick(1);
                }
            }
        }
        assertTrue(turns, turns.contains("1") && turns.contains("2"));
        assertEquals(-1, h.canvas.holeIndex[3]);
        assertEquals(26, h.midlet.state);
        h.tick(9);
        // On the final card, down and up move the selection in layout entry 68 between 0 and 1.
        h.down();
        assertEquals(1, h.midlet.spriteLayouts[0][68]);
        h.up();
        assertEquals(0, h.midlet.spriteLayouts[0][68]);
        h.fire();
        assertEquals(27, h.midlet.state);
        h.tick(8);
        // The margin is player 2's total minus player 1's, so it is positive when player 1 won: 7
        // against 9 gives 2 and "P1 wins by 2 strokes".
        final int margin = h.midlet.holeScores[72] + h.midlet.holeScores[73]
                - h.midlet.holeScores[54] - h.midlet.holeScores[55];
        final String leader = "P" + (margin > 0 ? 1 : 2) + " ";
        assertEquals(margin == 0 ? "All square" : Math.abs(margin) == 1 ? leader + "wins by 1 stroke"
                : leader + "wins by " + Math.abs(margin) + " strokes", h.text(1));
    }

    @Test
    public void theLieIsTheTopmostOutlineUnderTheBallAndOutsideTheBoundsIsOut() {
        final Handset h = round(0, 1);
        final GolfCanvas c = h.canvas;
        // hole (0-based), x, y, lie: rough, fairway, bunker, trees, green, out of bounds on
        // hole 1; water on 2; stones on 8; rocks on 10; the tee and cup points leave the lie
        // to what lies under them.
        final int[][] spots = {{0, 40, 12, 0}, {0, 80, 32, 1}, {0, 150, 42, 2}, {0, 70, 58, 5},
            {0, 150, 30, 8}, {0, 175, 30, -2}, {0, 100, 65, -2}, {1, 138, 34, 3},
            {7, 60, 56, 4}, {9, 172, 22, 9}, {0, 12, 32, 0}, {0, 148, 30, 8}};
        // Each spot loads its hole before the ball is placed, since the lie is read from that
        // hole's outlines; the message names any spot that fails.
        for (final int[] spot : spots) {
            c.holeIndex[0] = (byte) spot[0];
            c.loadHole(true);
            c.ballX[0] = spot[1] << 8;
            c.ballY[0] = spot[2] << 8;
            c.updateLie();
            assertEquals(java.util.Arrays.toString(spot), spot[3], c.lieType);
        }
    }
}
