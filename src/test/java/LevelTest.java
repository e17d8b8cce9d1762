/*
 * Plays levels in the one emulated game from Harness, placing the prince by hand, painting frames
 * and reading Game's statics or screen pixels; each test starts a level afresh because state
 * carries over between tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level flow: drawing, the exit, the times and closing text, tips and pause. */
public class LevelTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    // Puts the prince at the exit and plays the exit through to the times screen.
    static void finishLevel() {
        Game.player.posX = Game.gameLevel.exitX;
        Harness.frames(1);
        assertEquals(40, Game.player.action);
        Harness.frames(10);
        assertEquals(12, Game.state);
    }

    @Test
    public void level1IsDrawnAndTheViewFollowsThePrince() {
        Harness.startLevel(0);
        Harness.frames(1);
        assertEquals("wall tile", 0x555555, Harness.pixel(4, 80));
        assertEquals("the prince", 0xEEEEEE, Harness.pixel(21, 120));
        Game.player.posX = 136;
        Harness.frames(1);
        // Sprites are drawn at posX minus scrollX plus a frame offset, so with the view at 72 the
        // prince at 136 is found at x 61.
        assertEquals(72, Game.gameLevel.scrollX);
        assertEquals("the prince", 0xEEEEEE, Harness.pixel(61, 120));
    }

    @Test
    public void finishedLevelsLeadThroughTimesAndTextToTheNextAndContinueResumes() {
        Harness.startLevel(0);
        finishLevel();
        assertEquals(Game.levelTimer, Game.bestTimes[0]);
        // Two keys take the times screen on; the frame after them starts level 2.
        Harness.press(-5, -6);
        Harness.frames(1);
        assertEquals(4, Game.state);
        assertEquals(1, Game.levelIndex);
        finishLevel();
        // Level 2 is the last of the two, so the same keys end at the main menu, with level 1
        // chosen again.
        Harness.press(-5, -6);
        assertEquals(3, Game.state);
        assertTrue(Game.showMenuHint);
        assertEquals(0, Game.levelIndex);

        // Quit on level 1's closing text and start again: Continue starts level 2.
        Harness.startLevel(0);
        finishLevel();
        Harness.press(-5);
        assertEquals(8, Game.state);
        Harness.mainMenu();
        // mainMenu loads the game's data again, so the saved level and the best time must come
        // back from that load.
        assertEquals(1, Game.savedLevel);
        assertTrue(Game.bestTimes[0] < 1000000L);
        Harness.press(-5, -2, -5);
        Harness.frames(1);
        assertEquals(4, Game.state);
        assertEquals(1, Game.levelIndex);
    }

    @Test
    public void aTipShowsOnlyWithTipsOn() {
        Harness.startLevel(0);
        Game.tipsOn = true;
        Harness.frames(1);
        assertTrue(Game.gameLevel.labelShown);
        assertEquals(0, Harness.pixel(120, 145));
        Game.tipsOn = false;
        Harness.frames(1);
        assertEquals(0x555555, Harness.pixel(120, 145));
    }

    @Test
    public void pauseShowsTheTimesAndThePausedTimeIsNotCounted() throws Exception {
        Harness.startLevel(0);
        // KEY_POUND (35) opens the in-game menu; two steps down and select give the pause screen.
        Harness.press(35, -2, -2, -5);
        assertEquals(13, Game.state);
        Harness.frames(11);
        Thread.sleep(1000);
        Harness.press(-5);
        assertEquals(4, Game.state);
        // The second spent paused must not count, so resuming has moved the level's start time on.
        assertTrue(System.currentTimeMillis() - Level.startMillis < 900);
        Harness.game.hideNotify();
        assertEquals(13, Game.state);
    }
}
