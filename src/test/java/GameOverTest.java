/*
 * Plays mission 2 until a turret is alive, puts non-starting values into bombs, weapon level,
 * score and spare ships, then zeroes the ship's hull with no ship to spare. The test checks for an
 * explosion where the ship was, then the phase path from play to phase 16 with turrets still
 * counted, and red text on screen. After the left soft key returns to the menu, it starts a new
 * game and expects every one of those values back at its start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Job 14: the last ship lost ends in Mission Failed, then the title; the next game starts clean. */
public class GameOverTest {
    @Test
    public void lastShipLostShowsMissionFailedAndTheNextGameStartsClean() throws Exception {
        GameHarness.start();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(6, 3000);
        GameHarness.set("firstMission", (byte) 1); // mission 2, whose turrets are alive when the ship is lost
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(3, 5000);
        GameHarness.waitFor("a turret", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.i("turretCount") > 0;
            }
        }, 5000);
        GameHarness.set("bombs", 1);
        GameHarness.set("weaponLevel", 2);
        GameHarness.set("score", 54300);
        GameHarness.set("spareShips", 0);
        final Sprite player = GameHarness.player();
        // Centre recorded before the hull is zeroed, so the explosion can be matched against it
        // within 8 pixels.
        final int cx = player.getCenterX(), cy = player.getCenterY();
        player.life = 0;
        // the ship explodes where it was
        GameHarness.waitFor("the ship's explosion", new GameHarness.Condition() {
            public boolean met() throws Exception {
                Sprite[] fx = GameHarness.pool(4);
                for (int k = 0; k < GameHarness.count(4); k++) {
                    if (fx[k].kind == 17 && Math.abs(fx[k].getCenterX() - cx) < 8 && Math.abs(fx[k].getCenterY() - cy) < 8) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
        assertEquals(-10000, player.life);
        List<Integer> phases = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 8000;
        // Samples the phase every 5 ms and records only changes, so the list shows the order of
        // phases, not how long each lasted. The loop ends at phase 16 or after 8 seconds.
        while (GameHarness.i("phase") != 16 && System.currentTimeMillis() < end) {
            int ph = GameHarness.i("phase");
            if (phases.isEmpty() || phases.get(phases.size() - 1) != ph) {
                phases.add(ph);
            }
            Thread.sleep(5);
        }
        // Exactly play then 17: no other phase comes between the loss and 16.
        assertEquals("[3, 17]", phases.toString());
        assertTrue(GameHarness.i("turretCount") > 0);
        GameHarness.waitFor("Mission Failed in red", new GameHarness.Condition() {
            public boolean met() {
                int red = 0;
                for (int x = 20; x < 108; x++) {
                    for (int y = 50; y < 78; y++) {
                        int c = GameHarness.pixel(x, y);
                        // Counts pixels in the box x 20..107, y 50..77 whose red channel is above
                        // 0x80 and whose green and blue are both zero.
                        red += (c >> 16) > 0x80 && (c & 0xFFFF) == 0 ? 1 : 0;
                    }
                }
                return red > 20;
            }
        }, 3000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(2, 8000);
        GameHarness.startMission(0);
        assertEquals(0, GameHarness.i("missionIndex"));
        assertEquals(3, GameHarness.i("bombs"));
        assertEquals(2, GameHarness.i("spareShips"));
        assertEquals(0, GameHarness.i("weaponLevel"));
        // Only bounded below 100, far under the 54300 set above, so the old score plainly did not
        // carry over.
        assertTrue(GameHarness.i("score") < 100);
        assertEquals(0, GameHarness.i("turretCount"));
        assertEquals(0, GameHarness.i("phaseDepth"));
        assertEquals(15, player.life);
        assertTrue(GameHarness.i("controlsEnabled") == 1);
    }
}
