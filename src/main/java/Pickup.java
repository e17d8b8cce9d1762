/**
 * A loose floor: its area bears weight until the prince has stood on it a moment, then it falls
 * away to whatever lies below.
 */
class Pickup extends Sprite {

    int areaX;
    int areaY;
    int areaWidth;
    // Updates since the prince stepped on it; past 5 it has given way
    int weight;

    Pickup(boolean prototype) {
        if (prototype) useDefaultScene();
        else setScene(Game.pickupScene);
    }

    final boolean contains(int x, int y) {
        return weight <= 5 && x >= areaX && x < areaX + areaWidth && y >= areaY
                && y < areaY + 4;
    }

    void update() {
        super.update();
        if (weight > 0 && weight <= 5 || contains(Game.player.posX, Game.player.posY + 1))
            weight++;
        affectedByGravity = weight > 5;
    }

    final void reset() {
        weight = 0;
        affectedByGravity = false;
        posX = areaX + areaWidth / 2;
        posY = areaY;
    }
}
