import java.io.IOException;

/**
 * Loads the boss stage's next boss, b(levelSet + 1).b, while the game goes on, then hands it to
 * the canvas and lets the boss checks run again.
 */
final class LoaderThread extends Thread {
    private final GameCanvas canvas;

    LoaderThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            TileMap map = new TileMap();
            map.load(getClass().getResourceAsStream("/b" + (GameCanvas.getLevelSet(canvas) + 1) + ".b"));
            LevelController controller = new LevelController();
            controller.init(map, (byte) 0);
            canvas.tileMap = map;
            canvas.levelController = controller;
            GameCanvas.spawnBossFor(canvas);
        } catch (IOException e) {
            e.printStackTrace();
        }
        canvas.canvasReady = true;
    }
}
