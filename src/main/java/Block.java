/**
 * Spikes: out while active (frame 1, else 0), they hurt the prince who lands or runs on them.
 */
class Block extends Sprite {

    boolean active;

    Block(boolean prototype) {
        if (prototype) useDefaultScene();
        else setScene(Game.blockScene);
    }

    void update() {
        super.update();
        Player p = Game.player;
        if (active && p.action != 2 && isNear(p, 8, 4)) {
            p.hurt();
            // Game.overlay draws these spikes again, over the prince they killed.
            if (p.health <= 0)
                Game.overlay = this;
        }
    }

    final void draw() {
        draw(0, 4);
    }

    final void reset() {
        setFrame(active ? 1 : 0);
    }
}
