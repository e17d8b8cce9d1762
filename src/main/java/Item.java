/**
 * A potion: down while the prince stands at it drinks it. Type 0 gives back a point of health,
 * type 1 adds one more. Frame type shows it, frame 2 the empty flask.
 */
class Item extends Sprite {

    int type;

    Item(boolean prototype) {
        if (prototype) useDefaultScene();
        else setScene(Game.itemScene);
    }

    void update() {
        super.update();
        Player p = Game.player;
        if (frame != 2 && Game.keyDownHeld && isNear(p, 8, 4)) {
            // Taken here, so that the prince does not also climb down.
            Game.keyDownHeld = false;
            setFrame(2);
            if (type == 1)
                p.maxHealth++;
            if (p.health < p.maxHealth)
                p.health++;
        }
    }

    final void reset() {
        setAction(0, type);
    }
}
