import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: key 5 spends a bomb, damages every enemy on screen and clears the enemy bullets. */
public class BombTest {
    /** Live enemies (layer 1) on screen, turret bases left out (their damage goes to the gun). */
    static List<Sprite> enemiesOnScreen() throws Exception {
        List<Sprite> on = new ArrayList<Sprite>();
        for (int i = 0; i < GameHarness.count(1); i++) {
            Sprite e = GameHarness.pool(1)[i];
            if (e.life > 0 && e.kind != 9 && e.kind != 10 && !e.isOffScreen(GameHarness.i("mapRows") << 4)) {
                on.add(e);
            }
        }
        return on;
    }

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Before
    public void toMenu() throws Exception {
        if (GameHarness.i("phase") != 2) {
            GameHarness.quitToMenu();
        }
    }

    @Test
    public void bombSpendsOneAndHitsEveryEnemyOnScreen() throws Exception {
        GameHarness.startMission(0);
        // state is read right after a tick, while the game thread sleeps
        for (int n = 0; enemiesOnScreen().isEmpty() || GameHarness.count(2) == 0; n++) {
            assertTrue("no enemy with a bullet out", n < 400);
            GameHarness.ticks(1);
        }
        assertEquals(3, GameHarness.i("bombs"));
        GameHarness.hold(53);
        for (int n = 0; GameHarness.i("bombs") == 3; n++) {
            assertTrue("bomb not taken", n < 20);
            GameHarness.ticks(1);
        }
        assertEquals(2, GameHarness.i("bombs"));
        assertEquals(20, GameHarness.i("bombTimer"));   // ship 1's bomb length, its first tick still to come
        List<Sprite> enemies = enemiesOnScreen();
        List<Integer> hp = new ArrayList<Integer>();
        for (Sprite e : enemies) {
            hp.add((int) e.life);
        }
        List<Sprite> bullets = new ArrayList<Sprite>();
        List<Integer> nextX = new ArrayList<Integer>();
        for (int i = 0; i < GameHarness.count(2); i++) {
            bullets.add(GameHarness.pool(2)[i]);
            nextX.add(GameHarness.pool(2)[i].posX - GameHarness.i("scrollSpeed") + GameHarness.pool(2)[i].velocityX);
        }
        ((byte[]) GameHarness.get("spriteCounts"))[3] = 0;   // no ship shots, so only the bomb hurts
        GameHarness.ticks(1);
        for (int k = 0; k < enemies.size(); k++) {
            assertTrue("enemy kind " + enemies.get(k).kind, enemies.get(k).life <= hp.get(k) - 2);
        }
        // no bullet from before the bomb flies on (new ones may come from enemies dying)
        for (int i = 0; i < GameHarness.count(2); i++) {
            int k = bullets.indexOf(GameHarness.pool(2)[i]);
            assertFalse("bullet survived", k >= 0 && GameHarness.pool(2)[i].posX == nextX.get(k));
        }
        GameHarness.release(53);
        GameHarness.waitField("bombTimer", 0, 5000);

        GameHarness.set("bombs", 0);
        GameHarness.press(53);
        GameHarness.ticks(2);
        assertEquals(0, GameHarness.i("bombTimer"));
        assertEquals(0, GameHarness.i("bombs"));
    }

    @Test
    public void shipTwosBombRunsOnWhenItsHoveringObjectHasNoCentre() throws Exception {
        GameHarness.startMission(1);
        GameHarness.press(53);
        GameHarness.waitFor("the hovering object out", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.i("bombTimer") < 31;
            }
        }, 3000);
        // '*' at timer 31 with layer 4 full: a second spawn is refused and leaves burstSource null
        GameHarness.set("burstSource", null);
        GameHarness.waitField("bombTimer", 0, 5000);
        GameHarness.ticks(2);
    }
}
