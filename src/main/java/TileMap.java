import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A boss map (b1.b-b4.b). Stream order: UTF sheet image, UTF animation, UTF shield image, UTF
 * shield animation (one character or less: no shield), then type (byte), health (short), shield
 * health (short), score (int), contact damage, hit effect, bullet sprite entry, ticks between
 * shots, bullet speed, bullet damage and speed (a byte each). The animation's hit boxes are
 * where shots damage the boss, and it is drawn as the boss's core.
 */
final class TileMap {
    SpriteAnimation hitArea = new SpriteAnimation();
    SpriteAnimation core = hitArea;
    Shield shield = new Shield();
    byte type;
    short health;
    int score;
    byte contactDamage;
    byte hitEffect;
    byte bulletSprite;
    byte fireTicks;
    byte bulletSpeed;
    byte bulletDamage;
    byte speed;

    final void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        String sheet = in.readUTF();
        hitArea.load(getClass().getResourceAsStream(in.readUTF()));
        hitArea.sheet = GameCanvas.instance.loadImage(sheet);
        String shieldSheet = in.readUTF();
        String shieldAnimation = in.readUTF();
        if (shieldAnimation.length() > 1) {
            shield.sprite = new SpriteAnimation();
            shield.sprite.load(getClass().getResourceAsStream(shieldAnimation));
            shield.sprite.sheet = GameCanvas.instance.loadImage(shieldSheet);
            shield.destroyed = false;
        }
        type = in.readByte();
        health = in.readShort();
        shield.health = in.readShort();
        score = in.readInt();
        contactDamage = in.readByte();
        hitEffect = in.readByte();
        bulletSprite = in.readByte();
        fireTicks = in.readByte();
        bulletSpeed = in.readByte();
        bulletDamage = in.readByte();
        speed = in.readByte();
        in.close();
    }
}
