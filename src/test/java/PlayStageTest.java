/*
 * Plays stage 1 on one booted phone. It covers scrolling, waves, movement, shots and the bomb; the
 * pause menu by keys and taps; pausing while the display is hidden; and losing pips and lives into
 * name entry and a retry. With the stage held under the pause menu, it also drives an enemy,
 * pick-ups and a tracking shot directly. A last check loads a stage file through a stream that
 * yields one byte per read. The tests share the canvas and run in name order, each leaving the
 * stage where the next one expects it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The methods share one booted phone and run in name order through stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayStageTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot(-6, false);
        Phone.newGameToStage();
    }

    /**
     * Returns true as soon as any bullet in the named pool of the canvas is active.
     */
    private static boolean anyActive(String pool) throws Exception {
        for (Bullet bullet : (Bullet[]) Phone.value(Phone.game, pool)) {
            if (bullet.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the missiles that are not free; a destroyed enemy's drop takes one of these slots.
     */
    private static int pickupsFalling() throws Exception {
        int falling = 0;
        for (Missile missile : (Missile[]) Phone.value(Phone.game, "missiles")) {
            falling += missile.free ? 0 : 1;
        }
        return falling;
    }

    @Test
    public void a_stageScrollsSpawnsShootingWavesAndThePlayerMovesAndShoots() throws Exception {
        final PlayerState player = Phone.game.player;
        // playTicks past 110 is taken as the point where the second wave has come.
        Phone.waitUntil("the second wave", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get("playTicks") > 110;
            }
        });
        assertTrue("the background scrolls", Phone.get("scrollY") > 0);
        assertTrue("the player's shots", anyActive("playerShots"));
        Phone.waitUntil("enemy fire", new Phone.Condition() {
            public boolean holds() throws Exception {
                return anyActive("enemyShots");
            }
        });
        assertTrue("destroyed enemies give points", Phone.game.score > 0);
        int x = player.x.toInt();
        // Holding the right key for 300 ms must move the ship right.
        Phone.game.keyPressed(-4);
        Thread.sleep(300);
        Phone.game.keyReleased(-4);
        assertTrue(player.x.toInt() > x);
        int bombs = player.bombs;
        // Key 48 is MIDP's 0 key; the bomb counts as fired once exactly one bomb has been spent.
        Phone.press(48);
        Phone.waitUntil("the bomb", new Phone.Condition() {
            public boolean holds() {
                return player.bombs == bombs - 1;
            }
        });
        assertTrue(player.getAttackBounds(new int[4]));
    }

    @Test
    public void b_pauseMenuRowsByKeysAndTaps() throws Exception {
        // A tap at (140, 300) on the HUD opens the pause menu, and playTicks stops while it is
        // open.
        Phone.tap(140, 300);
        assertTrue("the HUD tap opens it", GameCanvas.menuOpen);
        int ticks = Phone.get("playTicks");
        Thread.sleep(300);
        assertEquals("the stage holds", ticks, Phone.get("playTicks"));
        // -1 lands on row 3, where -6 toggles musicOn.
        Phone.press(-1);
        assertEquals(3, Phone.get("pauseMenuIndex"));
        boolean music = GameCanvas.musicOn;
        Phone.press(-6);
        assertNotEquals(music, GameCanvas.musicOn);
        // The first tap picks a row and the second acts on it. The row at y 170 opens help (state
        // 39), which -7 leaves, and the row at y 110 continues the stage.
        Phone.tap(120, 170);
        Phone.tap(120, 170);
        assertEquals("help", 39, Phone.get("state"));
        Phone.press(-7);
        assertEquals(33, Phone.get("state"));
        Phone.tap(120, 110);
        Phone.tap(120, 110);
        assertFalse("continue", GameCanvas.menuOpen);
    }

    @Test
    public void c_hidingPausesAndTheRightSoftKeyResumes() throws Exception {
        boolean music = GameCanvas.musicOn;
        // Showing a Form hides the canvas, and playTicks must not advance while it is hidden.
        FlyMeMidlet.display.setCurrent(new Form("call"));
        Thread.sleep(300);
        final int ticks = Phone.get("playTicks");
        Thread.sleep(300);
        assertEquals("nothing runs while hidden", ticks, Phone.get("playTicks"));
        // Back on screen, the canvas stays paused under an overlay until -7 resumes it, with music
        // as before.
        FlyMeMidlet.display.setCurrent(Phone.game);
        Thread.sleep(300);
        assertTrue(Phone.flag("paused"));
        assertEquals("nor under the pause overlay", ticks, Phone.get("playTicks"));
        Phone.game.keyPressed(-7);
        Phone.waitUntil("the resume", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !Phone.flag("paused");
            }
        });
        assertEquals(33, Phone.get("state"));
        assertEquals("music as it was", music, GameCanvas.musicOn);
    }

    @Test
    public void d_hitsCostPipsThenLivesAndTheLastLifeEndsInNameEntry() throws Exception {
        // -6 holds the stage under the pause menu, so the hits below are applied only by this
        // test.
        Phone.press(-6);
        PlayerState player = Phone.game.player;
        int lives = player.lives;
        player.health = player.getHealthSlots();
        player.invincibleTicks = 0;
        // From full health, a one-pip hit leaves health one below the slot count.
        player.hit(1);
        assertEquals(player.getHealthSlots() - 1, player.health);
        player.invincibleTicks = 0;
        // A hit for all remaining health costs a life and refills health to the slot count.
        player.hit(player.health);
        assertEquals(lives - 1, player.lives);
        assertEquals(player.getHealthSlots(), player.health);
        // collide is repeated, with invincibility cleared each time, until lives fall below zero.
        while (player.lives >= 0) {
            player.invincibleTicks = 0;
            player.collide();
        }
        // Closing the pause menu lets the game reach name entry (state 38).
        Phone.press(-7);
        Phone.waitForState(3, 38);
        // -1 turns the first letter from A back to Z, -4 moves to the second letter, -2 turns it
        // to B and -5 confirms, which gives ZBA.
        Phone.press(-1);
        Phone.press(-4);
        Phone.press(-2);
        Phone.press(-5);
        RankTable table = RankingStore.getInstance().table;
        assertEquals("ZBA", table.names[0]);
        assertEquals(Phone.game.score, table.scores[0]);
        RecordStore store = RecordStore.openRecordStore("rank", false);
        // The ranking's first record begins with the top name in writeUTF form.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("ZBA", saved.readUTF());
        Phone.press(-7);
        assertEquals("the retry prompt", 36, Phone.get("state"));
        // -6 on the retry prompt restarts stage 1 with a score of 0.
        Phone.press(-6);
        Phone.waitForState(3, 33);
        assertEquals("retry resets the score", 0, Phone.game.score);
        assertEquals(0, Phone.get("stageIndex"));
    }

    @Test
    public void d2_aDestroyedLoneEnemyScoresAndDropsAPickupThatStopsAtItsCap() throws Exception {
        // -6 opens the pause menu, holding the stage while a lone enemy is built and hit here.
        Phone.press(-6);
        assertTrue(GameCanvas.menuOpen);
        GameData stage = Phone.game.levelData;
        Enemy enemy = new Enemy();
        enemy.spawn(stage.levels[0], (short) 0);
        enemy.body.position.set((short) 100, (short) 100);
        enemy.dropsItem = true;
        int score = Phone.game.score;
        int drops = pickupsFalling();
        enemy.damage((short) 1);
        assertTrue("type 0 takes two hits", enemy.alive);
        enemy.damage((short) 1);
        assertFalse(enemy.alive);
        // The kill adds level 0's stats[23] to the score and starts one pick-up, because dropsItem
        // was set.
        assertEquals(score + stage.levels[0].stats[23], Phone.game.score);
        assertEquals(drops + 1, pickupsFalling());

        PlayerState player = Phone.game.player;
        // A type 0 pick-up leaves bombs at getBombLimit. A type 1 pick-up leaves the fire level
        // stats[2] at 2, and raises -1 to 0.
        player.bombs = player.getBombLimit();
        player.pickup((byte) 0);
        assertEquals(player.getBombLimit(), player.bombs);
        player.stats[2] = 2;
        player.pickup((byte) 1);
        assertEquals(2, player.stats[2]);
        player.stats[2] = -1;
        player.pickup((byte) 1);
        assertEquals("a continue restores level 0", 0, player.stats[2]);
    }

    @Test
    public void d3_aTrackingShotTurnsToItsTargetAndFliesOnWhenItIsGone() throws Exception {
        GameData stage = Phone.game.levelData;
        Enemy target = new Enemy();
        target.spawn(stage.levels[0], (short) 0);
        // The target sits 100 px right of and 100 px above the shot, which flies straight up.
        target.body.position.set((short) 200, (short) 100);
        Bullet shot = new Bullet();
        shot.type = stage.spriteEntries[4];
        shot.active = true;
        shot.upward = true;
        shot.position.set((short) 100, (short) 200);
        shot.velocity.set((short) 0, (short) -6);
        shot.tracking = true;
        shot.target = target;
        // One update steers a tracking shot toward its live target, making velocity.x positive.
        shot.update();
        assertTrue("it turns right", shot.velocity.x.value > 0);
        target.alive = false;
        // Once the target is dead, an update keeps the shot's velocity, and a hundred updates
        // carry it off the screen, where it is freed.
        int speedX = shot.velocity.x.value;
        shot.update();
        assertEquals(speedX, shot.velocity.x.value);
        for (int i = 0; i < 100; i++) {
            shot.update();
        }
        assertFalse("freed off the screen", shot.active);
        // -7 closes the pause menu that test d2 opened.
        Phone.press(-7);
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void d4_aStageFileLoadsTheSameFromAStreamThatGivesOneByteAtATime() throws Exception {
        GameData whole = new GameData();
        whole.load(getClass().getResourceAsStream("/c1.b"));
        GameData trickled = new GameData();
        // The filter hands back at most one byte per read, so load must keep reading until each
        // buffer is full. The spawn data and the last sprite entry must then match a plain load.
        trickled.load(new FilterInputStream(getClass().getResourceAsStream("/c1.b")) {
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1));
            }
        });
        assertArrayEquals(whole.spawnData, trickled.spawnData);
        int last = whole.spriteEntries.length - 1;
        assertArrayEquals(whole.spriteEntries[last].data, trickled.spriteEntries[last].data);
    }

    @Test
    public void e_returnToMenuAsksFirst() throws Exception {
        // -6 opens the pause menu, -2 moves to row 1, -6 shows the prompt (state 40), and -6 again
        // returns to the main menu.
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-6);
        assertEquals(40, Phone.get("state"));
        Phone.press(-6);
        Phone.waitForState(2, 23);
    }
}
