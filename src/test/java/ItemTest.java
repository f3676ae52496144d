import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: shot-down enemies drop the items they carry, and flying into one applies it and scores. */
public class ItemTest {
    static final int[] DIR_KEYS = {GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT};
    static final boolean[] held = new boolean[4];

    @Test
    public void droppedItemsApplyTheirEffects() throws Exception {
        GameHarness.start();
        GameHarness.set("difficulty", 0); // easy: every kill that carries an item drops it
        GameHarness.set("firstMission", (byte) 3); // mission 4: shooters carrying the items 31..35 in turn
        GameHarness.startMission(0);
        GameHarness.waitFor("the fourth shooter", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.i("scrollDistance") > 116;
            }
        }, 10000);
        GameHarness.set("blinkTimer", 2000); // untouchable, so only the items change hull and ships
        GameHarness.player().life = 13;
        final int score = GameHarness.i("score");
        final int ships = GameHarness.i("spareShips");
        GameHarness.press(53); // the bomb shoots down the shooters on screen
        GameHarness.waitFor("items dropped", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.count(5) >= 3;
            }
        }, 3000);
        long end = System.currentTimeMillis() + 25000;
        // fly into the items: power-up, score, extra ship and repair (each also scores 200)
        while (!(GameHarness.i("weaponLevel") == 1 && GameHarness.i("spareShips") == ships + 1
                && GameHarness.player().life == 15 && GameHarness.i("score") >= score + 1500 + 4 * 200)) {
            assertTrue("items not all collected", System.currentTimeMillis() < end);
            Sprite p = GameHarness.player();
            int dx = 0;
            int dy = 0;
            if (GameHarness.count(5) > 0) {
                Sprite item = GameHarness.pool(5)[0];
                dx = item.getCenterX() - p.getCenterX();
                dy = item.getCenterY() - p.getCenterY();
            }
            steer(0, dy < -3);
            steer(1, dy > 3);
            steer(2, dx < -3);
            steer(3, dx > 3);
            GameHarness.ticks(1);
        }
        for (int k = 0; k < 4; k++) {
            steer(k, false);
        }
        // the repair stops at the ship's full hull
        assertEquals(15, GameHarness.player().life);
        assertEquals(1, GameHarness.i("weaponLevel"));
    }

    static void steer(int k, boolean on) {
        if (on != held[k]) {
            held[k] = on;
            if (on) {
                GameHarness.display().keyPressed(DIR_KEYS[k]);
            } else {
                GameHarness.display().keyReleased(DIR_KEYS[k]);
            }
        }
    }
}
