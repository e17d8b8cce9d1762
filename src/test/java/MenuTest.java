/*
 * Checks the canvas's screens through keys sent by Harness and Game's static fields. The select
 * key (-5) opens the main menu list at New Game, and its cursor wraps at both ends.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's start, menus and screens. Main menu: New Game, Continue, Sound, Exit, Controls, About, Tips. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    static byte[][] menuItems() throws Exception {
        // The field is private, so it is read by reflection; row 0 holds a text number per main
        // menu item, which the tests expect as 2 with Sound off and 12 with Tips off.
        Field f = Game.class.getDeclaredField("menuItems");
        f.setAccessible(true);
        return (byte[][]) f.get(Harness.game);
    }

    @Test
    public void splashAndCreditsLeadToTheMainMenu() {
        Game.state = 0;
        Harness.frames(2);
        assertEquals(2, Game.state);
        assertEquals(2, Game.levelCount);
        Harness.frames(1);
        assertEquals(2, Game.state);
        // Backdating startTime by just over 2000 ms ends the credits' wait without sleeping.
        Harness.game.startTime -= 2001;
        Harness.frames(1);
        assertEquals(3, Game.state);
        assertTrue(Game.showMenuHint);
    }

    @Test
    public void optionsWrapAroundAndNewGameFromALaterLevelStartsLevel1Afresh() {
        // Back to the main menu from level 2 through the in-game menu.
        Harness.startLevel(1);
        Game.totalTime = 60000;
        Harness.press(35, -2, -5);
        assertEquals(3, Game.state);
        boolean tips = Game.tipsOn;
        Harness.press(-5);
        assertTrue(Game.optionsOpen);
        // -1 moves up: from New Game it wraps to Tips, and selecting Tips flips tipsOn.
        Harness.press(-1, -5);
        assertEquals("up from the first item wraps to Tips", !tips, Game.tipsOn);
        Harness.press(-2, -5);
        assertEquals("down from the last wraps to New Game", 6, Game.state);
        Harness.press(-5);
        assertEquals("a key turns the page", 6, Game.state);
        // The second page's -6 starts the game; the next frame loads level 1 afresh, 20 columns
        // wide, with totalTime back to 0.
        Harness.press(-6);
        Harness.frames(1);
        assertEquals(4, Game.state);
        assertEquals(0, Game.levelIndex);
        assertEquals(20, Game.gameLevel.columns);
        assertEquals(0, Game.totalTime);
    }

    @Test
    public void aboutAndControlsShowThreePagesThenTheMainMenu() {
        Harness.mainMenu();
        // Up twice from New Game wraps past Tips to About.
        Harness.press(-5, -1, -1, -5);
        assertEquals(9, Game.state);
        Harness.press(-5, -5);
        assertEquals(9, Game.state);
        Harness.press(-5);
        assertEquals(3, Game.state);
        Harness.frames(1);
        // Up three times from New Game reaches Controls.
        Harness.press(-5, -1, -1, -1, -5);
        assertEquals(10, Game.state);
        Harness.press(-5, -5);
        assertEquals(10, Game.state);
        Harness.press(-5);
        assertEquals(3, Game.state);
        assertTrue(Game.showMenuHint);
    }

    @Test
    public void soundAndTipsSwitchAndSurviveExitAndAStartAgain() throws Exception {
        Harness.mainMenu();
        Game.soundOn = true;
        Game.tipsOn = true;
        Harness.press(-5, -2, -2, -5);
        assertFalse(Game.soundOn);
        assertEquals("Sound is OFF", 2, menuItems()[0][2]);
        // Four down from Sound reaches Tips; three up from there reach Exit.
        Harness.press(-2, -2, -2, -2, -5);
        assertFalse(Game.tipsOn);
        assertEquals("Tips are OFF", 12, menuItems()[0][6]);
        Harness.press(-1, -1, -1, -5);
        assertEquals("Exit", 14, Game.state);
        // The loop ends and the emulator destroys the MIDlet, on their own threads.
        Thread.sleep(500);
        Game.soundOn = true;
        Game.tipsOn = true;
        // mainMenu loads the data again, so both switches come back off only if Exit kept them.
        Harness.mainMenu();
        assertFalse(Game.soundOn);
        assertFalse(Game.tipsOn);
        Harness.press(-5);
        assertEquals(2, menuItems()[0][2]);
        assertEquals(12, menuItems()[0][6]);
    }
}
