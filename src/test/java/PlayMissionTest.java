/*
 * Plays the start of mission 1 once for each of the three ships, returning to the menu with
 * quitToMenu between runs. Each run waits for the black bars over the title text and then for them
 * to open. It holds RIGHT for four ticks to see the ship move and the map scroll, then checks the
 * HUD energy bar. It then waits for the ship's own shot kind to appear in that ship's pool, and
 * ends once the score rises above zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: mission 1 opens on its bars, scrolls, the ship moves and fires its own weapon, enemies die for points. */
public class PlayMissionTest {
    // shot kind and pool per ship: parallel shots, spread shots, homing missiles
    static final int[] SHOT_KIND = {22, 23, 24};
    /**
     * Both arrays are indexed by the ship number passed to startMission: ship 2's homing missiles
     * sit in pool 7, and the other two ships' shots sit in pool 3.
     */
    static final int[] SHOT_POOL = {3, 3, 7};

    @Test
    public void eachShipPlaysMissionOne() throws Exception {
        GameHarness.start();
        for (int ship = 0; ship < 3; ship++) {
            GameHarness.startMission(ship);
            assertEquals(0, GameHarness.i("missionIndex"));
            GameHarness.waitFor("black bars over the \"Mission 1\" title", new GameHarness.Condition() {
                public boolean met() throws Exception {
                    // Black at rows 0 and 127 means the bars cover both screen edges. More than 10
                    // light pixels in the 68x16 box at (30, 46) means the title text is drawn
                    // between them.
                    return GameHarness.pixel(64, 0) == 0 && GameHarness.pixel(64, 127) == 0 && lightPixels(30, 46, 68, 16) > 10;
                }
            }, 3000);
            GameHarness.waitFor("bars opened", new GameHarness.Condition() {
                public boolean met() throws Exception {
                    return GameHarness.i("missionTicks") > 13 && GameHarness.pixel(64, 127) != 0;
                }
            }, 3000);
            int scroll = GameHarness.i("scrollX");
            int x = GameHarness.player().posX;
            GameHarness.hold(GameHarness.RIGHT);
            GameHarness.ticks(4);
            GameHarness.release(GameHarness.RIGHT);
            assertTrue("the ship moves right", GameHarness.player().posX >= x + 18);
            assertTrue("the map scrolls", GameHarness.i("scrollX") > scroll);
            // the energy bar (yellow upper half) is drawn in the HUD
            assertEquals(0xFFFF00, GameHarness.pixel(33, 116));
            final int kind = SHOT_KIND[ship];
            final int pool = SHOT_POOL[ship];
            GameHarness.waitFor("shots of kind " + kind, new GameHarness.Condition() {
                public boolean met() throws Exception {
                    // Only slot 0 of the pool is checked, so the wait passes once the first live
                    // entry holds this ship's shot kind.
                    return GameHarness.count(pool) > 0 && GameHarness.pool(pool)[0].kind == kind;
                }
            }, 3000);
            if (ship == 2) {
                GameHarness.waitFor("a missile turning toward an enemy", new GameHarness.Condition() {
                    public boolean met() throws Exception {
                        return GameHarness.count(7) > 0 && ((byte[]) GameHarness.get("missileDirections"))[0] != 3;
                    }
                }, 8000);
            }
            GameHarness.waitFor("an enemy shot down for points", new GameHarness.Condition() {
                public boolean met() throws Exception {
                    return GameHarness.i("score") > 0;
                }
            }, 15000);
            GameHarness.quitToMenu();
        }
    }

    /** Pixels with every channel at least 0x80: the white (anti-aliased) text. */
    static int lightPixels(int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                if ((GameHarness.pixel(x, y) & 0x808080) == 0x808080) {
                    n++;
                }
            }
        }
        return n;
    }
}
