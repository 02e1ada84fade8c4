/**
 * Where an enemy or the boss is and how it moves, in fixed-point pixels per tick.
 */
final class Body {
    Vec2 position = new Vec2();
    Vec2 velocity = new Vec2();
}
