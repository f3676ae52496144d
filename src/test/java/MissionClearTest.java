import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 13: a cleared mission closes the bars, saves the score and loads the next; after the last, Congratulations and the title. */
public class MissionClearTest {
    /** Beats the boss of the current fight by its state (the sinking and the fly-off are the game's). */
    static void beatBoss() throws Exception {
        GameHarness.waitField("bossState", 1, 10000);
        GameHarness.set("bossState", 5);
    }

    static void waitMission(final int mission, final int phase) throws Exception {
        GameHarness.waitFor("mission " + mission, new GameHarness.Condition() {
            public boolean met() throws Exception {
                GameHarness.set("blinkTimer", 30);
                return GameHarness.i("missionIndex") == mission && GameHarness.i("phase") == phase;
            }
        }, 30000);
    }

    @Test
    public void clearLoadsTheNextMissionAndTheLastEndsInCongratulations() throws Exception {
        GameHarness.start();
        GameHarness.startMission(0);
        GameHarness.press(42);
        beatBoss();
        GameHarness.set("score", 4321);
        GameHarness.waitFor("bars closing over the map", new GameHarness.Condition() {
            public boolean met() throws Exception {
                int t = GameHarness.i("animFrame");
                return GameHarness.i("phase") == 13 && t >= 8 && t <= 14
                        && GameHarness.pixel(64, 1) == 0 && GameHarness.pixel(64, 126) == 0 && GameHarness.pixel(64, 64) != 0;
            }
        }, 15000);
        waitMission(1, 3);
        RecordStore store = RecordStore.openRecordStore("hs_stg", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertTrue(GameHarness.i("highScore") >= 4321);
        assertEquals(GameHarness.i("highScore"), saved[0] & 255 | (saved[1] & 255) << 8 | (saved[2] & 255) << 16);
        assertEquals(0, GameHarness.count(6));
        // mission 2's boss, then mission 3, which starts in its boss fight with turrets about
        GameHarness.press(42);
        beatBoss();
        waitMission(2, 12);
        GameHarness.waitField("turretCount", 2, 10000);
        beatBoss();
        // the final mission has no turrets: pairs left from mission 3 must not be counted
        waitMission(3, 3);
        assertEquals(0, GameHarness.i("turretCount"));
        // no boss: the map end stops the scroll and the ship flies off
        waitMission(3, 12);
        assertEquals(0, GameHarness.i("scrollSpeed"));
        GameHarness.waitPhase(14, 10000);
        GameHarness.waitFor("Congratulations on black", new GameHarness.Condition() {
            public boolean met() throws Exception {
                int lit = 0;
                for (int y = 0; y < 128; y++) {
                    for (int x = 0; x < 128; x++) {
                        lit += GameHarness.pixel(x, y) != 0 ? 1 : 0;
                    }
                }
                return lit > 20 && lit < 2000;
            }
        }, 3000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(1, 3000);
        GameHarness.waitPhase(2, 10000);
    }
}
