/**
 * A gate: frame 0 closed, and its run plays it open. Closed, it holds the prince on his side. Open,
 * it lets him through, and one whose targetId names another portal takes him out beyond that one.
 */
class Portal extends Sprite {

    int targetId;

    Portal(boolean prototype) {
        if (prototype) useDefaultScene();
        else setScene(Game.portalScene);
    }

    void update() {
        super.update();
        Player p = Game.player;
        if (isNear(p, 6, 12)) {
            Portal target = Game.gameLevel.portals[targetId];
            if (!animationFinished()) {
                p.posX = p.posX < posX ? posX - 6 : posX + 6;
            } else if (target != this) {
                p.posX = target.posX + (p.facing == 0 ? 16 : -16);
                p.posY = target.posY;
            }
        }
    }

    final void restore() {
        setFrame(0);
    }
}
