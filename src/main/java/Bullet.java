import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot. The position is the centre of its bottom edge when upward (the player's) and of its
 * top edge otherwise.
 */
final class Bullet {
    private static final int[] box = new int[4];
    boolean active = false;
    Enemy target = null;
    short damage = 0;
    Vec2 position = new Vec2();
    Vec2 velocity = new Vec2();
    SpriteEntry type = null;
    boolean tracking = false;
    boolean upward = false;
    short index = 0;

    /**
     * A tracking shot turns towards its living target at its own speed; once the target is gone it
     * flies on straight. A shot is freed when it has left the screen.
     */
    final void update() {
        if (tracking && target != null) {
            if (target.alive) {
                int speed = (int) Math.sqrt((double) velocity.x.value * velocity.x.value
                        + (double) velocity.y.value * velocity.y.value) >> 8;
                velocity.aim(position.x.toInt(), position.y.toInt(), target.body.position.x.toInt(),
                        target.body.position.y.toInt(), speed);
            } else {
                target = null;
            }
        }
        position.add(velocity);
        getBounds(box);
        if (box[1] > 320 || box[1] + box[3] < 0 || box[0] > 240 || box[0] + box[2] < 0) {
            active = false;
        }
    }

    final void draw(Graphics g, int anchor) {
        if (type.sprite == null) {
            g.drawImage(type.image, position.x.toInt(), position.y.toInt(), anchor);
            return;
        }
        getBounds(box);
        type.sprite.offsetX = (short) box[0];
        type.sprite.offsetY = (short) box[1];
        type.sprite.draw(g);
    }

    final void getBounds(int[] bounds) {
        Image image = type.image;
        bounds[0] = position.x.toInt() - image.getWidth() / 2;
        bounds[1] = upward ? position.y.toInt() - image.getHeight() : position.y.toInt();
        bounds[2] = image.getWidth();
        bounds[3] = image.getHeight();
    }

    final void destroy() {
        active = false;
    }
}
