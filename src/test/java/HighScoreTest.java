import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Job 15: the high score in the record store "hs_stg" (4 bytes, little-endian), written only when
 * beaten, and read again when the MIDlet is started anew. Headless keeps the store in memory, so
 * the MIDlet is ended by the menu's Exit and started again on the same emulator (Common.initMIDlet),
 * which keeps the store; a second Headless.main would make a new, empty one.
 */
public class HighScoreTest {
    @Test
    public void highScoreIsWrittenWhenBeatenAndSurvivesARestart() throws Exception {
        GameHarness.start();
        assertArrayEquals(new byte[4], record());
        int first = loseLastShip(0x123400);
        assertEquals(first, GameHarness.i("highScore"));
        assertArrayEquals(new byte[]{(byte) first, (byte) (first >> 8), (byte) (first >> 16), 0}, record());
        // a lower score leaves the record as it is
        loseLastShip(500);
        assertEquals(first, GameHarness.i("highScore"));
        assertArrayEquals(new byte[]{(byte) first, (byte) (first >> 8), (byte) (first >> 16), 0}, record());

        final GameMIDlet old = GameMIDlet.instance;
        GameHarness.press(GameHarness.UP);
        // Exit: the loop ends with this key, so no tick follows it for press() to wait on
        GameHarness.hold(GameHarness.SOFT_LEFT);
        GameHarness.waitField("running", 0, 5000);
        GameHarness.display().keyReleased(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the MIDlet ended", new GameHarness.Condition() {
            public boolean met() {
                return MIDletBridge.getCurrentMIDlet() != old;
            }
        }, 5000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameHarness.waitFor("the MIDlet started anew", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameMIDlet.instance != old && GameHarness.canvas() != null && GameHarness.i("phase") == 2;
            }
        }, 20000);
        assertEquals(first, GameHarness.i("highScore"));
    }

    /** Plays mission 1, loses the last ship at the given score, goes back to the menu; the score saved. */
    static int loseLastShip(int score) throws Exception {
        GameHarness.startMission(0);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(7, 3000);
        GameHarness.set("score", score);
        GameHarness.set("spareShips", 0);
        GameHarness.player().life = 0;
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(16, 8000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(2, 8000);
        // the loss itself adds 1 (and the difficulty's 100s) before the score is saved
        return score + 1 + 100 * GameHarness.i("difficulty");
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("hs_stg", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
