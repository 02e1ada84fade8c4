import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a strip of equal cells, one per character of chars, in that order.
 */
final class TextRenderer {
    static Graphics graphics = null;
    Image image = null;
    private String chars;
    private int cellWidth;
    private int cellHeight;
    private int spacing;

    /**
     * spacing is added to the cell width between characters; -1 overlaps them by a pixel.
     */
    final void load(String chars, int cellWidth, int cellHeight, int spacing, Image image) {
        this.chars = chars;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.spacing = spacing;
        this.image = image;
    }

    final void drawString(String text, int x, int y) {
        drawChars(text.toCharArray(), x, y, false);
    }

    /**
     * With rightAligned, x is where the text ends. Characters missing from the strip are skipped
     * but keep their place.
     */
    final void drawChars(char[] text, int x, int y, boolean rightAligned) {
        if (rightAligned) {
            x -= text.length * (cellWidth + spacing);
        }
        for (int i = 0; i < text.length; i++) {
            int cell = chars.indexOf(text[i]);
            if (cell >= 0) {
                graphics.setClip(x, y, cellWidth, cellHeight);
                graphics.drawImage(image, x - cell * cellWidth, y, Graphics.TOP | Graphics.LEFT);
            }
            x += cellWidth + spacing;
        }
        graphics.setClip(0, 0, 240, 320);
    }
}
