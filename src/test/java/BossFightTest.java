import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: '*' brings mission 1's boss in, the ship's shots wear its parts down, and beaten it sinks while the ship flies off. */
public class BossFightTest {
    @Test
    public void starBringsTheBossShotsDamageItAndBeatenItSinksAndTheShipFliesOff() throws Exception {
        GameHarness.start();
        GameHarness.startMission(0);
        GameHarness.press(42);
        GameHarness.waitPhase(12, 3000);
        final Sprite[] parts = GameHarness.pool(6);
        final Sprite boss = parts[0];
        final Sprite player = GameHarness.player();
        assertEquals(5, GameHarness.count(6));
        assertTrue("enters from the right", boss.posX >= 128);
        final int full = 5 + 5 * GameHarness.i("difficulty");
        // the boss walks in until it is inside the view; the ship's own fire wears a part down
        GameHarness.waitField("bossState", 1, 5000);
        assertTrue(boss.posX + boss.width <= 128);
        GameHarness.waitFor("a part hit by a shot", new GameHarness.Condition() {
            public boolean met() throws Exception {
                for (int k = 1; k < 5; k++) {
                    if (parts[k].life < full) {
                        return true;
                    }
                }
                return false;
            }
        }, 15000);
        // leave every live part one point, then sweep the ship up and down until the shots finish it
        for (int k = 1; k < 5; k++) {
            if (parts[k].life > 0) {
                parts[k].life = 1;
            }
        }
        long end = System.currentTimeMillis() + 60000;
        for (int k = 0; GameHarness.i("bossState") == 1 && System.currentTimeMillis() < end; k++) {
            GameHarness.set("blinkTimer", 30);
            int key = (k & 1) == 0 ? GameHarness.UP : GameHarness.DOWN;
            GameHarness.hold(key);
            GameHarness.ticks(4 + k % 5);
            GameHarness.release(key);
        }
        assertEquals(5, GameHarness.i("bossState"));
        int y = boss.posY;
        GameHarness.ticks(3);
        assertTrue("sinks", boss.posY > y);
        assertTrue("explodes", GameHarness.count(4) > 0);
        GameHarness.waitField("bossState", 8, 5000);
        int x = player.posX;
        GameHarness.ticks(2);
        assertTrue("flies off to the right", player.posX > x);
        GameHarness.waitPhase(13, 5000);
    }
}
