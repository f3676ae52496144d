/*
 * Uses the harness to drive the options screen, which it reaches with DOWN and the left soft key.
 * Difficulty starts at 1. Two right presses wrap it 1→2→0, and a left press wraps 0→2. The right
 * soft key then goes back to phase 2 with an empty phase stack. Hard is still set when the mission
 * starts, and its effect is checked on a mission-1 enemy found in sprite pool 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: easy/normal/hard wrap with left/right, a soft key goes back, and hard raises hit points. */
public class OptionsTest {
    @Test
    public void difficultyWrapsAndRaisesEnemyHitPoints() throws Exception {
        GameHarness.start();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(20, GameHarness.i("phase"));
        assertEquals(1, GameHarness.i("difficulty"));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameHarness.i("difficulty"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(2, GameHarness.i("difficulty"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, GameHarness.i("phase"));
        assertEquals(0, GameHarness.i("phaseDepth"));

        assertEquals(0, GameHarness.i("cursorIndex"));
        GameHarness.startMission(0);
        // mission 1's script spawns a type-7 enemy (kind 13): base 2 hit points, +2 on hard
        final Sprite[] enemies = GameHarness.pool(1);
        GameHarness.waitFor("type-7 enemy", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return find(enemies, 13) != null;
            }
        }, 20000);
        assertEquals(4, find(enemies, 13).life);
    }

    /**
     * Scans only the first count(1) entries, the live part of pool 1, and returns the first sprite
     * of that kind. It returns null so that the wait above keeps polling.
     */
    static Sprite find(Sprite[] pool, int kind) throws Exception {
        int n = GameHarness.count(1);
        for (int k = 0; k < n; k++) {
            if (pool[k].kind == kind) {
                return pool[k];
            }
        }
        return null;
    }
}
