import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: key 9 turns the ship into the robot and back after the cooldown; key 3 turns the robot's fire round. */
public class ChangeBodyTest {
    /** Waits for a ship shot (layer 3) flying with this x speed. */
    static void shotFlying(final int vx) throws Exception {
        GameHarness.waitFor("a shot with x speed " + vx, new GameHarness.Condition() {
            public boolean met() throws Exception {
                Sprite[] shots = GameHarness.pool(3);
                for (int i = 0; i < GameHarness.count(3); i++) {
                    if (shots[i].velocityX == vx) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
    }

    @Test
    public void nineChangesBodyAndThreeTurnsTheFire() throws Exception {
        GameHarness.start();
        GameHarness.startMission(0);
        GameHarness.press(57);
        assertEquals(1, GameHarness.i("formState"));
        assertEquals(1, GameHarness.player().kind);                  // ship 1's robot
        assertTrue(GameHarness.i("formCooldown") > 0);     // the timer bar's cooldown runs
        GameHarness.press(57);
        assertEquals(1, GameHarness.i("formState"));    // no change during the cooldown

        GameHarness.waitField("formCooldown", 0, 3000);   // the cooldown is over
        GameHarness.press(51);
        assertEquals(1, GameHarness.i("reverseFire"));
        assertEquals(1, GameHarness.player().transform);
        shotFlying(-8);
        GameHarness.waitField("formCooldown", 0, 3000);   // the cooldown is over
        GameHarness.press(57);
        assertEquals(1, GameHarness.i("formState"));    // no change back while the fire is turned
        GameHarness.press(51);
        assertEquals(0, GameHarness.i("reverseFire"));

        GameHarness.waitField("formCooldown", 0, 3000);   // the cooldown is over
        GameHarness.press(57);
        assertEquals(0, GameHarness.i("formState"));
        assertEquals(0, GameHarness.player().kind);
    }
}
