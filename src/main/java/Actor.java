/**
 * A scene: the frames of one kind of level object and the runs of frames that animate it, read
 * from "/d".
 */
class Actor {

    // Each frame: offset into its sheet, width, height, and x and y from the sprite's point
    short[][] frames;
    // Three bytes an action: its first frame, its last frame, and 1 where the run loops
    byte[] actions;
    int action;
    int frame;

    /**
     * Reads one scene: a byte frame count, each frame as a little-endian short offset and bytes
     * width, height, x and y; then a byte action count and three bytes each action.
     */
    final void init() {
        frames = new short[Game.readByte()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[] { Game.readShort(), Game.readByte(), Game.readByte(),
                    Game.readByte(), Game.readByte() };
        }
        actions = new byte[Game.readByte() * 3];
        Game.readBytes(actions);
    }

    final void setState(int state) {
        action = state;
        frame = actions[state * 3];
    }
}
