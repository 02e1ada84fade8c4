import javax.microedition.lcdui.Graphics;

/**
 * Plays an ImageEntry once, centred on (x, y). The image is a row of frames: data[0] is the frame
 * count and data[1] the ticks each frame shows. The slot is freed after the last frame.
 */
final class Effect {
    boolean free = true;
    ImageEntry image = null;
    short x = 0;
    short y = 0;
    private int ticks = 0;

    final void start() {
        free = false;
        ticks = 0;
    }

    private int frameCount() {
        return Math.max(1, image.data[0]);
    }

    private int frameTicks() {
        return Math.max(1, image.data[1]);
    }

    final void update() {
        ticks++;
        if (ticks >= frameCount() * frameTicks()) {
            free = true;
        }
    }

    final void draw(Graphics g) {
        int width = image.image.getWidth() / frameCount();
        int height = image.image.getHeight();
        int frame = Math.min(ticks / frameTicks(), frameCount() - 1);
        g.setClip(x - width / 2, y - height / 2, width, height);
        g.drawImage(image.image, x - width / 2 - frame * width, y - height / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }
}
