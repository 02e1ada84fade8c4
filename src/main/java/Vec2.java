/**
 * A position or velocity made of two fixed-point units.
 */
final class Vec2 {
    Unit x = new Unit();
    Unit y = new Unit();

    final void set(short pixelsX, short pixelsY) {
        x.set(pixelsX);
        y.set(pixelsY);
    }

    /**
     * Copies the values, so the units passed in stay independent of this vector.
     */
    final void set(Unit unitX, Unit unitY) {
        x.value = unitX.value;
        y.value = unitY.value;
    }

    /**
     * Turns the vector by the given degrees; positive turns from +x towards +y.
     */
    final void rotate(short degrees) {
        double angle = Math.toRadians(degrees);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        int oldX = x.value;
        x.value = (int) (oldX * cos - y.value * sin);
        y.value = (int) (oldX * sin + y.value * cos);
    }

    final void scale(short factor) {
        x.value *= factor;
        y.value *= factor;
    }

    final void add(Vec2 other) {
        x.value += other.x.value;
        y.value += other.y.value;
    }

    final void copy(Vec2 from) {
        x.value = from.x.value;
        y.value = from.y.value;
    }

    /**
     * Points the vector from (fromX, fromY) at (toX, toY) with the given length in pixels. A zero
     * distance points straight down.
     */
    final void aim(int fromX, int fromY, int toX, int toY, int speed) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int distance = (int) Math.sqrt(dx * dx + dy * dy);
        if (distance == 0) {
            dy = 1;
            distance = 1;
        }
        x.value = (dx * speed << 8) / distance;
        y.value = (dy * speed << 8) / distance;
    }
}
