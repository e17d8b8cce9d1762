import javax.microedition.lcdui.Graphics;

/**
 * A guard. Patrols between patrolMin and patrolMax; near the prince he turns to him and, after
 * delay updates, closes in and strikes. A blow the prince does not parry takes a point of his
 * health. kind makes him stronger. Actions: 0 stand, 1 walk, 2 strike, 3 dead.
 */
class Switch extends Sprite {

    int baseX;
    int baseY;
    // 0, or 8192 where he was loaded facing left
    int flip;
    int kind;
    int patrolMin;
    int patrolMax;
    int delay;
    // Updates spent near the prince
    int timer;

    Switch(boolean prototype) {
        if (prototype) useDefaultScene();
        else setScene(Game.guardScene);
    }

    void update() {
        super.update();
        Player p = Game.player;
        int dx = p.posX - posX;
        boolean near = health > 0 && p.health > 0 && isNear(p, 48, 12);
        if (p.attached == this && !near)
            p.attached = null;
        if (health <= 0) {
            if (action != 3)
                setAction(3, -1);
        } else if (!near) {
            timer = 0;
            attacking = false;
            if (posX <= patrolMin)
                facing = 0;
            else if (posX >= patrolMax)
                facing = 1;
            posX += facing == 0 ? 1 : -1;
            if (action != 1)
                setAction(1, -1);
        } else {
            p.attached = this;
            facing = dx > 0 ? 0 : 1;
            if (++timer < delay) {
                setAction(0, -1);
            } else if (attacking) {
                if (animationFinished()) {
                    // The blow lands at the end of the strike.
                    attacking = false;
                    if (dx > -20 && dx < 20 && p.action != 7)
                        p.hurt();
                    setAction(0, -1);
                    timer = delay - 8;
                }
            } else if (dx > 16 || dx < -16) {
                posX += facing == 0 ? 2 : -2;
                if (action != 1)
                    setAction(1, -1);
            } else {
                attacking = true;
                setAction(2, -1);
            }
        }
    }

    // His health, on the right of the bottom line.
    final void draw() {
        Graphics g = Game.graphics;
        g.setColor(0x0080FF);
        for (int i = 0; i < health; i++)
            g.fillRect(123 - i * 4, 154, 3, 5);
    }

    // Back where and as he was loaded.
    final void restore() {
        posX = baseX;
        posY = baseY;
        facing = flip == 0 ? 0 : 1;
        health = kind + 2;
        timer = 0;
        attacking = false;
        setAction(0, -1);
    }
}
