import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: ship select wraps over three ships, the right soft key goes back, the left starts mission 1. */
public class SelectTest {
    @Test
    public void chooseShipGoBackAndStart() throws Exception {
        GameHarness.start();
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(6, GameHarness.i("phase"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(2, GameHarness.i("shipIndex"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameHarness.i("shipIndex"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitPhase(2, 10000);

        GameHarness.startMission(1);
        assertEquals(1, GameHarness.i("shipIndex"));
        assertEquals(0, GameHarness.i("missionIndex"));
        assertEquals(2, GameHarness.player().kind);
    }
}
