/**
 * A trap sprite with no gravity or collision that turns to face the player on each update, and for
 * variant 0 also hurts every living sprite in the level's sprites list whose position falls inside
 * its hit box.
 */
class MovingSprite extends Sprite {

    MovingSprite(boolean prototype) {
        if (prototype) useDefaultScene();
        else setScene(Game.trapScene);
        affectedByGravity = false;
        collidable = false;
    }

    final void update() {
        super.update();
        if (isInactive()) return;

        if (Game.player.action == 11)
            facing = 0;
        else if (Game.player.posX > posX)
            facing = 0;
        else
            facing = 1;

        if (variant != 0) return;

        Sprite[] sprites = Game.gameLevel.sprites;
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s.health <= 0) continue;
            int left = 8;
            int right = 2;
            // Attacking widens the hit box by 8 pixels left for facing 0, else by 10 pixels
            // right.
            if (s.attacking) {
                if (s.facing == 0)
                    left += 8;
                else
                    right += 10;
            }
            // The box runs from 8 pixels left to 2 right and from 8 above to 3 below; a sprite
            // attacking while facing 0 is caught up to 16 pixels left.
            if (s.posX > posX - left && s.posX < posX + right &&
                    s.posY > posY - 8 && s.posY < posY + 3)
                s.hurt();
        }
    }
}
