/*
 * Drives the real MIDlet through Handset to test challenges. The first test reaches challenge 1
 * from the main menu with menu choices and a real putt, then checks its screens, the ball's set-up
 * and the payout. The second test starts challenges of chosen types through challenge(), which
 * resets the per-challenge fields before startHole. It then sets the ball, swing or score by hand
 * and reads evaluateShot's outcome through verdict().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 5: the challenges, played from their list, and their outcomes in evaluateShot. */
public class ChallengeTest {
    @Test
    public void aChallengeSetsUpItsShotAndAFirstWinPaysAndUnlocksTheNext() {
        final Handset h = new Handset().toMainMenu();
        h.choose(0);
        h.choose(2);
        assertEquals(35, h.midlet.state);
        assertEquals("CHALLENGE", h.text(0));
        // Compared with the check after the win below, this field goes from 1 to 3 once challenge
        // 1 is passed.
        assertEquals(1, h.midlet.spriteLayouts[0][31]);
        h.fire();
        h.tick(8);
        assertEquals(37, h.midlet.state);
        assertEquals("CHALLENGE 1", h.text(0));
        assertEquals("Hole the putt.", h.text(1));
        assertEquals("Reward: $50", h.text(2));
        h.fire();
        assertEquals(10, h.untilAiming(50));
        final GolfCanvas c = h.canvas;
        assertEquals(0, c.holeIndex[2]);
        assertEquals(c.holeX + 660, c.ballX[2]);
        assertEquals(c.holeY + 784, c.ballY[2]);
        assertEquals(0, c.windVector[4]);
        assertEquals(16, c.club[2]);
        // Club 16 is the putter, so playStroke putts with power min(252, 6 + yards * 7);
        // untilAiming then stops at 27, one of its two round-over states.
        h.playStroke();
        assertEquals(27, h.untilAiming(300));
        h.tick(8);
        assertEquals("Passed Challenge 1", h.text(1));
        assertEquals(50, h.midlet.money);
        assertEquals(1, h.midlet.challengeStage);
        h.fire();
        assertEquals(3, h.midlet.state);
        h.tick(8);
        h.choose(0);
        h.choose(2);
        assertEquals(3, h.midlet.spriteLayouts[0][31]);
        assertEquals("Reward: $50", h.text(1));
    }

    /** Challenge i whose type is the given one. */
    static int challengeOfType(final Handset h, final int type) {
        // Scans the twenty type entries from courseData index 100 on and returns the first match,
        // so the lowest-numbered challenge of that type is used.
        for (int i = 0; i < 20; ++i) if (h.midlet.courseData[100 + i] == type) return i;
        throw new AssertionError("no challenge of type " + type);
    }

    /** Starts the challenge of the type as its details screen would, ready to aim. */
    static Handset challenge(final Handset h, final int type) {
        // Index 2 of the canvas arrays is the slot this mode reads, as the ballX[2] and
        // holeIndex[2] checks show.
        h.canvas.gameMode = 2;
        h.midlet.challengeIndex = (byte) challengeOfType(h, type);
        h.midlet.retryCount = 0;
        h.midlet.stageFailed = false;
        h.midlet.stagePassed = false;
        // Clears the 18 stroke counts read as holeScores[36 + holeIndex], so a repeated challenge
        // starts from zero strokes.
        java.util.Arrays.fill(h.midlet.holeScores, 36, 54, (short) 0);
        h.midlet.startHole();
        h.untilAiming(50);
        return h;
    }

    static String verdict(final Handset h) {
        h.midlet.evaluateShot();
        // Passed is tested first, so a stage with both flags set reads as passed.
        return h.midlet.stagePassed ? "passed" : h.midlet.stageFailed ? "failed" : "open";
    }

    @Test
    public void shotsAreJudgedByTheirChallengesRuleAndRepeatedChallengesCountTheirShots() {
        final Handset h = new Handset().toMainMenu();
        final GolfCanvas c = h.canvas;
        // Drive 220 yards three times: each long drive sets up the next, a short one fails.
        challenge(h, 0);
        assertEquals(4, c.holeIndex[2]);
        // Setting startX to the ball makes the drive length just the 90 << 8 added; after an open
        // verdict the ball goes back to teeX and retryCount counts the drive.
        c.startX[2] = c.ballX[2];
        c.ballX[2] += 90 << 8;
        c.lieType = 1;
        assertEquals("open", verdict(h));
        assertEquals(1, h.midlet.retryCount);
        assertEquals(c.teeX, c.ballX[2]);
        c.ballX[2] += 90 << 8;
        assertEquals("open", verdict(h));
        c.ballX[2] += 90 << 8;
        assertEquals("passed", verdict(h));
        challenge(h, 0);
        c.startX[2] = c.ballX[2];
        c.ballX[2] += 60 << 8;
        assertEquals("failed", verdict(h));
        // A perfect full-power strike.
        challenge(h, 2);
        c.swingPower = 252;
        c.spin = 0;
        c.lieType = 1;
        assertEquals("passed", verdict(h));
        challenge(h, 2);
        c.swingPower = 252;
        // The same full power with spin 12 fails.
        c.spin = 12;
        assertEquals("failed", verdict(h));
        // Within 3 yards, and only with the punch swing.
        challenge(h, 5);
        c.ballX[2] = c.holeX + 256;
        c.ballY[2] = c.holeY;
        c.swingStyle[2] = 2;
        assertEquals("passed", verdict(h));
        challenge(h, 5);
        c.ballX[2] = c.holeX + 256;
        c.ballY[2] = c.holeY;
        // The same spot fails without swing style 2.
        c.swingStyle[2] = 0;
        assertEquals("failed", verdict(h));
        // Hole out in two: open after one stroke, failed after two, passed when holed.
        challenge(h, 14);
        h.midlet.holeScores[36 + c.holeIndex[2]] = 1;
        assertEquals("open", verdict(h));
        h.midlet.holeScores[36 + c.holeIndex[2]] = 2;
        assertEquals("failed", verdict(h));
        c.ballX[2] = c.holeX;
        c.ballY[2] = c.holeY;
        // The stroke-two verdict above set stageFailed, so it is cleared by hand before the holed
        // ball can pass.
        h.midlet.stageFailed = false;
        assertEquals("passed", verdict(h));
        // Birdie three holes in a row: each one holed under par starts the next hole.
        challenge(h, 19);
        assertEquals(0, c.holeIndex[2]);
        c.ballX[2] = c.holeX;
        c.ballY[2] = c.holeY;
        assertEquals("open", verdict(h));
        assertEquals(2, c.holeIndex[2]);
        c.ballX[2] = c.holeX;
        c.ballY[2] = c.holeY;
        assertEquals("open", verdict(h));
        assertEquals(10, c.holeIndex[2]);
        // A score of 4 on hole 10, without holing the ball, ends the streak as failed.
        h.midlet.holeScores[36 + 10] = 4;
        assertEquals("failed", verdict(h));
    }
}
