import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules a mission rests on: walls and losing a ship. */
public class PlayRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void wallsCostHullAndPushBackAndALostShipRespawnsBlinking() throws Exception {
        GameHarness.startMission(0);
        GameHarness.waitField("blinkTimer", 0, 5000);
        // the floor (map row 9, y 144..159) costs hull and pushes the ship back up
        GameHarness.hold(GameHarness.DOWN);
        GameHarness.waitFor("hull lost on the floor", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.player().life < 15;
            }
        }, 3000);
        GameHarness.release(GameHarness.DOWN);
        GameHarness.waitFor("pushed out of the floor", new GameHarness.Condition() {
            public boolean met() throws Exception {
                Sprite p = GameHarness.player();
                return p.posY + p.height <= 144;
            }
        }, 2000);
        // the last hull point: one ship fewer, a fresh ship with full hull, 3 bombs, weapon level 0
        GameHarness.set("weaponLevel", 2);
        GameHarness.player().life = 1;
        GameHarness.hold(GameHarness.DOWN);
        GameHarness.waitField("spareShips", 1, 5000);
        assertEquals(15, GameHarness.player().life);
        assertEquals(8, GameHarness.player().getCenterX());
        assertEquals(3, GameHarness.i("bombs"));
        assertEquals(0, GameHarness.i("weaponLevel"));
        assertTrue(GameHarness.i("blinkTimer") > 29);
        // while it blinks, the floor costs nothing
        GameHarness.ticks(12);
        GameHarness.release(GameHarness.DOWN);
        assertTrue(GameHarness.i("blinkTimer") > 0);
        assertEquals(15, GameHarness.player().life);
        GameHarness.quitToMenu();
    }
}
