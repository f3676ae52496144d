import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** Job 15: points per enemy and item with the difficulty's extra 100, a spare ship at 100000, the cap. */
public class ScoreTest {
    @Test
    public void enemiesAndItemsScoreAndEvery100000GivesASpareShip() throws Exception {
        GameHarness.start();
        // hard, through the option menu: every addition carries 200 more
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(20, 3000);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, GameHarness.i("difficulty"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitPhase(2, 3000);
        GameHarness.startMission(0);
        GameHarness.set("blinkTimer", 100000); // the ship is not lost while the test waits
        short[] enemyScores = (short[]) GameHarness.get("enemyScores");

        // an enemy shot down at 99900 crosses 100000: its points plus 200, and one spare ship more
        GameHarness.set("score", 99900);
        int ships = GameHarness.i("spareShips");
        waitScoreAbove(99900);
        int gained = GameHarness.i("score") - 99900;
        boolean enemy = false;
        for (int k = 0; k < enemyScores.length; k++) {
            enemy |= gained - 200 == enemyScores[k];
        }
        assertTrue("gained " + gained, enemy);
        assertEquals(ships + 1, GameHarness.i("spareShips"));

        // a score item: 200 plus its own 1500, each with the extra 200
        assertEquals(2100, pickScoreItem());
        // eight digits at most, and no spare ship below the next 100000
        GameHarness.set("score", 99999950);
        ships = GameHarness.i("spareShips");
        pickScoreItem();
        assertEquals(99999999, GameHarness.i("score"));
        assertEquals(ships, GameHarness.i("spareShips"));
    }

    /** Drops a score item on the ship (as a shot-down enemy would) and returns what it gave. */
    static int pickScoreItem() throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(7, 3000);
        ((byte[]) GameHarness.get("spriteCounts"))[1] = 0; // no enemy is shot down in the same tick
        Sprite player = GameHarness.player();
        Method spawnItem = GameCanvas.class.getDeclaredMethod("spawnItem", int.class, int.class, int.class, int.class, int.class);
        spawnItem.setAccessible(true);
        spawnItem.invoke(GameHarness.canvas(), 2, player.getCenterX(), player.getCenterY(), 0, 0);
        int before = GameHarness.i("score");
        GameHarness.press(GameHarness.SOFT_LEFT);
        waitScoreAbove(before);
        return GameHarness.i("score") - before;
    }

    static void waitScoreAbove(final int score) throws Exception {
        GameHarness.waitFor("score above " + score, new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.i("score") > score;
            }
        }, 30000);
    }
}
