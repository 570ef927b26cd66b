/*
 * Checks the options screen opened from the main menu: its toggles and their labels, the settings
 * byte they leave in the midlet, and the reset question. A Handset built from an earlier one
 * stands for a restart, which reads the saved settings back from the record store. Storage wraps
 * MicroEmulator's in-memory record store manager so a test can make it report no free space,
 * letting a save fail and a later one succeed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Issue 3: the options screen, its saving across a restart, and the reset of progress. */
public class OptionsTest {
    static final int STARTED = 400;

    @Test
    public void togglesShowTheirNewValuesAndAreThereAfterARestart() {
        // The sound build of the handset lets the music toggle be checked against the player's
        // state.
        final Handset h = Handset.withSound().toMainMenu();
        h.choose(1);
        assertEquals(4, h.midlet.state);
        assertEquals("Units: Yards", h.text(1));
        // The wheel stays where it was left: choose(0) toggles the item under it, Units, and each
        // choose(1) that follows moves one item down before toggling.
        h.choose(0);
        assertEquals("Units: Metres", h.text(1));
        h.choose(1);
        assertEquals("Sound: Off", h.text(2));
        h.choose(1);
        assertEquals("Music: Off", h.text(3));
        // Switching the music off stops the player; switching it back on restarts it.
        assertNotEquals(STARTED, h.midlet.musicPlayer.getState());
        h.choose(0);
        assertEquals("Music: On", h.text(3));
        assertEquals(STARTED, h.midlet.musicPlayer.getState());
        // Metres and sound off, with the music back on, leave the settings byte at 3.
        assertEquals(3, h.midlet.settings);
        h.leftSoft();
        assertEquals(3, h.midlet.state);

        // A handset built from this one finds the settings saved when the options were left.
        final Handset again = new Handset(h).toMainMenu();
        assertEquals(3, again.midlet.settings);
        again.choose(1);
        assertEquals("Units: Metres", again.text(1));
        assertEquals("Sound: Off", again.text(2));
    }

    /** A handset's record storage that can be full. */
    static final class Storage extends MemoryRecordStoreManager {
        /**
         * When set, the store reports no free space, so a write into it cannot fit.
         */
        boolean full;

        @Override
        public int getSizeAvailable(final RecordStoreImpl store) {
            // Reports 0 bytes while full and otherwise the in-memory manager's own figure.
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    @Test
    public void aSaveIntoFullStorageKeepsTheOldOneAndIsDoneOnceThereIsRoom() throws Exception {
        final Handset h = new Handset().toMainMenu();
        final Storage storage = new Storage();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
        // First save, while there is room: metres only.
        h.choose(1);
        h.choose(0);
        h.leftSoft();
        h.tick(8);
        // Second save, into the full store: sound off as well, so the midlet holds 3 but the
        // record keeps its earlier byte of 1.
        storage.full = true;
        h.choose(1);
        h.choose(1);
        h.leftSoft();
        h.tick(8);
        assertEquals(3, h.midlet.settings);
        // The record is the format marker, then the settings.
        assertEquals(1, storage.openRecordStore("GolfClub", false).getRecord(1)[1]);
        // With room again, opening and leaving the options saves once more, and a restart reads 3.
        storage.full = false;
        h.choose(1);
        h.leftSoft();
        assertEquals(3, new Handset(h).toMainMenu().midlet.settings);
    }

    @Test
    public void resetQuestionClearsProgressOnYesAndReturnsOnNo() {
        final Handset h = new Handset().toMainMenu();
        h.midlet.money = 500;
        h.midlet.ballBits = 7;
        h.midlet.stageIndex = 3;
        h.choose(1);
        // The last item, reached by moving up one, asks the reset question (state 18).
        h.choose(-1);
        assertEquals(18, h.midlet.state);
        assertEquals("Reset all progress?", h.text(0));
        // "No" returns to the options with the money untouched.
        h.leftSoft();
        assertEquals(4, h.midlet.state);
        assertEquals(500, h.midlet.money);
        h.tick(8);
        h.choose(-1);
        // "Yes" clears money and stage, leaves ball bits at 1 and returns to the main menu.
        h.rightSoft();
        assertEquals(3, h.midlet.state);
        assertEquals(0, h.midlet.money);
        assertEquals(1, h.midlet.ballBits);
        assertEquals(0, h.midlet.stageIndex);
    }
}
