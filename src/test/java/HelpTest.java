/*
 * Opens help (third main-menu item, phase 9) and checks that its wrapped text scrolls by one line
 * per key, stopping at 0 and at the last line. Key '5' goes back to the menu; then the next item
 * opens about (phase 8), and the right soft key closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: help and about scroll their word-wrapped text within bounds; another key goes back. */
public class HelpTest {
    @Test
    public void helpScrollsWithinBoundsAndAboutOpens() throws Exception {
        GameHarness.start();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(9, GameHarness.i("phase"));
        // Two ticks pass before lineCount is read, giving the game time to lay out the text.
        GameHarness.ticks(2);
        int lines = GameHarness.i("lineCount");
        assertTrue("help wraps to many lines: " + lines, lines > 20);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameHarness.i("textTop"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, GameHarness.i("textTop"));
        // Boxed as an Integer for Field.set, then moved to the last line, so the next down shows
        // the upper bound holding.
        GameHarness.set("textTop", Integer.valueOf(lines - 1));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(lines - 1, GameHarness.i("textTop"));
        // '5' is key code 53, which is not a scroll key, so it leaves help.
        GameHarness.press('5');
        assertEquals(2, GameHarness.i("phase"));
        assertEquals(0, GameHarness.i("phaseDepth"));

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(8, GameHarness.i("phase"));
        assertEquals(0, GameHarness.i("textTop"));
        GameHarness.ticks(2);
        assertTrue(GameHarness.i("lineCount") > 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, GameHarness.i("phase"));
    }
}
