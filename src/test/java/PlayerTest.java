/*
 * Tests drive the prince in level 1 through Harness key presses, held keys and frame steps, then
 * check his position, action, health and flags, and the game state. Game holds this state in
 * static fields, which every test shares. So the harness starts once for the class, and each test
 * reloads level 0 before it runs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The prince in level 1: floor at y 163, ledges at y 139 over a wall (x 64) and a gap (x 80). */
public class PlayerTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class; each test then reloads level 0 instead of restarting the
        // harness.
        Harness.start();
    }

    @Test
    public void runsStopsAtAWallClimbsOntoALedgeAndJumpsAGap() {
        Harness.startLevel(0);
        Player p = Game.player;
        Harness.hold(-4, 12);
        assertEquals(56, p.posX);
        Harness.press(-1);
        assertEquals(139, p.posY);
        Harness.frames(4);
        Harness.hold(-4, 2);
        Harness.press(-1);
        Harness.frames(6);
        assertEquals(108, p.posX);
        assertEquals(139, p.posY);
        Harness.hold(-3, 2);
        assertEquals(1, p.facing);
    }

    @Test
    public void climbsDownFromAnEdgeAndFallsOffOne() {
        Harness.startLevel(0);
        Player p = Game.player;
        // Places the prince directly on the ledge near the gap at x 80, skipping the run there.
        p.posX = 78;
        p.posY = 139;
        Harness.press(-2);
        assertEquals(92, p.posX);
        assertEquals(163, p.posY);
        Harness.frames(4);
        p.posX = 78;
        p.posY = 139;
        Harness.hold(-4, 1);
        Harness.frames(5);
        assertEquals(163, p.posY);
    }

    @Test
    public void hurtShowsOnTheHudAndDeathOrRestartStartsTheLevelAgain() {
        Harness.startLevel(0);
        Player p = Game.player;
        Harness.frames(1);
        assertEquals(0xFF0000, Harness.pixel(10, 156));
        p.hurt();
        Harness.frames(1);
        // After one hurt, the HUD pixel that read 0xFF0000 now reads 0x400000.
        assertEquals(0x400000, Harness.pixel(10, 156));
        Harness.frames(8);
        p.hurt();
        Harness.frames(8);
        p.hurt();
        Harness.frames(1);
        // The third hurt leaves action 11; game state goes to 11 and then 4, and health is back at
        // 3.
        assertEquals(11, p.action);
        Harness.frames(7);
        assertEquals(11, Game.state);
        Harness.frames(1);
        assertEquals(4, Game.state);
        assertEquals(3, p.health);

        p.posX = 100;
        Harness.press(35, -2, -2, -2, -2, -2, -5);
        assertEquals(24, p.posX);
    }

    @Test
    public void cheatsGiveGodModeAndTeleportToTheExit() {
        Harness.startLevel(0);
        Player p = Game.player;
        Harness.press(35, 42, 52, 54, 51);
        assertTrue(p.godMode);
        Harness.frames(1);
        assertSame(Game.godModeLabel, Game.gameLevel.activeLabel);
        p.hurt();
        // God mode keeps health at 3 through the hurt.
        assertEquals(3, p.health);
        Harness.press(35, 42, 56, 51, 53);
        assertTrue(Game.teleportMode);
        Harness.press(42);
        assertEquals(40, p.action);
        Harness.frames(2);
        assertTrue(p.letterbox);
        assertTrue(Game.letterboxHeight > 0);
        // Clears the static cheat flags so they cannot carry into tests run after this one.
        p.godMode = false;
        Game.teleportMode = false;
    }
}
