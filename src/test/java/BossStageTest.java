/*
 * Drives the headless phone through boss fights: clearing a stage, saving and continuing, the boss
 * stage's four bosses, the shop, the ending's replay and ranking entry, and a shielded boss's
 * contact damage and bomb. fightToStageClear and fightBossStage poll the live GameCanvas until a
 * boss has spawned and fallen, while powerUp and clearTheField change the player's and the field's
 * state directly. Each test starts where the one before it stopped: b runs from the menu that a
 * left, and d from the replay that c began. The name-order sort keeps that sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The methods share one booted phone and run in name order. The ship is made invincible and its
 * fire level raised by pick-ups, so that the fights stay short.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossStageTest {
    @BeforeClass
    public static void start() throws Exception {
        // Key -6 answers the sound prompt, which leaves music on, and boot returns on the main
        // menu.
        Phone.boot(-6, false);
    }

    /**
     * Two type-1 pick-ups take the fire level in stats[2] from a new game's 0 to its cap of 2,
     * which test a later finds restored from the save. The huge invincibleTicks keeps hits from
     * costing health or lives.
     */
    private static void powerUp() {
        PlayerState player = Phone.game.player;
        player.pickup((byte) 1);
        player.pickup((byte) 1);
        player.invincibleTicks = 1000000;
    }

    /** Plays the current stage to its boss and waits for the stage clear screen. */
    private static void fightToStageClear() throws Exception {
        powerUp();
        // State 35 on screen 3 is the boss fight.
        Phone.waitForState(3, 35);
        // The game thread sets state 35 just before spawnBoss hands the boss its enemy slot.
        Phone.waitUntil("the boss slot", new Phone.Condition() {
            public boolean holds() {
                return Phone.game.levelController.bossEnemy != null;
            }
        });
        // The controller is kept in a local because the canvas may null its field once the boss
        // falls, and the score check below still reads the boss's score through it.
        LevelController boss = Phone.game.levelController;
        assertTrue("the boss slot follows the boss", boss.bossEnemy.alive);
        // Other enemies can add points during the fight, so the check below only asks for at least
        // the boss's score on top of this value.
        final int score = Phone.game.score;
        Phone.waitUntil("the boss to be beaten", new Phone.Condition() {
            public boolean holds() {
                // Either a nulled controller or a set finished flag counts as the boss beaten.
                return Phone.game.levelController == null || Phone.game.levelController.finished;
            }
        });
        assertTrue("its score is added", Phone.game.score >= score + boss.boss.score);
        // State 34 is the stage clear screen, where -6 saves and -7 goes on.
        Phone.waitForState(3, 34);
    }

    /** Plays the four bosses of the boss stage; returns the boss map numbers and types met. */
    private static List<Integer> fightBossStage() throws Exception {
        Phone.waitUntil("the boss stage", new Phone.Condition() {
            public boolean holds() throws Exception {
                // The stage counts as ready once screen 3 shows and both the player and the stage
                // data exist, so powerUp has a player to change.
                return Phone.get("screenState") == 3 && Phone.game.player != null && Phone.game.levelData != null;
            }
        });
        powerUp();
        List<Integer> met = new ArrayList<Integer>();
        // A 150 s deadline also ends the loop; a timed-out run returns only the bosses seen so
        // far, so the caller's list comparison fails.
        long end = System.currentTimeMillis() + 150000;
        while (GameCanvas.getLevelSet(Phone.game) < 4 && System.currentTimeMillis() < end) {
            LevelController boss = Phone.game.levelController;
            // Each boss is recorded once, as set × 10 + type. Set 2 with type 2 gives 22, so the
            // expected [0, 11, 22, 31] means types 0, 1, 2 and 1 in sets 0 to 3.
            if (boss != null && Phone.game.canvasReady && !met.contains(GameCanvas.getLevelSet(Phone.game) * 10 + boss.type)) {
                met.add(GameCanvas.getLevelSet(Phone.game) * 10 + boss.type);
            }
            if (boss != null && boss.finished) {
                // Whatever its type, every boss that finishes here must have its shield destroyed.
                assertTrue("a shield falls before the core", boss.boss.shield.destroyed);
            }
            Thread.sleep(20);
        }
        return met;
    }

    @Test
    public void a_bossFightClearsStageOneAndSavingKeepsLivesAndFireForContinue() throws Exception {
        Phone.menuTo(1);
        Phone.press(-6);
        // With no save yet, item 1 leads to character select; -7 goes back to the menu so that a
        // new game can start.
        assertEquals("no save: the character select", 24, Phone.get("state"));
        Phone.press(-7);
        Phone.newGameToStage();
        fightToStageClear();
        // Lives are set to 5 before saving, so that loading the save can be told apart from a
        // fresh start.
        Phone.game.player.lives = 5;
        Phone.press(-6);
        assertEquals("saved", 41, Phone.get("state"));
        // The save is one record in the store named feiji, opened without being created.
        RecordStore store = RecordStore.openRecordStore("feiji", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // -7 on the stage clear screen goes on to stage index 1.
        Phone.press(-7);
        Phone.waitForState(3, 33);
        assertEquals("right soft key: the next stage", 1, Phone.get("stageIndex"));

        Phone.returnToMenu();
        Phone.menuTo(1);
        // Now that a save exists, item 1 loads it: the stage after the cleared one, with five
        // lives and fire level 2.
        Phone.press(-6);
        Phone.waitForState(3, 33);
        assertEquals("the stage after the cleared one", 1, Phone.get("stageIndex"));
        assertEquals(5, Phone.game.player.lives);
        assertEquals(2, Phone.game.player.stats[2]);
    }

    @Test
    public void b_theMenusBossEntryPlaysTheFourBossesThenOffersARetry() throws Exception {
        Phone.returnToMenu();
        Phone.menuTo(1);
        // The tap at (120, 270) opens character select. The two -6 presses then pick the character
        // and pass the controls hint, which starts the boss stage.
        Phone.tap(120, 270);
        assertEquals(24, Phone.get("state"));
        Phone.press(-6);
        Phone.press(-6);
        assertEquals(Arrays.asList(0, 11, 22, 31), fightBossStage());
        // After the fourth boss a retry is offered (state 36); -7 declines it and returns to the
        // main menu.
        Phone.waitForState(3, 36);
        Phone.press(-7);
        Phone.waitForState(2, 23);
    }

    /**
     * Buys the selected shop row with -6 and checks the message it shows at once.
     */
    private static void buy(String message) throws Exception {
        Phone.press(-6);
        assertEquals(message, Phone.value(Phone.game, "message"));
        // Waiting for timer to run out keeps the next purchase from reading the previous message.
        Phone.waitUntil("the message to end", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get("timer") <= 0;
            }
        });
    }

    @Test
    public void c_shopPaysWithScoreUpToEachCapThenStageFourLeadsToTheEnding() throws Exception {
        Phone.newGameToStage();
        fightToStageClear();
        Phone.tap(50, 180);
        Phone.waitForState(3, 37);
        PlayerState player = Phone.game.player;
        // With only 5000 points, the health row reports too few points and the limit stays at 4.
        Phone.game.score = 5000;
        buy("无法兑换，积分不足。");
        assertEquals(4, player.getHealthLimit());
        // From 200000 points, three health purchases lift the limit from 4 to 7 and a fourth is
        // refused at the maximum. The score ends at 170000, so 30000 was spent in all and the
        // refusals cost nothing.
        Phone.game.score = 200000;
        buy("兑换成功！");
        buy("兑换成功！");
        buy("兑换成功！");
        assertEquals(7, player.getHealthLimit());
        buy("无法兑换，已到最大值");
        assertEquals(170000, Phone.game.score);
        // -2 steps down one shop row: first to the bomb limit, then to lives, then to a row
        // already at its maximum.
        Phone.press(-2);
        int bombs = player.getBombLimit();
        buy("兑换成功！");
        assertEquals(bombs + 1, player.getBombLimit());
        Phone.press(-2);
        int lives = player.lives;
        buy("兑换成功！");
        assertEquals(lives + 1, player.lives);
        Phone.press(-2);
        buy("无法兑换，已到最大值");
        Phone.tap(50, 190);
        assertEquals("the shop has no fifth row", 3, Phone.get("menuIndex"));

        // As if stages 2 to 4 had been cleared: the shop's right soft key goes on to the boss stage.
        Phone.set("stageIndex", (byte) 3);
        // Kept so the boss stage and ending can be shown to add to the score.
        int score = Phone.game.score;
        // -7 on the shop goes on to the boss stage because stageIndex says stage 4 was reached.
        // The byte cast above is needed because reflection sets the field only from its own boxed
        // type.
        Phone.press(-7);
        assertEquals(Arrays.asList(0, 11, 22, 31), fightBossStage());
        // After the last boss set, state 32 is the ending.
        Phone.waitForState(3, 32);
        assertTrue(Phone.game.score > score);
        score = Phone.game.score;
        // scrollText falls as the ending text scrolls, so a smaller value 300 ms later shows
        // movement.
        short scroll = (Short) Phone.value(Phone.game, "scrollText");
        Thread.sleep(300);
        assertTrue("the ending text scrolls", (Short) Phone.value(Phone.game, "scrollText") < scroll);
        // -6 on the ending replays from stage 1 without resetting the score and leaves no menu
        // open.
        Phone.press(-6);
        Phone.waitForState(3, 33);
        assertEquals("replay from stage 1", 0, Phone.get("stageIndex"));
        assertEquals("keeping the score", score, Phone.game.score);
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void d_theEndingsRightSoftKeyEntersARankingScore() throws Exception {
        // Continues in the stage 1 replay that test c started.
        fightToStageClear();
        Phone.set("stageIndex", (byte) 3);
        Phone.press(-7);
        fightBossStage();
        Phone.waitForState(3, 32);
        int score = Phone.game.score;
        // -7 on the ending opens ranking name entry (state 27). This score tops the table, so the
        // cursor sits on row 0.
        Phone.press(-7);
        Phone.waitForState(2, 27);
        assertEquals(0, Phone.get("rankCursor"));
        // -2 turns the first letter from A to B and -5 confirms, which gives BAA.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals("BAA", RankingStore.getInstance().table.names[0]);
        assertEquals(score, RankingStore.getInstance().table.scores[0]);
        Phone.press(-7);
        assertEquals(23, Phone.get("state"));
    }

    /** With the stage held: no shots fly and only the boss's own enemy slot stays alive. */
    private static void clearTheField() throws Exception {
        // Every bullet in both pools is deactivated.
        for (String shots : new String[] {"playerShots", "enemyShots"}) {
            for (Bullet bullet : (Bullet[]) Phone.value(Phone.game, shots)) {
                bullet.active = false;
            }
        }
        Enemy[] enemies = (Enemy[]) Phone.value(Phone.game, "enemies");
        // Every enemy slot but the last is killed, because the last slot is the one the boss
        // holds.
        for (int i = 0; i < enemies.length - 1; i++) {
            enemies[i].alive = false;
        }
    }

    @Test
    public void e_aShieldedBossHurtsOnContactAndTheBombBreaksItsShieldBeforeTheCore() throws Exception {
        // Stage 1 is cleared so that -7 leads into stage 2, whose boss has a shield.
        Phone.newGameToStage();
        fightToStageClear();
        Phone.press(-7);
        Phone.waitForState(3, 33);
        final PlayerState player = Phone.game.player;
        // The ship is made invincible, and its fireTimer set to the same count, before the boss
        // appears.
        player.invincibleTicks = 1000000;
        Phone.set(player, "fireTimer", 1000000);
        Phone.waitForState(3, 35);
        // -6 opens the pause menu, so the field is cleared while the stage holds; the second -6
        // lets play go on.
        Phone.press(-6);
        clearTheField();
        Phone.press(-6);
        final LevelController boss = Phone.game.levelController;
        assertEquals("stage 2's boss has a shield", 1, boss.type);
        Phone.waitUntil("the shielded fight", new Phone.Condition() {
            public boolean holds() {
                // Phase 123 is the shielded part of the fight.
                return boss.phase == 123;
            }
        });

        // The ship's right edge reaches 10 pixels into the shield, clear of the core.
        Phone.press(-6);
        clearTheField();
        Phone.set(boss, "fireTimer", 1000000);
        // The ship is placed 74 px left of and 14 px above the boss body's position. Dropping
        // invincibleTicks to 0 lets the touch land.
        player.x.set((short) (boss.body.position.x.toInt() - 74));
        player.y.set((short) (boss.body.position.y.toInt() - 14));
        player.invincibleTicks = 0;
        int health = player.health;
        int lives = player.lives;
        Phone.press(-6);
        // A touch starts invincibility again, so invincibleTicks above zero marks that the hit
        // happened.
        Phone.waitUntil("the shield's touch", new Phone.Condition() {
            public boolean holds() {
                return player.invincibleTicks > 0;
            }
        });
        // The touch costs exactly contactDamage pips and no life.
        assertEquals(health - boss.boss.contactDamage, player.health);
        assertEquals(lives, player.lives);

        player.invincibleTicks = 1000000;
        // The ship is moved down to y 250, away from the boss, before key 48 fires the bomb.
        player.y.set((short) 250);
        Phone.press(48);
        Phone.waitUntil("the bomb to break the shield", new Phone.Condition() {
            public boolean holds() {
                return boss.boss.shield.destroyed;
            }
        });
        // Breaking the shield sets the phase back to 1.
        assertEquals("the fight goes on without the shield", 1, boss.phase);
        Phone.waitUntil("the bomb to end", new Phone.Condition() {
            public boolean holds() {
                return player.weapon.effect.finished;
            }
        });
        // The core's private health must be below boss.boss.health, its full value, yet above
        // zero: the bomb hurt the core but did not kill it.
        short core = (Short) Phone.value(boss, "health");
        assertTrue("the rest of the bomb hit the core", core < boss.boss.health && core > 0);
    }
}
