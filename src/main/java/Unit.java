/**
 * A fixed-point number with 8 fraction bits: a value of 256 is one pixel.
 */
final class Unit {
    int value = 0;

    final int toInt() {
        return value >> 8;
    }

    final void set(short pixels) {
        value = pixels << 8;
    }

    final void negate() {
        value = -value;
    }
}
