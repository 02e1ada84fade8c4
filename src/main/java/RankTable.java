/**
 * The five ranking rows, best first.
 */
final class RankTable {
    String[] names = {"---", "---", "---", "---", "---"};
    int[] scores = new int[5];
    RankingStore store;

    /**
     * The row a score would take: the first row it beats, or -1 when it beats none.
     */
    final int rankOf(int score) {
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                return i;
            }
        }
        return -1;
    }
}
