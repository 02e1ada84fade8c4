import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's ship. x and y are its top-left corner; its stats come from the chosen character's
 * Inventory table (see Inventory for the layout).
 */
final class PlayerState {
    Unit x = new Unit();
    Unit y = new Unit();
    int lives = 0;
    int health = 0;
    int bombs = 0;
    /**
     * [0] character, [1] speed, [2] fire level 0-2, [3] 1 after a fire upgrade until the next
     * volley, [4] bomb type.
     */
    byte[] stats = new byte[5];
    boolean[] keys = new boolean[4];
    boolean bombKey = false;
    short attackPower = 0;
    int invincibleTicks = 0;
    Weapon weapon = new Weapon();
    private Inventory inventory;
    private int healthLimit = 0;
    private int fireTimer = 0;
    private Image image;
    private final Unit minX = new Unit();
    private final Unit minY = new Unit();
    private final Unit maxX = new Unit();
    private final Unit maxY = new Unit();
    private final Unit shotSpeedX = new Unit();
    private final Unit shotSpeedY = new Unit();

    final void setInventory(Inventory inventory) {
        this.inventory = inventory;
        weapon.params = inventory.counts;
    }

    /**
     * A new game takes lives, health limit, stats and bombs from the table; every stage puts the
     * ship at the bottom centre with full health.
     */
    final void reset(boolean newGame) {
        byte[] table = inventory.counts;
        if (newGame) {
            System.arraycopy(table, 0, stats, 0, stats.length);
            lives = table[6];
            healthLimit = table[5];
            bombs = getBombLimit();
        }
        attackPower = table[7];
        image = GameCanvas.instance.levelData.spriteEntries[getCharacter()].image;
        x.set((short) (120 - image.getWidth() / 2));
        y.set((short) (280 - image.getHeight()));
        health = getHealthSlots();
        invincibleTicks = 0;
        fireTimer = 0;
        bombKey = false;
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
        weapon.effect.start(0);
    }

    final int getCharacter() {
        return stats[0];
    }

    final int getHealthLimit() {
        return healthLimit;
    }

    final void setHealthLimit(int limit) {
        healthLimit = limit;
    }

    final int getHealthSlots() {
        return healthLimit - 1;
    }

    final int getBombLimit() {
        return inventory.counts[stats[4] + 37];
    }

    /**
     * Moves by the held keys inside the play area above the HUD, fires, casts the bomb on key 0.
     */
    final void update() {
        if (lives < 0) {
            return;
        }
        int speed = stats[1] << 8;
        if (keys[0]) {
            y.value -= speed;
        }
        if (keys[1]) {
            y.value += speed;
        }
        if (keys[2]) {
            x.value -= speed;
        }
        if (keys[3]) {
            x.value += speed;
        }
        maxX.set((short) (240 - image.getWidth()));
        maxY.set((short) (288 - image.getHeight()));
        GameCanvas.clampToRange(minX, x, maxX);
        GameCanvas.clampToRange(minY, y, maxY);
        if (invincibleTicks > 0) {
            invincibleTicks--;
        }
        weapon.effect.update();
        if (bombKey) {
            bombKey = false;
            if (bombs > 0 && weapon.effect.finished) {
                bombs--;
                weapon.effect.start(weapon.params[10]);
            }
        }
        if (stats[3] == 1) {
            stats[3] = 0;
            fireTimer = 0;
        }
        if (--fireTimer <= 0) {
            fireTimer = weapon.params[9];
            fire();
        }
    }

    /**
     * Level 0 fires one shot, level 1 two side by side, level 2 three in a fan and two tracking
     * shots at the first enemy ahead.
     */
    private void fire() {
        GameCanvas game = GameCanvas.instance;
        SpriteEntry shot = game.levelData.spriteEntries[weapon.params[12]];
        short damage = weapon.params[8];
        short centerX = getCenterX();
        short top = (short) y.toInt();
        shotSpeedY.set((short) -8);
        shotSpeedX.set((short) 0);
        switch (stats[2]) {
            case 0:
                game.spawnShot(shot, centerX, top, damage, shotSpeedX, shotSpeedY);
                break;
            case 1:
                game.spawnShot(shot, (short) (centerX - 5), top, damage, shotSpeedX, shotSpeedY);
                game.spawnShot(shot, (short) (centerX + 5), top, damage, shotSpeedX, shotSpeedY);
                break;
            default:
                game.spawnShot(shot, centerX, top, damage, shotSpeedX, shotSpeedY);
                shotSpeedX.set((short) -2);
                game.spawnShot(shot, (short) (centerX - 5), top, damage, shotSpeedX, shotSpeedY);
                shotSpeedX.set((short) 2);
                game.spawnShot(shot, (short) (centerX + 5), top, damage, shotSpeedX, shotSpeedY);
                SpriteEntry tracker = game.levelData.spriteEntries[weapon.params[13]];
                shotSpeedX.set((short) 0);
                shotSpeedY.set((short) -6);
                for (int side = -1; side <= 1; side += 2) {
                    Bullet bullet = game.spawnShot(tracker, (short) (centerX + side * 12), (short) (top + 10),
                            damage, shotSpeedX, shotSpeedY);
                    if (bullet != null) {
                        bullet.tracking = true;
                        bullet.target = game.findTarget();
                    }
                }
                break;
        }
    }

    final void draw(Graphics g) {
        // The ship blinks while invincible.
        if (invincibleTicks > 0 && (invincibleTicks & 2) == 0) {
            return;
        }
        g.drawImage(image, x.toInt(), y.toInt(), Graphics.TOP | Graphics.LEFT);
    }

    final void getBounds(int[] box) {
        box[0] = x.toInt();
        box[1] = y.toInt();
        box[2] = image.getWidth();
        box[3] = image.getHeight();
    }

    /**
     * While the bomb runs its attack area is the whole screen.
     */
    final boolean getAttackBounds(int[] box) {
        if (weapon.effect.finished) {
            return false;
        }
        box[0] = 0;
        box[1] = 0;
        box[2] = 240;
        box[3] = 320;
        return true;
    }

    final boolean isVulnerable() {
        return lives >= 0 && invincibleTicks <= 0;
    }

    /**
     * Contact hurts only when vulnerable and no bomb is running.
     */
    final boolean canCollide() {
        return isVulnerable() && weapon.effect.finished;
    }

    /**
     * Costs health pips; with none left a life is lost and health refills. The last life lost
     * starts the game-over timer.
     */
    final void hit(int damage) {
        if (!isVulnerable()) {
            return;
        }
        health -= damage;
        invincibleTicks = weapon.params[11];
        if (health <= 0) {
            lives--;
            if (lives >= 0) {
                health = getHealthSlots();
                GameCanvas.instance.onLifeLost();
            } else {
                health = 0;
                GameCanvas.instance.resetTimer();
            }
        }
    }

    /**
     * Touching an enemy or the boss costs all remaining health, so a life.
     */
    final void collide() {
        hit(health);
    }

    final void pickup(byte kind) {
        if (kind == 0) {
            if (bombs < getBombLimit()) {
                bombs++;
            }
        } else if (stats[2] < 2) {
            stats[2]++;
            stats[3] = 1;
        }
    }

    /**
     * A cleared stage refills the bombs.
     */
    final void onStageClear() {
        bombs = getBombLimit();
    }

    final short getCenterX() {
        return (short) (x.toInt() + image.getWidth() / 2);
    }

    final short getCenterY() {
        return (short) (y.toInt() + image.getHeight() / 2);
    }
}
