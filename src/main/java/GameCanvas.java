/*
 * Runs a vertical shooter on a MIDP canvas. A single thread in run drives a two-level state
 * machine: screenState picks logo (1), menu screens (2), play (3), a queued switch (4) or the
 * splash (6), and state picks the sub-screen within it. Each frame, run advances play through
 * updateGame, repaints, then busy-waits to hold frameDelay. Key and pointer handlers only change
 * fields such as state, menuIndex or the player's key flags, which run and paint read on the next
 * frame. Screen switches go through changeStateWithFade, which parks the canvas in screen 4 so run
 * can release the old screen's resources and load the next before committing. Progress is kept as
 * one record in a record store, high scores through RankingStore, and per-stage pools of enemies,
 * shots, effects and drops are reused by flipping their flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Point costs charged by buyUpgrade and printed by buildUpgradeText, indexed by menuIndex;
	 * buyUpgrade has a case for each of the seven entries, while the shop's prompt text covers the
	 * first four.
	 */
	private static int[] upgradeCosts = {10000, 10000, 20000, 20000, 50000, 20000, 1};
	/**
	 * Set as the last step of the constructor, so it stays null until the logo images and the
	 * music player exist.
	 */
	static GameCanvas instance = null;
	private boolean loaded = false;
	private byte heldKey = 0;
	/**
	 * Top-level mode read by paint, run and the input handlers: 1 logo, 2 menu screens, 3 play and
	 * its result screens, 4 a queued switch in progress, 6 the splash sequence. It is -1 only
	 * until the constructor queues the splash.
	 */
	private byte screenState = -1;
	/**
	 * Sub-screen within screenState; menu screens use 20 to 32, 120 to 122 and 10000, play uses 30
	 * to 41. States queued through changeStateWithFade pass through a byte, so they must lie in
	 * -128 to 127; 10000 is only ever assigned directly.
	 */
	private int state = -1;
	/**
	 * Filled by changeStateWithFade and read by run's screen 4 branch, which unloads by
	 * prevScreen, loads by nextScreen, copies the next pair into screenState and state, and then
	 * sets all four back to -1.
	 */
	private byte prevScreen = -1;
	private byte prevState = -1;
	private byte nextScreen = -1;
	private byte nextState = -1;
	/**
	 * Loop condition of run; cleared by stopRunning and the exit prompts, after which run calls
	 * notifyDestroyed.
	 */
	private boolean running = true;
	/**
	 * True while the pause menu covers play; run then stops counting playTicks and skips
	 * updateGame. hideNotify also forces it true and keeps the earlier value for resume.
	 */
	public static boolean menuOpen = false;
	/**
	 * 0 to 3 select the normal stage files loaded by loadStage, 4 selects the boss sequence in
	 * loadBossStage; the save record stores stageIndex + 1.
	 */
	private byte stageIndex = 0;
	public static byte difficulty = 0;
	TileMap tileMap = null;
	LevelController levelController = null;
	private Image background = null;
	private int scrollY = 0;
	/**
	 * Frame counter kept in 0 to 32767 by run's mask; blinking, flashing and drop frames read its
	 * low bits.
	 */
	short frameCount = 0;
	/**
	 * Stage description loaded from a c*.b resource: spawn table, stage length, background and map
	 * paths, image entries and enemy level data.
	 */
	GameData levelData = null;
	/**
	 * Byte offset of the next 8-byte spawn record in levelData.spawnData; updateGame walks it
	 * downward by 8, and a negative value means the table is used up.
	 */
	private short levelIndex = 0;
	/**
	 * playTicks value at which the record at levelIndex fires, its first byte times 20; a delay
	 * byte of 3 fires at tick 60.
	 */
	private long spawnTimer = 0L;
	/**
	 * Choice 0 to 2 on the select screen; it picks the portrait and power bars in paintSelect and
	 * the inventory entry read from /g.b, and is written as the first byte of the save record.
	 */
	static byte selectedLevel = 0;
	/**
	 * Survives unloadLevel unless needsReload is set, which carries health, bombs and power from
	 * stage to stage; loadStage and loadBossStage create it when null.
	 */
	PlayerState player = null;
	/**
	 * Shared with the player through setInventory; reset whenever a new player is made and
	 * reloaded from /g.b by loadSaveData.
	 */
	private Inventory inventory = new Inventory();
	/**
	 * Per-stage pools built by loadStage or loadBossStage; slots are reused by flipping alive,
	 * active or free rather than by allocating during play. The last enemy slot is kept for the
	 * boss.
	 */
	private Enemy[] enemies = null;
	private Bullet[] enemyShots = null;
	private Bullet[] playerShots = null;
	private Effect[] effects = null;
	/**
	 * Rebuilt by each updateGame with the alive enemies in slot order, boss slot included;
	 * visibleCount is its fill level and findTarget searches it.
	 */
	private Enemy[] visibleEnemies = null;
	private short visibleCount = 0;
	/**
	 * Slot table whose meaning depends on the screen: in the menu 4 is the background and 7 the
	 * arrow strip, in play 4 and 5 are empty and full health pips and 7 to 10 the drop frames.
	 * Leaving the menu screen clears it.
	 */
	private Image[] images = new Image[100];
	/**
	 * Parallel with cachedPaths; the first cachedCount entries hold images loaded by loadImage, up
	 * to 100 distinct paths between calls to clearImageCache.
	 */
	private Image[] cachedImages = new Image[100];
	private String[] cachedPaths = new String[100];
	private byte cachedCount = 0;
	/**
	 * Five drop slots filled by spawnMissile; each bounces inside a box, then drifts off screen,
	 * and player.pickup receives its kind on contact.
	 */
	private Missile[] missiles = new Missile[5];
	/**
	 * Digit strips rebuilt per stage from /num.png and /num_big.png; paintGame draws the score and
	 * HUD counts with numberFont.
	 */
	private TextRenderer numberFont = null;
	private TextRenderer bigNumberFont = null;
	/**
	 * Raised by kills, shot hits and boss scores, spent in the upgrade shop, saved in the record
	 * and compared with the ranking table.
	 */
	int score = 0;
	/**
	 * Lives and power copied from the player at the stage-clear save and put back after loading a
	 * continued game in run's state 30.
	 */
	private byte savedEnergy = 3;
	private byte savedPower = 1;
	/**
	 * Shared by all game code; run reseeds it with 0, so drops and spread repeat the same sequence
	 * on every launch.
	 */
	static Random random = new Random();
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Scratch rectangles as x, y, width, height. Collision code and touch handlers overwrite them
	 * freely, so a value holds only until the next call that fills the same array; updateGame, for
	 * example, stores enemy bounds in playerBox before it refreshes the player's own box.
	 */
	static int[] playerBox = new int[4];
	private static int[] enemyBox = new int[4];
	private static int[] buttonBox = new int[4];
	private static int[] touchBox = new int[4];
	private static int[] pauseBox = new int[4];
	/**
	 * Shared countdown: frames before the menu after the video, frames the shop message stays and
	 * blocks input, and frames after a boss falls or the last life goes before the next screen.
	 */
	private short timer = 0;
	private SpriteAnimation2 videoSprite = null;
	private byte menuIndex = 0;
	/**
	 * -1 or 1 while a left or right key or arrow is held on the main menu, shifting the arrow
	 * image to its pressed cell; keyReleased and pointerReleased set it back to 0 when they move
	 * menuIndex.
	 */
	private byte menuDirection = 0;
	/**
	 * Target frame time in ms for run's pacing: 30 at start, 60 for the video, 50 in the menu.
	 */
	private long frameDelay;
	private byte pauseMenuIndex = 0;
	/**
	 * Frames of play since the stage loaded, not counted while menuOpen; compared with spawnTimer
	 * for waves and with levelData.stageLength to start the boss.
	 */
	private int playTicks = 0;
	/**
	 * Set by the shop; pointerReleased skips main menu item 1 while it is false.
	 */
	private boolean bonusUnlocked = false;
	private String message;
	/**
	 * When set, unloadLevel drops the player so the next load builds a fresh one; both load
	 * routines clear it again.
	 */
	private boolean needsReload = false;
	public static boolean musicOn;
	private Player[] midiPlayers = new Player[7];
	private Player midiPlayer = null;
	private boolean loading = false;
	private String[] introLines = null;
	private String[] endingLines = null;
	private String[] upgradeLines = null;
	private String[] aboutLines = null;
	/**
	 * Help page cursor, kept in 0 to menuCount - 1 by the help key and touch handlers, so with
	 * menuCount 1 it stays at 0.
	 */
	private short menuCount = 1;
	private short menuCursor = 0;
	private boolean newGame = true;
	private byte levelSet = 0;
	public static boolean soundEnabled;
	private int idleFrames;
	private SpriteAnimation mainMenu = null;
	private SpriteAnimation optionMenu = null;
	private SpriteAnimation selectMenu = null;
	/**
	 * Set by Continue; run's state 30 applies the saved lives and power once, after the stage has
	 * loaded.
	 */
	private boolean resumeAllowed;
	private String[] stageNames = {"第一关：基地", "第二关：内部袭入", "第三关：绿林", "第四关：神秘空间",
			"特别关：BOSS大战"};
	/**
	 * Snapshot taken by hideNotify and put back by paint when the paused overlay is left with key
	 * -7.
	 */
	private byte savedScreen;
	private boolean savedMusic;
	/**
	 * Checked first in paint; while true every paint draws only the pause overlay.
	 */
	private static boolean paused;
	private int savedState;
	private boolean savedMenuOpen;
	/**
	 * Ranking row being edited, or -1 for viewing only; nameCursor is the letter 0 to 2 within
	 * nameChars.
	 */
	private byte rankCursor = -1;
	private byte nameCursor = -1;
	private boolean nameEntry = false;
	private char[] nameChars = new char[3];
	/**
	 * False only while a new name is being typed; the first -5 key sets it and writes the table.
	 */
	private boolean nameConfirmed = true;
	/**
	 * State that the ranking and help screens return to with key -7.
	 */
	private int returnState = 0;
	private Image[] splashImages = new Image[42];
	/**
	 * Splash counters reset by setSplashState: in 91 splashX pans the backdrop and gates the
	 * scroll, in 94 it counts finished logo letters; splashY drives the scroll in 91 and the
	 * timeline in 92.
	 */
	private int splashX = 0;
	private int splashY = 0;
	/**
	 * Frame counter for each of the three logo letters, advanced by paintSplashChar.
	 */
	private int[] explodeFrames = new int[3];
	private boolean loadFailed = false;
	/**
	 * Released and set to null when the menu screen is left.
	 */
	private Image[] resultImages = new Image[5];
	private Image selectImage;
	private Image introImage;
	private Image barImage;
	private Image[] charImages = new Image[6];
	/**
	 * Three bar values per choice, read at selectedLevel * 3 + k; paintSelect draws each bar value
	 * * 83 / 10 px wide, so 10 gives 83 and 7 gives 58.
	 */
	private int[] charPower = {10, 5, 3, 7, 5, 9, 5, 8, 7};
	private Image[] endingImages = new Image[19];
	/**
	 * paintEnding steps 0 to 5 through endingPhase; the timer, offsets and fadeCounter below are
	 * its per-phase counters.
	 */
	private int endingPhase;
	private int endingTimer;
	private int endingOffsetX;
	private int endingOffsetY;
	private int fadeCounter;
	/**
	 * Y of the first line of the scrolling intro or ending text; starts at 320, the bottom edge,
	 * and drops 2 per paint.
	 */
	private short scrollText = 320;
	/**
	 * Set when stage 0 loads and cleared when the bonus sequence is chosen by touch; run reads it
	 * to decide whether the last boss part leads to the ending.
	 */
	private boolean firstRun = true;
	/**
	 * Cleared while a LoaderThread prepares the next boss part; run's state 35 skips boss logic
	 * until it is true again.
	 */
	boolean canvasReady = true;
	/**
	 * Last pressed key; paint uses -7 to leave the paused overlay, and keyReleased sets 999 so the
	 * test cannot match again.
	 */
	private int lastKeyCode;
	private boolean shown = false;
	private boolean fromMenu = false;
	/**
	 * Text per stage as pages of up to three lines.
	 */
	private String[][][] storyText = {
			{{"总部：呼叫呼叫。"}, {"我方：请说！"}, {"总部：这是被", "寄生的地球方", "面移动要塞，"},
					{"攻击力强大，", "外壳脱落之后", "才是真正强大"}, {"的敌人！"}},
			{{"总部：请进行", "机体记录。"}, {"我方：准备完", "毕。"}, {"总部：原为赤", "道环自动防御", "主系统攻击形"},
					{"态，由于感染", "病毒，因此也", "将对你进行攻"}, {"击！"}},
			{{"总部：这是前", "哨战重火力战", "舰，被侵占后"}, {"机械和生物相", "融合，破坏力", "无法估计！"},
					{"我方：誓死完", "成任务！"}},
			{{"总部：这是相", "当于游离星的", "母系女王蜂，"}, {"消灭它，成为", "全人类的英雄", "吧！"}, {"我方：是！"}},
			{{"遭遇战开始！"}}};
	/**
	 * Shield count, 0 to 3, bought in the shop.
	 */
	private int revivals = 0;
	static int count;
	private long pressTime = 0L;
	private long pressTimeA = 0L;
	private long pressTimeB = 0L;
	static boolean initialized;
	/**
	 * State of drawFade and waitFrames. It is static and shared, so only one fade sequence may run
	 * at a time, and each must finish, which sets fadeStep back to 0, before another starts.
	 */
	private static int fadeStep;
	private static int fadeIndex;
	private static int fadeWidth;
	private static int fadeHeight;
	private static boolean fadeDone;
	private static int waitTicks;
	private Image[] logoImages;
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Centres of the three logo images, recomputed by loadLogo from the screen width.
	 */
	private int[] logoX = {48, 120, 190};

	static {
		musicOn = true;
		soundEnabled = true;
		count = 0;
		initialized = false;
		fadeStep = 0;
		fadeIndex = 0;
		// Fade rectangle size, matching the 240 by 320 screen that all drawing assumes.
		fadeWidth = 240;
		fadeHeight = 320;
	}

	/**
	 * Closes the previous player, then creates a looping player for /0.mid and leaves it stopped.
	 * Callers that closed the player call this again before playMusic. On failure the error is
	 * printed and midiPlayer keeps its previous, closed player.
	 */
	public final void loadMusic() {
		// realize and prefetch load the MIDI data now, so a later start begins without that work.
		try {
			if (midiPlayer != null)
				midiPlayer.close();
			midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			// -1 makes the tune loop until it is stopped.
			midiPlayer.setLoopCount(-1);// 设置播放次数
			VolumeControl vc = (VolumeControl) midiPlayer.getControl("VolumeControl");
			vc.setLevel(100);
			midiPlayer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the current player; any exception is swallowed, so starting a closed or null player
	 * shows nothing. Callers that closed it call loadMusic first.
	 */
	private void playMusic() {
		try {
			midiPlayer.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Applies musicOn to the player unless soundEnabled is false. It never reloads, so after a
	 * close loadMusic must run before it can play again.
	 */
	private void syncMusic() {
		if (!soundEnabled)
			return;
		if (!musicOn)
			try {
				midiPlayer.stop();
			} catch (Exception e) {
			}
		else
			playMusic();
	}

	/**
	 * Only the cache arrays are cleared; images that loadImage handed out may still sit in
	 * images[] slots or fields such as background, and their memory goes only when those
	 * references do too.
	 */
	private void clearImageCache() {
		for (int k = 0; k < cachedCount; k++)
			cachedImages[k] = null;

		cachedCount = 0;
		System.gc();
	}

	// Returns a cached image, loading it on first use.
	public final Image loadImage(String path) {
		// Linear search of the first cachedCount paths; a second call with the same path returns
		// the same Image. A failed load returns null and caches nothing, so the next call tries
		// the file again. Only IOException is caught.
		try {
			int i;
			for (i = 0; i < cachedCount && !cachedPaths[i].equals(path); i++) {
			}
			if (i >= cachedCount) {
				i = cachedCount;
				cachedImages[cachedCount] = Image.createImage(path);
				cachedPaths[cachedCount] = path;
				cachedCount++;
			}
			return cachedImages[i];
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Queues the splash (screen 6, state 90) without the loading text; run performs the switch on
	 * its first frame, so until then screenState is 4.
	 */
	public GameCanvas() {
		screenState = -1;
		state = -1;
		changeState(6, 90);
		setFullScreenMode(true);
		loadLogo();
		loadMusic();
		instance = this;
	}

	/**
	 * Drawing and some state changes share this method: the paused overlay's resume key, the
	 * splash and ending timelines and the intro scroll all advance once per paint, so their speed
	 * follows run's frame rate.
	 */
	protected final void paint(Graphics graphics) {
		if (paused) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(-1);
			graphics.drawString("暂停", (getWidth() - font.stringWidth("返回")) >> 1, getHeight() >> 1, 0);
			graphics.drawString("返回", getWidth() - font.stringWidth("右返回"), getHeight() - 25, 0);
			// Key handling for the pause overlay lives here: keyPressed records the key and the
			// next paint restores the snapshot that hideNotify saved, resetting lastKeyCode so the
			// same press cannot resume twice.
			if (lastKeyCode == -7) {
				System.out.println("...............");
				lastKeyCode = 999;
				paused = false;
				musicOn = savedMusic;
				if (musicOn)
					playMusic();
				idleFrames = 0;
				screenState = savedScreen;
				menuOpen = savedMenuOpen;
				state = savedState;
			}
			return;
		}
		// Counts painted frames; hideNotify pauses only after more than 10, so the canvas is not
		// paused while it first appears, and resume sets the count back to 0.
		idleFrames++;
		switch (screenState) {
			case 1:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(images[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				System.out.println("aaaa");
				break;

			case 2:
				switch (state) {
					case 20:
						videoSprite.draw(graphics, 144, 191);
						break;
					case 21:
						paintHelp(graphics, 1);
						break;
					case 23:
						graphics.drawImage(images[4], 0, 0, Graphics.TOP | Graphics.LEFT);
						// The main menu sprite state follows musicOn: 0 with music on, 1 with it
						// off.
						mainMenu.setState(musicOn ? (byte) 0 : (byte) 1);
						mainMenu.offsetX = 120;
						mainMenu.offsetY = 290;
						try {
							graphics.drawImage(Image.createImage("/mainmenu.png"), 68, 275, 0);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (menuIndex == 2) {
							graphics.setColor(0xff0000);
						} else {
							graphics.setColor(-1);
						}
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						// The label is centred in the 33-pixel bar at y 275: with a 16-pixel font,
						// y is 275 + (33 - 16) / 2 = 283.
						graphics.drawString(MenuLabels.labels[menuIndex],
								120 - graphics.getFont().stringWidth(MenuLabels.labels[menuIndex]) / 2,
								275 + (33 - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						// left and right arrows, shifted one frame while pressed
						graphics.setClip(56, 279, 16, 22);
						// images[7] is a strip of 16-pixel cells: the clip at x 56 shows cell 0,
						// or cell 1 while left is held; the right arrow is drawn from x 136, so
						// the clip at 168 shows cell 2, or cell 3 while right is held.
						graphics.drawImage(images[7], 56 - (menuDirection == -1 ? 16 : 0), 279,
								Graphics.TOP | Graphics.LEFT);
						graphics.setClip(168, 279, 16, 22);
						graphics.drawImage(images[7], 136 - (menuDirection == 1 ? 16 : 0), 279,
								Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, 240, 320);
						System.out.println("mCurrentMenuItem= " + menuIndex);
						// On item 2 an extra image is drawn at the bar and slot 3 is refilled
						// through the cache on each such paint.
						if (menuIndex == 2) {
							graphics.drawImage(images[15], 120, 297, Graphics.BOTTOM | Graphics.HCENTER);
							images[3] = loadImage("/soundAsk.png");
						}
						break;
					case 24:
						graphics.setColor(0x546314);
						graphics.fillRect(0, 0, 240, 320);
						selectMenu.offsetX = 120;
						selectMenu.offsetY = 160;
						// The select sprite advances one frame per paint and restarts when it
						// flags dirty.
						selectMenu.advance();
						if (selectMenu.dirty) {
							selectMenu.reset();
							selectMenu.dirty = false;
						}
						paintSelect(graphics);
						break;
					case 25:
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 240, 320);
						paintInfo(graphics);
						break;
					case 26:
						// Painting the sound prompt turns soundEnabled on, so syncMusic acts on
						// the answer.
						soundEnabled = true;
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setFont(font);
						graphics.setColor(0xffffff);
						graphics.drawString("是否开启音乐？", 120, 80, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("  是  ", 0, 300, Graphics.TOP | Graphics.LEFT);
						graphics.drawString("  否  ", 240 - font.stringWidth("  否  "), 300, Graphics.TOP | Graphics.LEFT);
						break;
					case 27:
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setColor(0xffffff);
						graphics.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
						paintRanking(graphics);
						break;
					case 28:
						paintIntro(graphics);
						break;
					case 29:
						paintHelp(graphics, 0);
						break;
					case 30:
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 240, 320);
						graphics.drawImage(images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(0xffffff);
						graphics.drawString("是否离开游戏?", 120, 135, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawString("确定", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
						break;
					case 31:
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setColor(0xffffff);
						graphics.setFont(font);
						graphics.drawString("开始新的游戏将会清空", 120, 2, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("以前的游戏记录，包括", 120, 22, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("关卡和分数。是否开始", 120, 42, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("新的游戏？", 120, 62, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("是", 0, 318, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("否", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
						break;
					case 32:
						paintEnding(graphics);
						break;
					case 120: {
						SpriteAnimation levelMenu = null;
						levelMenu.offsetX = 120;
						levelMenu.offsetY = 160;
						levelMenu.drawState(graphics, menuIndex);
						if (menuIndex == 0 || menuIndex == 1) {

						} else if (menuIndex >= 2 && menuIndex <= 4) {
							graphics.drawImage(resultImages[menuIndex - 2], getWidth() >> 1, 84,
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					}
					case 121:
						graphics.drawImage(images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.setFont(font);
						graphics.setColor(0xffffff);
						graphics.drawString("你确定要访问游戏", 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawString("频道并退出游戏吗？", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.setColor(0xffffff);
						graphics.drawString("确认", 2, 300, Graphics.TOP | Graphics.LEFT);
						graphics.drawString("返回", 200, 300, Graphics.TOP | Graphics.LEFT);
						break;
					case 122:
						graphics.drawImage(images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
						graphics.setFont(font);
						graphics.setColor(0xffffff);
						graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						graphics.drawString("更多精彩游戏", 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawString("尽在游戏频道", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.drawString("WAP.PORTAL.EXAMPLE", 120, 180, Graphics.BOTTOM | Graphics.HCENTER);
						graphics.setColor(0xffffff);
						graphics.drawString("确认", 2, 300, Graphics.TOP | Graphics.LEFT);
						graphics.drawString("退出", 200, 300, Graphics.TOP | Graphics.LEFT);
						break;
					case 10000:
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setFont(font);
						graphics.setColor(0xffffff);
						graphics.drawString("音乐设置", 120, 80, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString(" 开启 ", 0, 300, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(" 关闭 ", 240 - font.stringWidth(" 关闭 "), 300, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
				}
				break;

			case 3:
				paintScreen(graphics);
				break;

			case 4:
				if (loading) {
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 240, 320);
					graphics.setColor(0xffffff);
					graphics.drawString("游戏载入中 ...", 120, 160, Graphics.TOP | Graphics.HCENTER);
				}
				break;

			case 6:
				System.out.println("dejigjideeeeeeeeeeeeeeeeeeeee");
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				System.out.println("mState= " + state);
				switch (state) {
					// Loads splash0 to splash41 on the first splash paint; the loop stops at the
					// first file that fails, leaving it and the later slots null. The state then
					// moves to 91 in the same paint.
					case 90: {
						graphics.setColor(-1);
						graphics.drawString("加载中", 120, 80, Graphics.TOP | Graphics.HCENTER);
						int i = 0;
						try {
							for (; i < splashImages.length; i++) {
								splashImages[i] = Image.createImage("/flash/splash" + i + ".png");
							}
						} catch (Exception e) {
						}
						state = 91;
						if (musicOn)
							playMusic();
						break;
					}
					case 91:
						// Each backdrop image slides in from x -240 as splashX grows 8 per paint
						// and holds at 0 once splashX reaches 240; the two copies of image 3 sit
						// 320 and 640 px above and wrap with splashY % 320.
						drawImageAligned(graphics, splashImages[2], -240 + (splashX >= 240 ? 240 : splashX), splashY,
								-1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[3], -240 + (splashX >= 240 ? 240 : splashX),
								splashY % 320 - 320, -1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[3], -240 + (splashX >= 240 ? 240 : splashX),
								splashY % 320 - 640, -1, -1, 0, 0);
						// Images 11 to 13 start about 960 px below and rise 1 px per unit of
						// splashY, 30 px a paint; the frames at 5 to 7 (8 to 10 once splashY
						// passes 160) rise 1.2 px per unit, 36 px a paint.
						drawImageAligned(graphics, splashImages[11],
								60 - splashImages[5 + (splashY > 160 ? 3 : 0)].getWidth() / 2, -splashY + 120 + 960,
								-1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[12],
								120 - splashImages[6 + (splashY > 160 ? 3 : 0)].getWidth() / 2, -splashY + 960,
								-1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[13],
								180 - splashImages[7 + (splashY > 160 ? 3 : 0)].getWidth() / 2, -splashY + 160 + 960,
								-1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[5 + (splashY > 160 ? 3 : 0)],
								60 - splashImages[5 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
								440 - splashY * 12 / 10, -1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[6 + (splashY > 160 ? 3 : 0)],
								120 - splashImages[6 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
								320 - splashY * 12 / 10, -1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[7 + (splashY > 160 ? 3 : 0)],
								180 - splashImages[7 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
								550 - splashY * 12 / 10, -1, -1, 0, 0);
						// The two tests together mean splashX >= 360, reached after 45 paints;
						// only then does splashY climb 30 per paint, and at 1600, 54 paints later,
						// the splash moves to 92 with both counters reset.
						if (splashX >= 240 && splashX >= 360) {
							splashY += 30;
							if (splashY >= 1600) {
								setSplashState((byte) 92);
							}
						}
						splashX += 8;
						break;
					case 92:
						// Two copies of image 3, 320 px apart, tile the backdrop as splashY grows.
						drawImageAligned(graphics, splashImages[3], 0, splashY % 320 - 320, -1, -1, 0, 0);
						drawImageAligned(graphics, splashImages[3], 0, splashY % 320, -1, -1, 0, 0);
						// Below 4000 the three pieces fall at splashY / 5 - 320 plus their offsets
						// and hold once splashY passes 2280, where the middle one rests at 456 -
						// 320 = 136.
						if (splashY < 4000) {
							drawImageAligned(graphics, splashImages[11],
									60 - splashImages[5 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
									(splashY >= 2280 ? 2280 : splashY) / 5 + 30 - 320, -1, -1, 0, 0);
							drawImageAligned(graphics, splashImages[12],
									120 - splashImages[6 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
									(splashY >= 2280 ? 2280 : splashY) / 5 - 320, -1, -1, 0, 0);
							drawImageAligned(graphics, splashImages[13],
									180 - splashImages[7 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
									(splashY >= 2280 ? 2280 : splashY) / 5 + 45 - 320, -1, -1, 0, 0);
						}
						// After 2280 the timeline follows splashY: up to 2580 images 15 and 16
						// swap every paint, since splashY steps 30 and splashY / 30 changes
						// parity; 2680 to 3400 image 17 shows on 3 of every 5 paints; from 4000
						// the pieces become images 18, 19 and 20 for 100 units each, the last two
						// rising; past 4300 a fade runs and then state 93.
						if (splashY > 2280) {
							if (splashY > 2280 && splashY < 2580) {
								drawImageAligned(graphics, splashImages[14], 0, 28, -1, -1, 0, 0);
								drawImageAligned(graphics, splashImages[15 + (splashY / 30 % 2 == 0 ? 0 : 1)], 0, 0,
										-1, -1, 0, 0);
							} else {
								if (splashY > 2680 && splashY < 3400 && splashY / 30 % 5 <= 2) {
									drawImageAligned(graphics, splashImages[17], 45, 6, -1, -1, 0, 0);
								}
								if (splashY > 3270 && splashY < 4000 && splashY / 30 % 5 <= 2) {
									drawImageAligned(graphics, splashImages[15 + (splashY / 30 % 2 == 0 ? 0 : 1)], 0,
											0, -1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[14], 0, 28, -1, -1, 0, 0);
								} else if (splashY < 4000) {
									drawImageAligned(graphics, splashImages[15], 0, 0, -1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[14], 0, 28, -1, -1, 0, 0);
								} else if (splashY < 4100) {
									drawImageAligned(graphics, splashImages[18],
											60 - splashImages[5 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 + 30 - 320, -1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[18],
											120 - splashImages[6 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 - 320, -1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[18],
											180 - splashImages[7 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 + 45 - 320, -1, -1, 0, 0);
								} else if (splashY < 4200) {
									drawImageAligned(graphics, splashImages[19],
											72 - splashImages[5 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 + 30 - 320 - splashY + 4100,
											-1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[19],
											132 - splashImages[6 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 - 320 - splashY + 4100,
											-1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[19],
											192 - splashImages[7 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 + 45 - 320 - splashY + 4100,
											-1, -1, 0, 0);
								} else if (splashY < 4300) {
									drawImageAligned(graphics, splashImages[20],
											72 - splashImages[5 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 + 30 - 320 - splashY + 4100,
											-1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[20],
											132 - splashImages[6 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 - 320 - splashY + 4100,
											-1, -1, 0, 0);
									drawImageAligned(graphics, splashImages[20],
											192 - splashImages[7 + (splashY > 160 ? 3 : 0)].getWidth() / 2,
											(splashY >= 2280 ? 2280 : splashY) / 5 + 45 - 320 - splashY + 4100,
											-1, -1, 0, 0);
								} else if (drawFade(graphics, true, 2)) {
									setSplashState((byte) 93);
								}
								System.out.println("SplashMove_y= " + splashY);
							}
						}
						splashY += 30;
						break;
					case 93:
						drawImageAligned(graphics, splashImages[0], -1, -1, -1, -1, 0, 0);
						// Base 0 fades the first splash image in from black over 16 paints, waits
						// 6 more and returns true.
						if (drawFade(graphics, false, 0)) {
							setSplashState((byte) 94);
						}
						break;
					case 94:
						drawImageAligned(graphics, splashImages[0], -1, -1, -1, -1, 0, 0);
						// splashX counts finished letters here: paintSplashChar raises it when a
						// letter's counter hits 50, so each new letter starts while earlier ones
						// keep playing; at 3 a white fade (base 5) runs and the menu background is
						// loaded for state 95.
						if (splashX == 0) {
							paintSplashChar(graphics, 0, 120, 80);
						}
						if (splashX == 1) {
							paintSplashChar(graphics, 1, 120, 160);
							paintSplashChar(graphics, 0, 120, 80);
						}
						if (splashX == 2) {
							paintSplashChar(graphics, 1, 120, 160);
							paintSplashChar(graphics, 0, 120, 80);
							paintSplashChar(graphics, 2, 120, 240);
						}
						if (splashX == 3) {
							paintSplashChar(graphics, 1, 120, 160);
							paintSplashChar(graphics, 0, 120, 80);
							paintSplashChar(graphics, 2, 120, 240);
							graphics.setClip(0, 0, 240, 320);
							if (drawFade(graphics, true, 5)) {
								setSplashState((byte) 95);
								images[4] = loadImage("/m.png");
							}
						}
						break;
					case 95:
						drawImageAligned(graphics, images[4], -1, -1, -1, -1, 0, 0);
						// Base 8 fades the menu background in from white over 16 paints and waits
						// 6; then the music setting is applied and the menu is queued.
						if (drawFade(graphics, false, 8)) {
							syncMusic();
							changeStateWithFade(2, 23, true);
							state = 23;
						}
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Takes the first free effect slot; with all 30 busy the effect is dropped. type indexes
	 * levelData.imageEntries.
	 */
	final void spawnEffect(byte type, short x, short y) {
		ImageEntry entry = levelData.imageEntries[type];

		for (int i = 0; i < effects.length; i++) {
			Effect effect;
			if ((effect = effects[i]).free) {
				effect.image = entry;
				effect.start();
				effect.x = x;
				effect.y = y;
				return;
			}
		}
	}

	/**
	 * Adds the boss's score and sets timer to 60, the ticks that run's state 35 waits after the
	 * boss is finished before the next screen.
	 */
	final void addScore() {
		timer = 60;
		score += levelController.boss.score;
	}

	final void enemyDestroyed(Enemy enemy) {
		// The explosion type is the enemy's stats entry 2 and its score entry 23.
		spawnEffect(enemy.type.stats[2], (short) enemy.body.position.x.toInt(),
				(short) enemy.body.position.y.toInt());
		score += enemy.type.stats[23];
		if (enemy.dropsItem) {
			// nextInt() & 0xff is 0 to 255, so kind 0 comes up for 85 of 256 values, about one
			// drop in three, and kind 1 otherwise.
			int kind = (random.nextInt() & 0xff) < 85 ? 0 : 1;
			spawnMissile((short) enemy.body.position.x.toInt(), (short) enemy.body.position.y.toInt(),
					(byte) kind);
		}
	}

	final void resetTimer() {
		timer = 60;
	}

	/**
	 * Four explosions at the corners of a 20-pixel square around the player, then a kind-1 drop
	 * centred on the player; with centre x 120 and a 16-pixel frame the drop's x is 112. timer 60
	 * is the delay that checkGameOver counts down.
	 */
	final void onLifeLost() {
		timer = 60;
		spawnEffect((byte) 2, (short) (player.x.toInt() - 10), (short) (player.y.toInt() - 10));
		spawnEffect((byte) 2, (short) (player.x.toInt() + 10), (short) (player.y.toInt() - 10));
		spawnEffect((byte) 2, (short) (player.x.toInt() - 10), (short) (player.y.toInt() + 10));
		spawnEffect((byte) 2, (short) (player.x.toInt() + 10), (short) (player.y.toInt() + 10));
		Missile missile;
		// With all five drop slots busy no drop appears.
		if ((missile = spawnMissile((short) 0, (short) 0, (short) 1)) != null) {
			short centerX = player.getCenterX();
			short centerY = player.getCenterY();
			missile.position.x.set((short) (centerX - missile.frames[0].getWidth() / 2));
			missile.position.y.set((short) (centerY - missile.frames[0].getHeight() / 2));
			missile.start();
		}
	}

	/**
	 * Takes a slot from playerShots, whose bullets updateGame tests against enemies and the boss
	 * hit area. Returns null when all 128 are active.
	 */
	final Bullet spawnShot(SpriteEntry type, short x, short y, short damage, Unit speedX, Unit speedY) {
		for (int i = 0; i < playerShots.length; i++) {
			Bullet bullet;
			if (!(bullet = playerShots[i]).active) {
				bullet.active = true;
				bullet.target = null;
				bullet.damage = damage;
				bullet.position.set(x, y);
				bullet.velocity.set(speedX, speedY);
				bullet.type = type;
				bullet.tracking = false;
				bullet.upward = true;
				return bullet;
			}
		}
		return null;
	}

	/**
	 * Takes a slot from enemyShots, whose bullets updateGame tests against the player. With all
	 * 256 active the shot is dropped.
	 */
	final void spawnEnemyShot(SpriteEntry type, short x, short y, short damage, Unit speedX, Unit speedY) {
		for (int i = 0; i < enemyShots.length; i++) {
			Bullet bullet;
			if ((bullet = enemyShots[i]).active)
				continue;
			bullet.active = true;
			bullet.target = null;
			bullet.damage = damage;
			bullet.position.set(x, y);
			bullet.velocity.set(speedX, speedY);
			bullet.type = type;
			bullet.upward = false;
			if (bullet.type.data[9] == 1) {
				bullet.upward = false;
				bullet.tracking = false;
			}
			return;
		}
	}

	/**
	 * Fills the first free of the five slots and returns it, or null if all are busy. The drop
	 * moves at speed 3 in a direction turned from straight down by nextInt() % 45, which ranges
	 * over -44 to 44. bounds keeps its top-left corner so the whole image stays within 240 by 266;
	 * bounceTime and delay each allow 240 ticks.
	 */
	private Missile spawnMissile(short x, short y, short kind) {
		Missile spawned = null;
		for (int i = 0; i < missiles.length; i++) {
			if (!missiles[i].free)
				continue;
			Missile missile = missiles[i];
			Image image = kind == 0 ? images[7] : images[9];
			Image secondFrame = kind == 0 ? images[8] : images[10];
			missile.position.set(x, y);
			missile.velocity.set((short) 0, (short) 1);
			missile.velocity.rotate((short) (random.nextInt() % 45));
			missile.velocity.scale((short) 3);
			missile.free = false;
			missile.bounceTime = 240;
			missile.delay = 240;
			missile.kind = (byte) kind;
			missile.frames[0] = image;
			missile.frames[1] = secondFrame;
			missile.bounds[0] = 0;
			missile.bounds[1] = 0;
			missile.bounds[2] = (short) (240 - image.getWidth());
			missile.bounds[3] = (short) (266 - image.getHeight());
			(spawned = missiles[i]).start();
			break;
		}
		return spawned;
	}

	/**
	 * Strict tests, so boxes that only touch do not overlap: (0, 0, 10, 10) and (10, 0, 5, 5) fail
	 * at 0 + 10 > 10.
	 */
	static boolean intersects(int[] box, int[] other) {
		return box[0] < other[0] + other[2] && box[0] + box[2] > other[0]
				&& box[1] < other[1] + other[3] && box[1] + box[3] > other[1];
	}

	/**
	 * Each case buys only when under its cap and score covers the cost; otherwise the message
	 * names the cap first, then the points. timer 20 keeps the message up for about 21 paints and
	 * blocks shop input until it runs out.
	 */
	private void buyUpgrade() {
		timer = 20;
		final int cost = upgradeCosts[menuIndex];
		switch (menuIndex) {
			case 0:
				if (player.getHealthLimit() < 7 && score >= cost) {
					player.setHealthLimit(player.getHealthLimit() + 1);
					message = "兑换成功！";
					score -= cost;
				} else if (player.getHealthLimit() >= 7) {
					message = "无法兑换，已到最大值";
				} else if (score < cost) {
					message = "无法兑换，积分不足。";
				}
				break;
			case 1:
				int bombLimit;
				if ((bombLimit = player.getBombLimit()) < 9 && score >= cost) {
					message = "兑换成功！";
					score -= cost;
					byte bombType = player.stats[4];
					// The bomb count lives in inventory.counts at 37 plus the player's bomb type
					// from stats[4]; the cap comes from getBombLimit.
					inventory.counts[bombType + 37]++;
				} else if (bombLimit >= 9) {
					message = "无法兑换，已到最大值";
				} else if (score < cost) {
					message = "无法兑换，积分不足。";
				}
				break;
			case 2://提升生命值
				// lives + 1 is the life limit shown in the shop, so lives can rise to 6: at 5 it
				// becomes 6, and at 6 the cap message shows.
				if (player.lives + 1 < 7 && score >= cost) {
					player.lives++;
					message = "兑换成功！";
					score -= cost;
				} else if (player.lives + 1 >= 7) {
					message = "无法兑换，已到最大值。";
				} else if (score < cost) {
					message = "无法兑换，积分不足。";
				}
				break;
			case 3://火力提升
				// Power level stats[2] runs 0 to 2 and is shown as 1 to 3.
				if (player.stats[2] < 2 && score >= cost) {
					player.stats[2]++;
					player.stats[3] = 1;
					message = "兑换成功！";
					score -= cost;
				} else if (player.stats[2] >= 2) {
					message = "无法兑换，已到最大值";
				} else if (score < cost) {
					message = "无法兑换，积分不足。";
				}
				break;
			case 4://打开隐藏关卡
				if (!bonusUnlocked && score >= cost) {
					bonusUnlocked = true;
					message = "兑换成功！";
					score -= cost;
				} else if (bonusUnlocked) {
					message = "无法兑换，已经启动了。";
				} else if (score < cost) {
					message = "无法兑换，积分不足。";
				}
				break;
			case 5:
				if (player.getHealthLimit() < 7 && score >= cost) {
					player.setHealthLimit(player.getHealthLimit() + 1);
					message = "兑换成功！";
					score -= cost;
				} else if (player.getHealthLimit() >= 7) {
					message = "无法兑换，已到最大值。";
				} else if (score < cost) {
					message = "无法兑换，积分不足。";
				}
				break;
			case 6:
				// The shield count is capped at 3.
				if (revivals < 3 && score >= cost) {
					revivals++;
					message = "兑换成功！";
					score -= cost;
				} else if (revivals >= 3) {
					message = "无法兑换，已到最大值。";
				} else if (score < cost) {
					message = "无法兑换，积分不足。";
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The boss always takes the last enemy slot, which updateGame and paintGame leave out of their
	 * normal enemy handling; its hits arrive through the map hit area in run's state 35. It spawns
	 * from the first level entry with parameter -2 at the controller's position and never carries
	 * a drop.
	 */
	private void spawnBoss() {
		Enemy boss = enemies[enemies.length - 1];
		boss.spawn(levelData.levels[0], (short) -2);
		boss.body.position.copy(levelController.body.position);
		boss.dropsItem = false;
		levelController.bossEnemy = boss;
	}

	/**
	 * Returns the first visible enemy whose y is at most the player's y - 20, so at least 20 px
	 * higher on screen, or the last one checked when none is; null with no visible enemies. With
	 * enemies at y 250 and 100 and the player at 200, the threshold is 180 and the one at 100 is
	 * returned.
	 */
	final Enemy findTarget() {
		if (visibleCount > 0) {
			int i = 0;
			Enemy enemy;
			for (enemy = visibleEnemies[0]; enemy.body.position.y.toInt() > player.y.toInt() - 20
					&& i < visibleCount; enemy = visibleEnemies[i++]) {
			}
			return enemy;
		}
		return null;
	}

	private void clearImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	/**
	 * Drops the stage's objects for the collector; the player stays unless needsReload is set, and
	 * the drop slots and fonts are rebuilt by the next load.
	 */
	private void unloadLevel() {
		levelController = null;
		tileMap = null;
		background = null;
		if (needsReload) {
			player = null;
		}
		enemyShots = null;
		enemies = null;
		playerShots = null;
		levelData = null;
		effects = null;
		visibleEnemies = null;
		clearImageCache();
		upgradeLines = null;
		System.gc();
	}

	private void unloadAll() {
		clearImages();
		clearImageCache();
		System.gc();
	}

	/**
	 * Builds the boss sequence: one enemy slot, which spawnBoss fills, and the same bullet and
	 * effect pools as loadStage. It leaves state at 33, so run's state 30 branch calls it once per
	 * load.
	 */
	private int loadBossStage() {
		try {
			enemies = new Enemy[1];
			enemyShots = new Bullet[256];
			playerShots = new Bullet[128];
			effects = new Effect[30];
			visibleEnemies = new Enemy[1];
			visibleCount = 0;

			for (int i = 0; i < enemies.length; i++)
				enemies[i] = new Enemy();

			for (int j = 0; j < enemyShots.length; j++) {
				enemyShots[j] = new Bullet();
				enemyShots[j].index = (short) j;
			}

			for (int k = 0; k < playerShots.length; k++) {
				playerShots[k] = new Bullet();
			}

			levelData = new GameData();
			// stageLength 5 brings the boss phase almost at once: run moves to 35 when playTicks
			// reaches 5.
			levelData.load(getClass().getResourceAsStream("/c4.b"));
			levelData.stageLength = 5L;
			background = loadImage(levelData.backgroundPath);
			scrollY = 0;
			if (player == null) {
				player = new PlayerState();
				inventory.reset();
				player.setInventory(inventory);
				player.reset(true);
			} else {
				player.reset(false);
			}

			for (int l = 0; l < effects.length; l++)
				effects[l] = new Effect();

			images[1] = loadImage("/hud_b.png");
			images[2] = loadImage("/num.png");
			images[0] = loadImage("/hud_health.png");
			images[3] = loadImage("/hud_pts.png");
			images[4] = loadImage("/ball_false.png");
			images[5] = loadImage("/ball_true.png");
			images[7] = loadImage("/b1.png");
			images[8] = loadImage("/b1.png");
			images[9] = loadImage("/p1.png");
			images[10] = loadImage("/p1.png");
			images[22] = loadImage("/life.png");

			String[] portraits = {"/loli_1_l.png", "/loli_2_l.png", "/loli_3_l.png"};
			int character = player.getCharacter();
			images[21] = loadImage(portraits[character]);
			numberFont = new TextRenderer();
			numberFont.load("0123456789=", 8, 8, -1, loadImage("/num.png"));

			bigNumberFont = new TextRenderer();
			bigNumberFont.load("0123456789/", 16, 25, -1, loadImage("/num_big.png"));

			for (int i = 0; i < missiles.length; i++)
				missiles[i] = new Missile();

			tileMap = new TileMap();
			// A name without a leading slash is resolved against the class's package, the root
			// here since the class has none; levelSet picks which boss map file is read.
			tileMap.load(getClass().getResourceAsStream("b" + (levelSet + 1) + ".b"));
			levelController = new LevelController();
			levelController.init(tileMap, (byte) 0);
		} catch (IOException e) {
		}
		System.currentTimeMillis();
		// The spawn table is read from the record at firstSpawnIndex downward; stageIndex 4 never
		// spawns waves in updateGame, but the timer is set the same way.
		levelIndex = levelData.firstSpawnIndex();
		spawnTimer = levelData.spawnData[levelIndex] * 20;
		state = 33;
		pauseMenuIndex = 0;
		menuOpen = false;
		playTicks = 0;
		// newGame false carries the score into this stage.
		if (newGame)
			score = 0;
		Enemy.globalTicks = 200;
		needsReload = false;
		// fromMenu marks the boss sequence; run's state 35 reads it when the last boss part is
		// done.
		fromMenu = true;
		return 100;
	}

	/**
	 * Refreshes inventory data and the select sprite for selectedLevel; any failure, such as a
	 * missing file or selectMenu being null, is ignored.
	 */
	private void loadSaveData() {
		try {
			inventory.load(getClass().getResourceAsStream("/g.b"), selectedLevel);
			selectMenu.setState(selectedLevel);
		} catch (Exception e) {
		}
	}

	/**
	 * Main menu keys: the fire keys (-6, -5 and 53) act on menuIndex; left and right only set the
	 * arrow highlight and keyReleased moves the index, so a held key moves it once. Codes 50, 52,
	 * 54, 56 and 53 are the character codes of keys 2, 4, 6, 8 and 5, paired throughout with -1,
	 * -3, -4, -2 and -5.
	 */
	private void handleMenuAction(int keyCode) {
		switch (keyCode) {
			case -6:
			case -5:
			case 53:
				switch (menuIndex) {
					case 0:
						System.out.println("开始游戏");
						// loadRecord also copies the saved values into the fields while it checks,
						// and an existing save first leads to the overwrite prompt 31.
						if (loadRecord()) {
							state = 31;
							System.out.println("有存档");
							return;
						}
						System.out.println("无存档");
						resumeAllowed = false;
						state = 24;
						return;
					case 1:
						// Continue: the record sets selectedLevel and stageIndex, and the stage
						// starts loading at once; since resumeAllowed is set, run applies lives
						// and power after the load.
						if (loadRecord()) {
							System.out.println("继续游戏");
							resumeAllowed = true;
							loadSaveData();
							if (selectedLevel >= 0 && selectedLevel <= 2) {
								changeStateWithFade(3, 30, true);
							}
							return;
						}
						state = 24;
						return;
					case 2:
						System.out.println("更多游戏");
						state = 121;
						try {
							// The player is closed, so the way back from 121 calls loadMusic
							// before playing.
							midiPlayer.stop();
							midiPlayer.close();
						} catch (MediaException e) {
							e.printStackTrace();
						}
						return;
					case 3:
						state = 10000;
						return;
					case 4:
						// -1 opens the ranking for viewing only.
						startNameEntry((byte) -1, 2, 23);
						state = 27;
						System.out.println("排行");
						return;
					case 5:
						System.out.println("帮助");
						state = 21;
						return;
					case 6:
						System.out.println("关于");
						state = 25;
						return;
					case 7:
						System.out.println("退出");
						// As with item 2, the exit prompt's back key rebuilds the music player.
						state = 30;
						try {
							midiPlayer.stop();
							midiPlayer.close();
						} catch (MediaException e) {
							e.printStackTrace();
						}
						return;
					default:
						return;
				}
			case -4:
			case 54:
				menuDirection = 1;
				return;
			case -3:
			case 52:
				menuDirection = -1;
				return;
			default:
				break;
		}
	}

	/**
	 * Wraps the about text once and keeps the lines in aboutLines, which leaving the menu screen
	 * clears; '\n' ends a line early. Lines are 20 px apart from y 20.
	 */
	private void paintInfo(Graphics graphics) {
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		if (aboutLines == null) {
			String info = "雷神电怒—穿越反恐前线\n" + "示例游戏工作室\n" +
					"客服电话：\n" + "000-00000000\n" + "客服邮箱：service@mail.example";
			aboutLines = wrapText(info, 196, 0, font);
		}
		for (int i = 0; i < aboutLines.length; i++) {
			graphics.drawString(aboutLines[i], 20, 20 + i * 20, Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawString("返回", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws a black copy one pixel down and right under the text; shadowColor is not read, so the
	 * shadow is always black.
	 */
	private static void drawShadowString(Graphics graphics, String text, int x, int y, int color, int shadowColor,
										 int anchor) {
		graphics.setColor(0x000000);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draw order is back to front: background, flash, enemies, boss parts, drops, effects, enemy
	 * shots, player shots, player, HUD, stage title and pause menu.
	 */
	private void paintGame(Graphics graphics) {
		// Two copies of the background, one at scrollY and one a full height above, cover the
		// screen as scrollY runs from 0 to the image height and wraps.
		graphics.drawImage(background, 0, scrollY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(background, 0, scrollY - background.getHeight(), Graphics.TOP | Graphics.LEFT);
		// screen flash while the weapon effect is running
		if (player.weapon.params[109] == 1 && !player.weapon.effect.finished && (frameCount & 3) == 0 && !menuOpen) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 240, 320);
		}
		// Stops one short of the end to leave out the boss slot.
		for (int i = 0; i < enemies.length - 1; i++)
			if (enemies[i].alive)
				enemies[i].draw(graphics);
		// Boss parts are drawn only in the boss phase until the controller reports finished;
		// controller type 1 also draws the shield until it is destroyed.
		if (state == 35 && levelController != null && !levelController.finished) {
			switch (levelController.type) {
				case 0:
				case 2:
					if (levelController.boss != null && levelController.boss.core != null)
						levelController.boss.core.draw(graphics);
					break;
				case 1:
					if (levelController.boss != null && levelController.boss.core != null) {
						levelController.boss.core.draw(graphics);
						if (!levelController.boss.shield.destroyed)
							levelController.boss.shield.draw(graphics);
					}
					break;
				default:
					break;
			}
		}
		for (int j = 0; j < missiles.length; j++)
			if (!missiles[j].free) {
				Missile missile = missiles[j];
				// Drop frames alternate every two frames.
				int frame = frameCount % 4 < 2 ? 0 : 1;
				graphics.drawImage(missile.frames[frame], missile.position.x.toInt(), missile.position.y.toInt(),
						Graphics.TOP | Graphics.LEFT);
			}

		for (int k = 0; k < effects.length; k++)
			if (!effects[k].free)
				effects[k].draw(graphics);

		Bullet bullet;
		for (int i = 0; i < enemyShots.length; i++)
			if ((bullet = enemyShots[i]).active)
				bullet.draw(graphics, Graphics.TOP | Graphics.HCENTER);

		for (int i = 0; i < playerShots.length; i++)
			if ((bullet = playerShots[i]).active)
				bullet.draw(graphics, Graphics.BOTTOM | Graphics.HCENTER);

		if (player.lives >= 0) {
			player.draw(graphics);
		}
		graphics.drawImage(images[1], 188, 293, Graphics.TOP | Graphics.LEFT);
		TextRenderer.graphics = graphics;
		// Power levels 0 and 1 print '=' and the level + 1; higher levels draw a 32-pixel window
		// of the digit strip starting at its x 80, since the strip is drawn at 122 under a clip at
		// 202.
		if (player.stats[2] <= 1) {
			numberFont.drawString("=" + (player.stats[2] + 1), 202, 296);
		} else {
			graphics.setClip(202, 296, 32, 8);
			graphics.drawImage(numberFont.image, 122, 296, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 240, 320);
		}

		// The same window replaces the bomb count when bombs equal the limit.
		if (player.bombs != player.getBombLimit()) {
			numberFont.drawString("=" + player.bombs, 202, 309);
		} else {
			graphics.setClip(202, 309, 32, 8);
			graphics.drawImage(numberFont.image, 122, 309, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 240, 320);
		}

		graphics.drawImage(images[0], 0, 290, Graphics.TOP | Graphics.LEFT);
		int health = player.health;
		int slots = player.getHealthSlots();
		// One pip per health slot, 8 px apart from x 33, the first health of them with the full
		// image 5; 3 health of 5 slots gives three full and two empty.
		for (int i = 0; i < slots; i++) {
			int index = i < health ? 5 : 4;
			graphics.drawImage(images[index], 38 + (i << 3) - 5, 307, Graphics.TOP | Graphics.LEFT);
		}

		// Negative lives, as after the last life is lost, draw no icons.
		int lives = Math.max(player.lives, 0);
		for (int i = 0; i < lives; i++)
			graphics.drawImage(images[22], 36 + (i << 3), 297, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(images[3], 171, 0, Graphics.TOP | Graphics.LEFT);
		numberFont.drawChars(String.valueOf(score).toCharArray(), 187, 9, false);
		graphics.drawImage(images[21], 5, 291, Graphics.TOP | Graphics.LEFT);

		// The stage name shows for the first 60 play ticks.
		if (playTicks < 60) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xffdc1c);
			graphics.drawString(stageNames[stageIndex], 120, 160, Graphics.TOP | Graphics.HCENTER);
		}

		if (menuOpen)
			paintPauseMenu(graphics);
	}

	/**
	 * Play-screen painter keyed by state; 33 and 35 draw the game, the others are result and
	 * prompt screens.
	 */
	private void paintScreen(Graphics graphics) {
		switch (state) {
			case 32: {
				String endMarker = " -= 完 =-";
				// The ending text is wrapped once and kept; scrollText then drops 2 per paint and
				// stops at minus the total text height, so 30 lines of 18 px stop it at -540.
				if (endingLines == null) {
					String endingText = "3台GTX成功侵入敌人总部，破坏了对方的主控电脑与最终防卫系统，所有外星文明的机甲全部停止了运作，残存的反抗军一举夺回了自己的家园。在满目疮痍的大地上，一点点重建起人类的希望。而GTX们则眺望着星空，准备着不知何时会降临的下一场战争。";
					endingLines = wrapText(endingText, 196, 0, font);
				}
				scrollText -= 2;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setFont(font);
				int lineHeight = font.getHeight() + 2;
				short minY = (short) (-(font.getHeight() + 2) * endingLines.length);
				if (scrollText < minY) {
					scrollText = minY;
				}
				// The clip leaves out a line-height strip at the bottom so the scrolling text is
				// not drawn over the soft-key row.
				graphics.setClip(0, 0, 240, 320 - font.getHeight() - 2);
				graphics.setColor(0xffffff);
				// Every line starts at the x that centres the first line.
				int x = (240 - font.stringWidth(endingLines[0])) / 2;
				int line;
				for (line = 0; line < endingLines.length; line++)
					drawShadowString(graphics, endingLines[line], x, scrollText + lineHeight * line, 0xffffff, 0,
							Graphics.TOP | Graphics.LEFT);

				// The end marker sits six line heights below the last line.
				drawShadowString(graphics, endMarker, 120, scrollText + lineHeight * (line + 6), 0xffffff, 0,
						Graphics.TOP | Graphics.HCENTER);

				graphics.setClip(0, 0, 240, 320);
				graphics.drawString("继续游戏", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("进入排行", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}

			case 33:
				paintGame(graphics);
				return;

			case 34:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("积分：" + score, 120, 170, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("保存游戏", 0, 318, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("进入下一关", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				return;

			case 35:
				paintGame(graphics);
				return;

			case 36:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("游戏结束！", 120, 40, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("再次继续本关？", 120, 65, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("确认", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("取消", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				return;

			case 37: {
				graphics.setFont(font);
				graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.setFont(font);
				// Four rows are listed, the same four that buildUpgradeText and the shop keys
				// cover.
				drawMenuItems(graphics, new String[] {"血量上限", "炸弹上限", "生命上限", "火力升级"}, menuIndex);

				graphics.setColor(0xffffff);
				switch (menuIndex) {
					case 0:
						graphics.drawString("目前血量上限", 77, 39, Graphics.TOP | Graphics.LEFT);
						// Shown one below getHealthLimit.
						graphics.drawString(String.valueOf(player.getHealthLimit() - 1), 77, 56,
								Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						graphics.drawString("目前炸弹上限", 77, 39, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(String.valueOf(player.getBombLimit()), 77, 56, Graphics.TOP | Graphics.LEFT);
						break;
					case 2:
						graphics.drawString("目前生命上限", 77, 39, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(String.valueOf(player.lives + 1), 77, 56, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						graphics.drawString("目前火力等级", 77, 39, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(String.valueOf(player.stats[2] + 1), 77, 56, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						graphics.drawString(bonusUnlocked ? "奖励关已启动" : "奖励关未启动", 72, 34,
								Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						graphics.drawString("启动超级变身", 72, 34, Graphics.TOP | Graphics.LEFT);
						graphics.drawString("未知秒后关闭", 72, 54, Graphics.TOP | Graphics.LEFT);
						break;
					case 6:
						graphics.drawString("目前护罩数量", 72, 34, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(String.valueOf(revivals), 72, 54, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
				}

				graphics.setColor(0xffffff);
				graphics.drawString("积分：" + String.valueOf(score), 80, 113, Graphics.TOP | Graphics.LEFT);

				// Built lazily; unloadLevel drops upgradeLines, and the shop keys rebuild it when
				// the row changes.
				if (upgradeLines == null)
					buildUpgradeText();
				int height = font.getHeight();
				graphics.setColor(0xffffff);
				for (int m = 0; m < upgradeLines.length; m++)
					if (upgradeLines[m] != null) {
						graphics.drawString(upgradeLines[m], 12, 140 + height * m, Graphics.TOP | Graphics.LEFT);
					}

				// timer counts down once per paint here: after buyUpgrade sets 20 the message box
				// shows for 21 paints, and run's state 31 sets -1 so nothing shows on entry.
				if (timer-- >= 0) {
					graphics.drawImage(images[4], 120, 120, Graphics.VCENTER | Graphics.HCENTER);
					graphics.setColor(0xffffff);
					graphics.drawString(message, 120, 111, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}

			case 38:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
				paintRanking(graphics);
				return;

			case 39:
				paintHelp(graphics, 1);
				return;

			case 40:
				graphics.setFont(font);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("是否返回主菜单?", 120, 135, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("确定", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
				return;

			case 41:
				System.out.println("保存游戏");
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("保存成功", 120, 170, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString("进入下一关", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				return;

			default:
				break;
		}
	}

	/**
	 * Runs when the canvas loses the display. It pauses only away from the logo, state 30 and
	 * states 100 and 101, after the first 10 painted frames, and never twice.
	 */
	protected final void hideNotify() {
		if (screenState != 1 && state != 30 && state != 101 && state != 100
				&& !paused && idleFrames > 10) {
			paused = true;
			savedScreen = screenState;
			savedState = state;
			savedMenuOpen = menuOpen;
			// Holds the stage while the overlay shows; paint restores the saved flag on resume.
			menuOpen = true;

			// Held direction keys are released so the player does not keep moving after resume,
			// since the matching keyReleased calls may never arrive.
			if (player != null) {
				player.keys[0] = false;
				player.keys[1] = false;
				player.keys[2] = false;
				player.keys[3] = false;
			}
			// musicOn is cleared while paused and restored by paint on resume, which restarts the
			// music if it was on.
			savedMusic = musicOn;
			musicOn = false;
			if (midiPlayer != null)
				try {
					midiPlayer.stop();
					System.gc();
				} catch (MediaException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Left empty: resuming happens only through key -7 on the paused overlay in paint.
	 */
	protected final void showNotify() {
	}

	final void stopRunning() {
		// run finishes its current frame, leaves the loop and calls notifyDestroyed.
		running = false;
	}

	final void pauseMusic() {
		// Only reapplies musicOn through syncMusic; it does not change musicOn.
		syncMusic();
	}

	/**
	 * rank -1 opens the ranking for viewing; any other rank starts entry of a three-letter name,
	 * all 'A', at that row. screen is not read; returnTo is where key -7 leads once entry is over.
	 */
	private void startNameEntry(byte rank, int screen, int returnTo) {
		returnState = returnTo;

		if (rank != -1) {
			rankCursor = rank;
			nameCursor = 0;
			nameEntry = true;
			for (int i = 0; i < nameChars.length; i++)
				nameChars[i] = 'A';
			nameConfirmed = false;
		} else {
			rankCursor = -1;
			nameCursor = -1;
			nameEntry = false;
			nameConfirmed = true;
		}
	}

	/**
	 * Keeps letters in A to Z, wrapping 'Z' + 1 to 'A' and 'A' - 1 to 'Z'.
	 */
	private static char wrapChar(char c) {
		if (c < 'A')
			c = 'Z';
		else if (c > 'Z')
			c = 'A';
		return c;
	}

	private void handleNameKey(int keyCode) {
		// While a name is being typed every key goes here and -7 is ignored.
		if (nameEntry && !nameConfirmed) {
			switch (keyCode) {
				case -5:
					nameConfirmed = true;
					RankingStore ranking = RankingStore.getInstance();
					RankTable table = ranking.table;
					String name = String.valueOf(nameChars);
					int points = score;
					int rank;
					// rankOf gives the row the score earns or -1. Rows from 3 down to rank each
					// move one place down, so for rank 1 rows 3, 2 and 1 go to 4, 3 and 2 and the
					// old row 4 is lost; the table therefore holds five rows. With no row earned
					// the table is unchanged, but ranking.save still runs.
					if ((rank = table.rankOf(points)) != -1) {
						for (int row = 3; row >= rank; row--) {
							table.scores[row + 1] = table.scores[row];
							table.names[row + 1] = table.names[row];
						}

						table.scores[rank] = points;
						table.names[rank] = name;
						table.store.save();
					}
					ranking.save();
					break;

				case -4:
				case 54:
					nameCursor++;
					// clampByte always limits to 0 to 2, the three letters.
					nameCursor = clampByte((byte) 0, nameCursor, (byte) 2);
					break;

				case -3:
				case 52:
					nameCursor--;
					nameCursor = clampByte((byte) 0, nameCursor, (byte) 2);
					break;

				case -2:
				case 56:
					// Down (-2 or 8) steps the letter forward and up steps it back.
					nameChars[nameCursor] = wrapChar((char) (nameChars[nameCursor] + 1));
					break;

				case -1:
				case 50:
					nameChars[nameCursor] = wrapChar((char) (nameChars[nameCursor] - 1));
					break;

				default:
					break;
			}
			return;
		}
		// Once entry is confirmed, or when only viewing, -7 goes back to returnState.
		if (keyCode == -7)
			state = (byte) returnState;
	}

	/**
	 * The row at rankCursor shows the name being typed and the current score instead of the stored
	 * entry, so the result is visible before it is saved.
	 */
	private void paintRanking(Graphics graphics) {
		graphics.setFont(font);
		drawShadowString(graphics, "排行榜", 120, 20, 0xffe614, 0, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(0xffffff);
		RankingStore ranking = RankingStore.getInstance();
		boolean confirmed = nameEntry && nameConfirmed;
		for (int i = 0; i < ranking.table.names.length; i++) {
			String name = ranking.table.names[i];
			int points = ranking.table.scores[i];
			if (i == rankCursor) {
				name = new String(nameChars);
				points = score;
			}
			// After confirmation the new row blinks red on 3 of every 8 frames.
			graphics.setColor(confirmed && i == rankCursor && (frameCount & 7) < 3 ? 0xff0000 : 0xffffff);
			graphics.drawString(String.valueOf(i + 1), 26, 38 + i * 20, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(name, 66, 38 + i * 20, Graphics.TOP | Graphics.LEFT);

			// During entry an underscore blinks under the current letter, placed after the width
			// of the letters before it.
			if (i == rankCursor && nameEntry && !nameConfirmed && (frameCount & 7) < 3) {
				String typed = String.valueOf(nameChars, 0, nameCursor);
				graphics.drawString("_", font.stringWidth(typed) + 66, 38 + i * 20 + 2, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawString(String.valueOf(points), 214, 38 + i * 20, Graphics.TOP | Graphics.RIGHT);
		}

		if (nameEntry) {
			graphics.setColor(0xffffff);
			graphics.drawString("按中键结束输入。", 23, 288, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Plays one logo letter from its own counter, one step per paint: frames 0 to 5 flash images
	 * 21 and 22, 6 to 11 alternate the letter's two frames every 2, 12 to 29 slide images 32 and
	 * 33 apart 4 px a frame to 68 px, and from 30 they stay open while overlays 34, 35 and 36
	 * follow. The x argument is not read; every letter is centred at 120.
	 */
	private void paintSplashChar(Graphics graphics, int index, int x, int y) {
		if (explodeFrames[index] < 2) {
			drawImageAligned(graphics, splashImages[21], 120 - splashImages[21].getWidth() / 2,
					y - splashImages[21].getHeight() / 2, -1, -1, 0, 0);
		} else if (explodeFrames[index] < 4) {
			drawImageAligned(graphics, splashImages[22], 120 - splashImages[22].getWidth() / 2,
					y - splashImages[22].getHeight() / 2, -1, -1, 0, 0);
		} else if (explodeFrames[index] < 6) {
			drawImageAligned(graphics, splashImages[21], 120 - splashImages[21].getWidth() / 2,
					y - splashImages[21].getHeight() / 2, -1, -1, 0, 0);
		} else if (explodeFrames[index] < 12) {
			drawImageAligned(graphics, splashImages[index + 23 + (explodeFrames[index] % 4 < 2 ? 6 : 0)],
					120 - splashImages[index + 23 + (explodeFrames[index] % 4 < 2 ? 6 : 0)].getWidth() / 2,
					y - splashImages[index + 23 + (explodeFrames[index] % 4 < 2 ? 6 : 0)].getHeight() / 2,
					-1, -1, 0, 0);
		} else if (explodeFrames[index] < 30) {
			drawImageAligned(graphics, splashImages[32],
					120 - splashImages[32].getWidth() / 2 + (explodeFrames[index] - 12 << 2),
					y - splashImages[32].getHeight() / 2 - 3, -1, -1, 0, 0);
			drawImageAligned(graphics, splashImages[33],
					120 - splashImages[33].getWidth() / 2 - (explodeFrames[index] - 12 << 2),
					y - splashImages[32].getHeight() / 2 - 3, -1, -1, 0, 0);
			drawImageAligned(graphics, splashImages[index + 26], 120 - splashImages[index + 26].getWidth() / 2,
					y - splashImages[index + 26].getHeight() / 2, -1, -1, 0, 0);
		} else {
			drawImageAligned(graphics, splashImages[32], 120 - splashImages[32].getWidth() / 2 + 68 + 3,
					y - splashImages[32].getHeight() / 2 - 3, -1, -1, 0, 0);
			drawImageAligned(graphics, splashImages[33], 120 - splashImages[33].getWidth() / 2 - 68,
					y - splashImages[32].getHeight() / 2 - 3, -1, -1, 0, 0);
			drawImageAligned(graphics, splashImages[index + 26], 120 - splashImages[index + 26].getWidth() / 2,
					y - splashImages[index + 26].getHeight() / 2, -1, -1, 0, 0);
			if (explodeFrames[index] < 34) {
				drawImageAligned(graphics, splashImages[34], 120 - splashImages[34].getWidth() / 2,
						y - splashImages[34].getHeight() / 2, -1, -1, 0, 0);
			} else if (explodeFrames[index] < 38) {
				drawImageAligned(graphics, splashImages[35], 120 - splashImages[35].getWidth() / 2,
						y - splashImages[35].getHeight() / 2, -1, -1, 0, 0);
			} else {
				drawImageAligned(graphics, splashImages[36], 120 - splashImages[36].getWidth() / 2,
						y - splashImages[36].getHeight() / 2, -1, -1, 0, 0);
				// At frame 50 the next letter is released; splashX stops at 3.
				if (explodeFrames[index] == 50 && splashX != 3)
					splashX++;
			}
		}
		explodeFrames[index]++;
	}

	/**
	 * Every splash state starts with its counters and letter frames at zero; 91 also loads image 2
	 * if the first pass left it null.
	 */
	private void setSplashState(byte newState) {
		splashX = 0;
		splashY = 0;

		for (int j = 0; j < 3; j++)
			explodeFrames[j] = 0;

		state = newState;
		try {
			switch (newState) {
				case 91:
					if (splashImages[2] == null)
						splashImages[2] = Image.createImage("/flash/splash2.png");
					break;
				default:
					break;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Loads its images on first use and keeps them; a failed load is ignored and leaves that slot
	 * null. Slots 0 to 2 hold /1pt to /3pt and 3 to 5 the portraits /1p to /3p.
	 */
	private void paintSelect(Graphics graphics) {
		try {
			if (selectImage == null)
				selectImage = Image.createImage("/psel.png");
			if (barImage == null)
				barImage = Image.createImage("/tiao.png");
			if (introImage == null)
				introImage = Image.createImage("/jieshao.png");

			for (int j = 0; j < 6; j++)
				if (j < 3) {
					if (charImages[j] == null)
						charImages[j] = Image.createImage("/" + (j + 1) + "pt.png");
				} else {
					if (charImages[j] == null)
						charImages[j] = Image.createImage("/" + (j - 2) + "p.png");
				}

		} catch (Exception exception) {
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(selectImage, 0, 0, 0);

		// The portrait for selectedLevel is centred 25 px above the middle.
		graphics.drawImage(charImages[selectedLevel + 3], 120 - charImages[selectedLevel + 3].getWidth() / 2,
				160 - charImages[selectedLevel + 3].getHeight() / 2 - 25, 0);
		// Three bars 20 px apart, each a clip of the bar image charPower * 83 / 10 px wide.
		for (int k = 0; k < 3; k++)
			drawImageAligned(graphics, barImage, 88, 158 + k * 20, charPower[selectedLevel * 3 + k] * 83 / 10, -1, 0, 0);
	}

	// Draws a part of an image through a clip; -1 centres the position or takes the full size.
	private static void drawImageAligned(Graphics graphics, Image image, int x, int y, int width, int height,
										 int srcX, int srcY) {
		// The clip stays set after the call, so paths that draw full screen afterwards reset it to
		// 240 by 320 first. srcX and srcY shift the image so that region shows in the clip, as
		// paintEnding does for sprite cells 130 px apart. x -1 with a 100-pixel image gives x 70.
		if (x == -1)
			x = 120 - image.getWidth() / 2;
		if (y == -1)
			y = 160 - image.getHeight() / 2;
		if (width == -1)
			width = image.getWidth();
		if (height == -1)
			height = image.getHeight();
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
	}

	/**
	 * Ending in six phases, one step per paint. Phases 0, 2 and 4 show a scene: a ground band
	 * scrolling 30 px every 2 paints, a flash sprite in three 130-pixel cells on paints 11 to 18,
	 * then an image sliding in 10 px a paint to 230, a sprite easing 2 px a paint to offset 38,
	 * and a panel with animated icons while fadeCounter counts. Phases 1 and 3 swap to the next
	 * scene's images behind the black cover.
	 */
	private void paintEnding(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);

		switch (endingPhase) {
			case 0:
				drawImageAligned(graphics, endingImages[0], 0, 0, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[3], -1, -1, 240, 320, 0, 0);
				// Two copies of the strip from y 320 of the image, 240 px apart, make a looping
				// ground band: endingTimer / 2 % 7 * 30 runs 0 to 180.
				drawImageAligned(graphics, endingImages[0], endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[0], -240 + endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[6], (240 - endingImages[6].getWidth()) / 2 - endingOffsetY,
						210 + endingOffsetY, -1, -1, 0, 0);
				endingTimer++;
				if (endingTimer > 10 && endingTimer < 13) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 0, 0);
				}
				if (endingTimer >= 13 && endingTimer < 16) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 130, 0);
				}
				if (endingTimer >= 16 && endingTimer < 19) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 260, 0);
				}
				if (endingTimer >= 19) {
					if (endingOffsetX < 230) {
						endingOffsetX += 10;
					} else if (endingOffsetY != 38) {
						endingOffsetY += 2;
					} else {
						drawImageAligned(graphics, endingImages[16], 10, 228, -1, -1, 0, 0);
						drawImageAligned(graphics, endingImages[18], 10, 228, -1, -1, 0, 0);
						drawImageAligned(graphics, endingImages[17], 18, 242, 18, 18, fadeCounter % 6 * 18, 0);
						drawImageAligned(graphics, endingImages[17], 138, 242, 18, 18, fadeCounter % 6 * 18, 0);
						drawImageAligned(graphics, endingImages[17], 124, 289, 18, 18, fadeCounter % 6 * 18, 0);
						fadeCounter++;
					}
					if (endingTimer % 2 == 0) {
						drawImageAligned(graphics, endingImages[10],
								(240 - endingImages[6].getWidth()) / 2 - endingOffsetY, 210 + endingOffsetY,
								-1, -1, 0, 0);
					}
					drawImageAligned(graphics, endingImages[13], -240 + endingOffsetX, 63, -1, -1, 0, 0);
					// From fadeCounter 21 a black cover grows in from the right, its left edge at
					// 240 - (fadeCounter - 20) * 8; at 50 it covers the screen and the next phase
					// starts with fadeCounter still at 50.
					if (fadeCounter > 20) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(0x000000);
						graphics.fillRect(240 - (fadeCounter - 20 << 3), 0, 240, 320);
						if (fadeCounter == 50) {
							endingPhase = 1;
							endingOffsetX = 0;
							endingOffsetY = 0;
							endingTimer = 0;
							return;
						}
					}
				}
				break;

			case 1:
				drawImageAligned(graphics, endingImages[1], 0, 0, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[4], -1, -1, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[1], endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[1], -240 + endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[7], (240 - endingImages[6].getWidth()) / 2 - endingOffsetY,
						210 + endingOffsetY, -1, -1, 0, 0);
				endingTimer++;
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0x000000);
				// Continuing from 50 the cover's left edge goes negative, so the 240-wide
				// rectangle uncovers the screen from the right; at 81 its right edge is at -8, and
				// the counter restarts at 0 for the next scene.
				graphics.fillRect(240 - (fadeCounter - 20 << 3), 0, 240, 320);
				fadeCounter++;
				if (fadeCounter > 81) {
					fadeCounter = 0;
					endingPhase = 2;
					endingOffsetX = 0;
					endingOffsetY = 0;
					endingTimer = 0;
					return;
				}
				break;

			case 2:
				drawImageAligned(graphics, endingImages[1], 0, 0, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[4], -1, -1, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[1], endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[1], -240 + endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[7], (240 - endingImages[6].getWidth()) / 2 - endingOffsetY,
						210 + endingOffsetY, -1, -1, 0, 0);
				endingTimer++;
				if (endingTimer > 10 && endingTimer < 13) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 0, 0);
				}
				if (endingTimer >= 13 && endingTimer < 16) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 130, 0);
				}
				if (endingTimer >= 16 && endingTimer < 19) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 260, 0);
				}
				if (endingTimer >= 19) {
					if (endingOffsetX < 230) {
						endingOffsetX += 10;
					} else if (endingOffsetY != 38) {
						endingOffsetY += 2;
					} else {
						drawImageAligned(graphics, endingImages[16], 10, 228, -1, -1, 0, 0);
						drawImageAligned(graphics, endingImages[18], 10, 228, -1, -1, 0, 0);
						drawImageAligned(graphics, endingImages[17], 18, 242, 18, 18, fadeCounter % 6 * 18, 0);
						drawImageAligned(graphics, endingImages[17], 138, 242, 18, 18, fadeCounter % 6 * 18, 0);
						drawImageAligned(graphics, endingImages[17], 124, 289, 18, 18, fadeCounter % 6 * 18, 0);
						fadeCounter++;
					}
					if (endingTimer % 2 == 0) {
						drawImageAligned(graphics, endingImages[11],
								(240 - endingImages[6].getWidth()) / 2 - endingOffsetY, 215 + endingOffsetY,
								-1, -1, 0, 0);
					}
					drawImageAligned(graphics, endingImages[14], 240 - endingOffsetX, 63, -1, -1, 0, 0);
					if (fadeCounter > 20) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(0x000000);
						graphics.fillRect(240 - (fadeCounter - 20 << 3), 0, 240, 320);
						if (fadeCounter == 50) {
							endingPhase = 3;
							endingOffsetX = 0;
							endingOffsetY = 0;
							endingTimer = 0;
							return;
						}
					}
				}
				break;

			case 3:
				drawImageAligned(graphics, endingImages[2], 0, 0, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[5], -1, -1, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[2], endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[2], -240 + endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[8], (240 - endingImages[6].getWidth()) / 2 - endingOffsetY,
						210 + endingOffsetY, -1, -1, 0, 0);
				endingTimer++;
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0x000000);
				graphics.fillRect(240 - (fadeCounter - 20 << 3), 0, 240, 320);
				fadeCounter++;
				if (fadeCounter > 81) {
					fadeCounter = 0;
					endingPhase = 4;
					endingOffsetX = 0;
					endingOffsetY = 0;
					endingTimer = 0;
					return;
				}
				break;

			case 4:
				drawImageAligned(graphics, endingImages[2], 0, 0, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[5], -1, -1, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[2], endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[2], -240 + endingTimer / 2 % 7 * 30, 185, 240, 40, 0, 320);
				drawImageAligned(graphics, endingImages[8], (240 - endingImages[6].getWidth()) / 2 - endingOffsetY,
						210 + endingOffsetY, -1, -1, 0, 0);
				endingTimer++;
				if (endingTimer > 10 && endingTimer < 13) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 0, 0);
				}
				if (endingTimer >= 13 && endingTimer < 16) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 130, 0);
				}
				if (endingTimer >= 16 && endingTimer < 19) {
					drawImageAligned(graphics, endingImages[9], (240 - endingImages[6].getWidth()) / 2 - 65 + 15, 172,
							130, 130, 260, 0);
				}
				if (endingTimer >= 19) {
					if (endingOffsetX < 230) {
						endingOffsetX += 10;
					} else if (endingOffsetY != 38) {
						endingOffsetY += 2;
					} else {
						drawImageAligned(graphics, endingImages[16], 10, 228, -1, -1, 0, 0);
						drawImageAligned(graphics, endingImages[18], 10, 228, -1, -1, 0, 0);
						drawImageAligned(graphics, endingImages[17], 18, 242, 18, 18, fadeCounter % 6 * 18, 0);
						drawImageAligned(graphics, endingImages[17], 138, 242, 18, 18, fadeCounter % 6 * 18, 0);
						drawImageAligned(graphics, endingImages[17], 124, 289, 18, 18, fadeCounter % 6 * 18, 0);
						fadeCounter++;
					}
					if (endingTimer % 2 == 0) {
						drawImageAligned(graphics, endingImages[12],
								(240 - endingImages[6].getWidth()) / 2 - endingOffsetY, 215 + endingOffsetY,
								-1, -1, 0, 0);
					}
					drawImageAligned(graphics, endingImages[15], -240 + endingOffsetX, 63, -1, -1, 0, 0);
					if (fadeCounter > 20) {
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(0x000000);
						graphics.fillRect(240 - (fadeCounter - 20 << 3), 0, 240, 320);
						if (fadeCounter == 50) {
							endingPhase = 5;
							endingOffsetX = 0;
							endingOffsetY = 0;
							endingTimer = 0;
							fadeCounter = 0;
							return;
						}
					}
				}
				break;

			case 5: {
				// Phase 5 slides six images into three rows as endingOffsetX grows 10 per paint,
				// each holding at its own limit: the rows at y 0 and 228 come in from the left,
				// the row at 114 from the right. After 1520 the cover closes again with
				// fadeCounter from 0, off screen until it passes 20, and past 50 the menu is
				// queued and the ending images released.
				int x0 = endingOffsetX;
				int x1 = endingOffsetX;
				int x2 = endingOffsetX;
				int x3 = endingOffsetX;
				int x4 = endingOffsetX;
				int x5 = endingOffsetX;
				if (x0 > 240) {
					x0 = 240;
				}
				if (x1 > 480) {
					x1 = 480;
				}
				if (x2 > 640) {
					x2 = 640;
				}
				if (x3 > 920) {
					x3 = 920;
				}
				if (x4 > 1160) {
					x4 = 1160;
				}
				if (x5 > 1400) {
					x5 = 1400;
				}
				drawImageAligned(graphics, endingImages[3], x0 - 240, 0, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[13], x1 - 480, 0, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[4], 640 - x2, 114, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[14], 920 - x3, 114, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[5], x4 - 1160, 228, 240, 320, 0, 0);
				drawImageAligned(graphics, endingImages[15], x5 - 1400, 228, 240, 320, 0, 0);
				if (endingOffsetX > 1520) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0x000000);
					graphics.fillRect(240 - (fadeCounter - 20 << 3), 0, 240, 320);
					fadeCounter++;
					if (fadeCounter > 50) {
						changeStateWithFade(2, 23, true);
						for (int i = 0; i < endingImages.length; i++) {
							endingImages[i] = null;
						}
						return;
					}
					break;
				}
				endingOffsetX += 10;
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Four rows 20 px apart from y 122, centred, the selected one yellow; row 3 adds on or off
	 * from musicOn. The screen behind is cleared to black first.
	 */
	private void paintPauseMenu(Graphics graphics) {
		String[] names = {"继续游戏", "返回菜单", "游戏帮助", "声音："};
		graphics.setFont(font);
		graphics.setColor(0);
		graphics.fillRoundRect(0, 0, 240, 320, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(-1);
		graphics.drawString("确定", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
		for (int j = 0; j < names.length; j++)
			if (j == 3) {
				drawShadowString(graphics, names[j] + (musicOn ? "  开" : "  关"), 120, 122 + j * 20,
						j == pauseMenuIndex ? 0xe1d53c : 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
			} else if (j == 4) {
				drawShadowString(graphics, names[j] + (musicOn ? "  开" : "  关"), 120, 122 + j * 20,
						j == pauseMenuIndex ? 0xe1d53c : 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawShadowString(graphics, names[j], 120, 122 + j * 20,
						j == pauseMenuIndex ? 0xe1d53c : 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
			}
	}

	/**
	 * Same scroll as the ending text; once scrollText is below -320 the menu is queued, which from
	 * 320 takes 321 paints.
	 */
	private void paintIntro(Graphics graphics) {
		if (introLines == null) {
			String info = "2132年，地球被前所未见又无比强大的外星文明侵略，各个国家毫无还手之力，人类几乎踏上了毁灭的道路，侥幸逃脱的人们集中起来组成了地下反抗联军。" +
					"一年后，残存的人类用最尖端的科技将挑选出的少女与机甲融合，制造出究级决战兵器-GTX系列人类可以战胜侵略者，夺回自己的家园吗？" +
					"在宽广的苍弩中会爆发出何等波澜壮阔的战斗呢";
			introLines = wrapText(info, 196, 0, font);
		}

		scrollText -= 2;
		graphics.setColor(0x000000);
		graphics.setFont(font);
		graphics.fillRect(0, 0, 240, 320);

		graphics.setClip(0, 0, 240, 320 - font.getHeight() - 2);

		graphics.setColor(0xffffff);
		int lineHeight = font.getHeight() + 2;
		int posX = (240 - font.stringWidth(introLines[0])) / 2;
		for (int i = 0; i < introLines.length; i++)
			graphics.drawString(introLines[i], posX, scrollText + i * lineHeight, Graphics.TOP | Graphics.LEFT);

		graphics.setClip(0, 0, 240, 320);
		graphics.drawString("跳过", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		if (scrollText < -320) {
			changeStateWithFade(2, 23, true);
			state = 23;
		}
	}

	// Splits text into lines no wider than 196 pixels; the first line is shorter by indent.
	private static String[] wrapText(String text, int width, int indent, Font font) {
		// width is not read; the limit is always 196 px, less indent on the first line. Characters
		// are added until the line measures at least the limit, the text ends or a '\n' was just
		// taken, so the character that crosses the limit stays and a line can run one character
		// over. Each '\n' becomes a space, and lines go into a 128-entry buffer.
		String[] lines = new String[128];
		int lineCount = 0;
		int pos = 0;
		while (pos < text.length()) {
			StringBuffer buffer = new StringBuffer();
			int limit = 196 - (pos == 0 ? indent : 0);
			char c;
			do {
				c = text.charAt(pos);
				buffer.append(text.charAt(pos++));
			} while (font.stringWidth(buffer.toString()) < limit && pos < text.length() && c != '\n');
			String line = buffer.toString();
			lines[lineCount++] = line.replace('\n', ' ');
		}
		String[] result = new String[lineCount];
		System.arraycopy(lines, 0, result, 0, lineCount);
		return result;
	}

	/**
	 * Keys only change fields; run and paint see the change on the next frame. -6 and -7 are the
	 * left and right soft keys, matched by pointerPressed's corner boxes; screen 4 has no case, so
	 * keys during a switch are dropped.
	 */
	protected final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		switch (screenState) {
			case 2:
				switch (state) {
					case 21:
						if (keyCode == -7) {
							state = 23;
						} else if (keyCode == -2 || keyCode == 56) {
							menuCursor++;
							menuCursor = clampShort((short) 0, menuCursor, (short) (menuCount - 1));
						} else if (keyCode == -1 || keyCode == 50) {
							menuCursor--;
							menuCursor = clampShort((short) 0, menuCursor, (short) (menuCount - 1));
						}
						break;

					case 23:
						handleMenuAction(keyCode);
						break;

					case 24:
						switch (keyCode) {
							case -7:
								state = 23;
								break;
							case -6:
							case -5:
							case 53:
								// The fire keys go to the controls page (29), from which -6 starts
								// the game.
								if (selectedLevel >= 0 && selectedLevel <= 2) {
									newGame = true;
									state = 29;
								}
								break;
							case -4:
							case 54:
								selectedLevel++;
								// Left and right cycle the three choices, 2 wrapping to 0 and -1
								// to 2, and reload their inventory data.
								selectedLevel = wrapByte((byte) 0, selectedLevel, (byte) 2);
								loadSaveData();
								break;
							case -3:
							case 52:
								selectedLevel--;
								selectedLevel = wrapByte((byte) 0, selectedLevel, (byte) 2);
								loadSaveData();
								break;
							default:
								break;
						}
						break;

					case 25:
						if (keyCode == -7) {
							state = 23;
						}
						break;

					case 26:
						soundEnabled = true;
						// Sound prompt: -7 means no music, -6 yes; either way the player is
						// rebuilt and the splash restarts at 90.
						if (keyCode == -7) {
							musicOn = false;
							syncMusic();
							loadMusic();
							loadLogo();
							changeState(6, 90);
						} else if (keyCode == -6) {
							loadMusic();
							musicOn = true;
							syncMusic();
							loadLogo();
							changeState(6, 90);
						}
						break;

					case 27:
						handleNameKey(keyCode);
						break;

					case 28:
						if (keyCode == -6) {
							syncMusic();
							changeStateWithFade(2, 23, true);
							state = 23;
						}
						break;

					case 29:
						if (keyCode == -6) {
							// Queues play with state 30, whose first frame in run loads the stage.
							changeStateWithFade(3, 30, true);
						}
						break;

					case 30:
						if (keyCode == -6) {
							state = 122;
						} else if (keyCode == -7) {
							state = 23;
							// The menu's exit item closed the player, so it is rebuilt before
							// playing.
							if (musicOn) {
								loadMusic();
								playMusic();
							}
						}
						break;

					case 31:
						if (keyCode == -7) {
							state = 23;
							menuIndex = 0;
						} else if (keyCode == -6) {
							// Yes on the overwrite prompt deletes the whole save store; a store
							// that is already gone is not an error.
							try {
								RecordStore.deleteRecordStore("feiji");
							} catch (RecordStoreNotFoundException e) {
							} catch (RecordStoreException e) {
							}
							stageIndex = 0;
							score = 0;
							resumeAllowed = false;
							state = 24;
							selectedLevel = 0;
						}
						break;

					case 120:
						switch (keyCode) {
							case -7:
								state = 23;
								menuIndex = 1;
								break;
							case -6:
							case -5:
							case 53:
								if (menuIndex >= 0 && menuIndex <= 4) {
									// menuIndex is already 0 to 4 here, so the wrap leaves it
									// unchanged.
									stageIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
									state = 24;
								}
								break;
							case -4:
							case 54:
								menuIndex++;
								menuIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
								break;
							case -3:
							case 52:
								menuIndex--;
								menuIndex = wrapByte((byte) 0, menuIndex, (byte) 4);
								break;
							default:
								break;
						}
						break;

					case 121:
						if (keyCode == -6) {
							// running false ends run's loop, which then calls notifyDestroyed.
							running = false;
							FlyMeMidlet.exitToPortal();
						} else if (keyCode == -7) {
							state = 23;
							if (musicOn) {
								loadMusic();
								playMusic();
							}
						}
						break;

					case 122:
						if (keyCode == -6) {
							running = false;
							FlyMeMidlet.exitToPortal();
						} else if (keyCode == -7) {
							running = false;
						}
						break;

					case 127:
						break;

					case 10000:
						if (keyCode == -6) {
							musicOn = true;
							state = 23;
							// The exit prompt may have closed the player.
							loadMusic();
							playMusic();
						} else if (keyCode == -7) {
							musicOn = false;
							state = 23;
							try {
								if (midiPlayer != null)
									midiPlayer.stop();
							} catch (MediaException e1) {
								e1.printStackTrace();
							}
						}
						break;

					default:
						break;
				}
				break;

			case 3:
				// Ending text: -6 plays again from stage 0 keeping the score, -7 goes to the
				// ranking, with entry if the score earns a row, and from there to the menu.
				if (state == 32) {
					if (keyCode == -6) {
						stageIndex = 0;
						newGame = false;
						changeStateWithFade(3, 30, true);
						images[18] = null;
					} else if (keyCode == -7) {
						needsReload = true;
						int rank = RankingStore.getInstance().table.rankOf(score);
						if (rank != -1) {
							startNameEntry((byte) rank, 2, 23);
							changeState(2, 27);
						} else {
							startNameEntry((byte) -1, 2, 23);
							changeState(2, 27);
						}
						images[18] = null;
					}
				}
				// In-game help: -7 returns to returnState, and zeroing keyCode keeps the 33/35
				// branch below from reading the same -7 as closing the pause menu.
				if (state == 39) {
					if (keyCode == -7) {
						keyCode = 0;
						state = (byte) returnState;
					} else if (keyCode == -2 || keyCode == 56) {
						menuCursor++;
						menuCursor = clampShort((short) 0, menuCursor, (short) (menuCount - 1));
					} else if (keyCode == -1 || keyCode == 50) {
						menuCursor--;
						menuCursor = clampShort((short) 0, menuCursor, (short) (menuCount - 1));
					}
				}
				// Return-to-menu prompt: confirm drops the stage and queues the menu; -7 goes back
				// to play with the pause menu still open.
				if (state == 40) {
					if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
						needsReload = true;
						unloadLevel();
						changeState(2, 23);
					}
					if (keyCode == -7)
						state = 33;
				} else if (state == 36) {
					// Game over: needsReload makes the next load build a fresh player; -6 restarts
					// the same stageIndex with score 0 and -7 goes to the menu.
					needsReload = true;
					if (keyCode == -7) {
						changeState(2, 23);
						if (images[6] != null) {
							images[6] = null;
						}
					} else if (keyCode == -6) {
						newGame = true;
						changeStateWithFade(3, 30, true);
						if (images[6] != null) {
							images[6] = null;
						}
					}
				} else if (state == 38) {
					handleNameKey(keyCode);
				} else if (state == 41) {
					if (keyCode == -7) {
						nextStage();
					}
				} else if (state == 34) {
					// Lives and power are copied first because saveRecord writes savedEnergy and
					// savedPower.
					if (keyCode == -6) {
						changeState(3, 41);
						savedEnergy = (byte) player.lives;
						savedPower = player.stats[2];
						saveRecord();
					}
					if (keyCode == -7) {
						nextStage();
					}
				} else if (state == 33 || state == 35) {
					// Direction keys set player.keys 0 up, 1 down, 2 left and 3 right, cleared by
					// keyReleased; key 0 (code 48) sets the bomb flag.
					if (!menuOpen) {
						switch (keyCode) {
							case -6:
								menuOpen = true;
								pauseMenuIndex = 0;
								break;
							case -4:
							case 54:
								player.keys[3] = true;
								break;
							case -3:
							case 52:
								player.keys[2] = true;
								break;
							case -2:
							case 56:
								player.keys[1] = true;
								break;
							case -1:
							case 50:
								player.keys[0] = true;
								break;
							case 48:
								player.bombKey = true;
								break;
							default:
								break;
						}
					} else {
						// Pause menu: up and down wrap over its four rows.
						if (keyCode == -1 || keyCode == 50) {
							pauseMenuIndex--;
							pauseMenuIndex = wrapByte((byte) 0, pauseMenuIndex, (byte) 3);
						} else if (keyCode == -2 || keyCode == 56) {
							pauseMenuIndex++;
							pauseMenuIndex = wrapByte((byte) 0, pauseMenuIndex, (byte) 3);
						}

						if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
							// Row 0 resumes, 1 asks to return to the menu, 2 opens help
							// remembering the state, and 3 toggles music, rebuilding the player
							// when turning it on.
							if (pauseMenuIndex == 0) {
								menuOpen = false;
								syncMusic();
							} else if (pauseMenuIndex == 1) {
								needsReload = true;
								state = 40;
							} else if (pauseMenuIndex == 2) {
								returnState = state;
								state = 39;
								menuCursor = 0;
							} else if (pauseMenuIndex == 3) {
								musicOn = !musicOn;
								if (musicOn) {
									loadMusic();
									playMusic();
								} else {
									try {
										midiPlayer.stop();
									} catch (MediaException e) {
										e.printStackTrace();
									}
								}
								System.out.println("44444444444444444444444444");
							}
						}
						if (keyCode == -7) {
							menuOpen = false;
						}
					}
				}
				// The shop takes keys only once timer has run out, after the last purchase message
				// has shown.
				if (state == 37 && timer <= 0) {
					if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
						buyUpgrade();
					} else if (keyCode == -7) {
						nextStage();
					} else if (keyCode == -1 || keyCode == 50) {
						menuIndex--;
						menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
						buildUpgradeText();
					} else if (keyCode == -2 || keyCode == 56) {
						menuIndex++;
						menuIndex = wrapByte((byte) 0, menuIndex, (byte) 3);
						buildUpgradeText();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Moves to the next stage and queues its load with the score kept; a stageIndex above 4 throws
	 * a RuntimeException out of the calling handler.
	 */
	private void nextStage() {
		stageIndex++;
		if (stageIndex > 4) {
			throw new RuntimeException();
		}
		newGame = false;
		changeStateWithFade(3, 30, true);
	}

	protected final void keyReleased(int keyCode) {
		// 999 keeps paint's resume test from matching a key that is no longer down.
		lastKeyCode = 999;
		switch (screenState) {
			case 2:
				switch (state) {
					case 23:
						switch (keyCode) {
							case -3:
							case 52:
								menuDirection = 0;
								menuIndex--;
								// The main menu steps on release, wrapping over 0 to 7 for keys.
								menuIndex = wrapByte((byte) 0, menuIndex, (byte) 7);
								break;
							case -4:
							case 54:
								menuDirection = 0;
								menuIndex++;
								menuIndex = wrapByte((byte) 0, menuIndex, (byte) 7);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;

			case 3:
				// Any release on the play screen clears the direction flag, also while the pause
				// menu is open.
				switch (keyCode) {
					case -4:
					case 54:
						player.keys[3] = false;
						break;
					case -3:
					case 52:
						player.keys[2] = false;
						break;
					case -2:
					case 56:
						player.keys[1] = false;
						break;
					case -1:
					case 50:
						player.keys[0] = false;
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * One play tick. Order: spawn waves, move shots, move enemies and test player shots and melee
	 * against them, move drops, update the player, test drops, enemy shots, boss shield, boss core
	 * and enemy bodies against the player, update effects, scroll, and check for game over.
	 */
	private void updateGame() {
		Enemy.globalTicks--;
		// spawn the next wave; each entry in the spawn table is 8 bytes
		if (stageIndex != 4 && levelIndex >= 0 && playTicks >= spawnTimer) {
			// Spawn record bytes: 0 delay (fires at delay * 20 ticks), 1 enemy type, 2 count, 3
			// and 4 step between enemies, 5 spawn parameter, 6 and 7 half the start x and y. Count
			// 3 with x byte 20 and x step 10 places enemies at x 40, 50 and 60.
			byte type = levelData.spawnData[levelIndex + 1];
			byte amount = levelData.spawnData[levelIndex + 2];
			byte stepX = levelData.spawnData[levelIndex + 3];
			byte stepY = levelData.spawnData[levelIndex + 4];
			byte param = levelData.spawnData[levelIndex + 5];
			short x = (short) (2 * levelData.spawnData[levelIndex + 6]);
			short y = (short) (2 * levelData.spawnData[levelIndex + 7]);
			// Only a single enemy of type 0 carries a drop.
			boolean dropsItem = type == 0 && amount == 1;
			for (int i = 0; i < amount; i++) {
				// Each enemy takes the first dead slot; when all are alive it is skipped, but the
				// position still steps.
				for (int l = 0; l < enemies.length; l++) {
					Enemy enemy;
					if ((enemy = enemies[l]).alive)
						continue;
					enemy.spawn(levelData.levels[type], param);
					enemy.body.position.set(x, y);
					enemy.dropsItem = dropsItem;
					break;
				}

				x += stepX;
				y += stepY;
			}

			// Records are read from the end of the table toward its start; after the record at 0,
			// levelIndex goes negative and spawning stops.
			levelIndex -= 8;
			if (levelIndex >= 0)
				spawnTimer = levelData.spawnData[levelIndex] * 20;
		}
		Bullet bullet;
		for (int j = 0; j < playerShots.length; j++)
			if ((bullet = playerShots[j]).active)
				bullet.update();

		for (int i = 0; i < enemyShots.length; i++)
			if ((bullet = enemyShots[i]).active)
				bullet.update();

		visibleCount = 0;
		Enemy enemy;
		// In this loop playerBox holds each enemy's bounds and enemyBox each shot's; the player's
		// own box is filled later.
		for (int i = 0; i < enemies.length; i++)
			if ((enemy = enemies[i]).alive) {
				visibleEnemies[visibleCount++] = enemy;
				// The boss slot is listed for findTarget but handled by run's state 35.
				if (i == enemies.length - 1) {
					continue;
				}
				enemy.update();
				enemy.getBounds(playerBox);
				for (int j = 0; j < playerShots.length; j++)
					if ((bullet = playerShots[j]).active && enemy.alive) {
						bullet.getBounds(enemyBox);
						if (intersects(playerBox, enemyBox)) {
							enemy.damage(bullet.damage);
							bullet.destroy();
							// Score per hit is the shot type's data byte 11 read unsigned, 0 to
							// 255; the hit effect is placed 47 px above the shot.
							score += bullet.type.data[11] & 0xff;
							spawnEffect(bullet.type.data[10], (short) bullet.position.x.toInt(),
									(short) (bullet.position.y.toInt() - 47));
						}
					}

				// Melee: the player's attack box damages each overlapping enemy by attackPower
				// every tick.
				boolean attacking = player.getAttackBounds(enemyBox);
				if (enemy.alive && attacking && intersects(playerBox, enemyBox))
					enemy.damage(player.attackPower);
			}

		Missile missile;
		for (int i = 0; i < missiles.length; i++)
			if (!missiles[i].free)
				if ((missile = missiles[i]).bounceTime > 0) {
					if (missile.delay > 0) {
						if (missile.position.y.toInt() < missile.bounds[3])
							missile.delay = 0;
						else
							missile.delay--;
					} else {
						// bounce inside the bounds while the bounce time lasts
						if (missile.position.x.toInt() <= missile.bounds[0]) {
							missile.position.x.set(missile.bounds[0]);
							missile.velocity.x.negate();
						}
						if (missile.position.x.toInt() >= missile.bounds[2]) {
							missile.position.x.set(missile.bounds[2]);
							missile.velocity.x.negate();
						}
						if (missile.position.y.toInt() <= missile.bounds[1]) {
							missile.position.y.set(missile.bounds[1]);
							missile.velocity.y.negate();
						}
						if (missile.position.y.toInt() >= missile.bounds[3]) {
							missile.position.y.set(missile.bounds[3]);
							missile.velocity.y.negate();
						}
						missile.bounceTime--;
					}
					missile.position.add(missile.velocity);
				} else {
					// Afterwards the drop keeps its velocity and is freed once it is more than its
					// own size beyond any screen edge.
					missile.position.add(missile.velocity);
					if (missile.position.x.toInt() < -missile.frames[0].getWidth()
							|| missile.position.x.toInt() > 240 + missile.frames[0].getWidth()
							|| missile.position.y.toInt() < -missile.frames[0].getHeight()
							|| missile.position.y.toInt() > 320 + missile.frames[0].getHeight()) {
						missile.free = true;
					}
				}

		player.update();

		// The player's box is refreshed before the player-side tests.
		player.getBounds(playerBox);
		for (int i = 0; i < missiles.length; i++)
			if (!(missile = missiles[i]).free) {
				enemyBox[0] = missile.position.x.toInt();
				enemyBox[1] = missile.position.y.toInt();
				enemyBox[2] = missile.frames[0].getWidth();
				enemyBox[3] = missile.frames[0].getHeight();
				if (intersects(playerBox, enemyBox)) {
					player.pickup(missile.kind);
					missile.free = true;
				}
			}

		// buttonBox takes the player's attack area here; enemy shots inside it are destroyed.
		boolean attacking = player.getAttackBounds(buttonBox);
		for (int i = 0; i < enemyShots.length; i++)
			if ((bullet = enemyShots[i]).active && player.invincibleTicks <= 0) {
				bullet.getBounds(enemyBox);
				if (player.isVulnerable() && intersects(playerBox, enemyBox)) {
					player.hit(bullet.damage);
					bullet.destroy();
					break;
				}
				if (attacking && intersects(buttonBox, enemyBox)) {
					bullet.destroy();
				}
			}

		// While levelController.phase is 123 and the shield stands, touching it costs the boss's
		// contactDamage.
		if (player.isVulnerable() && levelController != null
				&& levelController.phase == 123 && !levelController.boss.shield.destroyed
				&& levelController.boss.shield.intersects(playerBox, enemyBox)) {
			player.hit(levelController.boss.contactDamage);
		}

		if (player.canCollide() && levelController != null && levelController.boss != null
				&& levelController.boss.core != null && !levelController.finished
				&& levelController.boss.core.intersects(playerBox, enemyBox)) {
			player.collide();
		}

		// Only enemies whose type has stats[25] equal to 0 collide with the player's body.
		if (player.canCollide())
			for (int i = 0; i < enemies.length; i++)
				if ((enemy = enemies[i]).alive && enemy.type.stats[25] == 0) {
					enemy.getBounds(enemyBox);
					if (intersects(playerBox, enemyBox))
						player.collide();
				}

		for (int i = 0; i < effects.length; i++)
			if (!effects[i].free)
				effects[i].update();

		// The background scrolls 1 px per tick until stageLength, then holds for the boss.
		if (playTicks <= levelData.stageLength) {
			scrollY++;
			if (scrollY > background.getHeight()) {
				scrollY -= background.getHeight();
			}
		}
		checkGameOver();
	}

	/**
	 * Waits until timer, set to 60 by addScore, resetTimer and onLifeLost, drops below 0. A
	 * qualifying score goes to name entry (38), which returns to the game-over prompt (36).
	 */
	private void checkGameOver() {
		// && keeps timer from counting while lives remain; with timer at 60 the branch runs on the
		// 62nd call, since timer must pass below 0.
		if (player.lives < 0 && timer-- < 0) {
			int rank = RankingStore.getInstance().table.rankOf(score);
			if (rank != -1) {
				startNameEntry((byte) rank, 3, 36);
				state = 38;
			} else {
				state = 36;
			}
			// The next load then creates a fresh player.
			needsReload = true;
		}
	}

	/**
	 * Builds a normal stage from /c<stage+1>.b: pools of 32 enemies, 256 enemy shots, 128 player
	 * shots and 30 effects, HUD images through the cache, fonts, five drop slots, map and
	 * controller. It leaves state at 33 with the first spawn armed.
	 */
	private byte loadStage(byte stage) {
		try {
			// Loading stage 0 sets firstRun.
			if (stage == 0 && !firstRun) {
				firstRun = true;
			}
			enemies = new Enemy[32];
			enemyShots = new Bullet[256];
			playerShots = new Bullet[128];
			effects = new Effect[30];
			visibleEnemies = new Enemy[32];
			visibleCount = 0;

			for (int i = 0; i < enemies.length; i++)
				enemies[i] = new Enemy();

			for (int j = 0; j < enemyShots.length; j++) {
				enemyShots[j] = new Bullet();
				enemyShots[j].index = (short) j;
			}

			for (int k = 0; k < playerShots.length; k++) {
				playerShots[k] = new Bullet();
			}

			levelData = new GameData();
			levelData.load(getClass().getResourceAsStream("/c" + (stage + 1) + ".b"));
			background = loadImage(levelData.backgroundPath);
			scrollY = 0;
			if (player == null) {
				player = new PlayerState();
				inventory.reset();
				player.setInventory(inventory);
				player.reset(true);
			} else {
				player.reset(false);
			}

			for (int l = 0; l < effects.length; l++)
				effects[l] = new Effect();

			images[1] = loadImage("/hud_b.png");
			images[2] = loadImage("/num.png");
			images[0] = loadImage("/hud_health.png");
			images[3] = loadImage("/hud_pts.png");
			images[4] = loadImage("/ball_false.png");
			images[5] = loadImage("/ball_true.png");
			images[7] = loadImage("/b1.png");
			images[8] = loadImage("/b1.png");
			images[9] = loadImage("/p1.png");
			images[10] = loadImage("/p1.png");
			images[22] = loadImage("/life.png");

			String[] portraits = {"/loli_1_l.png", "/loli_2_l.png", "/loli_3_l.png"};
			int character = player.getCharacter();
			images[21] = loadImage(portraits[character]);
			// On a normal stage levelSet follows stageIndex.
			levelSet = stageIndex;
			numberFont = new TextRenderer();
			numberFont.load("0123456789=", 8, 8, 1, loadImage("/num.png"));

			bigNumberFont = new TextRenderer();
			bigNumberFont.load("0123456789/", 13, 25, -1, loadImage("/num_big.png"));

			for (int i = 0; i < missiles.length; i++)
				missiles[i] = new Missile();

			tileMap = new TileMap();
			// Unlike the boss sequence, the map path comes from the stage data.
			tileMap.load(getClass().getResourceAsStream(levelData.mapPath));
			levelController = new LevelController();
			levelController.init(tileMap, (byte) 0);
		} catch (IOException e) {
		}
		System.currentTimeMillis();
		levelIndex = levelData.firstSpawnIndex();
		spawnTimer = levelData.spawnData[levelIndex] * 20;
		state = 33;
		pauseMenuIndex = 0;
		menuOpen = false;
		playTicks = 0;
		if (newGame) {
			score = 0;
		}
		Enemy.globalTicks = 200;
		needsReload = false;
		// fromMenu false marks a normal stage for run's state 35.
		fromMenu = false;
		return 100;
	}

	/**
	 * Text for rows 0 to 3 with their costs; the first line has an 80-pixel indent, so it wraps at
	 * 116 px, and '\n' forces a break before the cost.
	 */
	private void buildUpgradeText() {
		upgradeLines = wrapText(new String[] {
				"血量上限+1,消耗\n" + upgradeCosts[0] + "分,确定?",
				"炸弹上限+1,消耗\n" + upgradeCosts[1] + "分,确定?",
				"额外生命+1,消耗\n" + upgradeCosts[2] + "分,确定?",
				"攻击火力+1,消耗\n" + upgradeCosts[3] + "分,确定?"}[menuIndex], 196, 80, font);
	}

	/**
	 * Queues a switch without the loading text.
	 */
	private void changeState(int screen, int newState) {
		System.out.println("toState= " + screen + "," + newState);
		changeStateWithFade(screen, newState, false);
	}

	// Queues a switch of screen and state; the game loop performs it.
	private void changeStateWithFade(int screen, int newState, boolean showLoading) {
		// showLoading makes paint show the loading text while screen 4 is active, and run repaints
		// it before the slow unload and load.
		loading = showLoading;
		prevScreen = screenState;
		prevState = (byte) state;
		nextScreen = (byte) screen;
		nextState = (byte) newState;
		// Screen 4 makes run perform the switch on its next frame; until then paint draws at most
		// the loading text and keys are ignored.
		screenState = 4;
	}

	/**
	 * The single game thread: each frame it advances the current screen, repaints, and then
	 * busy-waits to hold frameDelay.
	 */
	public final void run() {
		try {
			// Seed 0 makes random patterns the same on every launch.
			random.setSeed(0L);
			frameDelay = 30L;
			while (running) {
				// While the canvas is hidden the loop only yields, so nothing advances.
				if (isShown() != shown)
					shown = isShown();
				if (!shown) {
					Thread.yield();
					continue;
				}
				long curTime = System.currentTimeMillis();
				frameCount++;
				// The mask keeps frameCount in 0 to 32767.
				frameCount &= 0x7fff;
				switch (screenState) {
					case 2:
						switch (state) {
							case 20:
								// Video: once the sprite has finished, timer (28 from the loader)
								// counts down and then the menu is queued.
								if (videoSprite.isFinished()) {
									if (timer-- < 0)
										changeState(screenState, 23);
									break;
								}
								videoSprite.advance();
								break;
							default:
								break;
						}
						break;

					case 3:
						if (!menuOpen)
							playTicks++;
						// With the pause menu open the press timers reset and any non-null entries
						// of midiPlayers are stopped.
						if (menuOpen) {
							resetPressTimers();
							if (musicOn) {
								try {
									for (int i = 0; i < midiPlayers.length; i++)
										if (midiPlayers[i] != null) {
											midiPlayers[i].stop();
										}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						try {
							switch (state) {
								// State 30 loads the stage; both loaders leave state at 33, so
								// this runs once per load. stageIndex 4 starts the boss sequence
								// at part 0.
								case 30:
									if (stageIndex < 4) {
										loadStage(stageIndex);
									} else {
										levelSet = 0;
										loadBossStage();
									}
									if (resumeAllowed) {
										// loadRecord refreshes the saved fields; power is set one
										// below the saved value and pickup kind 1, the same call a
										// kind-1 drop makes, is then applied.
										loadRecord();
										player.lives = savedEnergy;
										player.stats[2] = (byte) (savedPower - 1);
										player.pickup((byte) 1);
										// Applied once, so later stages keep their own index.
										resumeAllowed = false;
									}
									break;

								case 31:
									// Entering the shop with timer -1 lets it take input at once
									// and shows no message.
									timer = -1;
									state = 37;
									break;

								case 33:
									if (!menuOpen) {
										updateGame();
										// When playTicks reaches the stage length the boss phase
										// starts; on the boss sequence, with stageLength 5, that
										// is the fifth tick.
										if (playTicks >= levelData.stageLength) {
											state = 35;
											spawnBoss();
										}
									}
									break;

								case 34:
									if (!menuOpen) {
										updateGame();
										timer--;
									}
									break;

								case 35:
									if (!menuOpen) {
										// Boss logic waits while a LoaderThread loads the next
										// part.
										if (canvasReady) {
											if (!levelController.finished) {
												levelController.update();
												boolean attacking = player.getAttackBounds(buttonBox);
												// Player shots are tested against the map's hit
												// area, and the boss takes their damage.
												for (int index = 0; index < playerShots.length; index++) {
													Bullet bullet;
													if ((bullet = playerShots[index]).active) {
														bullet.getBounds(enemyBox);
														if (tileMap.hitArea.intersects(enemyBox, playerBox)) {
															levelController.damage(bullet.damage);
															bullet.destroy();
															score += bullet.type.data[11] & 0xff;
															if ((bullet.index & 4) == 0)
																spawnEffect(bullet.type.data[10],
																		(short) bullet.position.x.toInt(),
																		(short) (bullet.position.y.toInt() - 47));
														}
													}
												}

												// Melee against the boss hurts every tick; the hit
												// effect and the weapon's score byte 110 come every
												// fifth frame.
												if (attacking && tileMap.hitArea.intersects(buttonBox, playerBox)) {
													levelController.damage(player.attackPower);
													if (frameCount % 5 == 0) {
														levelController.addHitEffect(levelController.boss.hitEffect,
																(byte) 1);
														score += player.weapon.params[110] & 0xff;
													}
												}
											} else {
												// After the boss is finished, timer counts down
												// before the next screen.
												timer--;
												if (timer < 0) {
													// A normal stage goes to game over or to the clear
													// screen 34 with 60 ticks on timer.
													if (stageIndex != 4) {
														if (player.lives < 0) {
															checkGameOver();
														} else {
															player.onStageClear();
															state = 34;
															timer = 60;
														}
													} else {
														// The boss sequence loads its next part in the
														// background until levelSet reaches 4.
														levelSet++;
														if (levelSet != 4) {
															tileMap = null;
															levelController = null;
															System.gc();
															canvasReady = false;
															new LoaderThread(this).start();
														} else {
															// After the last part: with firstRun set the ending
															// text starts scrolling from 320; otherwise a
															// sequence started from the menu, as loadBossStage
															// marks it, ends on the game-over screen.
															if (firstRun) {
																releaseResources();
																scrollText = 320;
																state = 32;
																break;
															}
															if (!fromMenu) {
																if (player.lives < 0) {
																	releaseResources();
																} else {
																	player.onStageClear();
																	if (stageIndex == 4) {
																		state = 32;
																	} else {
																		state = 34;
																	}
																	timer = 60;
																}
															} else {
																releaseResources();
																state = 36;
																needsReload = true;
															}
														}
													}
												}
											}
										}
										// The world keeps updating through the boss phase, also
										// after the boss is finished.
										updateGame();
									}
									break;

								default:
									break;
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						}
						break;

					case 4:
						// Nothing queued, so screen 4 is idle.
						if (nextScreen == -1 && nextState == -1) {
							break;
						}
						// Painting now shows the loading text before the slow work below.
						if (loading) {
							repaint();
							serviceRepaints();
						}
						// Release by the screen being left: the menu drops its sprites, text and
						// images, play drops the stage.
						switch (prevScreen) {
							case 1:
								unloadAll();
								break;
							case 2:
								unloadAll();
								images[4] = null;
								videoSprite = null;
								introLines = null;
								aboutLines = null;
								mainMenu = null;
								optionMenu = null;
								selectMenu = null;
								if (resultImages != null) {
									for (int i = 0; i < resultImages.length; i++) {
										resultImages[i] = null;
									}
									resultImages = null;
								}
								clearImages();
								clearImageCache();
								break;
							case 3:
								unloadLevel();
								break;
							default:
								break;
						}
						System.gc();
						switch (nextScreen) {
							case 1:
								// The logo screen loads its image and a stopped player with
								// musicOn off.
								images[0] = loadImage("/logo/gameLogo.png");
								loadMusic();
								musicOn = false;
								break;
							case 2:
								byte target = nextState;
								stageIndex = 0;
								switch (target) {
									// State 20 is the video; any other menu state loads the menu
									// sprites and images. Every switch to the menu screen sets
									// stageIndex back to 0.
									case 20:
										videoSprite = new SpriteAnimation2("/video.sprite", loadImage("/video.png"));
										timer = 28;
										frameDelay = 60L;
										break;
									default:
										try {
											loadFailed = false;
											mainMenu = new SpriteAnimation();
											mainMenu.load(getClass().getResourceAsStream("/mainmenu.b"));
											mainMenu.sheet = loadImage("/mainmenu.png");
											selectMenu = new SpriteAnimation();
											selectMenu.load(getClass().getResourceAsStream("/p_sel.b"));
											selectMenu.sheet = loadImage("/psel.png");
											selectedLevel = 0;
											inventory.load(getClass().getResourceAsStream("/g.b"), selectedLevel);
											System.gc();
											images[7] = loadImage("/m_lr.png");
											images[4] = loadImage("/m.png");
											images[14] = loadImage("/logo/last.png");
											images[15] = loadImage("/gd.png");
										} catch (IOException e) {
										}
										syncMusic();
										frameDelay = 50L;
										break;
								}
								menuIndex = 0;
								break;
							default:
								break;
						}
						// Commit and clear the queue; a switch to play loads nothing here, since
						// run's state 30 loads the stage on the next frame.
						screenState = nextScreen;
						state = nextState;
						prevScreen = -1;
						prevState = -1;
						nextScreen = -1;
						nextState = -1;
						break;

					default:
						break;
				}
				repaint();
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - curTime;
				// Waits out the rest of the frame, less 10 ms, by yielding: with frameDelay 50 and
				// 15 ms of work it waits 25 ms, and work longer than frameDelay - 10 skips the
				// wait.
				long wait = frameDelay - elapsed - 10L;
				long waitStart = System.currentTimeMillis();
				while (System.currentTimeMillis() - waitStart <= wait)
					Thread.yield();
			}
			// Leaving the loop destroys the midlet; any exception ends the thread silently.
			FlyMeMidlet.instance.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	static void clampToRange(Unit min, Unit value, Unit max) {
		// Clamps value's raw field in place to the raw range of min and max.
		if (value.value < min.value) {
			value.value = min.value;
			return;
		}
		if (value.value > max.value)
			value.value = max.value;
	}

	public static short clampShort(short min, short value, short max) {
		if (value < min)
			value = min;
		else if (value > max)
			value = max;
		return value;
	}

	public static short wrapShort(short min, short value, short max) {
		// Wraps past either end to the other: below 0 gives max, above max gives 0. min is not
		// read, so the low end is always 0.
		if (value < 0)
			value = max;
		else if (value > max)
			value = 0;
		return value;
	}

	private static byte clampByte(byte min, byte value, byte max) {
		// Limits to 0 to 2 whatever bounds are passed; every call here passes 0 and 2.
		if (value < 0)
			value = 0;
		else if (value > 2)
			value = 2;
		return value;
	}

	private static byte wrapByte(byte min, byte value, byte max) {
		// Wraps with 0 as the low end, min not read: wrapByte(0, 8, 7) is 0 and wrapByte(0, -1, 7)
		// is 7.
		if (value < 0)
			value = max;
		else if (value > max)
			value = 0;
		return value;
	}

	// Maps a direction vector to one of 16 sectors.
	static short angleSector(Vec2 vec2) {
		// slope is |y| / |x| scaled by 256, so x 100 and y 50 give 128, sector 1. Sector 0 lies
		// along +x, 4 along +y, 8 along -x and 12 along -y. x of 0 gives slope 10000, so a zero
		// vector counts as sector 4.
		int absX = Math.abs(vec2.x.value);
		// The four slope limits lie near 256 times the tangents of 11.25, 33.75, 56.25 and 78.75
		// degrees, the edges of 22.5-degree sectors.
		int absY = Math.abs(vec2.y.value);
		int slope = 10000;
		if (absX != 0)
			slope = (absY << 8) / absX;
		int sector;
		// The quadrant tests run in order, so a vector on an axis takes the first branch that
		// accepts it: x 0 with y positive gives 4, y 0 with x negative gives 8. The last branch
		// covers x positive with y negative and maps to 0 and 15 to 12.
		if (vec2.x.value >= 0 && vec2.y.value >= 0)
			if (slope <= 53)
				sector = 0;
			else if (slope <= 171)
				sector = 1;
			else if (slope <= 378)
				sector = 2;
			else if (slope <= 1203)
				sector = 3;
			else
				sector = 4;
		else if (vec2.x.value <= 0 && vec2.y.value >= 0)
			if (slope <= 53)
				sector = 8;
			else if (slope <= 171)
				sector = 7;
			else if (slope <= 378)
				sector = 6;
			else if (slope <= 1203)
				sector = 5;
			else
				sector = 4;
		else if (vec2.x.value <= 0 && vec2.y.value <= 0)
			if (slope <= 53)
				sector = 8;
			else if (slope <= 171)
				sector = 9;
			else if (slope <= 378)
				sector = 10;
			else if (slope <= 1203)
				sector = 11;
			else
				sector = 12;
		else if (slope <= 53)
			sector = 0;
		else if (slope <= 171)
			sector = 15;
		else if (slope <= 378)
			sector = 14;
		else if (slope <= 1203)
			sector = 13;
		else
			sector = 12;
		return (short) sector;
	}

	private void releaseResources() {
		// Drops the stage data, map and controller but keeps the player, the enemy and shot pools
		// and the score for the ending or game-over screen.
		System.gc();
		clearImageCache();
		background = null;
		System.gc();
		levelController = null;
		tileMap = null;
		levelData = null;
		visibleEnemies = null;
		effects = null;
		System.gc();
	}

	private synchronized void drawMenuItems(Graphics graphics, String[] items, int selected) {
		// Rows 19 px apart from y 40, centred on x 42; the selected one is red.
		int length = items.length;
		for (int k = 0; k < length; k++) {
			if (k == selected) {
				graphics.setColor(0xff0000);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString(items[k], 42, 40 + k * 19, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void resetPressTimers() {
		pressTimeA = 0L;
		pressTimeB = 0L;
	}

	private void paintHelp(Graphics graphics, int mode) {
		// mode 0 is the controls page before play, its skip label on the left soft key; mode 1 is
		// the help page with back on the right. The text lines are one font height apart.
		int height = font.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		switch (mode) {
			case 0:
				graphics.drawString("操作提示", 120, 2, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("跳过", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 1:
				graphics.drawString("游戏帮助", 120, 2, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("返回", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			default:
				break;
		}
		graphics.drawString("1.方向键/2/4/6/8控制", 2, height + 3, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("主角移动", 2, 3 + (height << 1), Graphics.TOP | Graphics.LEFT);
		graphics.drawString("2.0键施放绝招，可消除", 2, 3 + height * 3, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("全屏幕敌人和子弹", 2, 3 + (height << 2), Graphics.TOP | Graphics.LEFT);
		graphics.drawString("3.左键系统选单", 2, 3 + height * 5, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("4.屏幕下方显示血量，", 2, 3 + height * 6, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("生命数，火力值和绝招", 2, 3 + height * 7, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("剩余次数", 2, 3 + (height << 3), Graphics.TOP | Graphics.LEFT);
	}

	protected final void pointerReleased(int x, int y) {
		// soft key areas at the bottom corners
		playerBox[0] = 0;
		// Touch releases mirror keyReleased: the bottom corners act as the soft keys, and on the
		// main menu the arrow areas step the item.
		playerBox[1] = 288;
		playerBox[2] = 48;
		playerBox[3] = 32;
		enemyBox[0] = 192;
		enemyBox[1] = 288;
		enemyBox[2] = 48;
		enemyBox[3] = 32;
		// isPointInside counts the box edges, so x 48 still hits the left corner.
		if (isPointInside(x, y, playerBox)) {
			keyReleased(-6);
			return;
		}
		if (isPointInside(x, y, enemyBox)) {
			keyReleased(-7);
			return;
		}
		switch (screenState) {
			case 2:
				if (state == 23) {
					playerBox[0] = 10;
					playerBox[1] = 256;
					playerBox[2] = 60;
					playerBox[3] = 40;
					enemyBox[0] = 190;
					enemyBox[1] = 256;
					enemyBox[2] = 50;
					enemyBox[3] = 40;
					buttonBox[0] = 66;
					buttonBox[1] = 256;
					buttonBox[2] = 110;
					buttonBox[3] = 31;
					// Touch steps skip item 1 while bonusUnlocked is false and wrap over 0 to 6;
					// from 2, left gives 1 and then 0.
					if (isPointInside(x, y, playerBox)) {
						menuDirection = 0;
						menuIndex--;
						if (menuIndex == 1 && !bonusUnlocked)
							menuIndex--;
						menuIndex = wrapByte((byte) 0, menuIndex, (byte) 6);
					}
					if (isPointInside(x, y, enemyBox)) {
						menuDirection = 0;
						menuIndex++;
						if (menuIndex == 1 && !bonusUnlocked)
							menuIndex++;
						menuIndex = wrapByte((byte) 0, menuIndex, (byte) 6);
					}
				}
				break;
			default:
				break;
		}
	}

	private static boolean isPointInside(int x, int y, int[] box) {
		return box[0] <= x && x <= box[0] + box[2] && box[1] <= y && y <= box[1] + box[3];
	}

	protected final void pointerPressed(int x, int y) {
		// soft key areas at the bottom corners
		playerBox[0] = 0;
		// Taps turn into the same field changes as keys; the bottom corners act as soft keys -6
		// and -7 before any state box is tested, so state boxes never see taps inside the corners.
		playerBox[1] = 288;
		playerBox[2] = 48;
		playerBox[3] = 32;
		enemyBox[0] = 192;
		enemyBox[1] = 288;
		enemyBox[2] = 48;
		enemyBox[3] = 32;
		if (isPointInside(x, y, playerBox)) {
			keyPressed(-6);
			return;
		}
		if (isPointInside(x, y, enemyBox)) {
			keyPressed(-7);
			return;
		}
		switch (screenState) {
			case 2:
				switch (state) {
					case 20:
						// A tap skips the video.
						changeStateWithFade(screenState, 23, true);
						return;
					case 21:
						playerBox[0] = 180;
						playerBox[1] = 290;
						playerBox[2] = 50;
						playerBox[3] = 19;
						if (isPointInside(x, y, playerBox)) {
							state = 23;
							return;
						}
						// A tap elsewhere pages the help, wrapping.
						menuCursor++;
						menuCursor = wrapShort((short) 0, menuCursor, (short) (menuCount - 1));
						return;
					case 23:
						playerBox[0] = 19;
						playerBox[1] = 256;
						playerBox[2] = 30;
						playerBox[3] = 30;
						enemyBox[0] = 193;
						enemyBox[1] = 256;
						enemyBox[2] = 30;
						enemyBox[3] = 30;
						buttonBox[0] = 66;
						buttonBox[1] = 256;
						buttonBox[2] = 110;
						buttonBox[3] = 31;
						// The arrows only set the highlight; pointerReleased makes the step.
						if (isPointInside(x, y, playerBox)) {
							menuDirection = -1;
							return;
						}
						if (isPointInside(x, y, enemyBox)) {
							menuDirection = 1;
							return;
						}
						// The centre button acts on menuIndex with the touch layout: 0 start, 1
						// bonus boss sequence, 2 more games, 3 ranking, 4 help, 5 about, 6 exit.
						if (isPointInside(x, y, buttonBox)) {
							if (menuIndex == 0) {
								if (loadRecord()) {
									state = 31;
									System.out.println("有存档");
									resumeAllowed = false;
									return;
								}
								System.out.println("无存档");
								resumeAllowed = false;
								state = 24;
								return;
							}
							if (menuIndex == 1) {
								// The bonus entry plays stageIndex 4 with firstRun cleared, so
								// finishing it ends on the game-over screen rather than the
								// ending.
								stageIndex = 4;
								firstRun = false;
								state = 24;
								return;
							}
							if (menuIndex == 2) {
								musicOn = !musicOn;
								state = 121;
								return;
							}
							if (menuIndex == 3) {
								startNameEntry((byte) -1, 2, 23);
								state = 27;
								return;
							}
							if (menuIndex == 4) {
								state = 21;
								return;
							}
							if (menuIndex == 5) {
								state = 25;
								return;
							}
							if (menuIndex == 6) {
								state = 30;
								return;
							}
						}
						break;
					case 24:
						playerBox[0] = 9;
						playerBox[1] = 296;
						playerBox[2] = 53;
						playerBox[3] = 19;
						// The left button goes to the controls page, the right one back to the
						// menu.
						if (isPointInside(x, y, playerBox)) {
							state = 29;
							return;
						}
						playerBox[0] = 177;
						playerBox[1] = 296;
						playerBox[2] = 53;
						playerBox[3] = 19;
						if (isPointInside(x, y, playerBox)) {
							state = 23;
							return;
						}
						// A tap elsewhere cycles the choice.
						selectedLevel++;
						selectedLevel = wrapByte((byte) 0, selectedLevel, (byte) 2);
						loadSaveData();
						return;
					case 25:
						playerBox[0] = 180;
						playerBox[1] = 290;
						playerBox[2] = 50;
						playerBox[3] = 19;
						if (isPointInside(x, y, playerBox)) {
							state = 23;
							return;
						}
						break;
					case 26:
						playerBox[0] = 3;
						playerBox[1] = 300;
						playerBox[2] = 23;
						playerBox[3] = 16;
						enemyBox[0] = 217;
						enemyBox[1] = 300;
						enemyBox[2] = 23;
						enemyBox[3] = 16;
						// Answering the sound prompt by touch goes on to the intro (28).
						if (isPointInside(x, y, playerBox)) {
							musicOn = true;
							syncMusic();
							changeStateWithFade(2, 28, true);
							return;
						}
						if (isPointInside(x, y, enemyBox)) {
							musicOn = false;
							syncMusic();
							changeStateWithFade(2, 28, true);
							return;
						}
						break;
					case 27:
						playerBox[0] = 100;
						playerBox[1] = 200;
						playerBox[2] = 140;
						playerBox[3] = 120;
						if (isPointInside(x, y, playerBox)) {
							state = 23;
							return;
						}
						break;
					case 28:
						changeStateWithFade(2, 20, true);
						return;
					case 29:
						playerBox[0] = 9;
						playerBox[1] = 296;
						playerBox[2] = 53;
						playerBox[3] = 19;
						if (isPointInside(x, y, playerBox)) {
							newGame = true;
							changeStateWithFade(3, 30, true);
							return;
						}
						break;
					case 30:
						System.out.println("ss");
						playerBox[0] = 180;
						playerBox[1] = 290;
						playerBox[2] = 50;
						playerBox[3] = 19;
						enemyBox[0] = 2;
						enemyBox[1] = 290;
						enemyBox[2] = 50;
						enemyBox[3] = 19;
						System.out.println("dd");
						if (isPointInside(x, y, playerBox)) {
							state = 23;
							return;
						}
						if (isPointInside(x, y, enemyBox)) {
							state = 122;
						}
						break;
					default:
						break;
				}
				break;

			case 3:
				// Ending screen: a left box from y 208 plays again from stage 0, the right corner
				// box goes to the ranking.
				if (state == 32) {
					playerBox[0] = 0;
					playerBox[1] = 208;
					playerBox[2] = 48;
					playerBox[3] = 32;
					enemyBox[0] = 192;
					enemyBox[1] = 288;
					enemyBox[2] = 48;
					enemyBox[3] = 32;
					if (isPointInside(x, y, playerBox)) {
						stageIndex = 0;
						newGame = false;
						frameDelay = 50L;
						changeStateWithFade(3, 30, true);
					} else if (isPointInside(x, y, enemyBox)) {
						needsReload = true;
						int rank = RankingStore.getInstance().table.rankOf(score);
						if (rank != -1) {
							startNameEntry((byte) rank, 2, 23);
							changeState(2, 27);
						} else {
							startNameEntry((byte) -1, 2, 23);
							changeState(2, 27);
						}
					}
				}
				if (state == 38) {
					enemyBox[0] = 192;
					enemyBox[1] = 288;
					enemyBox[2] = 48;
					enemyBox[3] = 32;
					// The ranking returns to game over only once the name is confirmed or when
					// viewing.
					if ((!nameEntry || nameConfirmed) && isPointInside(x, y, enemyBox)) {
						state = 36;
					}
				}
				if (state == 36) {
					needsReload = true;
					playerBox[0] = 13;
					playerBox[1] = 274;
					playerBox[2] = 32;
					playerBox[3] = 32;
					enemyBox[0] = 190;
					enemyBox[1] = 274;
					enemyBox[2] = 32;
					enemyBox[3] = 32;
					// Retry restarts the same stage with score 0; the other box goes to the menu.
					if (isPointInside(x, y, playerBox)) {
						newGame = true;
						changeStateWithFade(3, 30, true);
					} else if (isPointInside(x, y, enemyBox)) {
						changeState(2, 23);
					}
				}
				if (state == 34) {
					playerBox[0] = 0;
					playerBox[1] = 160;
					playerBox[2] = 110;
					playerBox[3] = 50;
					enemyBox[0] = 130;
					enemyBox[1] = 160;
					enemyBox[2] = 110;
					enemyBox[3] = 50;
					// Stage clear: the left half goes to the shop through state 31, the right half
					// to the next stage.
					if (isPointInside(x, y, playerBox)) {
						changeState(3, 31);
						break;
					}
					if (isPointInside(x, y, enemyBox)) {
						nextStage();
						break;
					}
				} else if (state != 33 && state != 35) {
					if (state == 37) {
						// The shop ignores taps until timer has run out.
						if (timer <= 0) {
							playerBox[0] = 9;
							playerBox[1] = 296;
							playerBox[2] = 53;
							playerBox[3] = 19;
							if (isPointInside(x, y, playerBox)) {
								buyUpgrade();
								break;
							}
							// One row for each of the four upgrades, 31 pixels apart from y 55.
							for (int item = 0; item < 4; item++) {
								// A tapped row becomes menuIndex and its text is rebuilt.
								playerBox[0] = 19;
								playerBox[1] = 55 + item * 31;
								playerBox[2] = 89;
								playerBox[3] = 23;
								if (isPointInside(x, y, playerBox)) {
									menuIndex = (byte) item;
									buildUpgradeText();
								}
							}
							playerBox[0] = 177;
							playerBox[1] = 296;
							playerBox[2] = 53;
							playerBox[3] = 19;
							if (isPointInside(x, y, playerBox)) {
								nextStage();
								break;
							}
							return;
						}
					} else if (state == 39) {
						playerBox[0] = 194;
						playerBox[1] = 290;
						playerBox[2] = 30;
						playerBox[3] = 30;
						enemyBox[0] = 5;
						enemyBox[1] = 290;
						enemyBox[2] = 75;
						enemyBox[3] = 30;
						if (isPointInside(x, y, playerBox)) {
							state = (byte) returnState;
							break;
						}
						if (isPointInside(x, y, enemyBox)) {
							menuCursor++;
							menuCursor = wrapShort((short) 0, menuCursor, (short) (menuCount - 1));
						}
					}
				} else if (!menuOpen) {
					// During play a HUD box at x 130 opens the pause menu.
					playerBox[0] = 130;
					playerBox[1] = 293;
					playerBox[2] = 38;
					playerBox[3] = 21;
					enemyBox[0] = 200;
					enemyBox[1] = 293;
					enemyBox[2] = 38;
					enemyBox[3] = 21;
					if (isPointInside(x, y, playerBox)) {
						menuOpen = true;
						pauseMenuIndex = 0;
						break;
					}
					if (isPointInside(x, y, enemyBox)) {
						break;
					}
				} else {
					// pause menu rows; a tap selects a row, a second tap activates it
					playerBox[0] = 61;
					// Rows are 31 px apart from y 102; a tap outside the 140 by 130 panel at (50,
					// 90) closes the menu.
					playerBox[1] = 102;
					playerBox[2] = 120;
					playerBox[3] = 27;
					enemyBox[0] = 61;
					enemyBox[1] = 133;
					enemyBox[2] = 120;
					enemyBox[3] = 27;
					buttonBox[0] = 61;
					buttonBox[1] = 164;
					buttonBox[2] = 120;
					buttonBox[3] = 27;
					touchBox[0] = 61;
					touchBox[1] = 195;
					touchBox[2] = 120;
					touchBox[3] = 27;
					pauseBox[0] = 50;
					pauseBox[1] = 90;
					pauseBox[2] = 140;
					pauseBox[3] = 130;
					if (isPointInside(x, y, playerBox)) {
						if (pauseMenuIndex == 0) {
							menuOpen = false;
							break;
						}
						pauseMenuIndex = 0;
						break;
					}
					if (isPointInside(x, y, enemyBox)) {
						if (pauseMenuIndex == 1) {
							needsReload = true;
							state = 40;
							break;
						}
						pauseMenuIndex = 1;
						break;
					}
					if (isPointInside(x, y, buttonBox)) {
						if (pauseMenuIndex == 2) {
							returnState = state;
							state = 39;
							menuCursor = 0;
							break;
						}
						pauseMenuIndex = 2;
						break;
					}
					if (isPointInside(x, y, touchBox)) {
						if (pauseMenuIndex == 3) {
							musicOn = !musicOn;
							syncMusic();
							break;
						}
						pauseMenuIndex = 3;
						break;
					}
					if (!isPointInside(x, y, pauseBox)) {
						menuOpen = false;
						break;
					}
				}
				return;

			default:
				break;
		}
	}

	private void saveRecord() {
		// Writes one 8-byte record: choice byte, score int, lives byte, stageIndex + 1 byte and
		// power byte. The stage is stored one ahead because saving happens on the clear screen, so
		// a continue starts at the next stage. Record 1 is replaced in an existing store,
		// otherwise one is added; failures are ignored.
		byte[] data = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeByte(selectedLevel);
			out.writeInt(score);
			out.writeByte(savedEnergy);
			out.writeByte(stageIndex + 1);
			out.writeByte(savedPower);
			data = stream.toByteArray();
			stream.close();
			out.close();
		} catch (Exception e) {
		}
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("feiji", true)).getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			// Closed so that a new game can delete the store.
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private boolean loadRecord() {
		// Reads the record in saveRecord's order. Opening with create true means an absent store
		// is created empty and false is returned. On success it overwrites selectedLevel, score,
		// savedEnergy, stageIndex and savedPower, even when the caller only asks whether a save
		// exists.
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore("feiji", true)).getNumRecords() <= 0) {
				store.closeRecordStore();
				return false;
			}
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(stream);
			selectedLevel = in.readByte();
			score = in.readInt();
			savedEnergy = in.readByte();
			stageIndex = in.readByte();
			savedPower = in.readByte();
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Steps a full-screen fade; returns true once the selected sequence is done.
	private static boolean drawFade(Graphics graphics, boolean chain, int base) {
		// base picks the sequence and fadeStep the step within it: base 0 fades in from black and
		// waits 6 frames; base 2 fades to black and then draws one opaque frame; base 5 fades to
		// white two alpha steps at a time, then one opaque frame; base 8 fades in from white and
		// waits. chain is read only in the wait steps 1 and 9, where false ends the sequence.
		switch (fadeStep + base) {
			case 0:
				// Alpha puts the 0 to 15 level in both nibbles of the top byte, so 15 gives 0xFF
				// and 8 gives 0x88; RGB 0 is black, and | 0xffffff makes it white.
				fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight, (15 - fadeIndex) << 28 | (15 - fadeIndex) << 24);
				if (fadeIndex >= 15) {
					fadeIndex = 0;
					break;
				}
				fadeIndex++;
				return false;
			case 1:
				if (waitFrames(6)) {
					if (!chain) {
						fadeStep = 0;
						return true;
					}
					fadeStep++;
				}
				return false;
			case 2:
				fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight, fadeIndex << 28 | fadeIndex << 24);
				if (fadeIndex >= 15) {
					fadeIndex = 0;
					break;
				}
				fadeIndex++;
				return false;
			case 3:
				fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight, (15 - fadeIndex) << 28 | (15 - fadeIndex) << 24);
				fadeStep = 0;
				return true;
			case 4:
				if (!fadeDone) {
					fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight,
							(15 - fadeIndex) << 28 | (15 - fadeIndex) << 24);
					if (fadeIndex >= 15) {
						fadeIndex = 0;
						fadeStep++;
						fadeDone = true;
						return false;
					}
					fadeIndex++;
				}
				return false;
			case 5:
				if (fadeIndex > 15) {
					fadeIndex = 15;
				}
				fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight, 0xffffff | fadeIndex << 28 | fadeIndex << 24);
				if (fadeIndex >= 15) {
					fadeIndex = 0;
					break;
				}
				fadeIndex += 2;
				return false;
			case 6:
				fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight,
						0xffffff | (15 - fadeIndex) << 28 | (15 - fadeIndex) << 24);
				fadeStep = 0;
				return true;
			case 7:
				if (!fadeDone) {
					fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight,
							(15 - fadeIndex) << 28 | (15 - fadeIndex) << 24);
					if (fadeIndex >= 15) {
						fadeIndex = 0;
						fadeStep++;
						fadeDone = true;
						return false;
					}
					fadeIndex++;
				}
				return false;
			case 8:
				fillAlphaRect(graphics, 0, 0, fadeWidth, fadeHeight,
						0xffffff | (15 - fadeIndex) << 28 | (15 - fadeIndex) << 24);
				if (fadeIndex >= 15) {
					fadeIndex = 0;
					break;
				}
				fadeIndex++;
				return false;
			case 9:
				if (waitFrames(6)) {
					if (!chain) {
						fadeStep = 0;
						return true;
					}
					break;
				}
				return false;
			default:
				return false;
		}
		fadeStep++;
		return false;
	}

	private static boolean waitFrames(int frames) {
		// Counts calls in the shared waitTicks and returns true on every sixth; frames is not
		// read, so the count is always 6.
		if (++waitTicks >= 6) {
			waitTicks = 0;
			return true;
		}
		return false;
	}

	// Fills the area with an ARGB colour; translucent colours are drawn as an RGB buffer.
	private static void fillAlphaRect(Graphics graphics, int x, int y, int width, int height, int argb) {
		// Opaque colours use fillRect, fully clear ones draw nothing, and others fill a width *
		// height buffer by doubling copies, 1, 2, 4 and so on, so 240 * 320 = 76800 pixels take 17
		// copies before drawRGB blends them. x and y are not read; drawing always starts at the
		// top-left.
		if (width > 0 && height > 0) {
			if ((argb & ~0xffffff) == 0xff000000) {
				graphics.setColor(argb);
				graphics.fillRect(0, 0, width, height);
				return;
			}
			if ((argb & ~0xffffff) != 0) {
				int[] pixels = new int[width * height];
				pixels[0] = argb;
				int span;
				for (int filled = 1; filled < pixels.length; filled += span) {
					span = filled;
					if (filled + span > pixels.length) {
						span = pixels.length - filled;
					}
					System.arraycopy(pixels, 0, pixels, filled, span);
				}
				graphics.drawRGB(pixels, 0, width, 0, 0, width, height, true);
			}
		}
	}

	private void loadLogo() {
		canvasWidth = 240;
		canvasHeight = 320;
		if (canvasWidth == 128) {
			try {
				logoImages = new Image[6];
				Image.createImage("/gameLogo.png");
				logoImages[2] = Image.createImage("/logo2.png");
				logoImages[4] = Image.createImage("/logo4.png");
			} catch (Exception exception) {
			}
			return;
		}

		try {
			Image.createImage("/logo/gameLogo.png");
			Image.createImage("/logo/bg.png");
			Image.createImage("/logo/d_soundAsk.png");
			logoImages = new Image[6];
			for (int j = 0; j < 6; j++) {
				logoImages[j] = Image.createImage("/logo/logo" + j + ".png");
			}
			Image.createImage("/logo/logo51.png");
			Image.createImage("/logo/logo52.png");
		} catch (Exception exception) {
			System.out.println("there is a error when init");
		}

		// With width 240 the spacing is 70, giving centres 63, 120 and 173.
		int spacing = canvasWidth == 240 ? 70 : 53;
		logoX[0] = canvasWidth / 2 - (spacing + 2) + 15;
		logoX[1] = canvasWidth / 2;
		logoX[2] = canvasWidth / 2 + spacing - 17;
	}

	static byte getLevelSet(GameCanvas canvas) {
		// Static access for other classes to levelSet, with spawnBossFor below doing the same for
		// spawnBoss.
		return canvas.levelSet;
	}

	static void spawnBossFor(GameCanvas canvas) {
		canvas.spawnBoss();
	}
}
