/**
 * The player's bomb: params is the character's Inventory table, effect the running blast.
 */
final class Weapon {
    byte[] params = null;
    BombEffect effect = new BombEffect();
}
