/*
 * Reads one sprite record: a UTF image name loaded through GameCanvas.instance, a UTF resource
 * path, then 12 raw bytes. When the path is longer than one character, a SpriteAnimation is loaded
 * from that resource and given the image as its sheet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteEntry {
    String name;
    Image image;
    String path;
    SpriteAnimation sprite = null;
    byte[] data = new byte[12];

    final void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        name = in.readUTF();
        image = GameCanvas.instance.loadImage(name);
        path = in.readUTF();
        // A path of one character or less means the entry has no animation
        if (path.length() > 1) {
            sprite = new SpriteAnimation();
            InputStream animation = getClass().getResourceAsStream(path);
            try {
                sprite.load(animation);
            } finally {
                // Closes the resource stream even if load throws, before the remaining bytes of
                // the record are read.
                animation.close();
            }
            sprite.sheet = image;
        }
        in.readFully(data);
    }
}
