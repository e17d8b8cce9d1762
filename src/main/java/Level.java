/*
 * Holds one loaded level: its tile grid, the object arrays read from the "/l" resource, scroll
 * limits and the on-screen label. load fills every array in a fixed stream order and must run
 * before update, draw or any collision query, while reset puts objects back to their start state
 * without re-reading the stream. Each frame, update advances the items, player and other objects,
 * checks the exit, then picks a label and renders it into the static label image. draw copies
 * tiles from the shared 224-pixel-wide sheet and then draws the objects. tileAt and solidAt answer
 * collision queries from 8-pixel cells and a per-pixel bit mask.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Level {

    byte[] tiles;
    int columns;
    int rows;
    MovingSprite[] traps;
    Door[] doors;
    Item[] items;
    Sprite[] goals;
    Sprite[] enemies;
    int enemyCount;
    int scrollX;
    int scrollY;
    int maxScrollX;
    int maxScrollY;
    int startX;
    int startY;
    int exitX;
    int exitY;
    int boundsW;
    int boundsH;
    Sprite[] sprites;
    Portal[] portals;
    Switch[] switches;
    Pickup[] pickups;
    Block[] blocks;
    static long startMillis;
    String activeLabel;
    boolean labelShown;
    String[] labelNames;
    short[] labelX;
    short[] labelY;
    static Image labelImage;
    static Graphics labelGraphics;
    static byte labelRows = 1;
    short[] markerX;
    short[] markerY;
    byte[] markerType;

    // Pixel offset of each 16x24 tile inside the 224-pixel-wide tile sheet
    static int[] tileOffsets = new int[56];

    static {
        for (int i = 0; i < 56; i++) {
            // The sheet holds 14 tiles per row and 4 rows; index 15 gives (1 * 16) + (1 * 24 *
            // 224) = 5392, the second tile of the second row.
            tileOffsets[i] = (i % 14) * 16 + (i / 14) * 24 * 224;
        }
    }

    /**
     * Objects update in this fixed order, so items move before the player and everything else sees
     * the player's new position in the same frame.
     */
    final void update() {
        for (int i = 0; i < items.length; i++)
            items[i].update();
        Game.player.update();
        for (int i = 0; i < switches.length; i++)
            switches[i].update();
        for (int i = 0; i < traps.length; i++)
            traps[i].update();
        for (int i = 0; i < blocks.length; i++)
            blocks[i].update();
        for (int i = 0; i < enemies.length; i++)
            enemies[i].update();
        for (int i = 0; i < 2; i++)
            goals[i].update();
        for (int i = 0; i < portals.length; i++)
            portals[i].update();
        for (int i = 0; i < doors.length; i++)
            doors[i].update();
        for (int i = 0; i < pickups.length; i++)
            pickups[i].update();

        // The exit zone is an open 16x16 square centred on (exitX, exitY); excluding action 40,
        // the one set here, makes the trigger fire only once.
        if (Game.player.action != 11 && Game.player.action != 40
                && Game.player.posX > exitX - 8 && Game.player.posX < exitX + 8
                && Game.player.posY > exitY - 8 && Game.player.posY < exitY + 8) {
            Game.player.setAction(40, -1);
            goals[1].setFrame(1);
            // startMillis is static and is not set in this class, so the recorded time depends on
            // whoever sets it.
            Game.levelTimer = System.currentTimeMillis() - startMillis;
            return;
        }
        // This check runs only on frames after the exit trigger, because the trigger frame returns
        // early.
        if (Game.player.action == 40 && goals[1].animationFinished())
            Game.state = 7;

        // labelShown stays false unless a label zone matches or a mode label applies.
        labelShown = false;
        // godMode takes priority over teleportMode, and either one replaces the proximity labels.
        if (!Game.teleportMode && !Game.player.godMode) {
            for (int i = 0; i < labelNames.length; i++) {
                // Each label zone is an open box 50 pixels wide and 20 pixels tall around its
                // point.
                if (Game.player.posX > labelX[i] - 25
                        && Game.player.posX < labelX[i] + 25
                        && Game.player.posY > labelY[i] - 10
                        && Game.player.posY < labelY[i] + 10) {
                    labelShown = true;
                    // The reference comparison works because activeLabel holds the same array
                    // element; it stops update from re-rendering while the player stays in one
                    // zone.
                    if (activeLabel == labelNames[i])
                        return;
                    activeLabel = labelNames[i];
                    // If zones overlap and both are new, each one is rendered in turn and the
                    // later array entry is left showing.
                    showLabel();
                }
            }
        } else {
            labelShown = true;
            if (Game.player.godMode) {
                if (activeLabel == Game.godModeLabel)
                    return;
                activeLabel = Game.godModeLabel;
                showLabel();
            } else {
                if (activeLabel == Game.teleportLabel)
                    return;
                activeLabel = Game.teleportLabel;
                showLabel();
            }
        }
    }

    private final void showLabel() {
        int offset = 0;
        int line = 0;
        int secondLineX = 0;

        if (activeLabel.indexOf('\\') != -1) {
            labelRows = 2;
            // The second line is centred on its own length; "GO" gives (128 - 2 * 4) / 2 = 60.
            secondLineX = (128 - activeLabel.substring(activeLabel.indexOf('\\') + 1,
                    activeLabel.length()).length() * 4) / 2;
        } else {
            labelRows = 1;
        }

        labelGraphics.setColor(0, 0, 0);
        // The strip is 9 pixels tall for one row and 14 for two, so the second row, drawn from y 7
        // to 11, fits.
        labelGraphics.setClip(0, 0, 128, 5 * labelRows + 4);
        labelGraphics.fillRect(0, 0, 128, 5 * labelRows + 4);

        int startX;
        if (labelRows == 1)
            startX = (128 - activeLabel.length() * 4) / 2;
        else
            startX = (128 - activeLabel.substring(0, activeLabel.indexOf('\\'))
                    .length() * 4) / 2;

        labelGraphics.setColor(255, 255, 255);
        for (int i = 0; i < activeLabel.length(); i++) {
            if (activeLabel.charAt(i) != '\\') {
                // Clipping to one 4x5 cell lets the whole font strip be drawn shifted left, so
                // only the wanted glyph shows; glyphs start at space, so 'A' shifts it by (65 -
                // 32) * 4 = 132.
                labelGraphics.setClip(startX + (i - offset) * 4, line, 4, 5);
                labelGraphics.drawImage(Game.fontImage, startX + (i - offset) * 4
                        - (activeLabel.charAt(i) - ' ') * 4, line,
                        Graphics.LEFT | Graphics.TOP);
            } else {
                line += 7;
                // Setting offset to i + 1 restarts the column count at the character after the
                // backslash.
                offset = i + 1;
                startX = secondLineX;
            }
        }
    }

    /**
     * Draws only the visible part of the tile grid; with scrollY 30 the loop starts at row 1 and
     * py -6, so the top 6 pixels of that row fall off screen.
     */
    final void draw() {
        Game.graphics.setClip(0, 0, 128, 160);
        int py = -(scrollY % 24);
        for (int y = scrollY / 24; y < rows && py < 160; y++, py += 24) {
            // For a non-negative scrollX, & 0xF equals scrollX % 16, giving the partial tile
            // offset.
            int px = -(scrollX & 0xF);
            for (int x = scrollX >> 4; x < columns && px < 128; x++, px += 16) {
                // Masking reads the tile byte as unsigned before using it as an index into
                // tileOffsets.
                int h = tileOffsets[tiles[x + y * columns] & 0xFF];
                Game.directGraphics.drawPixels(Game.frameBuffer, false, h, 224, px, py, 16, 24, 0, 444);
            }
        }

        // Later loops draw over earlier ones, so switches appear on top of every other object.
        for (int i = 0; i < 2; i++)
            goals[i].draw(0, 4);
        for (int i = 0; i < enemies.length; i++)
            enemies[i].draw(0, 3);
        for (int i = 0; i < traps.length; i++)
            traps[i].draw(0, 4);
        for (int i = 0; i < portals.length; i++)
            portals[i].draw(0, 4);
        for (int i = 0; i < doors.length; i++)
            doors[i].draw(0, 4);
        for (int i = 0; i < pickups.length; i++)
            pickups[i].draw(0, 4);
        for (int i = 0; i < blocks.length; i++)
            blocks[i].draw(0, 4);
        for (int i = 0; i < items.length; i++)
            items[i].draw(0, 4);
        for (int i = 0; i < switches.length; i++)
            switches[i].draw(0, 2);
    }

    /**
     * A second pass that draws objects with first argument 1, then each marker built from three
     * sheet pieces plus a yellow line.
     */
    final void drawMarkers() {
        for (int i = 0; i < pickups.length; i++)
            pickups[i].draw(1, 4);
        for (int i = 0; i < traps.length; i++)
            traps[i].draw(1, 4);
        for (int i = 0; i < portals.length; i++)
            portals[i].draw(1, 4);
        for (int i = 0; i < enemyCount; i++)
            enemies[i].draw(1, 3);
        for (int i = 0; i < switches.length; i++)
            switches[i].draw(1, 2);
        for (int i = 0; i < markerX.length; i++) {
            // The marker point is shifted 3 pixels left and 5 up and converted to screen
            // coordinates.
            int x = markerX[i] - scrollX - 3;
            int y = markerY[i] - scrollY - 5;
            // Skips markers lying wholly off screen; partly visible pieces are trimmed by
            // drawClipped.
            if (x < 128 && y < 160 && x + 20 >= 0 && y + 49 >= 0) {
                drawClipped(128, 46, 6, 5, x, y);
                // markerType 0 selects the piece at sheet x 18; any other type selects the one at
                // x 130.
                if (markerType[i] == 0)
                    drawClipped(18, 51, 14, 21, x + 2, y + 5);
                else
                    drawClipped(130, 51, 14, 21, x + 2, y + 5);
                drawClipped(18, 72, 17, 20, x + 2, y + 26);
                Game.graphics.setColor(255, 255, 0);
                Game.graphics.drawLine(x, y, x + 5, y);
            }
        }
    }

    /**
     * Copies a w x h area at (ox, oy) of the sheet to screen position (px, py), trimming parts
     * above or left of the screen by moving the source start; with px -4 and w 14 it draws 10
     * columns from ox + 4.
     */
    private final void drawClipped(int ox, int oy, int w, int h, int px, int py) {
        int dx = px;
        int dy = py;
        int dw = w;
        int dh = h;
        if (px < 0) {
            dx = 0;
            dw += px;
            if (dw <= 0) return;
        }
        if (py < 0) {
            dy = 0;
            dh += py;
            if (dh <= 0) return;
        }
        // Only areas starting past the right or bottom edge are skipped here; overflow on those
        // sides is not trimmed.
        if (px >= 128) return;
        if (py >= 160) return;
        Game.directGraphics.drawPixels(Game.frameBuffer, false, 224 * (oy + (h - dh)) + (ox + (w - dw)), 224, dx, dy, dw, dh, 0, 444);
    }

    /**
     * Reads level number level from the resource stream, replacing all per-level arrays.
     */
    final void load(int level) {
        System.gc();
        try {
            Game.resourceStream = "a".getClass().getResourceAsStream("/l");
            // The stream starts with 1 byte and a 2-byte entry for each level size, then the
            // levels back to back, so all earlier levels are skipped by size; any exception here
            // is ignored.
            Game.resourceStream.skip(1 + Game.levelSizes.length * 2);
            for (int i = 0; i < level; i++)
                Game.resourceStream.skip(Game.levelSizes[i]);
        } catch (Exception ex) {
        }

        columns = Game.readByte();
        rows = Game.readByte();
        tiles = new byte[columns * rows];
        Game.readBytes(tiles);
        // A level 20 tiles wide allows scrollX up to 20 * 16 - 128 = 192.
        maxScrollX = columns * 16 - 128;
        maxScrollY = rows * 24 - 160;

        short markerCount = Game.readShort();
        markerX = new short[markerCount];
        markerY = new short[markerCount];
        markerType = new byte[markerCount];
        for (int i = 0; i < markerCount; i++) {
            markerX[i] = Game.readShort();
            markerY[i] = Game.readShort();
            markerType[i] = Game.readByte();
        }

        enemyCount = Game.readShort();
        enemies = new Sprite[enemyCount];
        if (enemyCount > 0) {
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new Sprite();
                Sprite s = enemies[i];
                s.posX = Game.readShort();
                s.posY = Game.readShort();
                short imageIdx = Game.readShort();
                s.setScene(Game.enemyScenes[imageIdx]);
                s.variant = Game.readByte();
            }
        }

        startX = Game.readShort();
        startY = Game.readShort();
        exitX = Game.readShort();
        exitY = Game.readShort();
        boundsW = Game.readShort();
        boundsH = Game.readShort();

        // There are always two goal sprites, and goals[1] is the one animated by the exit check in
        // update.
        goals = new Sprite[2];
        goals[0] = new Sprite();
        goals[0].setScene(Game.goalScene);
        goals[0].posX = Game.readShort();
        goals[0].posY = Game.readShort();
        goals[1] = new Sprite();
        goals[1].setScene(Game.goalScene);
        goals[1].posX = Game.readShort();
        goals[1].posY = Game.readShort();

        short trapCount = Game.readShort();
        traps = new MovingSprite[trapCount];
        for (int i = 0; i < trapCount; i++) {
            MovingSprite p = new MovingSprite(false);
            p.posX = Game.readShort();
            p.posY = Game.readShort();
            p.variant = Game.readByte();
            traps[i] = p;
        }

        short blockCount = Game.readShort();
        blocks = new Block[blockCount];
        for (int i = 0; i < blockCount; i++) {
            Block b = new Block(false);
            b.posX = Game.readShort();
            b.posY = Game.readShort();
            b.active = Game.readByte() == 1;
            blocks[i] = b;
        }

        short portalCount = Game.readShort();
        portals = new Portal[portalCount];
        for (int i = 0; i < portalCount; i++) {
            Portal p = new Portal(false);
            p.posX = Game.readShort();
            p.posY = Game.readShort();
            p.targetId = Game.readShort();
            portals[i] = p;
        }

        short doorCount = Game.readShort();
        doors = new Door[doorCount];
        for (int i = 0; i < doorCount; i++) {
            Door d = new Door(false);
            // The door stores a portal by its index in portals, so portals must be read first.
            d.portal = portals[Game.readShort()];
            d.posX = Game.readShort();
            d.posY = Game.readShort();
            doors[i] = d;
        }

        short switchCount = Game.readShort();
        switches = new Switch[switchCount];
        for (int i = 0; i < switchCount; i++) {
            Switch sw = new Switch(false);
            sw.baseX = Game.readShort();
            // solidAt needs tiles, already loaded; rows past the bottom edge return 3, so the drop
            // always ends there at worst.
            int y;
            // drop down until the row below is solid
            for (y = Game.readShort(); solidAt(sw.baseX, y + 1, true) == -1; y++) {
            }
            sw.baseY = y;

            if (Game.readByte() == 1)
                sw.flip = 0;
            else
                sw.flip = 8192;

            sw.kind = Game.readByte();
            sw.patrolMin = Game.readShort();
            sw.patrolMax = Game.readShort();
            sw.delay = Game.readShort();
            switches[i] = sw;
        }

        short itemCount = Game.readShort();
        items = new Item[itemCount];
        for (int i = 0; i < itemCount; i++) {
            Item item = new Item(false);
            item.type = Game.readByte();
            item.posX = Game.readShort();
            item.posY = Game.readShort();
            item.setAction(0, item.type);
            items[i] = item;
        }

        short pickupCount = Game.readShort();
        pickups = new Pickup[pickupCount];
        for (int i = 0; i < pickupCount; i++) {
            Pickup p = new Pickup(false);
            p.areaX = Game.readShort();
            p.areaY = Game.readShort();
            // Width is stored in 4-pixel units, so a byte of 5 gives 20 pixels.
            p.areaWidth = Game.readByte() * 4;
            pickups[i] = p;
        }

        short labelCount = Game.readShort();
        labelNames = new String[labelCount];
        labelX = new short[labelCount];
        labelY = new short[labelCount];
        for (int i = 0; i < labelCount; i++) {
            labelX[i] = Game.readShort();
            labelY[i] = Game.readShort();
            short len = Game.readShort();
            byte[] buf = new byte[len];
            Game.readBytes(buf);
            // The bytes are decoded with the platform default encoding.
            labelNames[i] = new String(buf, 0, len);
        }

        short msgLen = Game.readShort();
        byte[] msgBuf = new byte[msgLen];
        Game.readBytes(msgBuf);
        Game.endingText = new String(msgBuf, 0, msgLen);

        // sprites is the list of targets MovingSprite checks for hits: the player at index 0, then
        // every switch.
        sprites = new Sprite[switches.length + 1];
        sprites[0] = Game.player;
        for (int i = 0; i < switches.length; i++)
            sprites[i + 1] = switches[i];
        Game.player.reset();
        try {
            Game.resourceStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Restores the state of goals, blocks, portals, doors, switches, items and pickups for another
     * attempt using the arrays from the last load.
     */
    final void reset() {
        Game.updateCamera();
        Game.overlay = null;
        goals[0].setFrame(0);
        goals[1].setFrame(0);
        for (int i = 0; i < blocks.length; i++)
            blocks[i].reset();
        for (int i = 0; i < portals.length; i++)
            portals[i].restore();
        for (int i = 0; i < doors.length; i++)
            doors[i].reset();
        for (int i = 0; i < switches.length; i++)
            switches[i].restore();
        for (int i = 0; i < items.length; i++)
            items[i].reset();
        for (int i = 0; i < pickups.length; i++)
            pickups[i].reset();

        Game.letterboxHeight = 0;
        Game.resetKeys();
    }

    /**
     * Collision cells are 8x8, so each 16x24 tile holds 2x3 cells; out-of-range cells, including
     * column 0, count as type 3.
     */
    final int tileAt(int tileCol, int tileRow) {
        if (tileCol < 1 || tileCol >= columns * 2 || tileRow < 0 || tileRow >= rows * 3)
            return 3;
        byte tileIndex = tiles[tileCol / 2 + (tileRow / 3) * columns];
        // The cell table has 28 columns (14 tiles * 2); tile 15 at cell (5, 4) gives 2 + 1 + (3 +
        // 1) * 28 = 115.
        int px = tileIndex % 14 * 2 + tileCol % 2 + ((tileIndex / 14) * 3 + tileRow % 3) * 28;
        return Game.cellTypes[px];
    }

    /**
     * Type 3 is returned at once and -1 means an empty cell; for any other type the pixel's bit in
     * collisionMask decides, and non-solid points fall through to the pickup test when
     * checkPickups is set.
     */
    final int solidAt(int x, int y, boolean checkPickups) {
        int type = tileAt(x >> 3, y >> 3);
        if (type == 3) return 3;
        if (type == -1) {
            if (checkPickups) return pickupAt(x, y);
            return -1;
        }
        byte tileIndex = tiles[x / 16 + (y / 24) * columns];
        int sx = tileIndex % 14 * 16 + x % 16;
        int sy = (tileIndex / 14) * 24 + y % 24;
        // Each mask row is 28 bytes (224 / 8); sx 19 tests bit 3 of byte 2.
        if ((Game.collisionMask[sx / 8 + sy * 28] & (1 << (sx % 8))) == 0) {
            if (checkPickups) return pickupAt(x, y);
            return -1;
        }
        return type;
    }

    /**
     * Returns 28 if any pickup area contains the point; pickups is null until load reads them.
     */
    private final int pickupAt(int x, int y) {
        if (pickups == null) return -1;
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].contains(x, y)) return 28;
        }
        return -1;
    }
}
