import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu's cursor wraps over five items and the left soft key picks one. */
public class MenuTest {
    @Test
    public void cursorWrapsAndLeftSoftKeyPicks() throws Exception {
        GameHarness.start();
        assertEquals(0, GameHarness.i("cursorIndex"));
        GameHarness.press(GameHarness.UP);
        assertEquals(4, GameHarness.i("cursorIndex"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, GameHarness.i("cursorIndex"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.i("cursorIndex"));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(20, GameHarness.i("phase"));
    }
}
