/*
 * Runs a one-time intro on its own thread, which the constructor starts once the images are
 * loaded. run() moves through the phases by repainting, sleeping and checking the static flags.
 * paint() reads the same flags and rowIndex to choose what to draw, so the two stay in step only
 * through that shared state. The sound prompt ends when keyPressed, on the event thread, clears
 * askingSound, and run's polling loop then sees the change. When the rows end, or run() throws,
 * its finally block drops the images and the intro player and switches the display to
 * FlyMeMidlet.gameCanvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * This canvas shows the logo for 2 s, then asks about sound until a choice is made. It then steps
 * through the rows once and hands back to the main canvas.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    /**
     * Set to 240 by the constructor, so every centring offset of the form (screenWidth - 240 >> 1)
     * in paint works out to 0.
     */
    private final int screenWidth;
    /**
     * Set to 320 by the constructor, so (screenHeight - 320 >> 1) is 0 and the sound prompt sits
     * at y = 320 minus its height.
     */
    private final int screenHeight;
    /**
     * These flags are static and stay false after one run. Another instance therefore skips the
     * logo and the sound prompt, and its row loop ends at once.
     */
    private static boolean showingRows = true;
    private static boolean showLogo = true;
    private static boolean askingSound = true;
    private Image logoImage;
    private Image soundAskImage;
    /**
     * Only keyStart and keyStop are acted on; pointerPressed maps its two corner squares onto
     * these codes.
     */
    private final int keyStart;
    private final int keyStop;
    private Image coinImage = null;
    private Image bombImage = null;
    /**
     * Zero means no row step has finished yet, so the first step gets no extra padding sleep.
     */
    private long lastFrameTime = 0;
    /**
     * The rows copy this value when the canvas is built, so changing it later does not
     * change their delays.
     */
    private static int frameInterval = 30;
    private boolean paused = false;
    private boolean musicStarted = false;
    private volatile Thread gameThread;
    /**
     * Created only when keyStart is chosen; hideNotify stops it, showNotify starts it again, and
     * run's finally block closes it.
     */
    private Player player = null;
    private Image backgroundImage = null;
    private Image[] laneImages;
    /**
     * Static, so it is not reset by a new instance; column 6 of rows[rowIndex] is the sleep run()
     * uses for that step.
     */
    private static int rowIndex = 0;
    /**
     * X position per lane, measured after paint's translate(35, 56); types 3 and 4 use entries 0
     * and 2 whatever their lane.
     */
    private int[] laneX = {-9, 62, 135};
    /**
     * Vertical offsets added to laneY + 32 for entries that are not type 5.
     */
    private int[] laneOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Marker values that type-5 entries are compared against in paint to pick an image.
     */
    private int[] laneTypes = {18, 15, -2, 0};
    private int laneY = 72;
    // Each row: three (image type, value) pairs, then the delay in ms, optionally followed by an extra value
    private int[][] rows = new int[][]{
            {2, laneOffsets[6], 0, laneOffsets[6], 1, laneOffsets[6], 500},
            {2, laneOffsets[2], 0, laneOffsets[2], 1, laneOffsets[2], frameInterval},
            {2, laneOffsets[1], 0, laneOffsets[1], 1, laneOffsets[1], frameInterval},
            {2, laneOffsets[0], 0, laneOffsets[0], 1, laneOffsets[0], frameInterval,
                    2},
            {-1, laneTypes[0], -1, laneTypes[0], -1, laneTypes[0], frameInterval},
            {-1, laneTypes[0], 5, laneTypes[0], -1, laneTypes[0], frameInterval},
            {-1, laneTypes[0], 5, laneTypes[1], -1, laneTypes[0], frameInterval},
            {-1, laneTypes[0], 5, laneTypes[2], -1, laneTypes[0], frameInterval},
            {-1, laneTypes[0], 5, laneTypes[3], -1, laneTypes[0], frameInterval},
            {-1, laneTypes[0], 5, laneTypes[0], -1, laneTypes[0], frameInterval},
            {-1, laneTypes[0], 5, laneTypes[1], 5, laneTypes[0], frameInterval, 1},
            {-1, laneTypes[0], 5, laneTypes[2], 5, laneTypes[1], frameInterval},
            {5, laneTypes[0], 5, laneTypes[3], 5, laneTypes[2], frameInterval},
            {5, laneTypes[1], 5, laneTypes[0], 5, laneTypes[3], frameInterval},
            {5, laneTypes[2], 5, laneTypes[1], 5, laneTypes[0], frameInterval},
            {5, laneTypes[3], 5, laneTypes[2], 5, laneTypes[1], frameInterval},
            {5, laneTypes[0], 5, laneTypes[3], 5, laneTypes[2], frameInterval},
            {5, laneTypes[1], 5, laneTypes[0], 5, laneTypes[3], frameInterval},
            {5, laneTypes[2], 2, laneOffsets[0], 5, laneTypes[0], frameInterval},
            {5, laneTypes[3], 2, laneOffsets[1], 5, laneTypes[1], frameInterval},
            {5, laneTypes[0], 2, laneOffsets[2], 5, laneTypes[2], frameInterval},
            {5, laneTypes[1], 2, laneOffsets[3], 5, laneTypes[3], frameInterval},
            {5, laneTypes[2], 2, laneOffsets[4], 5, laneTypes[0], frameInterval},
            {5, laneTypes[3], 2, laneOffsets[5], 5, laneTypes[1], frameInterval},
            {3, laneOffsets[0], 2, laneOffsets[6], 5, laneTypes[2], frameInterval},
            {3, laneOffsets[1], 2, laneOffsets[6], 5, laneTypes[3], frameInterval},
            {3, laneOffsets[2], 2, laneOffsets[6], 5, laneTypes[0], frameInterval},
            {3, laneOffsets[3], 2, laneOffsets[6], 5, laneTypes[1], frameInterval},
            {3, laneOffsets[4], 2, laneOffsets[6], 5, laneTypes[2], frameInterval},
            {3, laneOffsets[5], 2, laneOffsets[6], 5, laneTypes[3], frameInterval},
            {4, laneOffsets[0], 2, laneOffsets[6], 3, laneOffsets[6], frameInterval},
            {4, laneOffsets[1], 2, laneOffsets[6], 3, laneOffsets[6], frameInterval},
            {4, laneOffsets[2], 2, laneOffsets[6], 3, laneOffsets[6], frameInterval},
            {4, laneOffsets[6], 2, laneOffsets[6], 3, laneOffsets[6], 1000}
    };

    public GameCanvas2(int x, int y, int width, int height) {
        // The size set here is ignored by paint, which uses the fixed 240x320 values below.
        this.setFullScreenMode(true);
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.keyStart = -6;
        this.keyStop = -7;
        // Images must exist before the thread starts, because run() repaints at once and paint
        // draws logoImage straight away.
        this.loadImages();
        this.paused = false;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Called only from run's finally block, so it runs whether the intro finished or failed. It
     * pauses the main canvas's music and starts the game.
     */
    private static void returnToMenu() {
        FlyMeMidlet.splashShowing = false;
        FlyMeMidlet.display.setCurrent(FlyMeMidlet.gameCanvas);
        FlyMeMidlet.gameCanvas.pauseMusic();
        FlyMeMidlet.startGame();
    }

    /**
     * Only the true case does anything here; the keyStop path calls it with false and then clears
     * GameCanvas.musicOn and soundEnabled itself.
     */
    private static void enableMusic(boolean enabled) {
        if (enabled) {
            GameCanvas.musicOn = true;
            FlyMeMidlet.gameCanvas.loadMusic();
        }

    }

    /**
     * Keys count only while the sound prompt is shown, and only keyStart and keyStop.
     */
    public final void keyPressed(int keyCode) {
        if (askingSound) {
            if (keyCode == this.keyStart) {
                this.musicStarted = true;
                // showingRows is set before askingSound is cleared, so the row loop is ready when
                // run() leaves its polling loop.
                showingRows = true;
                askingSound = false;
                try {
                    // The MIDI resource is realized and prefetched before start, and a loop count
                    // of 1 plays it once. If either step fails, the trace is printed and the
                    // prompt still closes.
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/xjoy/xjoy.mid"), "audio/midi");
                    this.player.realize();
                    this.player.prefetch();
                    this.player.setLoopCount(1);
                    this.player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }

                enableMusic(true);
                GameCanvas.musicOn = true;
                GameCanvas.soundEnabled = true;
            } else if (keyCode == this.keyStop) {
                this.musicStarted = false;
                showingRows = true;
                askingSound = false;
                enableMusic(false);
                GameCanvas.soundEnabled = false;
                GameCanvas.musicOn = false;
            }
        }

    }

    /**
     * A 22x22 square in the bottom-left corner acts as keyStart and one in the bottom-right as
     * keyStop. For example, a tap at (10, 310) has 0 <= 10 <= 22 and 298 <= 310 <= 320, so it
     * counts as keyStart.
     */
    public final void pointerPressed(int x, int y) {
        if (x >= 0 && x <= 22 && y >= this.screenHeight - 22 && y <= this.screenHeight) {
            this.keyPressed(this.keyStart);
        } else if (x >= this.screenWidth - 22 && x <= this.screenWidth && y >= this.screenHeight - 22 && y <= this.screenHeight) {
            this.keyPressed(this.keyStop);
        }

    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * paused is set even when there is no player, so showNotify can tell that the canvas was
     * hidden.
     */
    public final void hideNotify() {
        this.paused = true;
        if (this.musicStarted) {
            try {
                if (this.player == null) {
                    return;
                }

                this.player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final void showNotify() {
        // Only a canvas that hideNotify marked paused restarts the player, and only when keyStart
        // chose music.
        if (this.paused) {
            if (this.musicStarted) {
                try {
                    if (this.player != null) {
                        this.player.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.paused = false;
        }

    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.translate(this.screenWidth - 240 >> 1, this.screenHeight - 320 >> 1);
        // The branches are checked in order, so the logo wins over the prompt, and the rows only
        // draw once both earlier flags are false.
        if (showLogo) {
            graphics.drawImage(this.logoImage, 0, 0, 0);
        } else if (askingSound) {
            graphics.drawImage(this.logoImage, 0, 0, 0);
            // The x offset cancels the centring translate, and the y value puts the image's bottom
            // edge on the screen's bottom.
            graphics.drawImage(this.soundAskImage, 0 - (this.screenWidth - 240 >> 1), this.screenHeight - this.soundAskImage.getHeight() - (this.screenHeight - 320 >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (showingRows) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.translate(35, 56);

            for (int lane = 0; lane < 3; ++lane) {
                // Slot lane << 1 holds a lane's type and the slot after it holds its value; lane
                // 2, for example, uses indexes 4 and 5. A type of -1 leaves the lane empty.
                if (this.rows[rowIndex][lane << 1] != -1) {
                    int xOffset = this.laneX[lane];
                    if (this.rows[rowIndex][lane << 1] == 3) {
                        xOffset = this.laneX[0];
                    } else if (this.rows[rowIndex][lane << 1] == 4) {
                        xOffset = this.laneX[2];
                    }

                    // For type 5, the value picks the image: laneTypes[0] gives the coin,
                    // laneTypes[1] gives laneImages[5], laneTypes[2] gives the bomb, and
                    // laneTypes[3] draws nothing.
                    if (this.rows[rowIndex][lane << 1] == 5) {
                        if (this.rows[rowIndex][(lane << 1) + 1] == this.laneTypes[0]) {
                            graphics.drawImage(this.coinImage, xOffset, this.laneY + 4, Graphics.TOP | Graphics.LEFT);
                        } else if (this.rows[rowIndex][(lane << 1) + 1] == this.laneTypes[1]) {
                            graphics.drawImage(this.laneImages[this.rows[rowIndex][lane << 1]], xOffset, this.laneY + 4, Graphics.TOP | Graphics.LEFT);
                        } else if (this.rows[rowIndex][(lane << 1) + 1] == this.laneTypes[2]) {
                            graphics.drawImage(this.bombImage, xOffset, this.laneY + 4, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // The value is a vertical offset from the lane.
                        graphics.drawImage(this.laneImages[this.rows[rowIndex][lane << 1]], xOffset + 24, this.rows[rowIndex][(lane << 1) + 1] + this.laneY + 32, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    // Prints the lane's x to the console for every lane drawn on every repaint.
                    System.out.println(new StringBuffer("ACME调试: ").append(xOffset).toString());
                }
            }

            graphics.translate(-35, -56);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.translate(-(this.screenWidth - 240 >> 1), -(this.screenHeight - 320 >> 1));
        }

    }

    /**
     * Only clears the thread reference; run() carries on until it returns by itself.
     */
    private synchronized void stopThread() {
        if (this.gameThread != null) {
            this.gameThread = null;
        }

    }

    public final void run() {
        try {
            // Runs only on the first instance, because showLogo is static and is cleared here.
            if (showLogo) {
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(2000L);
                showLogo = false;
            }

            // Polls every 200 ms; the loop ends only when a key or a tap handled in keyPressed
            // clears askingSound.
            while (askingSound) {
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(200L);
            }

            while (showingRows) {
                this.repaint();
                this.serviceRepaints();
                // Column 6 is the step delay: 500 ms for the first row, frameInterval for the
                // middle rows, and 1000 ms for the last.
                Thread.sleep(this.rows[rowIndex][6]);
                // After the last row showingRows is cleared, the loop ends and paint falls through
                // to a plain black fill. rowIndex stays on the last row, so a repaint that comes
                // before the clear still draws a row.
                if (rowIndex + 1 >= this.rows.length) {
                    showingRows = false;
                } else {
                    ++rowIndex;
                }
                long elapsed;
                // Pads a step so that steps are at least frameInterval apart. For example, an
                // elapsed time of 20 ms adds a 10 ms sleep.
                if (this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameInterval) {
                    Thread.sleep(frameInterval - elapsed);
                }

                this.lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception ignored) {
        } finally {
            // This always runs, even after an exception. Images and the intro's player are dropped
            // before control goes back to the main canvas.
            this.stopThread();
            this.releaseImages();
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
            returnToMenu();
        }

    }

    private void loadImages() {
        loadImage("/logo/logo2.png");
        this.logoImage = loadImage("/logo/gamelogo.png");
        this.soundAskImage = loadImage("/logo/d_soundAsk.png");
        this.backgroundImage = loadImage("/logo/bg.png");
        this.laneImages = new Image[6];

        // Lane types 0 to 5 index these images.
        for (int i = 0; i < 6; ++i) {
            // Loads /logo/logo0.png to /logo/logo5.png, one per type index.
            this.laneImages[i] = loadImage(new StringBuffer("/logo/logo").append(i).append(".png").toString());
        }

        this.coinImage = loadImage("/logo/logo51.png");
        this.bombImage = loadImage("/logo/logo52.png");
    }

    /**
     * On IOException it returns a blank 2x2 mutable image instead of throwing, so drawing never
     * receives null for a missing resource.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer("加载").append(path).append("出现异常,将返回2X2大小的图片").toString());
            return Image.createImage(2, 2);
        }
    }

    /**
     * Drops every image reference so the images can be garbage collected after the intro.
     */
    private void releaseImages() {
        try {
            this.logoImage = null;
            this.soundAskImage = null;
            this.backgroundImage = null;
            this.laneImages = null;
            this.coinImage = null;
            this.bombImage = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
