import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A SpriteAnimation played once at a given position; finished once its state has run out.
 */
final class SpriteAnimation2 {
    private final SpriteAnimation animation = new SpriteAnimation();

    SpriteAnimation2(String path, Image image) {
        animation.load(getClass().getResourceAsStream(path));
        animation.sheet = image;
    }

    final void draw(Graphics g, int x, int y) {
        animation.offsetX = (short) x;
        animation.offsetY = (short) y;
        animation.draw(g);
    }

    final void advance() {
        animation.advance();
    }

    final boolean isFinished() {
        return animation.dirty;
    }
}
