/**
 * The boss. It enters from the top, then sways from side to side and fires at the player. Phase
 * 0 is the entry; phase 123 is the fight while a shield stands, phase 1 the fight without one.
 */
final class LevelController {
    TileMap boss = null;
    byte type = 0;
    byte phase = 0;
    boolean finished = false;
    Body body = new Body();
    Enemy bossEnemy = null;
    private short health = 0;
    private int fireTimer = 0;
    private final Vec2 shotSpeed = new Vec2();

    final void init(TileMap map, byte phase) {
        boss = map;
        type = map.type;
        health = map.health;
        this.phase = phase;
        finished = false;
        body.position.set((short) 120, (short) -60);
        body.velocity.set((short) 0, map.speed);
        fireTimer = map.fireTicks;
    }

    final void update() {
        Vec2 position = body.position;
        if (phase == 0) {
            if (position.y.toInt() >= 80) {
                phase = boss.shield.destroyed ? (byte) 1 : (byte) 123;
                body.velocity.set(boss.speed, (short) 0);
            }
        } else {
            // Sways between x 60 and 180.
            if (position.x.toInt() < 60) {
                body.velocity.x.value = Math.abs(body.velocity.x.value);
            } else if (position.x.toInt() > 180) {
                body.velocity.x.value = -Math.abs(body.velocity.x.value);
            }
            if (--fireTimer <= 0) {
                fireTimer = boss.fireTicks;
                GameCanvas game = GameCanvas.instance;
                int x = position.x.toInt();
                int y = position.y.toInt() + 20;
                shotSpeed.aim(x, y, game.player.getCenterX(), game.player.getCenterY(), boss.bulletSpeed);
                game.spawnEnemyShot(game.levelData.spriteEntries[boss.bulletSprite], (short) x, (short) y,
                        boss.bulletDamage, shotSpeed.x, shotSpeed.y);
            }
        }
        position.add(body.velocity);
        boss.core.offsetX = (short) position.x.toInt();
        boss.core.offsetY = (short) position.y.toInt();
        boss.core.advance();
        if (boss.shield.sprite != null) {
            boss.shield.sprite.offsetX = boss.core.offsetX;
            boss.shield.sprite.offsetY = boss.core.offsetY;
            boss.shield.sprite.advance();
        }
        bossEnemy.body.position.copy(position);
    }

    /**
     * A standing shield takes the damage first; the boss is beaten when its health is gone.
     */
    final void damage(short amount) {
        if (finished) {
            return;
        }
        if (!boss.shield.destroyed) {
            boss.shield.health -= amount;
            if (boss.shield.health <= 0) {
                boss.shield.destroyed = true;
                if (phase == 123) {
                    phase = 1;
                }
                addHitEffect(boss.hitEffect, (byte) 3);
            }
            return;
        }
        health -= amount;
        if (health <= 0) {
            finished = true;
            bossEnemy.alive = false;
            addHitEffect(boss.hitEffect, (byte) 4);
            GameCanvas.instance.addScore();
        }
    }

    /**
     * Spawns count effects at random points within 24 pixels of the boss's centre.
     */
    final void addHitEffect(byte effect, byte count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.instance.spawnEffect(effect, (short) (body.position.x.toInt() + GameCanvas.random.nextInt() % 24),
                    (short) (body.position.y.toInt() + GameCanvas.random.nextInt() % 24));
        }
    }
}
