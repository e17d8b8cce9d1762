/*
 * Checks each kind of level object by putting the prince at the x listed below and painting
 * frames. The expected numbers follow the objects' update rules: the prince walks 4 a step and a
 * closed gate sets him back to 6 from it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 1's objects: potion x 40, loose floor x 112-128 at y 140, plate x 152, spikes x 184,
 * gate x 200, trap x 216, guard x 248 patrolling 232-272. Level 2: plate x 56, portal x 88 to the
 * one at x 120, potion x 40.
 */
public class ObjectsTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void theGuardPatrolsTurnsToThePrinceAndStrikes() {
        Harness.startLevel(0);
        Switch guard = Game.gameLevel.switches[0];
        Harness.frames(3);
        assertEquals(244, guard.posX);
        // At 262 he is within 48 of the guard, who turns right, closes to within 16 by 2 a step
        // and strikes; a blow at dx under 20 with no parry costs a point.
        Game.player.posX = 262;
        Harness.frames(17);
        assertEquals(0, guard.facing);
        assertSame(guard, Game.player.attached);
        assertEquals(2, Game.player.health);
    }

    @Test
    public void theSwordHitsTheGuardTheSpecialAttackTwiceAndAParryStopsHisBlow() {
        Harness.startLevel(0);
        Switch guard = Game.gameLevel.switches[0];
        Game.player.posX = 232;
        // KEY_NUM5 draws the sword and KEY_NUM2 attacks; the guard starts with kind + 2 health,
        // and one hit leaves 1.
        Harness.press(53, 50);
        Harness.frames(3);
        assertEquals(1, guard.health);

        Harness.startLevel(0);
        guard = Game.gameLevel.switches[0];
        Game.player.posX = 232;
        Harness.press(53, 49);
        // KEY_NUM1 parries; an attack within 4 updates of the parry's end is the special one,
        // taking both points.
        Harness.frames(4);
        Harness.press(50);
        Harness.frames(3);
        assertEquals(0, guard.health);

        Harness.startLevel(0);
        guard = Game.gameLevel.switches[0];
        Game.player.posX = 232;
        Harness.press(53);
        for (int i = 0; i < 30 && !(guard.attacking && guard.frame == 7); i++)
            Harness.frames(1);
        // The blow lands at the strike's end, finds the prince parrying in action 7, and misses.
        Harness.press(49);
        assertFalse(guard.attacking);
        assertEquals(3, Game.player.health);
    }

    @Test
    public void theTrapAndSpikesHurtThePrinceButNotOneJumpingOverTheSpikes() {
        Harness.startLevel(0);
        Player p = Game.player;
        p.posX = 170;
        // Up with nothing to climb jumps, so he passes the spikes at 184 unhurt.
        Harness.press(-1);
        Harness.frames(6);
        assertEquals(3, p.health);
        p.posX = 184;
        Harness.frames(1);
        assertEquals(2, p.health);
        Harness.frames(8);
        p.posX = 214;
        Harness.frames(2);
        assertEquals(1, p.health);
        p.posX = 140;
        Harness.frames(8);
        p.posX = 184;
        Harness.frames(1);
        assertSame(Game.gameLevel.blocks[0], Game.overlay);
    }

    @Test
    public void thePlateOpensTheGateThatHeldThePrinceAndAPortalTakesHimToItsTarget() {
        Harness.startLevel(0);
        Player p = Game.player;
        p.posX = 194;
        Harness.hold(-4, 3);
        // A step of 4 takes him to 198, within 6 of the closed gate at 200, which puts him back at
        // 194.
        assertEquals(194, p.posX);
        p.posX = 152;
        Harness.frames(4);
        p.posX = 194;
        Harness.hold(-4, 4);
        assertEquals(210, p.posX);

        Harness.startLevel(1);
        p = Game.player;
        p.posX = 80;
        Harness.hold(-4, 1);
        // 80 + 4 = 84 is within 6 of the closed portal at 88, so he is put back at 82.
        assertEquals(82, p.posX);
        p.posX = 56;
        Harness.frames(4);
        p.posX = 80;
        Harness.hold(-4, 1);
        // Open, it sends him to its target at 120, 16 ahead as he faces right: 136.
        assertEquals(136, p.posX);
    }

    @Test
    public void potionsGiveBackHealthOrAddOne() {
        Harness.startLevel(0);
        Player p = Game.player;
        p.health = 2;
        p.posX = 40;
        Harness.press(-2);
        assertEquals(3, p.health);
        assertEquals(2, Game.gameLevel.items[0].frame);
        Harness.startLevel(1);
        p = Game.player;
        p.posX = 40;
        Harness.press(-2);
        // Level 2's potion raises maxHealth from 3 to 4, and the health, then below it, follows.
        assertEquals(4, p.maxHealth);
        assertEquals(4, p.health);
    }

    @Test
    public void theLooseFloorDropsThePrinceAfterAMoment() {
        Harness.startLevel(0);
        Player p = Game.player;
        p.posX = 120;
        p.posY = 139;
        // At y 139 he stands on the floor's area, so weight grows each update; the floor holds
        // until it passes 5.
        Harness.frames(5);
        assertEquals(139, p.posY);
        Harness.frames(6);
        assertEquals(163, p.posY);
    }

    @Test
    public void restartBringsEveryObjectBack() {
        Harness.startLevel(0);
        Level level = Game.gameLevel;
        Player p = Game.player;
        p.posX = 152;
        Harness.frames(4);
        p.posX = 120;
        p.posY = 139;
        Harness.frames(8);
        p.health = 2;
        p.posX = 40;
        Harness.press(-2);
        Harness.press(35, -2, -2, -2, -2, -2, -5);
        assertEquals(0, level.portals[0].frame);
        assertEquals(0, level.doors[0].frame);
        assertEquals(0, level.items[0].frame);
        assertEquals(140, level.pickups[0].posY);
        assertEquals(248, level.switches[0].posX);
        assertEquals(1, level.blocks[0].frame);
    }
}
