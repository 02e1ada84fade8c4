/**
 * The bomb's blast: it runs for the ticks given to start, then is finished.
 */
final class BombEffect {
    boolean finished = true;
    private int ticks = 0;

    final void start(int duration) {
        ticks = duration;
        finished = ticks <= 0;
    }

    final void update() {
        if (!finished && --ticks <= 0) {
            finished = true;
        }
    }
}
