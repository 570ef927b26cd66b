/*
 * Drives story mode through the Handset harness: it plays stage 1 with fixed dice through the
 * reward and points screens, pages the opponent roster, spends and takes back points, and feeds
 * hole scores straight into evaluateShot to check each stage's rule. The player's score for a hole
 * is at holeScores[18 + hole], and opponent d's is at holeScores[(5 + d) * 18 + hole].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Issue 5: story stages against the opponents, the points screen and the opponents roster. */
public class StoryTest {
    /** Dice that always roll their highest: the strongest wind, the opponents at their worst. */
    static final class HighDice extends Random {
        /**
         * Only the no-argument nextInt is replaced, so code that asks for other kinds of random
         * numbers still gets varied ones.
         */
        public int nextInt() {
            return 0xffffff;
        }
    }

    @Test
    public void aStagePlaysItsHolesAgainstItsOpponentsAndAFirstWinPaysAndUnlocks() {
        final Handset h = new Handset().toMainMenu();
        // The dice are swapped in before the stage opens, so its wind and opponents are rolled
        // from them.
        h.canvas.rng = new HighDice();
        h.choose(0);
        h.choose(1);
        assertEquals(35, h.midlet.state);
        assertEquals("STAGE", h.text(0));
        assertEquals("Reward: $100", h.text(1));
        h.fire();
        h.tick(8);
        assertEquals(37, h.midlet.state);
        assertEquals("STAGE 1", h.text(0));
        assertEquals("Win more holes than you lose against your opponent.", h.text(1));
        assertEquals("Opponents: Ada", h.text(2));
        assertEquals("Coins: 1", h.text(4));
        h.tick(20);
        // After the briefing settles, its sprite 7 shows imgs[4], the image the roster gives the
        // first opponent.
        assertEquals(h.midlet.imgs[4], h.midlet.sprites[0][7].image);
        h.fire();
        assertEquals(10, h.untilAiming(50));
        RoundTest.holeOut(h, 20);
        assertEquals(1, h.canvas.holeIndex[1]);
        // Ada's first hole is at (5 + 0) * 18 + 0 = 90, and it must be filled once the player
        // holes out.
        final int ada = h.midlet.holeScores[(5 + 0) * 18 + 0];
        assertTrue(ada > 0);
        RoundTest.pauseAndChoose(h, 0);
        h.choose(0);
        h.choose(1);
        assertEquals(22, h.midlet.state);
        final int mine = h.midlet.holeScores[18];
        // With ada 4 and mine 5 this reads "Rank 2/2", with equal scores "Rank 1=/2", and when the
        // player has fewer strokes "Rank 1/2".
        assertEquals("Rank " + (ada < mine ? 2 : 1) + (ada == mine ? "=/2" : "/2"), h.text(4));
        assertEquals("Win more holes than you lose against your opponent.", h.text(5));
        h.choose(0);
        assertEquals(10, h.untilAiming(50));
        // The loop stops early if the stage is decided before the third hole and play leaves state
        // 10.
        for (int hole = 1; hole < 3 && h.midlet.state == 10; ++hole) RoundTest.holeOut(h, 20);
        assertEquals(26, h.midlet.state);
        assertTrue(h.midlet.stagePassed);
        // The first win pays $100 from nothing, grants one coin and moves stageIndex on to the
        // second stage.
        assertEquals(100, h.midlet.money);
        assertEquals(1, h.midlet.coinsLeft);
        assertEquals(1, h.midlet.stageIndex);
        assertEquals(1, h.midlet.roundsPlayed[0]);
        h.tick(9);
        h.fire();
        assertEquals(27, h.midlet.state);
        h.tick(8);
        assertEquals("Passed Stage 1", h.text(1));
        h.fire();
        assertEquals(39, h.midlet.state);
        h.tick(8);
        assertEquals("1", h.text(14));
        h.page(1);
        assertEquals("Accuracy", h.text(8));
        assertEquals("Add", h.rightLabel());
        h.rightSoft();
        h.tick(6);
        // Add puts the coin into accuracy, stat 1; Take back returns it while this screen is still
        // open.
        assertEquals(1, h.midlet.playerStats[1]);
        assertEquals(0, h.midlet.coinsLeft);
        assertEquals("Take back", h.leftLabel());
        assertEquals("OK", h.rightLabel());
        h.leftSoft();
        h.tick(6);
        assertEquals(0, h.midlet.playerStats[1]);
        assertEquals(1, h.midlet.coinsLeft);
        h.rightSoft();
        h.tick(6);
        h.rightSoft();
        assertEquals(3, h.midlet.state);
        assertEquals(1, h.midlet.playerStats[1]);
        h.tick(8);
        h.choose(0);
        h.choose(1);
        assertEquals(3, h.midlet.spriteLayouts[0][31]);
        // With stage 1 passed, the stage screen now offers the next stage's $150 reward.
        assertEquals("Reward: $150", h.text(1));
    }

    @Test
    public void theRosterShowsAMetOpponentInFullAndAnUnmetOneAsASilhouette() {
        final Handset h = new Handset().toMainMenu();
        // Rounds and losses are set before the roster opens, so Ada counts as met.
        h.midlet.roundsPlayed[0] = 3;
        h.midlet.lostCounts[0] = 2;
        h.choose(2);
        h.choose(2);
        assertEquals(34, h.midlet.state);
        assertEquals("Ada", h.text(1));
        assertEquals("Rounds played: 3", h.text(9));
        assertEquals("Losses: 2", h.text(10));
        assertEquals("Power", h.text(11));
        assertEquals(4, h.midlet.sprites[0][12].mode);
        assertEquals("Luck", h.text(17));
        assertEquals("A steady club golfer who never three-putts on a Sunday.", h.text(19));
        assertEquals(h.midlet.imgs[4], h.midlet.sprites[0][22].image);
        h.page(1);
        // The second opponent has played no rounds, so the name and record read "Not met yet" and
        // there is no description.
        assertEquals("Not met yet", h.text(2));
        assertEquals("Not met yet", h.text(9));
        assertEquals(null, h.text(19));
        assertEquals(h.midlet.thumbnails[1], h.midlet.sprites[0][22].image);
        h.page(-1);
        h.page(-1);
        assertEquals(7, h.midlet.spriteLayouts[0][22] >> 8);
        h.leftSoft();
        assertEquals(6, h.midlet.state);
    }

    @Test
    public void pointsGoUpToNineAndOnlyThoseSpentHereComeBack() {
        final Handset h = new Handset().toMainMenu();
        // With coins in hand, the first main-menu choice opens the points screen (state 39)
        // instead of the stage screen.
        h.midlet.coinsLeft = 2;
        h.midlet.playerStats[0] = 8;
        h.midlet.playerStats[2] = 3;
        h.choose(0);
        assertEquals(39, h.midlet.state);
        assertEquals("Power", h.text(8));
        // Take back is hidden because no point has been spent on this screen yet.
        assertEquals(null, h.leftLabel());
        h.rightSoft();
        h.tick(6);
        assertEquals(9, h.midlet.playerStats[0]);
        // At 9, the cap, Add disappears and a further press keeps the stat and the coin.
        assertEquals(null, h.rightLabel());
        h.rightSoft();
        h.tick(6);
        assertEquals(9, h.midlet.playerStats[0]);
        assertEquals(1, h.midlet.coinsLeft);
        h.page(1);
        h.page(1);
        // Stat 2 already held 3 from before, so it offers no Take back and keeps its points.
        assertEquals(null, h.leftLabel());
        h.leftSoft();
        h.tick(6);
        assertEquals(3, h.midlet.playerStats[2]);
        assertEquals(1, h.midlet.coinsLeft);
    }

    /** Runs evaluateShot on a stage whose holes have these scores; returns its verdict. */
    static String stage(final Handset h, final int stage, final int[] player, final int[]... opponents) {
        final JavaGolfMIDlet m = h.midlet;
        m.canvas.gameMode = 1;
        m.storyIndex = (byte) stage;
        // Only the holes given in player are marked as played; the rest of the row is cleared so
        // that earlier calls leave nothing behind.
        java.util.Arrays.fill(m.holeEnabled, 18, 36, (byte) 0);
        java.util.Arrays.fill(m.holeScores, (short) 0);
        for (int c = 0; c < player.length; ++c) {
            m.holeEnabled[18 + c] = 1;
            m.holeScores[18 + c] = (short) player[c];
            for (int d = 0; d < opponents.length; ++d) {
                // An unplayed hole (player 0) also zeroes every opponent's score, so both sides
                // leave the same holes open.
                m.holeScores[(5 + d) * 18 + c] = (short) (player[c] == 0 ? 0 : opponents[d][c]);
            }
        }
        // Both verdict flags are reset, because evaluateShot only sets them and an earlier call
        // would otherwise carry over.
        m.stageFailed = false;
        m.stagePassed = false;
        m.evaluateShot();
        return m.stagePassed ? "passed" : m.stageFailed ? "failed" : "open";
    }

    @Test
    public void eachStageIsPassedOrFailedByItsRuleAsSoonAsTheRestCannotChangeIt() {
        final Handset h = new Handset().toMainMenu();
        // Holes 1-3 are par 4, 4, 3; a score of 0 is a hole not played yet.
        final int[] rival = {5, 5, 4};
        // Stage 0 works hole by hole: 4,4,5 against 5,5,4 wins two holes and loses one, so it
        // passes.
        assertEquals("passed", stage(h, 0, new int[] {4, 4, 5}, rival));
        assertEquals("open", stage(h, 0, new int[] {4, 6, 0}, rival));
        assertEquals("failed", stage(h, 0, new int[] {6, 6, 0}, rival));
        // Two holes won out of three decide stage 0 before the third is played.
        assertEquals("passed", stage(h, 0, new int[] {4, 4, 0}, rival));
        // Matching the rival on every hole wins none and fails.
        assertEquals("failed", stage(h, 0, new int[] {5, 5, 4}, rival));
        // Stage 5 also faces 3,4,3, which beats the player, so it fails.
        assertEquals("failed", stage(h, 5, new int[] {4, 4, 5}, rival, new int[] {3, 4, 3}));
        // Stage 1: 3,4,3, one under par, passes; 4,4,3, level, fails; 6,4,0 is already two over
        // with one hole left, so it fails early.
        assertEquals("passed", stage(h, 1, new int[] {3, 4, 3}, rival));
        assertEquals("failed", stage(h, 1, new int[] {4, 4, 3}, rival));
        assertEquals("failed", stage(h, 1, new int[] {6, 4, 0}, rival));
        assertEquals("open", stage(h, 1, new int[] {4, 4, 0}, rival));
        // Stage 2: 5,5,3 is a stroke better than the rival's 14 and passes, while 5,5,4 ties and
        // fails.
        assertEquals("passed", stage(h, 2, new int[] {5, 5, 3}, rival));
        assertEquals("failed", stage(h, 2, new int[] {5, 5, 4}, rival));
        assertEquals("open", stage(h, 2, new int[] {3, 3, 0}, rival));
        assertEquals("failed", stage(h, 3, new int[] {3, 4, 3}, rival));
        assertEquals("passed", stage(h, 3, new int[] {3, 3, 3}, rival));
        assertEquals("failed", stage(h, 6, new int[] {5, 4, 4}, rival));
        assertEquals("passed", stage(h, 6, new int[] {4, 4, 4}, rival));
        assertEquals("failed", stage(h, 8, new int[] {4, 4, 4}, rival));
        assertEquals("passed", stage(h, 8, new int[] {4, 4, 3}, rival));
        // Stage 10 passes with 3,3,1 but fails with 3,3,3, and 4,4,0 fails before the third hole.
        assertEquals("failed", stage(h, 10, new int[] {3, 3, 3}, rival));
        assertEquals("passed", stage(h, 10, new int[] {3, 3, 1}, rival));
        assertEquals("failed", stage(h, 10, new int[] {4, 4, 0}, rival));
    }
}
