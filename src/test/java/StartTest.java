import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.app.Headless;

/** Job 1: loading bar, logo with the square transition, title, main menu. */
public class StartTest {
    @Test
    public void startShowsLoadingLogoTitleAndMenu() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        List<String> seen = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (GameMIDlet.instance != null && GameHarness.canvas() != null) {
                String s = "phase " + GameHarness.i("phase") + " p " + GameHarness.i("transition");
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) {
                    seen.add(s);
                }
                if (GameHarness.i("phase") == 2) {
                    break;
                }
            }
            Thread.sleep(5);
        }
        assertEquals(100, GameHarness.i("loadProgress"));
        // the logo closes (p 1) and opens (p 2) with the squares, then the title comes, then the menu
        assertTrue(seen.toString(), seen.indexOf("phase 0 p 1") < seen.indexOf("phase 0 p 2"));
        assertTrue(seen.toString(), seen.indexOf("phase 0 p 2") < seen.indexOf("phase 1 p 0"));
        assertTrue(seen.toString(), seen.indexOf("phase 0 p 1") >= 0 && seen.contains("phase 2 p 0"));
        GameHarness.ticks(2);
        // the menu's bracket cursor is drawn around the first item
        assertTrue(litPixels(0, 0, 128, 128) > 1000);
    }

    static int litPixels(int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                if (GameHarness.pixel(x, y) != 0) {
                    n++;
                }
            }
        }
        return n;
    }
}
