import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy slot. The position is the centre of its sprite.
 */
final class Enemy {
    /**
     * The shared fire clock: every enemy whose interval divides it fires on the same tick.
     */
    static int globalTicks = 0;
    private static final Vec2 shotSpeed = new Vec2();
    boolean alive = false;
    Level type = null;
    Body body = new Body();
    boolean dropsItem = false;
    private short health = 0;

    /**
     * param turns the downward path by that many degrees.
     */
    final void spawn(Level type, short param) {
        this.type = type;
        alive = true;
        health = type.stats[1];
        body.velocity.set((short) 0, type.stats[3]);
        body.velocity.rotate(param);
    }

    private Image image() {
        return GameCanvas.instance.levelData.spriteEntries[type.stats[0]].image;
    }

    /**
     * Moves, fires on the shared clock once on screen, and leaves at the sides or the bottom.
     */
    final void update() {
        body.position.add(body.velocity);
        int x = body.position.x.toInt();
        int y = body.position.y.toInt();
        Image image = image();
        byte interval = type.stats[4];
        if (interval > 0 && y >= 0 && globalTicks % interval == 0) {
            GameCanvas game = GameCanvas.instance;
            Vec2 speed = shotSpeed;
            if (type.stats[8] == 1) {
                speed.aim(x, y, game.player.getCenterX(), game.player.getCenterY(), type.stats[6]);
            } else {
                speed.set((short) 0, type.stats[6]);
            }
            game.spawnEnemyShot(game.levelData.spriteEntries[type.stats[5]], (short) x,
                    (short) (y + image.getHeight() / 2), type.stats[7], speed.x, speed.y);
        }
        if (y - image.getHeight() / 2 > 320 || x + image.getWidth() / 2 < 0
                || x - image.getWidth() / 2 > 240) {
            alive = false;
        }
    }

    final void draw(Graphics g) {
        g.drawImage(image(), body.position.x.toInt(), body.position.y.toInt(),
                Graphics.HCENTER | Graphics.VCENTER);
    }

    final void getBounds(int[] box) {
        Image image = image();
        box[0] = body.position.x.toInt() - image.getWidth() / 2;
        box[1] = body.position.y.toInt() - image.getHeight() / 2;
        box[2] = image.getWidth();
        box[3] = image.getHeight();
    }

    final void damage(short amount) {
        health -= amount;
        if (health <= 0 && alive) {
            alive = false;
            GameCanvas.instance.enemyDestroyed(this);
        }
    }
}
