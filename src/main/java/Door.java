/**
 * A pressure plate: the prince stepping on it opens its portal. Frame 0 is up, 1 pressed.
 */
class Door extends Sprite {

    Portal portal;

    Door(boolean prototype) {
        if (prototype) useDefaultScene();
        else setScene(Game.doorScene);
    }

    void update() {
        super.update();
        if (frame == 0 && isNear(Game.player, 8, 4)) {
            setFrame(1);
            portal.setFrame(1);
        }
    }

    final void reset() {
        setFrame(0);
    }
}
