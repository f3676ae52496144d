import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: the pause menu over the map (left soft key, or the canvas hidden) and its five items. */
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void pauseMenuItemsAndThePhaseStack() throws Exception {
        GameHarness.startMission(0);
        GameHarness.ticks(5);
        pressTo(GameHarness.SOFT_LEFT, 7, 1);
        assertEquals(0, GameHarness.i("cursorIndex"));
        // the labels of /title3.png over the map: "Continue" (rows 75..89) on top, then rows 15..74
        BufferedImage labels = ImageIO.read(PauseTest.class.getResource("/title3.png"));
        waitScreen("Continue", 62, 18, labels.getRGB(20, 82) & 0xFFFFFF);
        waitScreen("the other labels", 62, 66, labels.getRGB(20, 55) & 0xFFFFFF);
        int scrollX = GameHarness.i("scrollX");
        GameHarness.press(GameHarness.UP);
        assertEquals(4, GameHarness.i("cursorIndex"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.i("cursorIndex"));
        // Option shows the difficulty and does not change it; the right soft key goes back
        int difficulty = GameHarness.i("difficulty");
        pressTo(GameHarness.SOFT_LEFT, 19, 2);
        GameHarness.press(GameHarness.RIGHT);
        pressTo(GameHarness.SOFT_LEFT, 19, 2);
        assertEquals(difficulty, GameHarness.i("difficulty"));
        pressTo(GameHarness.SOFT_RIGHT, 7, 1);
        // Help (item 2) and About (item 3) come back to the pause menu
        GameHarness.press(GameHarness.DOWN);
        for (int item = 2; item <= 3; item++) {
            GameHarness.press(GameHarness.DOWN);
            assertEquals(item, GameHarness.i("cursorIndex"));
            pressTo(GameHarness.SOFT_LEFT, item == 2 ? 9 : 8, 2);
            pressTo(GameHarness.SOFT_RIGHT, 7, 1);
        }
        // the map stood still while paused; Continue resumes where it was, and so again
        assertEquals(scrollX, GameHarness.i("scrollX"));
        for (int k = 0; k < 3; k++) {
            while (GameHarness.i("cursorIndex") != 0) {
                GameHarness.press(GameHarness.UP);
            }
            pressTo(GameHarness.SOFT_LEFT, 3, 0);
            pressTo(GameHarness.SOFT_LEFT, 7, 1);
        }
        // Quit goes to the title with the stack empty
        GameHarness.press(GameHarness.UP);
        pressTo(GameHarness.SOFT_LEFT, 2, 0);
    }

    @Test
    public void hidingTheCanvasPausesAndTheRightSoftKeyResumes() throws Exception {
        GameHarness.startMission(1);
        GameHarness.waitFor("the mission title gone", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.i("missionTicks") > 14;
            }
        }, 5000);
        Display display = Display.getDisplay(GameMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameHarness.waitPhase(7, 3000);
        assertEquals(1, GameHarness.i("phaseDepth"));
        waitScreen("the other screen", 82, 120, 0xFFFFFF);
        display.setCurrent(GameHarness.canvas());
        // the HUD strip is drawn again over what the other screen left
        waitScreen("the HUD", 82, 120, 13500418);
        assertEquals(7, GameHarness.i("phase"));
        pressTo(GameHarness.SOFT_RIGHT, 3, 0);
        pressTo(GameHarness.SOFT_LEFT, 7, 1);
        GameHarness.press(GameHarness.UP);
        pressTo(GameHarness.SOFT_LEFT, 2, 0);
    }

    /** Presses a key, waits for the phase and checks the depth of the phase stack. */
    static void pressTo(int key, int phase, int depth) throws Exception {
        GameHarness.press(key);
        GameHarness.waitPhase(phase, 8000);
        assertEquals(depth, GameHarness.i("phaseDepth"));
    }

    /** Waits for the screen as last painted to show rgb at (x, y). */
    static void waitScreen(String what, final int x, final int y, final int rgb) throws Exception {
        GameHarness.waitFor(what, new GameHarness.Condition() {
            public boolean met() {
                return GameHarness.pixel(x, y) == rgb;
            }
        }, 3000);
    }
}
