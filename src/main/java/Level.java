import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy type: STATS bytes read from the stage file. Layout: [0] sprite entry, [1] health,
 * [2] death effect, [3] speed, [4] ticks between shots (0 = never), [5] bullet sprite entry,
 * [6] bullet speed, [7] bullet damage, [8] 1 = aims at the player, [23] score, [25] 0 = touching
 * it hurts the player.
 */
final class Level {
    static final int STATS = 26;
    byte[] stats = new byte[STATS];

    final void load(DataInputStream in) throws IOException {
        in.readFully(stats);
    }
}
