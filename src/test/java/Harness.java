import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, as the phone does (CMIDlet through the emulator),
 * once, waits for its main menu, then pauses its loop so that a test paints each frame itself.
 */
class Harness {

    static Game game;
    static Image screen;

    static void start() throws Exception {
        if (game != null)
            return;
        Headless.main(new String[] { "--appclassloader", "system", "CMIDlet" });
        long end = System.currentTimeMillis() + 10000;
        while (Game.state != 3 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        if (Game.state != 3)
            throw new IllegalStateException("no main menu, state " + Game.state);
        Game.paused = true;
        Thread.sleep(300);
        screen = Image.createImage(128, 160);
        game = (Game) Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++)
            game.paint(screen.getGraphics());
    }

    static void hold(int key, int frames) {
        game.keyPressed(key);
        frames(frames);
        game.keyReleased(key);
    }

    static void press(int... keys) {
        for (int key : keys)
            hold(key, 1);
    }

    // Loads the game's data again, as when it starts, and goes on to the main menu.
    static void mainMenu() {
        Game.optionsOpen = false;
        Game.state = 1;
        frames(1);
        game.startTime = 0;
        frames(2);
    }

    // Starts a level as Continue does.
    static void startLevel(int index) {
        mainMenu();
        Game.levelIndex = index;
        Game.state = 5;
        frames(1);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
