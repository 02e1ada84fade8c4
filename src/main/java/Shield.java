import javax.microedition.lcdui.Graphics;

/**
 * The shield of a type 1 boss: it takes the boss's damage until its health is gone. A map with
 * no shield gives one that is destroyed from the start.
 */
final class Shield {
    SpriteAnimation sprite = null;
    boolean destroyed = true;
    short health = 0;

    final void draw(Graphics g) {
        sprite.draw(g);
    }

    final boolean intersects(int[] box, int[] scratch) {
        return sprite.intersects(box, scratch);
    }
}
