import javax.microedition.lcdui.Graphics;

/**
 * The prince. Runs, jumps, climbs and fights on the level's tiles as the keys held in Game ask.
 * Actions: 0 stand, 1 run, 2 jump, 3 fall, 4 climb, 5 sword drawn, 6 attack, 7 parry, 11 dead,
 * 40 leaving by the exit.
 */
class Player extends Sprite {

    boolean godMode;
    boolean letterbox;
    // The guard fighting the prince, whose health the HUD shows
    Switch attached;
    int maxHealth = 3;
    boolean swordDrawn;
    // Updates left after a parry in which an attack is the special attack
    int parryDelay;
    boolean special;

    Player() {
        useDefaultScene();
    }

    void update() {
        super.update();
        letterbox = action == 40;
        if (action == 40)
            return;
        if (action == 11) {
            // Once the fall to the ground has played, the level starts again (state 11).
            if (animationFinished())
                Game.state = 11;
            return;
        }
        if (health <= 0) {
            setAction(11, -1);
            return;
        }
        Level level = Game.gameLevel;
        int step = facing == 0 ? 1 : -1;
        if (action == 2) {
            move(5 * step);
            if (animationFinished()) {
                affectedByGravity = true;
                setAction(0, -1);
            }
            return;
        }
        if (level.solidAt(posX, posY + 1, true) == -1) {
            if (action != 3)
                setAction(3, -1);
            return;
        }
        if (action == 4 && !animationFinished())
            return;
        if (action == 3 || action == 4)
            setAction(swordDrawn ? 5 : 0, -1);
        if (swordDrawn) {
            fight();
            return;
        }
        // The tile ahead, for climbing
        int ahead = posX + 14 * step;
        if (Game.keySwordHeld) {
            Game.keySwordHeld = false;
            swordDrawn = true;
            setAction(5, -1);
        } else if (Game.keyUpHeld) {
            Game.keyUpHeld = false;
            if (level.solidAt(posX, posY - 23, true) == -1
                    && level.solidAt(ahead, posY - 23, true) != -1
                    && level.solidAt(ahead, posY - 32, false) == -1) {
                // A floor one row up in front, and a hole overhead to climb through
                posX = ahead;
                posY -= 24;
                setAction(4, -1);
            } else {
                affectedByGravity = false;
                setAction(2, -1);
            }
        } else if (Game.keyDownHeld && level.solidAt(ahead, posY + 1, true) == -1
                && level.solidAt(ahead, posY + 25, true) != -1) {
            // An edge in front, with a floor one row down
            posX = ahead;
            posY += 24;
            setAction(4, -1);
        } else if (Game.keyRightHeld || Game.keyLeftHeld) {
            facing = Game.keyRightHeld ? 0 : 1;
            move(facing == 0 ? 4 : -4);
            if (action != 1)
                setAction(1, -1);
        } else {
            setAction(0, -1);
        }
    }

    private void fight() {
        if (parryDelay > 0)
            parryDelay--;
        if (action == 6 || action == 7) {
            if (!animationFinished())
                return;
            if (action == 6)
                strike();
            else
                parryDelay = 4;
            attacking = false;
            setAction(5, -1);
        }
        if (Game.keySwordHeld) {
            Game.keySwordHeld = false;
            swordDrawn = false;
            setAction(0, -1);
        } else if (Game.keyNumHeld) {
            Game.keyNumHeld = false;
            special = parryDelay > 0;
            attacking = true;
            setAction(6, -1);
        } else if (Game.keyUpHeld) {
            Game.keyUpHeld = false;
            setAction(7, -1);
        } else if (Game.keyRightHeld) {
            move(3);
        } else if (Game.keyLeftHeld) {
            move(-3);
        }
    }

    // Hits the first living guard within reach in front; the special attack takes two points.
    private void strike() {
        Switch[] guards = Game.gameLevel.switches;
        for (int i = 0; i < guards.length; i++) {
            Switch g = guards[i];
            int reach = facing == 0 ? g.posX - posX : posX - g.posX;
            if (g.health > 0 && reach >= 0 && reach < 24 && g.posY > posY - 12
                    && g.posY < posY + 12) {
                g.hurt();
                if (special) {
                    g.hurtDelay = 0;
                    g.hurt();
                }
                return;
            }
        }
    }

    // Moves dx unless a wall is in the way.
    private void move(int dx) {
        if (Game.gameLevel.solidAt(posX + dx + (dx > 0 ? 5 : -5), posY - 8, false) == -1)
            posX += dx;
    }

    void hurt() {
        if (!godMode)
            super.hurt();
    }

    final void teleportToExit() {
        posX = Game.gameLevel.exitX;
        posY = Game.gameLevel.exitY;
    }

    // The health on the bottom line.
    final void drawHud() {
        Graphics g = Game.graphics;
        g.setClip(0, 0, 128, 160);
        for (int i = 0; i < maxHealth; i++) {
            g.setColor(i < health ? 0xFF0000 : 0x400000);
            g.fillRect(2 + i * 4, 154, 3, 5);
        }
    }

    // Starts the level: the prince at its start and its timer from now.
    final void reset() {
        restart();
        Level.startMillis = System.currentTimeMillis();
    }

    // The prince back at the level's start with full health, and the level's objects as loaded.
    final void restart() {
        Level level = Game.gameLevel;
        posX = level.startX;
        posY = level.startY;
        facing = 0;
        health = maxHealth;
        swordDrawn = false;
        attacking = false;
        attached = null;
        affectedByGravity = true;
        setAction(0, -1);
        level.reset();
    }
}
