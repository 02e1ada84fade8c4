/*
 * Checks three rules without booting the phone: where RankTable places a score, how Vec2 turns and
 * scales, and how Inventory loads a character's table and undoes shop changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules that need no phone: the ranking's order, vector turns, the character tables. */
public class RulesTest {
    @Test
    public void aScoreRanksAboveTheFirstRowItBeatsAndATieDoesNotBeatARow() {
        RankTable table = new RankTable();
        table.scores = new int[] {500, 400, 300, 200, 100};
        // In scores 500 down to 100, 301 beats 300 at index 2 and takes 2, while 300 only ties it
        // and takes 3. 100 ties the last row and gets -1.
        assertEquals(0, table.rankOf(501));
        assertEquals(2, table.rankOf(301));
        assertEquals(3, table.rankOf(300));
        assertEquals(-1, table.rankOf(100));
    }

    @Test
    public void rotatingTurnsFromDownTowardsLeftAndScalingKeepsTheDirection() {
        Vec2 vector = new Vec2();
        vector.set((short) 0, (short) 1);
        vector.rotate((short) 90);
        vector.scale((short) 3);
        // The values are divided by 256 to get whole units: (0, 1) turned 90 degrees becomes (-1,
        // 0), and scaling by 3 gives (-3, 0).
        assertEquals(-3, Math.round(vector.x.value / 256f));
        assertEquals(0, Math.round(vector.y.value / 256f));
    }

    @Test
    public void eachCharacterReadsItsOwnTableAndResetUndoesTheShop() throws Exception {
        Inventory inventory = new Inventory();
        inventory.load(getClass().getResourceAsStream("/g.b"), (byte) 2);
        // Loading character 2's table leaves 2 in counts[0].
        assertEquals(2, inventory.counts[0]);
        // Index 37 + counts[4] is the entry the test calls the bomb limit; reset must undo the
        // increment made below.
        byte bombLimit = inventory.counts[37 + inventory.counts[4]];
        inventory.counts[37 + inventory.counts[4]]++;
        inventory.reset();
        assertEquals(bombLimit, inventory.counts[37 + inventory.counts[4]]);
    }
}
