/**
 * An Actor in the level. Its frame moves on one step each update while it lies within its action's
 * run, holding the run's last frame or looping; a frame outside the run is a still.
 */
class Sprite extends Actor {

    int posX;
    int posY;
    // 0 faces right, 1 left
    int facing;
    int variant;
    int health;
    boolean attacking;
    boolean affectedByGravity = true;
    boolean collidable = true;
    // Updates left before hurt() takes another point
    int hurtDelay;

    final void useDefaultScene() {
        init();
        setState(0);
    }

    final void setScene(Actor scene) {
        frames = scene.frames;
        actions = scene.actions;
        action = scene.action;
        frame = scene.frame;
    }

    void update() {
        if (hurtDelay > 0)
            hurtDelay--;
        // Falls up to 6 pixels an update, down to anything solid when collidable.
        for (int i = 0; affectedByGravity && i < 6; i++) {
            if (collidable && Game.gameLevel.solidAt(posX, posY + 1, true) != -1)
                break;
            posY++;
        }
        int first = actions[action * 3];
        int last = actions[action * 3 + 1];
        if (frame >= first && frame < last)
            frame++;
        else if (frame == last && actions[action * 3 + 2] == 1)
            frame = first;
    }

    // Whether s stands within dx pixels across and dy pixels up or down of this sprite.
    final boolean isNear(Sprite s, int dx, int dy) {
        return s.posX > posX - dx && s.posX < posX + dx && s.posY > posY - dy && s.posY < posY + dy;
    }

    // Off the view, where nothing needs to be done for it.
    final boolean isInactive() {
        Level level = Game.gameLevel;
        return posX < level.scrollX - 16 || posX > level.scrollX + 144
                || posY < level.scrollY || posY > level.scrollY + 184;
    }

    void hurt() {
        if (hurtDelay == 0 && health > 0) {
            health--;
            hurtDelay = 8;
        }
    }

    // frame -1 plays the action's run from its start; any other frame is shown.
    final void setAction(int action, int frame) {
        setState(action);
        if (frame >= 0)
            this.frame = frame;
    }

    final void setFrame(int frame) {
        this.frame = frame;
    }

    final boolean animationFinished() {
        return frame == actions[action * 3 + 1];
    }

    /**
     * Draws the frame in the back pass (layer 0), from Game.spriteSheets[sheet], or from the tile
     * sheet in Game.frameBuffer for sheet 4, mirrored when facing left.
     */
    void draw(int layer, int sheet) {
        if (layer != 0)
            return;
        short[] f = frames[frame];
        int x = posX - Game.gameLevel.scrollX + (facing == 0 ? f[3] : -f[3] - f[1]);
        int y = posY - Game.gameLevel.scrollY + f[4];
        short[] pixels = sheet == 4 ? Game.frameBuffer : Game.spriteSheets[sheet];
        int stride = sheet == 4 ? 224 : f[1];
        Game.directGraphics.drawPixels(pixels, true, f[0], stride, x, y, f[1], f[2],
                facing == 0 ? 0 : 8192, 4444);
    }
}
