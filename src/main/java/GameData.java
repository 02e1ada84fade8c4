/*
 * Reads a binary stage description from a stream, in fixed section order. Most sections are
 * preceded by four skipped bytes and carry a one-byte count followed by that many records. Level,
 * ImageEntry and SpriteEntry each read their own records from the same stream, so the order of
 * reads must match the file exactly. An IOException stops parsing silently and leaves the later
 * fields unset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameData {
    String name;
    String author;
    String backgroundPath;
    String mapPath;
    private byte[] header = new byte[9];
    byte[][] palette16;
    byte[] spawnData;
    Level[] levels;
    ImageEntry[] imageEntries;
    SpriteEntry[] spriteEntries;
    long stageLength;
    private short[] palette = null;

    public final void load(InputStream inputStream) {
        DataInputStream in = new DataInputStream(inputStream);
        try {
            in.skip(4L);
            in.readUTF();
            name = in.readUTF();
            author = in.readUTF();
            backgroundPath = in.readUTF();
            mapPath = in.readUTF();
            in.readUTF();
            int sizeBlock = in.read() & 0xFF;
            // One unsigned byte scaled by 20; for example, a byte of 12 gives a stageLength of
            // 240.
            stageLength = sizeBlock * 20;
            in.readFully(header);
            in.readByte();
            palette = new short[16];
            for (int i = 0; i < 16; i++) {
                palette[i] = in.readShort();
            }
            in.skip(4L);
            // Masking with 0xFF reads the count as unsigned, from 0 to 255.
            int palette16Count = in.read() & 0xFF;
            palette16 = new byte[palette16Count][16];
            for (int i = 0; i < palette16Count; i++) {
                in.readFully(palette16[i]);
            }
            in.skip(4L);
            int levelCount = in.read() & 0xFF;
            levels = new Level[levelCount];
            for (int i = 0; i < levelCount; i++) {
                levels[i] = new Level();
                levels[i].load(in);
            }
            in.skip(4L);
            // A two-byte, big-endian, signed length for the raw spawn bytes.
            int dataLength = in.readShort();
            spawnData = new byte[dataLength];
            in.readFully(spawnData);
            in.skip(4L);
            int imageCount = in.read();
            imageEntries = new ImageEntry[imageCount];
            for (int i = 0; i < imageCount; i++) {
                imageEntries[i] = new ImageEntry();
                imageEntries[i].load(in);
            }
            in.skip(4L);
            int spriteCount = in.read();
            spriteEntries = new SpriteEntry[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                spriteEntries[i] = new SpriteEntry();
                spriteEntries[i].load(in);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the offset of the last 8-byte block; for example, 40 bytes of spawnData give 32.
     */
    final short firstSpawnIndex() {
        return (short) (spawnData.length - 8);
    }
}
