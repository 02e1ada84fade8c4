import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The chosen character's table from /g.b, which holds one table of SIZE bytes per character.
 * Layout: [0] character, [1] speed, [2] fire level, [3] 0, [4] bomb type, [5] health limit,
 * [6] lives, [7] bomb attack power, [8] shot damage, [9] ticks between shots, [10] bomb ticks,
 * [11] invincible ticks after a hit, [12] shot sprite, [13] tracking shot sprite, [37 + bomb
 * type] bomb limit, [109] 1 = the bomb flashes the screen, [110] points per bomb hit on a boss.
 */
final class Inventory {
    static final int SIZE = 111;
    byte[] counts = new byte[SIZE];
    private byte[] table = new byte[SIZE];

    /**
     * Undoes the shop's changes: counts go back to the loaded table.
     */
    final void reset() {
        System.arraycopy(table, 0, counts, 0, SIZE);
    }

    final void load(InputStream stream, byte character) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        in.skip(character * SIZE);
        in.readFully(table);
        in.close();
        reset();
    }
}
