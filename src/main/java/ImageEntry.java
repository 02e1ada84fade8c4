/*
 * Reads one image record, a UTF name that is loaded through GameCanvas.instance.loadImage,
 * followed by 35 raw bytes kept in data.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageEntry {
    byte[] data = new byte[35];
    String name;
    Image image = null;

    final void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        name = in.readUTF();
        image = GameCanvas.instance.loadImage(name);
        in.readFully(data);
    }
}
