/*
 * Checks each boss layout's damage rules by calling the canvas's private boss methods through
 * reflection instead of shooting. fight() plays a mission from the main menu until its boss is in
 * view, pauses, and rebuilds the boss with startBossFight. hit() then calls damageBossPart and
 * reads back bossState, and kill() hits a part with all of its life. Each test leaves the game
 * paused, and the @After quitToMenu returns it to the main menu, where the next fight() begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Damage rules and win condition of the three boss layouts (damageFirstBossPart, damageSecondBossPart, damageThirdBossPart), on a boss rebuilt while the game is paused. */
public class BossRulesTest {
    static Sprite[] parts;
    /** Bottom edge of each part during the fight, before the rebuild. */
    static int[] bottoms = new int[9];

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    /** From the menu: starts mission m, waits for its boss to be in view, pauses, and rebuilds the boss in state 1. */
    static void fight(int mission) throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(6, 3000);
        // Boxed as a Byte because reflection's Field.set widens but never narrows, so an Integer
        // could not be stored in this byte field.
        GameHarness.set("firstMission", (byte) mission);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // For mission index 2, no '*' is pressed and phase 3 is not awaited; the wait below
        // catches that boss directly.
        if (mission != 2) {
            GameHarness.waitPhase(3, 5000);
            GameHarness.press(42);
        }
        GameHarness.waitFor("boss in view", new GameHarness.Condition() {
            public boolean met() throws Exception {
                return GameHarness.i("phase") == 12 && GameHarness.i("bossState") == 1;
            }
        }, 5000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(7, 3000);
        parts = GameHarness.pool(6);
        // Taken while paused but before startBossFight, so the layout 1 test checks where the
        // parts stood during the real fight.
        for (int k = 0; k < GameHarness.count(6); k++) {
            bottoms[k] = parts[k].posY + parts[k].height;
        }
        Method m = GameCanvas.class.getDeclaredMethod("startBossFight", int.class);
        m.setAccessible(true);
        m.invoke(GameHarness.canvas(), 0);
        // Forced back to 1 so every test starts its hits from the in-view fighting state the wait
        // above required, whatever the rebuild leaves.
        GameHarness.set("bossState", 1);
    }

    /** Hits part k with the given energy and returns the boss state. */
    static int hit(int k, int energy) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("damageBossPart", int.class, int.class);
        m.setAccessible(true);
        m.invoke(GameHarness.canvas(), k, energy);
        return GameHarness.i("bossState");
    }

    /**
     * Energy is the part's life but at least 1, so a part already at 0 or below still takes a hit.
     * A wreck at life 0 gets energy 1, and the layout 0 test sees it end at -1.
     */
    static int kill(int k) throws Exception {
        return hit(k, Math.max(1, parts[k].life));
    }

    @After
    public void quit() throws Exception {
        GameHarness.quitToMenu();
    }

    @Test
    public void layout0PartsTurnToInertWrecksAndAllMustFall() throws Exception {
        fight(0);
        int hp = parts[1].life;
        // A one-point hit only lowers part 1 by one and leaves the fight running in state 1.
        assertEquals(1, hit(1, 1));
        assertEquals(hp - 1, parts[1].life);
        for (int k = 1; k < 4; k++) {
            int kind = parts[k].kind;
            assertEquals(1, kill(k));
            assertEquals("part " + k + " wreck", kind + 4, parts[k].kind);
            assertEquals(1, kill(k));
            assertEquals(-1, parts[k].life);
        }
        // Parts 1 to 3 falling, even as wrecks, kept the state at 1; only part 4 moves it to 5,
        // the state in which the boss sinks in BossFightTest.
        assertEquals(5, kill(4));
    }

    @Test
    public void layout1ShieldGuardsTheCoreAndPartsThreeToEightMustFall() throws Exception {
        fight(2);
        for (int k = 3; k < 9; k++) {
            assertTrue("part " + k + " reaches below the ceiling row, where shots fly", bottoms[k] > 16);
        }
        assertEquals(1, kill(0));
        assertEquals(-1, parts[0].life);
        int core = parts[4].life;
        int shield = parts[3].life;
        assertEquals(1, hit(4, 1));
        assertEquals(shield - 1, parts[3].life);
        assertEquals(core, parts[4].life);
        assertEquals(1, kill(3));
        assertEquals("the core falls with its shield", 0, parts[4].life);
        for (int k = 5; k < 8; k++) {
            assertEquals(1, kill(k));
        }
        assertEquals(5, kill(8));
    }

    @Test
    public void layout2ShieldsGuardTheCoreAndTheArmsEndTheAttacksEvenCutShort() throws Exception {
        fight(1);
        int core = parts[0].life;
        for (int k : new int[]{5, 6, 4}) {
            assertEquals(1, kill(0));
            assertEquals("hit on the core lands on " + k, 0, parts[k].life);
        }
        assertEquals(core, parts[0].life);
        // arm 1 falls in the last step of its attack: the other arm's attacks must still run
        GameHarness.set("attacking", true);
        GameHarness.set("attackPattern", 0);
        GameHarness.set("attackStep", 2);
        assertEquals(1, kill(1));
        assertEquals("part 7 goes with arm 1", 0, parts[7].life);
        assertEquals(0, GameHarness.i("attacking"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitPhase(12, 3000);
        final Sprite player = GameHarness.player();
        // the ship far below the boss: the second arm's low attack (pattern 5) comes next
        GameHarness.waitFor("low attack by arm 2", new GameHarness.Condition() {
            public boolean met() throws Exception {
                // Rewritten on every poll so the game's own movement cannot undo the placement,
                // and the ship stays blinking until the pattern turns up.
                parts[0].posY = 0;
                player.posY = 130;
                GameHarness.set("blinkTimer", 30);
                return GameHarness.i("attacking") == 1 && GameHarness.i("attackPattern") == 5;
            }
        }, 10000);
        GameHarness.waitField("attacking", 0, 3000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitPhase(7, 3000);
        // Arm 2 falling returns state 2, not 5: the core still stands, and only its fall ends the
        // fight.
        assertEquals(2, kill(2));
        assertEquals(5, kill(0));
        assertEquals(-1, parts[0].life);
    }
}
