import javax.microedition.lcdui.Image;

/**
 * A falling pick-up (kind 0 bomb, 1 fire level). GameCanvas moves, bounces and frees it.
 */
final class Missile {
    Vec2 position = new Vec2();
    Vec2 velocity = new Vec2();
    boolean free = true;
    int bounceTime = 0;
    int delay = 0;
    byte kind = 0;
    Image[] frames = new Image[2];
    short[] bounds = new short[4];

    final void start() {
        free = false;
    }
}
