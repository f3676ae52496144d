/*
 * Checks that Exit, reached by pressing up from the first main-menu item, replaces the emulator's
 * current MIDlet and clears the canvas's running flag.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: Exit ends the game loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        GameHarness.start();
        GameHarness.press(GameHarness.UP);
        // Sent directly, because no game tick follows Exit for press() to wait on.
        GameHarness.display().keyPressed(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("MIDlet destroyed", new GameHarness.Condition() {
            public boolean met() {
                return MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance;
            }
        }, 5000);
        assertFalse(GameHarness.i("running") != 0);
    }
}
