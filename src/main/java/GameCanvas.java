/*
 * Runs a grid puzzle in which the two end cells of each stack must be joined by a path drawn with
 * the cursor, all steered by one numeric state field. The constructor loads options, language
 * strings and high scores, then starts a thread whose run() loop advances the current state in
 * frames of at least 100 ms, repaints, and counts the round timer. Key presses arrive on the event
 * thread through keyPressed, which either acts at once in menus and pause or leaves an action in
 * pendingKey for run() to use on its next frame. Path editing in moveCursor and selectCell keeps
 * stacks, grid and each cell's pathState in step, and drawCells reads them back. Options, high
 * scores and a saved game are stored as byte records through GameMIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas
		implements Runnable {
	/**
	 * Fallback high-score rows of name, score and label, which loadScores adds to hiscores when
	 * the stored table cannot be read. Scores stay strings; findSlot parses them.
	 */
	private static final String[][] defaultScores = { { "SHAWKING", "6900",
			"GENIUS" }, { "JB", "4550", "MASTER" },
			{ "STOO", "3550", "MASTER" }, { "MARC", "1400", "BRAINY" },
			{ "BECKS", "698", "THINKER" }, { "JADE", "350", "BEGINNER" } };

	static String[] playStrings;

	static String[] difficultyStrings;

	static String[] menuStrings;

	static String[] optionStrings;

	static String[] labelStrings;

	static String[] scoringStrings;

	static String extraTimeText;

	static String keyText;

	static String pausedText;

	static String pressAnyText;

	static String congratulationsText;

	static String[] demoStrings;

	static String deleteText;

	static String savingText;

	static String helpText;

	static String creditsText;

	static String[] onOffStrings;

	static String[] pauseOptionStrings;

	static String[] langStrings;

	static String[] languageFiles;

	static String[] volumeStrings;

	static String hiscoresText;

	static String[] hiscoreCharStrings;

	/**
	 * Highest level reached through normal play. startGame lets difficulty-list rounds at levels
	 * up to it use every puzzle, and saveOptions stores it in the second-to-last option byte.
	 */
	static int maxLevel = 0;

	/**
	 * Time of the last key press; run() compares it with the clock for its 3 s check.
	 */
	static long lastKeyTime = 0L;

	GameMIDlet midlet;

	int hintState = 0;

	/**
	 * State entered after the Ready/Go overlay: 7 for a normal timed round, 23 for a round started
	 * from the difficulty list. startGame also reads it to choose the puzzle counter and to mirror
	 * the layout.
	 */
	int nextState = 7;

	/**
	 * Last puzzle index used per level in normal play, -1 before any. startGame adds one modulo
	 * the puzzle count, so the first pick is 0; bonusPicks does the same for difficulty-list
	 * rounds. Both are saved with the options.
	 */
	static byte[] levelPicks = { -1, -1, -1, -1, -1 };

	static byte[] bonusPicks = { -1, -1, -1, -1, -1 };

	/**
	 * Score banked by finished rounds. State 16 adds the bonus to it while score restarts from the
	 * old value, so state 10 can count score up to the new total.
	 */
	int baseScore = 0;

	int score;

	int pointsThisLevel = 0;

	/**
	 * Bonus still on offer for this round; run() recomputes it from timeLeft on every frame of
	 * state 7, and state 10 drains it into score.
	 */
	int bonusLeft = 0;

	long timeLeft;

	/**
	 * Time banked by solved rounds, spent once as extra time when a later round's timeLeft reaches
	 * zero.
	 */
	long savedTime = 0L;

	boolean extraTimeUsed = false;

	int level = -1;

	/**
	 * Level kept when the end sequence begins; setupBoard overwrites level with 4, and state 18
	 * puts it back from here.
	 */
	int levelBase = -1;

	int puzzleNumber = -1;

	static int frameCounter = 0;

	static int animTick = 0;

	/**
	 * Indexed grid[x][y], gridCols columns by gridRows rows. A square whose Cell has frame -1
	 * counts as empty.
	 */
	Cell[][] grid;

	int cursorX = 0;

	int cursorY = 0;

	int animFrame = 0;

	int gridRows;

	int gridCols;

	/**
	 * -1 while no path is being drawn, otherwise the stack whose path the cursor is extending; it
	 * also selects the lower half of cursorImage.
	 */
	byte selectedStack = -1;

	int extraIndex = -1;

	/**
	 * blinkPhase is the frame every cell moves toward in state 18 and blinkStep the change per
	 * frame; 0 and -1 start the first, downward pass.
	 */
	byte blinkPhase = 0;

	byte blinkStep = -1;

	boolean solved = false;

	/**
	 * Position and per-frame velocity of the Ready, Go or game-over image, which render draws
	 * centred on that point.
	 */
	int gameOverX = 0;

	int gameOverY = 0;

	int gameOverDX = 0;

	int gameOverDY = 0;

	/**
	 * One Stack per stack number. Element 0 is the end cell the path started from, later elements
	 * are the path in order, and a completed path ends with the other end cell.
	 */
	Stack[] stacks;

	/**
	 * Maps a stack number to an image row in the cell strips; startGame fills it with a random
	 * order of 0..6 per puzzle.
	 */
	int[] cellImageIndex = new int[7];

	/**
	 * End cells of the puzzle, two per stack in stack order; during the end sequence it holds the
	 * cells laid out by setupBoard instead.
	 */
	Vector cells = new Vector();

	/**
	 * Cell layout that state 16 passes to setupBoard; the time-out path in run() swaps in a second
	 * layout.
	 */
	static String endLayout = "3040506070218112327292139314347494154555659526863747576777";

	static Image splashImage;

	static Image backgroundImage;

	static Image iconsImage;

	static Image cellImage;

	static Image cellShadowImage;

	static Image ladderImage;

	static Image cursorImage;

	static Image readyImage;

	static Image goImage;

	static Image overlayImage;

	static int clockFrame = 0;

	static Image clockImage;

	int pageIndex = 0;

	int spare = 0;

	static Image arrowsImage = null;

	Random random = new Random();

	Thread gameThread;

	boolean running = false;

	/**
	 * Shared by the game thread and the event thread; a change made in keyPressed is acted on by
	 * run() on its next pass.
	 */
	static int state = 0;

	int menuState = -1;

	int menuCursor = 0;

	int playCursor = 0;

	int optionCursor = 0;

	int difficultyCursor = 0;

	int pauseCursor = 0;

	/**
	 * True after the pause menu has saved a game; game over clears it. When false the play list
	 * hides entry 0, which restores the saved game, and the cursor skips it.
	 */
	static boolean canResume = false;

	boolean demoMode = false;

	int demoRow = 0;

	/**
	 * Position in demoMoves of the last replayed key; -1 until the first key, so no key label is
	 * drawn before then.
	 */
	int demoStep = -1;

	// Key digits replayed by the demo
	int[][] demoMoves = { { 5, 8, 6, 8, 6, 6, 2, 2, 4, 4, 5, 6, 6, 6, 8, 6, 8,
			8, 4, 4, 4, 4, 4, 2 }, { 2, 2, 6, 6, 6, 6, 5, 6, 8, 8, 8, 4, 4, 4,
			4, 4, 2 }, { 2, 2, 5 }, { 5, 8, 6, 8, 6, 6, 2, 4, 5, 6, 6, 8 } };

	char[][] levelData;

	boolean drawing = true;

	static byte spareFlag = 0;

	static String[] languageCodes;

	static byte[] languageIndex;

	static long spareTime = 0L;

	/**
	 * -1000 means no action is waiting. keyPressed stores a game action here, and the state that
	 * uses it sets it back to -1000.
	 */
	static int pendingKey = -1000;

	static boolean showSaving = false;

	static String typedName = "";

	static int letterCol = 0;

	static int letterRow = 0;

	static int spareCount = 0;

	static Vector hiscores = new Vector();

	static Image hcursorImage = null;

	/**
	 * Page count of the text last drawn by drawWrapped; keyPressed uses it to bound pageIndex on
	 * the help and credits screens.
	 */
	static int pageCount = 0;

	static int hiscoreSel = 0;

	static int[] colors = { 8323072, 32512, 127, 8323199, 32639, 8355584 };

	/**
	 * State to go back to when the pause menu closes; pauseGame sets it and saveState may rewrite
	 * it before storing.
	 */
	static int returnState = 2;

	/**
	 * Full bonus per level, also the base of the level-up target of four times the rate (see state
	 * 10).
	 */
	static final int[] bonusRates = { 100, 200, 400, 800, 1600 };

	/**
	 * Round length per level in ms, doubling from 60 s to 960 s.
	 */
	static final long[] levelTimes = { 60000L, 120000L, 240000L, 480000L,
			960000L };

	static final int[] spareOffsets = { 0, 36, 94, 156, 210, 250 };

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;

		loadOptions();

		languageCodes = splitCsv(midlet.languages);

		languageIndex = new byte[languageCodes.length];

		languageFiles = splitCsv(midlet.defaultLanguages);

		String defaultLang = "";

		// flags[3] holds the chosen language as an index into languageCodes, or -1 when no choice
		// has been stored.
		byte lang = flags[3];

		if (lang == -1) {
			// With no stored choice, the first two letters of the platform locale, lower-cased,
			// are used when midlet.languages contains them, else midlet.language. E.g. a locale
			// "fr-FR" gives "fr".
			Object obj = System.getProperty("microedition.locale");

			if (obj != null
					&& !obj.equals("")) {
				defaultLang = ((String) obj).substring(0, 2).toLowerCase();

				if (midlet.languages.indexOf(defaultLang) == -1) {
					defaultLang = midlet.language;
				}

			} else {
				defaultLang = midlet.language;
			}

		}

		byte defaultI = -1;

		// For each language code, languageIndex notes the position of the same entry in
		// languageFiles; a code with no match keeps index 0. defaultI notes the code equal to the
		// detected default.
		for (int i = 0; i < languageCodes.length; i ++) {
			for (int j = 0; j < languageFiles.length; j ++) {
				if (languageCodes[i].equals(languageFiles[j])) {
					languageIndex[i] = (byte) j;

					break;
				}

			}

			if (languageCodes[i].equals(defaultLang)) {
				defaultI = (byte) i;
			}

		}

		// A stored choice is turned back into its file entry; otherwise the detected default's
		// index goes into flags[3], which stays -1 when nothing matched.
		if (lang != -1) {
			defaultLang = languageFiles[languageIndex[lang]];
		} else {
			flags[3] = defaultI;
		}

		loadStrings(defaultLang);

		loadScores();

		// The thread starts last, after strings and scores are loaded, because run() and render()
		// read them from the first frame.
		this.gameThread = new Thread(this);

		this.gameThread.start();
	}

	// Main loop: advances the current state, repaints and paces the frames.
	public final void run() {
		running = true;

		// Marks when the current timed phase began: the splash screens, and in demo mode the due
		// time of the next key.
		long start = System.currentTimeMillis();

		int lastMenuState = 6;

		long maxWait = 100;

		// keyWait and afterKey drive state 12: once 4 s have passed since keyWait it moves to
		// afterKey.
		long keyWait = 0;

		int afterKey = 0;

		// Falls in steps as time runs low: on each frame that timeLeft is at or below it, it drops
		// by 5 s, by 2.5 s once at 20 s or less, and by 1 s once at 10 s or less.
		long duration = 0;

		while (running) {
			long now = System.currentTimeMillis();

			// With Lights on (flags[2]) and no key pressed for 3 s, execute(2,...) refreshes the backlight every 3 s.
			if ((now - lastKeyTime > 3000)
					&& (flags[2] == 1)) {
				execute(2, null, 0, 100);

				lastKeyTime = now;
			}

			switch (state) {
			// The splash images load once; after 1.8 s state 1 shows the second splash for another
			// 1.8 s before the menu.
			case 0:
				try {
					if (splashImage == null) {
						splashImage = Image.createImage("/" + 'l' + ".png");

						arrowsImage = GameMIDlet.loadImage("arrows");

						backgroundImage = GameMIDlet.loadImage("splash");
					}

				} catch (Exception e) {
				}

				if (now - start > 1800) {
					start = now;

					state = 1;
				}

				break;
			case 1:
				if (backgroundImage == null) {
					backgroundImage = GameMIDlet.loadImage("splash");
				}

				if (now - start > 1800) {
					start = now;

					// Dropping the splash image makes state 2 load the menu background.
					backgroundImage = null;

					state = 2;

					maxWait = 100;
				}

				break;
			case 2:
				// mediumFont and largeFont are font descriptor arrays: [0] name, [1] image, [2] letters, [3]
				// widths, [4] line height. The font image goes in slot 1.
				if ((backgroundImage == null)
						|| (mediumFont == null)
						|| (largeFont == null)) {
					backgroundImage = null;

					backgroundImage = GameMIDlet.loadImage("menu");

					if (mediumFont == null) {
						mediumFont[1] = GameMIDlet.loadImage("mfont");
					}

					if (largeFont == null) {
						largeFont[1] = GameMIDlet.loadImage("lfont");
					}

				}

				break;
			case 25:
				startGame();

				break;
			// The play states apply at most one queued action per frame, then step the seven-frame
			// cursor animation.
			case 7:
			case 23:
				handleAction(pendingKey);

				pendingKey = -1000;

				maxWait = 100;

				animFrame = ((animFrame + 1) % 7);

				break;
			// Moves the bonus into score five points per frame; e.g. bonusLeft 12 becomes 7, then
			// 2, then 0.
			case 10:
				if (this.bonusLeft > 5) {
					this.score += 5;

					this.bonusLeft -= 5;
				} else {
					this.score += this.bonusLeft;

					this.bonusLeft = 0;
				}

				// Once the tally is done, a level below 4 whose banked bonuses reach four times
				// its rate gives way to the next, and state 22 congratulates. E.g. level 0 needs
				// 400 points, level 1 needs 800.
				if ((this.bonusLeft == 0)
						&& (this.level < 4)
						&& (this.pointsThisLevel >= bonusRates[this.level] * 4)) {
					this.level += 1;

					if (this.level > maxLevel) {

						maxLevel = this.level;
					}

					this.pointsThisLevel = 0;

					state = 22;
				}

				// A key only moves on after the tally, as checkRoundEnd does nothing while
				// bonusLeft is above zero.
				if (pendingKey != -1000) {
					pendingKey = -1000;

					checkRoundEnd();
				}

				break;
			case 22:
				if (pendingKey != -1000) {
					pendingKey = -1000;

					checkRoundEnd();
				}

				break;
			case 11:
				if (this.solved) {
					// endLayout is reset here because the time-out path puts the other cell layout
					// into it.
					endLayout = "3040506070218112327292139314347494154555659526863747576777";
					if (!demoMode) {
						keyWait = System.currentTimeMillis();

						// Solved rounds bank one second per whole 5 s left, e.g. 23 s left adds 4
						// s; after 4 s in state 12, state 17 clears the board.
						savedTime += 1000L * (timeLeft / 5000L);

						state = 12;

						afterKey = 17;

						execute(0, "co", -1, -1);
					} else {
						// A finished demo returns to the main menu.
						state = 2;

						backgroundImage = null;

						menuState = -1;

						demoMode = false;
					}

				} else {
					// An unsolved round skips the clearing and goes straight to the end sequence.
					state = 16;

					execute(0, "go", -1, -1);
				}

				break;
			case 12:
				if (now - keyWait > 4000) {
					state = afterKey;

					afterKey = 0;
				}

				break;
			// Rebuilds the grid: every square is cleared, then each end cell replaces the square
			// at its own x,y, so grid and cells share those Cell objects.
			case 5:
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid[0].length; j++) {
						this.grid[i][j].clear();
					}

				}

				for (int i = 0; i < cells.size(); i++) {
					Cell cell = (Cell) cells
							.elementAt(i);

					this.grid[cell.x][cell.y] = cell;
				}

				state = 4;

				break;
			// Counts every cell's frame down by one per frame to 0, then holds 0.5 s on the game
			// thread before state 8.
			case 4:
				maxWait = 100;

				boolean done = true;

				for (int i = 0; i < cells.size(); i++) {
					Cell cell = (Cell) cells
							.elementAt(i);

					if (cell.frame > 0) {
						cell.frame -= 1;

						done = false;
					}

				}

				if (done) {
					try {
						Thread.sleep(500L);
					} catch (Exception e) {
					}

					state = 8;
				}

				break;
			// Counts frames back up; done is set as soon as any cell is found at frame 2 or more.
			case 8:
				maxWait = 100;

				done = false;

				for (int i = 0; i < cells.size(); i++) {
					Cell cell = (Cell) cells
							.elementAt(i);

					if (cell.frame < 2)
						cell.frame += 1;

					else {
						done = true;
					}

				}

				// A demo then replays keys from the top-left square; other rounds show Ready/Go
				// first.
				if (done) {
					if (this.demoMode) {
						state = 19;

						execute(0, "t1", -1, -1);

						frameCounter = 0;

						cursorY = (this.cursorX = 0);

						start = now;
					} else {
						state = 20;
					}
				}

				break;
			// Runs the clearing animation of the random squares until updateCells reports every
			// square hidden.
			case 3:
				maxWait = 100;

				if (updateCells() == 0) {
					state = 5;
				}

				break;
			case 17:
				if (updateCells() == 0) {
					state = 16;
				}

				break;
			// The first pass runs each cell's frame down to 0; after 0.5 s a second pass runs it
			// up to 6. Cells already at the target frame are left alone.
			case 18:
				maxWait = 100;

				done = true;

				for (int i = 0; i < cells.size(); i++) {
					Cell cell = (Cell) cells
							.elementAt(i);

					if (cell.frame == this.blinkPhase) {

						continue;
					}

					cell.frame += this.blinkStep;

					done = false;
				}

				if (done) {
					if (this.blinkPhase == 0) {
						this.blinkPhase = 6;

						this.blinkStep = 1;

						done = false;
						try {
							Thread.sleep(500L);
						} catch (Exception e) {
						}
					} else {
						this.blinkPhase = 0;

						this.blinkStep = -1;
					}

				}

				// After both passes the layout cells are dropped; a solved round goes to the tally
				// (10), an unsolved one to the game-over drop (21).
				if (done) {
					cells.removeAllElements();

					if (this.solved) {
						pendingKey = -1000;

						state = 10;
					} else {
						state = 21;
					}

					this.level = this.levelBase;
				}
				break;
			// Entered at the end of a round, and from the pound key during a normal round with
			// solved set. setupBoard then starts state 18.
			case 16:
				this.score = this.baseScore;

				this.baseScore += this.bonusLeft;

				this.pointsThisLevel += this.bonusLeft;

				this.levelBase = this.level;

				setupBoard(endLayout);

				break;
			case 14:
				if (backgroundImage == null) {
					backgroundImage = GameMIDlet.loadImage("menu");
				}

				if (hcursorImage == null) {
					hcursorImage = GameMIDlet.loadImage("hcursor");
				}

				// handleKey runs every frame and gets -1000 when no key is waiting, which matches
				// none of its cases.
				handleKey(pendingKey);

				break;
			// Labels show for 20 frames; frame 20 notes the time, and after that one key is
			// replayed every 700 ms. After a row's last key the next row starts, wrapping to the
			// first.
			case 19:
				if (frameCounter < 20) {
					frameCounter += 1;
				}

				else if (frameCounter == 20) {
					frameCounter += 1;

					start = now;
				} else if (now >= start) {
					start = now + 700;

					this.demoStep += 1;

					if (this.demoStep >= this.demoMoves[this.demoRow].length) {
						demoStep = 0;

						demoRow += 1;

						demoRow %= this.demoMoves.length;
					}

					// Adding 48 turns the digit into its character code, which getGameAction maps
					// as it would a press of that digit key.
					handleAction(getGameAction(this.demoMoves[this.demoRow][this.demoStep] + 48));
				}

				break;
			// Ready shows for 11 frames and Go for 6, then the round starts.
			case 20:
				boolean removeOverlay = false;

				if ((readyImage == null)
						&& (goImage == null)) {
					readyImage = GameMIDlet.loadImage("Ready");

					overlayImage = readyImage;

					gameOverY = (this.gameOverX = 64);

					gameOverDX = (this.gameOverDY = 0);

					frameCounter = 0;
				}

				frameCounter += 1;

				if ((frameCounter > 10)
						&& (overlayImage == readyImage)) {
					frameCounter = 0;

					readyImage = null;

					overlayImage = null;

					goImage = GameMIDlet.loadImage("Go");

					overlayImage = goImage;
				} else if ((frameCounter > 5)
						&& (overlayImage == goImage)) {
					removeOverlay = true;
				}

				if (removeOverlay) {
					if (this.nextState == 7) {
						// A normal round gets the full level time; a difficulty-list round starts
						// at 0 and counts up in state 23.
						this.timeLeft = levelTimes[this.level];

						duration = 2L * levelTimes[this.level] / 3L;
					} else {
						this.timeLeft = (duration = 0);
					}

					state = this.nextState;

					readyImage = null;

					goImage = null;

					overlayImage = null;

					System.gc();
				}

				break;
			// The game-over image falls 4 px per frame from y 0 to 64, 16 frames, is held 20
			// frames, then the resume flag is cleared and saved and the tally follows.
			case 21:
				if (readyImage == null) {
					readyImage = GameMIDlet.loadImage("GameOver");

					overlayImage = readyImage;

					gameOverX = 64;

					gameOverY = 0;

					gameOverDX = 0;

					gameOverDY = 4;

					frameCounter = 0;
				}

				gameOverX += gameOverDX;

				gameOverY += gameOverDY;

				if (gameOverY >= 64) {
					gameOverDX = (gameOverDY = 0);

					frameCounter += 1;
				}

				if (frameCounter == 20) {
					overlayImage = null;
				}

				if (frameCounter > 20) {
					try {
						canResume = false;

						saveOptions();
					} catch (Exception e) {
					}

					readyImage = null;

					pendingKey = -1000;

					state = 10;
				}

				break;
			case 255:
				running = false;

				break;
			// restoreState rebuilds the saved game, then play goes back to the state that was
			// saved.
			case 26:
				restoreState();

				execute(16, null, -1, -1);

				state = returnState;

				break;
			default:
				break;
			}

			if (!running) {
				break;
			}

			// Only while a path can be on screen, the cell after a stack's first one at pathState>3
			// moves the first pathState==3 cell to 4, one per frame. This makes the path light up
			// step by step.
			if ((state == 7)
					|| (state == 12)
					|| (state == 19)
					|| (state == 23)
					|| (afterKey == 10)) {
				for (int i = 0; i < stacks.length; i++) {
					if ((stacks[i].size() > 1)
							&& (((Cell) stacks[i]
									.elementAt(1)).pathState > 3)) {
						for (int j = 0; j < stacks[i].size() - 1; j++) {
							Cell cell = (Cell) stacks[i]
									.elementAt(j);

							if (cell.pathState == 3) {
								cell.pathState = 4;

								break;
							}

						}

					}

				}

			}

			// serviceRepaints waits for the paint to finish, so the frame time measured next
			// includes drawing.
			repaint();

			serviceRepaints();

			// Sleeps out the rest of the 100 ms frame, then measures again, so timeLeft loses the
			// real time of the whole frame, sleep included.
			long finished = System.currentTimeMillis() - now;

			if (finished < maxWait) {
				try {
					Thread.sleep(maxWait - finished);
				} catch (Exception e) {
				}

			}

			finished = System.currentTimeMillis() - now;

			if (state == 7) {
				this.timeLeft -= finished;

				// The bonus is full for the first third of the round, then falls in line with
				// timeLeft: pcnt is 100 at the two-thirds mark and 0 at the end. E.g. level 0 (60
				// s, rate 100) with 20 s left gives pcnt 300*20000/120000 = 50 and a bonus of 50.
				if (this.timeLeft < 2L * levelTimes[this.level] / 3L) {
					long pcnt = 300L * this.timeLeft
							/ (2L * levelTimes[this.level]);

					this.bonusLeft = (int) (bonusRates[this.level]
							* pcnt / 100L);

					if (this.timeLeft <= duration) {
						if (duration <= 10000)
							duration -= 1000;
						else if (duration <= 20000)
							duration -= 2500;
						else {
							duration -= 5000;
						}

					}

				}

				else {
					this.bonusLeft = bonusRates[this.level];
				}

				// At zero any banked time is used once as extra time; with none, the round ends
				// unsolved with the time-out layout.
				if (this.timeLeft <= 0) {
					if (this.savedTime > 0) {
						this.timeLeft = this.savedTime;

						this.savedTime = 0;

						this.extraTimeUsed = true;
					} else {
						state = 11;
						endLayout = "3040506070218112327292139314445464941535759526863747576777";

						this.solved = false;
					}

				}

			} else if (state == 23) {
				// Difficulty-list rounds count time up, so they never run out.
				this.timeLeft += finished;
			}

			// animTick wraps after a million frames, keeping it positive; drawTimer only uses its
			// parity.
			animTick += 1;

			if (animTick > 1000001)
				animTick = 0;
		}
	}

	/**
	 * Runs when a key is queued in state 10 or 22 and acts only once the bonus is fully counted: a
	 * solved round starts the next puzzle (25); otherwise a positive score that findSlot places
	 * opens name entry (14), and anything else returns to the main menu.
	 */
	public final void checkRoundEnd() {
		if (this.bonusLeft == 0) {
			if (this.solved) {
				state = 25;
			} else {
				backgroundImage = null;

				int idx = findSlot(this.baseScore);

				if ((idx != -1) && (this.baseScore > 0)) {
					execute(8, null, -1, -1);

					sfx = null;

					// Name entry starts empty, on the first letter.
					typedName = "";

					letterCol = letterRow = 0;

					state = 14;
				} else {
					this.menuState = -1;

					state = 2;
				}
			}

		}
	}

	/**
	 * Sets state 255 so run() stops, waits in 100 ms steps until it has, then destroys the MIDlet.
	 * It must be called from a thread other than the game thread, as only run() clears running.
	 */
	public final void quit() {
		state = 255;

		execute(8, null, -1, -1);
		while (running)
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		try {
			this.midlet.destroyApp(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the two bottom-corner icons: l and r pick an 11 px frame of the icons strip, frame n
	 * starting at x 11n, and a negative value draws nothing on that side. E.g. r = 2 shifts the
	 * strip 22 px left under an 11x8 clip at x 112.
	 */
	protected static final void drawArrows(Graphics g, int l, int r) {
		if (iconsImage == null) {
			iconsImage = GameMIDlet.loadImage("icons");
		}

		if (l >= 0) {
			int shift = 11 * l;

			g.setClip(5, 117, 11, 8);

			g.drawImage(iconsImage, 5 - shift, 117, 20);
		}

		if (r >= 0) {
			int shift = 11 * r;

			g.setClip(112, 117, 11, 8);

			g.drawImage(iconsImage, 112 - shift, 117, 20);
		}
	}

	/**
	 * Draws the current state onto the 128x128 screen. Nothing is drawn while drawing is false,
	 * which startGame and restoreState use while they rebuild the board. An exception is caught
	 * and the clip reset, so painting carries on with the next frame.
	 */
	protected final void render(Graphics g) {
		if (!drawing)
			return;

		// While showSaving is set, a grey box with savingText replaces the whole frame.
		if (showSaving) {
			g.setClip(0, 0, 128, 128);

			g.setColor(8355711);

			g.fillRect(11, 27, 101, 73);

			g.setColor(0);

			g.drawRect(11, 27, 101, 73);

			drawText(g, mediumFont, savingText, 64, 64, 1);

			return;
		}
		try
		{
			switch (state) {
			case 0:
				g.setColor(-16777216);

				g.fillRect(0, 0, 128, 128);

				if (splashImage != null) {
					g.drawImage(splashImage, 64, 64, 3);
				}

				break;
			case 1:
				splashImage = null;

				drawSplash(g);

				break;
			case 2:
				drawMenu(g);

				break;
			case 10:
				drawStats(g);

				drawArrows(g, -1, 2);

				break;
			case 14:
				drawLetterEntry(g);

				break;
			case 22:
				g.drawImage(backgroundImage, 0, 0, 20);

				String s = congratulationsText;

				// %S in the text is replaced by the name of the level just reached; e.g. "NOW %S"
				// becomes "NOW " plus difficultyStrings[level].
				int j = congratulationsText.indexOf("%S");

				if (j != -1) {
					String lb = new StringBuffer()
							.append(congratulationsText.substring(0, j))
							.append(difficultyStrings[this.level]).toString();

					String rb = congratulationsText.substring(j + 2,
							congratulationsText.length());

					s = new StringBuffer().append(lb).append(rb).toString();
				}

				drawWrapped(g, mediumFont, s, 0, 1, false);

				// The prompt shows on even frames only, so it blinks.
				if (frameCounter % 2 == 0) {
					drawText(g, largeFont, pressAnyText, 64, 104, 1);
				}

				frameCounter += 1;

				drawArrows(g, -1, 2);

				break;
			// Pause menu: a box over the background listing pauseOptionStrings in the order given
			// by sequence.
			case 24:
				g.drawImage(backgroundImage, 0, 0, 20);

				if (mediumFont == null) {
					mediumFont[1] = GameMIDlet.loadImage("mfont");
				}

				g.setColor(8355711);

				g.fillRect(11, 27, 101, 73);

				g.setColor(0);

				g.drawRect(11, 27, 101, 73);

				drawList(g, pauseOptionStrings, sequence, pauseCursor,
						pauseOptionStrings.length, true);

				drawArrows(g, 0, 3);

				break;
			// Draws nothing while startGame runs on the game thread.
			case 25:
				break;
			default:
				// The left icon appears only in the play and demo states. The layout animations
				// (4, 8, 18) use drawBoard; other states draw the grid, except game over, where
				// only the falling image moves over the background.
				if (backgroundImage != null) {
					g.drawImage(backgroundImage, 0, 0, 20);

					int left = -1;

					if ((state == 7)
							|| (state == 23)
							|| (state == 19)) {
						left = 0;
					}

					drawArrows(g, left, 2);

					if ((state == 4)
							|| (state == 8)
							|| (state == 18)) {
						drawBoard(g, 0, 0);
					} else {
						if (state != 21) {
							drawCells(g, 0, 0);
						}

						if (state == 20) {
							// Level 0 rounds show the labels during Ready/Go.
							if (this.level == 0) {
								drawLabels(g);
							}

							if (overlayImage != null) {
								g.drawImage(overlayImage, gameOverX, gameOverY, 3);
							}

						} else if (state == 21) {
							if (overlayImage != null) {
								g.setClip(0, 0, 128, 128);

								g.drawImage(overlayImage, gameOverX, gameOverY, 3);
							}

						} else if (state == 19) {
							if (frameCounter < 20) {
								drawLabels(g);
							} else {
								if (mediumFont == null) {
									mediumFont[1] = GameMIDlet.loadImage("mfont");
								}

								drawText(g, largeFont, demoStrings[demoRow], 64, 14, 1);

								if (demoStep != -1) {
									drawText(g, mediumFont, keyText + " "
											+ demoMoves[demoRow][demoStep], 64,
											102, 1);
								}

							}

						}

					}

				}

				break;
			}
		}
		catch (Exception e) {
			g.setClip(0, 0, 128, 128);

			e.printStackTrace();
		}

	}

	/**
	 * Draws four labels: left, right and centre at y 16, and one centred at y 105.
	 */
	public final void drawLabels(Graphics g) {
		if (largeFont == null) {
			largeFont[1] = GameMIDlet.loadImage("lfont");
		}

		drawText(g, largeFont, labelStrings[0], 4, 16, 4);

		drawText(g, largeFont, labelStrings[1], 124, 16, 8);

		drawText(g, largeFont, labelStrings[2], 64, 105, 1);

		drawText(g, largeFont, labelStrings[3], 64, 16, 1);
	}

	/**
	 * Tally screen: score and bonus right-aligned at x 112, banked seconds and the level name; the
	 * prompt appears, blinking, only once the bonus is fully counted.
	 */
	protected final void drawStats(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);

		if (mediumFont == null) {
			mediumFont[1] = GameMIDlet.loadImage("mfont");
		}

		int x = 64;

		String scoreStr = Integer.toString(this.score);

		drawText(g, mediumFont, scoringStrings[0], 14, 30, 4);

		drawText(g, mediumFont, scoreStr, 112, 30, 8);

		String bonusStr = Integer.toString(this.bonusLeft);

		drawText(g, mediumFont, scoringStrings[1], 14, 41, 4);

		drawText(g, mediumFont, bonusStr, 112, 41, 8);

		drawText(g, mediumFont, scoringStrings[2] + this.savedTime / 1000L + " s", x,
				55, 1);

		drawText(g, mediumFont, scoringStrings[3], x, 67, 1);

		drawText(g, mediumFont, difficultyStrings[this.level], x, 78, 1);

		if ((frameCounter % 2 == 0)
				&& (this.bonusLeft == 0)) {
			drawText(g, largeFont, pressAnyText, x, 104, 1);
		}

		frameCounter += 1;
	}

	/**
	 * Returns where a new score would go: the first entry with a lower score, else the end while
	 * the table has fewer than 8 entries, else -1. Ties go below the existing entry. E.g. with
	 * 6900 and 4550 first, 5000 gives 1.
	 */
	public static final int findSlot(int score) {
		int slot = -1;

		if (hiscores != null) {
			for (int i = 0; i < hiscores.size(); i++) {
				String[] s = (String[]) hiscores.elementAt(i);

				int hscore = Integer.valueOf(s[1]).intValue();

				if (hscore < score) {
					slot = i;

					break;
				}

			}

			if ((slot == -1)
					&& (hiscores.size() < 8)) {
				slot = hiscores.size();
			}

		}

		return slot;
	}

	/**
	 * Puts the entry at ins, drops the last entry when an insert makes the table longer than 8,
	 * and rewrites the whole table. The level is stored as its label in the language in use.
	 */
	public static final void saveScore(String nme, int score, int difficulty,
			int ins) {
		String[] entry = { nme, Integer.toString(score),
				difficultyStrings[difficulty] };

		// An index at or past the end appends without trimming; findSlot only returns the end
		// while fewer than 8 entries exist, which keeps the cap.
		if (ins >= hiscores.size())
			hiscores.addElement(entry);
		else {
			hiscores.insertElementAt(entry, ins);

			if (hiscores.size() > 8) {
				hiscores.removeElementAt(hiscores.size() - 1);
			}

		}

		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(bos);

			// Record layout: an int count, then name, score and label as UTF strings for each
			// entry, the order loadScores reads.
			dos.writeInt(hiscores.size());

			for (int i = 0; i < hiscores.size(); i++) {
				String[] s = (String[]) hiscores.elementAt(i);

				dos.writeUTF(s[0]);

				dos.writeUTF(s[1]);

				dos.writeUTF(s[2]);

				System.out.println(s[0] + " " + s[1] + " " + s[2]);
			}

			dos.close();

			GameMIDlet.writeRecord("ConnexHI", bos
					.toByteArray(), 1);
		}
		catch (Exception e)
		{
			System.out.println("Problems persisting hiscores " + e);
		}
	}

	/**
	 * Appends the stored entries to hiscores; if reading throws, the default rows are appended.
	 */
	public static final void loadScores() {
		try
		{
			byte[] bits = GameMIDlet.readRecord("ConnexHI", 1);

			ByteArrayInputStream bis = new ByteArrayInputStream(bits);

			DataInputStream dis = new DataInputStream(bis);

			int size = dis.readInt();

			for (int i = 0; i < size; i++) {
				String[] score = new String[3];

				score[0] = dis.readUTF();

				score[1] = dis.readUTF();

				score[2] = dis.readUTF();

				hiscores.addElement(score);
			}

			dis.close();
		}
		catch (Exception e)
		{
			for (int i = 0; i < defaultScores.length; i++) {
				hiscores.addElement(defaultScores[i]);
			}

		}

	}

	/**
	 * Name entry: one row per hiscoreCharStrings entry, 10 px per letter and 12 px per row from y
	 * 29, with the animated cursor on letterCol/letterRow. At y 91 the typed name is followed by
	 * the selected letter as a preview under a second cursor. Returns early until run() has loaded
	 * both images.
	 */
	public static final void drawLetterEntry(Graphics g) {
		if ((backgroundImage == null)
				|| (hcursorImage == null)) {
			return;
		}

		int hspace = 12;

		Object[] font = mediumFont;

		int vspace = ((Integer) font[4]).intValue();

		char[] letters = (char[]) font[2];

		short[] widths = (short[]) font[3];

		int vpos = 29;

		g.setColor(16776960);

		g.drawImage(backgroundImage, 0, 0, 20);

		String s2 = " ";

		// The cursor image is a strip of 12 px frames; frameCounter % 7 picks one, e.g. frame 3
		// shifts it 36 px.
		int xoff = frameCounter % 7 * 12;

		int ch = hcursorImage.getHeight();

		for (int y = 0; y < hiscoreCharStrings.length; y++) {
			String chars = hiscoreCharStrings[y];

			int px = 14;

			for (int x = 0; x < chars.length(); x++) {
				String c = chars.substring(x, x + 1);

				if ((x == letterCol)
						&& (y == letterRow)) {
					g.setClip(px - 2, vpos - 2, 12, ch);

					g.drawImage(hcursorImage, px - xoff - 2, vpos - 2, 20);

					s2 = c;
				}

				drawText(g, font, c, px, vpos, 20);

				px += 10;
			}

			vpos += hspace;
		}

		drawText(g, font, typedName, 14, 91, 20);

		int pos = textWidth(typedName, letters, widths);

		drawText(g, font, s2, 14 + pos, 91, 20);

		g.setClip(14 + pos - 2, 100 - vspace - 2, 12, ch);

		g.drawImage(hcursorImage, 14 + pos - xoff - 2, 89, 20);

		frameCounter += 1;

		drawArrows(g, 4, 0);
	}

	/**
	 * Lists all entries 9 px apart from y 29, name left and label right; the entry at hiscoreSel
	 * gets a coloured bar and its score is shown at the bottom.
	 */
	public static final void drawHiscores(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);

		int len = 8;

		int sp = 2;

		int vpos = 29;

		int width = 100;

		int hpos = 13;
		for (int i = 0; i < hiscores.size(); i++) {
			String[] score = (String[]) hiscores.elementAt(i);

			if (i == hiscoreSel) {
				int px = hpos;

				int py = vpos - 2;

				g.setClip(0, 0, 128, 128);

				g.setColor(colors[i % colors.length]);

				g.fillRect(px, py, width, len + sp);

				g.setColor(-16777216);

				g.drawLine(px, py + (len + sp), 112, py + (len + sp));

				g.setColor(-1);

				g.drawLine(px, py, 112, py);

				String s = scoringStrings[0] + score[1];

				drawText(g, largeFont, s, 64, 118, 1);
			}

			drawText(g, largeFont, score[0], 14, vpos, 4);

			drawText(g, largeFont, score[2], 112, vpos, 8);

			vpos += 9;
		}
	}

	protected final void drawSplash(Graphics g) {
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, 20);
	}

	/**
	 * Linear search stopping at the first match; a character missing from the font gives 0, the
	 * same as the first letter.
	 */
	protected static final byte charIndex(char c, char[] letters) {
		byte idx = 0;

		for (byte i = 0; i < letters.length; i++) {
			if (letters[i] == c) {
				idx = i;

				break;
			}

		}

		return idx;
	}

	// Returns the character positions at which the text breaks into lines.
	protected static final int[] wrapText(String text, int x, int y, int width,
			int height, char[] letters, short[] widths) {
		// widths holds each glyph's start offset in the font strip, so glyph i is widths[i+1] -
		// widths[i] px wide; every width sum below works this way.
		byte idx = charIndex('M', letters);

		// The first guess at the break count is text length times the width of 'M', divided by the
		// box width, plus one. The array doubles when that guess is too small.
		int[] breaks = new int[text.length()
				* (widths[(idx + 1)] - widths[idx]) / width + 1];

		int lineWidth = 0;

		int count = 0;

		boolean needBreak = false;

		int lastSpace = -1;

		int breakAt = 0;

		int spaceWidth = 0;

		// Each entry returned is the index of a space or '^' that ends a line; the character at a
		// break is not drawn.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			// A space counts 2 px and is the latest place a line may break; spaceWidth keeps the
			// line width up to and including it.
			if (c == ' ') {
				lastSpace = i;

				lineWidth += 2;

				spaceWidth = lineWidth;
			}

			// '^' forces a break at its own position and starts the next line at width 0.
			if (c == '^') {
				needBreak = true;

				breakAt = i;

				lastSpace = i;

				lineWidth = 0;
			} else {
				byte charIdx = charIndex(c, letters);

				lineWidth += widths[(charIdx + 1)] - widths[charIdx];

				// On overflow at a letter the line breaks at the last space, unless that space
				// already ended the previous line, and the width up to the space is subtracted so
				// the new line keeps only the word. On overflow at a space the break is at that
				// space.
				if (lineWidth > width) {
					if (c != ' ') {
						if ((lastSpace != -1)
								&& ((count == 0) || (breaks[(count - 1)] != lastSpace))) {
							breakAt = lastSpace;

							lineWidth -= spaceWidth;

							needBreak = true;
						}
					} else {
						breakAt = i;

						lineWidth = 0;

						needBreak = true;
					}
				}
			}
			if (needBreak) {
				breaks[count] = breakAt;

				count++;

				if (count >= breaks.length) {
					int[] grown = new int[breaks.length * 2];

					System.arraycopy(breaks, 0, grown, 0, breaks.length);

					breaks = grown;
				}

				needBreak = false;
			}
		}

		// The result is cut down to the breaks found.
		if (count < breaks.length) {
			if (count > 0) {
				int[] realBreaks = new int[count];

				System.arraycopy(breaks, 0, realBreaks, 0, count);

				breaks = realBreaks;
			} else {
				// Text with no breaks gives a single entry at its end.
				breaks = new int[1];
				breaks[0] = text.length();
			}
		}

		return breaks;
	}

	/**
	 * Draws a black track at x 123 from y 29 to 97 and a white thumb 72/pages px long starting at
	 * 25 + step * pos; e.g. 3 pages on page 1 gives y 49 to 73. The arrows come from arrowsImage,
	 * the lower one anchored at its bottom edge.
	 */
	protected static final void drawScrollBar(Graphics g, int pages, int pos) {
		g.setClip(0, 0, 128, 128);
		g.setColor(-16777216);
		g.drawLine(123, 29, 123, 97);
		g.setColor(-1);

		int step = 72 / pages;

		int s = 25 + step * pos;

		g.drawLine(123, s, 123, s + step);

		g.setClip(119, 25, 7, 9);

		g.drawImage(arrowsImage, 112, 25, 20);

		g.setClip(119, 90, 7, 9);

		g.drawImage(arrowsImage, 119, 99, 0x20 | 0x4);
	}

	/**
	 * Wraps s to a 98x73 box at (14, 29), centred on x 63 when align is 1, and draws only the
	 * given page. pageCount is set as a side effect; the bar is drawn only when there is more than
	 * one page.
	 */
	protected static final void drawWrapped(Graphics g, Object[] font,
			String s, int page, int align, boolean bar) {
		char[] letters = (char[]) font[2];

		short[] widths = (short[]) font[3];

		int vspace = ((Integer) font[4]).intValue();

		int sx = 14;

		int sy = 29;

		int boxWidth = 98;

		int boxHeight = 73;

		if (align == 1) {
			sx += boxWidth / 2;
		}

		int[] breaks = wrapText(s, sx, sy, boxWidth, boxHeight, letters, widths);

		// Lines per page are 73 / (line height + 1); e.g. height 8 gives 8 lines, so 20 lines make
		// 3 pages.
		int perPage = boxHeight * 100 / (vspace + 1) / 100;

		int cursor = 0;

		pageCount = breaks.length / perPage;

		if (breaks.length % perPage != 0) {
			pageCount += 1;
		}

		int to = perPage * page;

		// A page starts one character after the last break of the previous page.
		if (to > 0) {
			cursor = breaks[(to - 1)] + 1;
		}

		int vpos = sy;

		to += perPage;

		for (int i = to - perPage; i < to; i++) {
			if (i >= breaks.length) {

				continue;
			}

			// Two breaks in a row, as from "^^", give an empty line that advances half a line
			// height.
			if (cursor < breaks[i]) {
				drawText(g, font, s.substring(cursor, breaks[i]), sx, vpos,
						align);

				vpos += vspace + 1;
			} else {
				vpos += (vspace + 1) / 2;
			}

			cursor = breaks[i] + 1;

			// Stops when another line would pass the bottom of the box.
			if (vpos + vspace > sy + boxHeight)
				break;
		}
		if ((bar)
				&& (pageCount > 1))
			drawScrollBar(g, pageCount, page);
	}

	/**
	 * Draws s glyph by glyph from the font image, clipping to each glyph and shifting the image
	 * under the clip. align 8 ends the text at x, 1 centres it on x, any other value starts it at
	 * x. Returns the right edge and restores the caller's clip.
	 */
	protected static final int drawText(Graphics g, Object[] font, String s,
			int x, int y, int align) {
		// The image loads on first use from the name in font[0].
		if (font[1] == null) {
			font[1] = GameMIDlet.loadImage((String) font[0]);
		}

		Image img = (Image) font[1];

		char[] letters = (char[]) font[2];

		short[] widths = (short[]) font[3];

		int vspace = ((Integer) font[4]).intValue();

		int clipX = g.getClipX();

		int clipY = g.getClipY();

		int clipWidth = g.getClipWidth();

		int clipHeight = g.getClipHeight();

		String str = s;

		byte[] indexes = new byte[str.length()];

		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = charIndex(str.charAt(i), letters);
		}

		int width = byteWidth(indexes, widths);

		int sx = x;

		if (align == 8) {
			sx -= width;
		} else if (align == 1) {
			sx -= width / 2;
		}

		int ox = sx;

		ox += width;

		int iw = img.getWidth();

		for (int i = 0; i < indexes.length; i++) {
			byte c = indexes[i];

			short offset = widths[c];

			int cwidth = widths[(c + 1)] - offset;

			// Glyph offsets can run past the image width and continue on the next image row:
			// column offset % width, row offset / width times the line height. E.g. offset 230 in
			// a 100 px image is drawn from x 30 of the third row.
			int ooffset = offset % iw;

			int yoffset = offset / iw;

			yoffset *= vspace;

			g.setClip(sx, y, cwidth, vspace);

			g.drawImage(img, sx - ooffset, y - yoffset, 20);

			sx += cwidth;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		return ox;
	}

	/**
	 * Upper-cases each character before lookup, matching the upper-cased strings loadStrings
	 * produces.
	 */
	private static final int textWidth(String s, char[] letters, short[] widths) {
		int width = 0;

		for (int i = 0; i < s.length(); i++) {
			char c = Character
					.toUpperCase(s.charAt(i));

			byte idx = charIndex(c, letters);

			width += widths[(idx + 1)] - widths[idx];
		}

		return width;
	}

	/**
	 * Glyph index 0, which charIndex also returns for unknown characters, adds no width.
	 */
	private static final int byteWidth(byte[] indexes, short[] widths) {
		int width = 0;

		for (int i = 0; i < indexes.length; i++) {
			if (indexes[i] != 0) {
				width += widths[(indexes[i] + 1)] - widths[indexes[i]];
			}

		}

		return width;
	}

	/**
	 * Picks the screen for menuState: play list (0), high scores (1), options (2), helpText (3),
	 * creditsText (4), difficulty list (8), otherwise the top menu. cw and ca pick the right and
	 * left icons, -1 hiding the left one.
	 */
	protected final void drawMenu(Graphics g) {
		int cw = 0;

		int ca = 0;

		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, 20);

			switch (this.menuState) {
			case 0:
				// Without a saved game the cursor may not rest on entry 0, which is hidden.
				if ((!canResume)
						&& (playCursor == 0)) {
					playCursor = 1;
				}

				cw = 1;

				drawList(g, playStrings, null, this.playCursor,
						playStrings.length, canResume);

				break;
			case 1:
				ca = -1;

				cw = 1;

				drawHiscores(g);

				break;
			case 2:
				cw = 1;

				drawList(g, optionStrings, indices, this.optionCursor,
						optionStrings.length, true);

				break;
			case 3:
				cw = 1;

				ca = -1;

				drawWrapped(g, largeFont, helpText, this.pageIndex, 1,
						true);

				break;
			case 4:
				cw = 1;

				ca = -1;

				drawWrapped(g, largeFont, creditsText, this.pageIndex, 1, true);

				break;
			case 8:
				cw = 1;

				drawList(g, difficultyStrings, null, this.difficultyCursor,
						difficultyStrings.length, true);

				break;
			default:
				cw = 1;

				drawList(g, menuStrings, null, this.menuCursor,
						menuStrings.length, true);

				break;
			}
			drawArrows(g, ca, cw);
		}
	}

	/**
	 * Lists rows 10 px tall from y 30 and highlights the cursor row in colors[cursor % 6]. With
	 * indexes given, its length sets the row count and row i shows ins[indexes[i]]. When arrows is
	 * false row 0 is skipped and the rest move up one place.
	 */
	protected final void drawList(Graphics g, String[] ins, byte[] indexes,
			int cursor, int len, boolean arrows) {
		Object[] font = largeFont;

		char[] letters = (char[]) font[2];

		short[] widths = (short[]) font[3];

		Image img = (Image) font[1];

		if (img == null) {
			img = GameMIDlet.loadImage("lfont");
		}

		int height = 8 + 2;

		int vpos = 30;

		int hpos = 20;

		int px = 13;

		int width = 100;

		g.setClip(0, 0, 128, 128);

		int l = ins.length;

		if (indexes != null) {
			l = indexes.length;
		}

		for (int i = 0; i < l; i++) {
			if ((i == 0)
					&& (!arrows)) {
				continue;
			}

			int width2 = textWidth(ins[i], letters, widths);

			int i2 = i;

			if (indexes != null) {
				i2 = indexes[i];
			}

			if (i == cursor) {
				g.setClip(0, 0, 128, 128);

				g.setColor(colors[(i % colors.length)]);

				g.fillRect(px, vpos, width, height);

				g.setColor(0xFF000000);

				g.drawLine(px, vpos + height, 112, vpos + height);

				g.setColor(-1);

				g.drawLine(px, vpos, 112, vpos);
			}

			drawText(g, largeFont, ins[i2], hpos, vpos + 2, 4);

			// The options and pause lists show each flag's value at the right: flag 0 as a
			// volumeStrings entry, flag 3 as its language name, others as on or off.
			if ((this.menuState == 10)
					|| (this.menuState == 2)) {
				String s = "";

				if (i2 < flags.length) {
					if (i2 == 0)
						s = volumeStrings[flags[i2]];
					else if (i2 == 3)
						s = langStrings[languageIndex[flags[i2]]];
					else {
						s = flags[i2] == 0 ? onOffStrings[0]
								: onOffStrings[1];
					}

					drawText(g, largeFont, s, 112, vpos + 2, 8);
				}

			}

			vpos += height;
		}
	}

	/**
	 * Draws the end-sequence cells from cellImage, 6 frames across and 8 rows down: frame picks
	 * the column, and row 7 is used except in states 8 and 18, where a stack number 0..6 picks its
	 * mapped row. Squares sit at the anchors origin plus x,y times the pitch anchors[level][0].
	 */
	protected final void drawBoard(Graphics g, int x, int y) {
		if (this.grid != null) {
			int c = anchors[this.level][0];

			int h = cellImage.getHeight() / 8;

			int w = cellImage.getWidth() / 6;

			int yoff = h - c;

			for (int i = 0; i < cells.size(); i++) {
				Cell cell = (Cell) cells
						.elementAt(i);

				int rx = cell.frame * w;

				int ry = 7 * h;

				if ((state == 8)
						|| (state == 18)) {
					int ix = cell.stack;

					if ((ix >= 0)
							&& (ix < this.cellImageIndex.length)) {
						ry = this.cellImageIndex[ix] * h;
					}

				}

				int px = cell.x * c + anchors[this.level][1];

				int py = cell.y * c + anchors[this.level][2];

				g.setClip(px, py - yoff, w, h);

				g.drawImage(cellImage, px - rx, py - ry - yoff, 20);
			}

		}
	}

	/**
	 * Draws one grid square during the clearing animation, placed as in drawBoard; squares at
	 * frame -1 are skipped.
	 */
	protected final void drawCell(Graphics g, int i, int j, int c, int x, int y,
			int yoff, int w, int h) {
		Cell cell = this.grid[i][j];

		if (cell.frame == -1)
			return;
		int px = i * c + anchors[this.level][1];

		int py = j * c + anchors[this.level][2];

		// stack>=7 or frame>=7 marks a cell that is leaving. It is drawn from row 7 only while its
		// frame is still at 4 or more.
		if ((cell.stack >= 7)
				|| (cell.frame >= 7)) {
			if (cell.frame >= 4) {
				int rx = cell.frame * w;

				int ry = 7 * h;

				g.setClip(px, py - yoff, w, h);

				g.drawImage(cellImage, px - rx, py - ry - yoff, 20);
			}

		}

		else {
			int rx = cell.frame * w;

			int ry = this.cellImageIndex[cell.stack] * h;

			g.setClip(px, py - yoff, w, h);

			g.drawImage(cellImage, px - rx, py - ry - yoff, 20);
		}
	}

	/**
	 * Moves each empty cell one frame per call: settling cells go up to 6 and are then marked as
	 * leaving (stack=7), and leaving cells go down until they are hidden (frame=-1). Returns 0 only
	 * once every cell is hidden.
	 */
	protected final int updateCells() {
		int changed = 0;

		for (int i = 0; i < this.grid.length; i++) {
			for (int j = 0; j < this.grid[0].length; j++) {
				Cell cell = this.grid[i][j];

				// Hidden squares are cleared on every call and do not count as changes.
				if (cell.frame == -1) {
					cell.clear();

				}

				else
				{
					changed = 1;

					if ((cell.stack >= 7)
							|| (cell.frame >= 7)) {
						if (cell.frame >= 4) {
							cell.frame -= 1;
						}
						else {
							this.grid[i][j].frame = -1;
						}
					}
					else
					{
						// E.g. a settling cell at frame 5 goes to 6, is then marked leaving, goes
						// 5, 4, 3, and is hidden on the next call.
						if (cell.frame == 6) {
							cell.stack = 7;

							cell.frame = 6;
						} else {
							cell.frame += 1;
						}
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Draws the grid. During clearing (3, 17) each square goes through drawCell. Otherwise end
	 * cells come from cellImage and other non-empty squares from cellShadowImage, 7 frames across,
	 * using row 0 until pathState reaches 4 and the stack's mapped row plus one after. Path links
	 * and the timer bar follow.
	 */
	protected final void drawCells(Graphics g, int x, int y) {
		if (this.grid == null)
			return;
		int c = anchors[this.level][0];

		int h = cellImage.getHeight() / 8;

		int w = cellImage.getWidth() / 6;

		int yoff = 1 + h - c;

		int sh = cellShadowImage.getHeight() / 8;

		int sw = cellShadowImage.getWidth() / 7;

		int shadowYOffset = 1 + sh - c;

		// Cursor frames are pitch+1 px apart, stepped by animFrame; the lower half is used while a
		// path is being drawn.
		int rx0 = this.animFrame * (c + 1);

		int ry0 = (this.selectedStack == -1 ? 0 : 1)
				* cursorImage.getHeight() / 2;

		int px = x + anchors[this.level][1];

		int py = y + anchors[this.level][2];

		for (int i = 0; i < this.grid.length; i++) {
			for (int j = 0; j < this.grid[0].length; j++) {
				if ((state == 3)
						|| (state == 17)) {
					drawCell(g, i, j, c, px, py,
							yoff, w, h);
				}
				else {
					Cell cell = this.grid[i][j];

					cell.animate();

					px = i * c + anchors[this.level][1];

					py = j * c + anchors[this.level][2];

					// Empty squares show only the cursor, if it is there.
					if (cell.frame == -1) {
						if ((i == this.cursorX)
								&& (j == this.cursorY)) {
							g.setClip(px - 1, py - 1, c + 1, c + 1);

							g.drawImage(cursorImage, px - rx0 - 1, py - 1
									- ry0, 20);
						}

						continue;
					}

					try {
						if (cell.isDot()) {
							int rx2 = cell.frame * w;

							int ry2 = this.cellImageIndex[cell.stack] * h;

							if ((i == this.cursorX)
									&& (j == this.cursorY)) {
								int offset = 0;

								if (cell.frame == 2) {
									offset = 0;

								}

								g.setClip(px - 1, py - offset - 1, c + 1, c + 1);

								g.drawImage(cursorImage, px - rx0 - 1, py
										- offset - 1, 20);
							}

							g.setClip(px, py - yoff, w, h);

							g.drawImage(cellImage, px - rx2, py - ry2
									- yoff, 20);
						}
						else {
							int rx2 = cell.frame * sw;

							int s = 0;

							g.setClip(px, py - shadowYOffset, sw, sh);

							if (cell.pathState < 4) {
								g.drawImage(cellShadowImage, px - rx2,
										py - shadowYOffset, 20);
							}
							else {
								s = (this.cellImageIndex[cell.stack] + 1) * sh;

								g.drawImage(cellShadowImage, px - rx2,
										py - s - shadowYOffset, 20);
							}

							if ((i == this.cursorX)
									&& (j == this.cursorY)) {
								g.setClip(px - 1, py - 1, c + 1, c + 1);

								g.drawImage(cursorImage, px - rx0 - 1, py - 1
										- ry0, 20);
							}

						}

					}
					catch (Exception e) {
						System.out
								.println("Image Index " + cell.stack);
					}
				}

			}

		}

		// Path links are drawn only in states 7, 12, 19 and 23, for squares with a direction,
		// frame 3 or less and pathState below 6. direction bits 0-1 give the step that reached the
		// square: 0 right, 1 left, 2 up, 3 down, with y growing downward.
		if ((state == 7)
				|| (state == 12)
				|| (state == 19)
				|| (state == 23)) {
			int s2 = ladderHeights[this.level];

			for (int i = 0; i < this.grid.length; i++) {
				px = i * c + anchors[this.level][1];

				for (int j = 0; j < this.grid[0].length; j++) {
					py = j * c + anchors[this.level][2];

					Cell cell = this.grid[i][j];

					byte dir = cell.direction;

					int s = 0;

					// Lit links (pathState 4 or 5) use the stack's mapped row plus one in
					// ladderImage, each row ladderHeights[level] tall.
					if ((cell.pathState == 4)
							|| (cell.pathState == 5)) {
						s = s2 * (1 + this.cellImageIndex[cell.stack]);
					}

					if ((dir == -1)
							|| (cell.frame > 3)
							|| (cell.pathState >= 6))
					{
						continue;
					}

					// An end cell draws its link with the opposite direction (0 and 1 swap, 2 and
					// 3 swap) at position columns 4-5, and only while its frame is below 2.
					if (cell.isDot()) {
						if (cell.frame < 2) {
							int dd = dir & 0x3;

							switch (dd) {
							case 0:
								dd = 1;

								break;
							case 1:
								dd = 0;

								break;
							case 2:
								dd = 3;

								break;
							case 3:
								dd = 2;

								break;
							default:
								break;
							}

							int rx = offsets[this.level][dd];

							int ry = s;

							int pw = sizes[this.level][dd];

							int ph = s2;

							int ox = px + ladderPositions[this.level][dd][4];

							int oy = py + ladderPositions[this.level][dd][5];

							g.setClip(ox, oy, pw, ph);

							g.drawImage(ladderImage, ox - rx, oy - ry, 20);
						}

					}

					else if ((cell.direction & 0x4) == 4) {
						// A step that started from an end cell carries bit 0x4 and uses position
						// columns 2-3.
						int dd = dir & 0x3;

						int rx = offsets[this.level][dd];

						int ry = s;

						int pw = sizes[this.level][dd];

						int ph = s2;

						int ox = px + ladderPositions[this.level][dd][2];

						int oy = py + ladderPositions[this.level][dd][3];

						g.setClip(ox, oy, pw, ph);

						g.drawImage(ladderImage, ox - rx, oy - ry, 20);
					}
					else {
						// Other steps use piece 4 for horizontal moves and 5 for vertical ones,
						// placed by columns 0-1.
						int dd = dir < 2 ? 4 : 5;

						int pw = sizes[this.level][dd];

						int ph = s2;

						int rx = offsets[this.level][dd];

						int ry = s;

						int ox = px
								+ ladderPositions[this.level][dir][0];

						int oy = py
								+ ladderPositions[this.level][dir][1];

						g.setClip(ox, oy, pw, ph);

						g.drawImage(ladderImage, ox - rx, oy - ry, 20);
					}
				}
			}
		}
		this.drawTimer(g);

		g.setClip(0, 0, 128, 128);
	}

	/**
	 * Top bar: minutes and seconds, puzzle number and banked score. Bottom line: deleteText
	 * blinking while a cut waits for its second try (hintState 4 with flags[4] on), the extra-time
	 * text once banked time is in use, or else the level name and current bonus. E.g. timeLeft
	 * 75500 shows 1 and 15.
	 */
	private final void drawTimer(Graphics g) {
		long timeRemaining = this.timeLeft;

		long mins = timeRemaining / 60000L;

		long secs = timeRemaining % 60000L / 1000L;

		if (largeFont == null) {
			largeFont[1] = GameMIDlet.loadImage("lfont");
		}

		drawDigits(g, Long.toString(mins), 101, 3, 2, 4, largeFont);

		drawDigits(g, Long.toString(secs), 115, 3, 2, 4, largeFont);

		drawDigits(g, Integer.toString(this.puzzleNumber), 67, 3, 3, 4,
				largeFont);

		drawDigits(g, Integer.toString(this.baseScore), 45, 3, 6, 8, largeFont);

		if ((flags[4] == 1)
				&& (this.hintState == 4)) {
			if (animTick % 2 == 0) {
				drawText(g, largeFont, deleteText, 64, 118, 1);
			}

		} else if (this.extraTimeUsed) {
			drawText(g, largeFont, extraTimeText, 64, 118, 1);
		} else {
			drawText(g, largeFont, difficultyStrings[this.level], 26, 118, 20);

			drawDigits(g, Integer.toString(this.bonusLeft), 101, 118, 6, 8, largeFont);
		}

		if (clockImage == null) {
			clockImage = GameMIDlet.loadImage("clock");
		}

		g.setClip(88, 2, 10, 10);

		int rx = 10 * clockFrame;

		int ry = 0;

		// The clock uses its lower row in the last 10 s of a normal round and during extra time.
		if (((state == 7) && ((mins == 0) && (secs <= 10)))
				|| (this.extraTimeUsed)) {
			ry = 10;
		}

		g.drawImage(clockImage, 88 - rx, 2 - ry, 20);

		g.setClip(0, 0, 128, 128);

		clockFrame += 1;

		// The clock cycles frames 0-7, or 0-8 once the bonus has started to fall.
		if ((state == 7) && (this.timeLeft < 2L * levelTimes[this.level] / 3L))
			clockFrame %= 9;
		else
			clockFrame %= 8;
	}

	/**
	 * Draws the digits of s as 5 px glyphs from the font image, digit d at x 20 + 5d. A value
	 * shorter than size is padded on the left, and a = 8 puts the field's right end at x. E.g.
	 * "42" with size 6 and a 8 at x 101 starts at 101 - 30 + 20 = 91.
	 */
	private final void drawDigits(Graphics g, String s, int x, int y, int size,
			int a, Object[] font) {
		int px = x;

		if (a == 8) {
			px -= size * 5;
		}

		Image img = (Image) font[1];

		int pw = 5;

		int ph = img.getHeight();

		int l = s.length();

		if (l < size) {
			px += (size - l) * 5;
		}

		for (int i = 0; i < l; i++) {
			int d = s.charAt(i);

			d -= 48;

			int rx = d * 5;

			g.setClip(px, y, pw, ph);

			g.drawImage(img, px - rx - 20, y, 20);

			px += 5;
		}
	}

	/**
	 * Moves c with wrap-around between lo (or 1 if skipFirst) and hi. FIRE carries out the
	 * mode's action for item c.
	 */
	protected final int navigate(int act, int mode, int c, int lo, int hi,
			boolean skipFirst) {
		int mn = lo;

		if (skipFirst) {
			mn = 1;
		}

		switch (act) {
		case UP:
		case LEFT:
			c--;

			if (c < mn) {
				c = hi;
			}

			break;
		case RIGHT:
		case DOWN:
			c++;

			if (c > hi) {
				c = mn;
			}

			break;
		case FIRE:
			// Play list: each choice resets score and level first; 0 restores the saved game (26),
			// 1 starts a round, 2 opens the difficulty list and 3 starts the demo.
			switch (mode) {
			case 0:
				this.baseScore = 0;

				this.level = 0;

				this.nextState = 7;

				switch (c) {
				case 0:
					state = 26;

					break;
				case 1:
					state = 25;

					break;
				case 2:
					this.menuState = 8;

					break;
				case 3:
					this.demoMode = true;

					state = 25;

					break;
				default:
					break;
				}

				break;
			case 2: {
				// indices maps the option row to a flag number. Flag 0 cycles through
				// volumeStrings and passes the new value to execute(32); flag 3 cycles the
				// language and reloads all strings; other flags toggle between 0 and 1. Options
				// are saved at once.
				byte i = indices[c];

				switch (i) {
				case 0:
					flags[i] = (byte) (flags[i] + 1);

					flags[i] = (byte) (flags[i] % volumeStrings.length);

					execute(32, null, flags[i], -1);

					break;
				case 3:
					flags[i] = (byte) (flags[i] + 1);

					flags[i] = (byte) (flags[i] % languageCodes.length);

					loadStrings(languageFiles[languageIndex[flags[i]]]);

					break;
				default:
					flags[i] = (byte) (flags[i] == 0 ? 1 : 0);

					break;
				}

				saveOptions();

				break;
			}
			// The difficulty list starts a round at level c that goes to state 23 after Ready/Go.
			case 8:
				this.baseScore = 0;

				this.level = c;

				this.nextState = 23;

				state = 25;

				break;
			case 10: {
				// Pause list, rows mapped by sequence. Entry 5 closes the menu, calling
				// execute(16) unless returning to a splash or menu state; entry 6 saves the game
				// and goes to the main menu.
				byte i = sequence[c];

				switch (i) {
				case 0:
					flags[i] = (byte) (flags[i] + 1);

					flags[i] = (byte) (flags[i] % volumeStrings.length);

					execute(32, null, flags[i], -1);

					break;
				case 3:
					flags[i] = (byte) (flags[i] + 1);

					flags[i] = (byte) (flags[i] % languageCodes.length);

					loadStrings(languageFiles[languageIndex[flags[i]]]);

					break;
				case 5:
					if ((returnState != 1)
							&& (returnState != 0)
							&& (returnState != 2)) {
						execute(16, null, -1, -1);
					}

					this.menuState = -1;

					state = returnState;

					break;
				case 6:
					execute(8, null, -1, -1);

					this.menuState = -1;

					saveState();

					this.demoMode = false;

					this.menuCursor = 0;

					state = 2;

					backgroundImage = null;

					break;
				default:
					flags[i] = (byte) (flags[i] == 0 ? 1 : 0);

					break;
				}

				saveOptions();

				break;
			}
			// Top menu: the chosen row becomes menuState, and row 5 quits.
			default:
				this.menuState = c;

				this.pageIndex = 0;

				if (this.menuState == 5) {
					try {
						quit();
					} catch (Exception e) {
					}

				}

				break;
			}

			break;
		default:
			break;
		}

		return c;
	}

	/**
	 * Called on the event thread. Notes the time and maps the key to a game action, key -6 also
	 * meaning FIRE; menus and pause act at once through navigate, while play, tally and name-entry
	 * keys are queued in pendingKey. Key -7 backs out of a submenu, quits from the top menu,
	 * closes pause, and pauses the remaining states except the splash screens and name entry.
	 */
	protected final void keyPressed(int key) {
		lastKeyTime = System.currentTimeMillis();

		int action = getGameAction(key);

		if (key == -6) {
			action = FIRE;
		}

		else if ((key == KEY_POUND)
				&& (state == 7)) {
			// The pound key in a normal round marks it solved and goes straight to the end
			// sequence.
			this.solved = true;

			state = 16;

			return;
		}

		switch (state) {
		case 0:
		case 1:
			break;
		case 14:
			pendingKey = action;

			break;
		case 2:
			if (key == -7) {
				if (this.menuState == -1)
					try {
						quit();
					} catch (Exception e) {
					}
				else {
					this.menuState = -1;
				}

				break;
			}

			switch (this.menuState) {
			case 0:
				this.playCursor = navigate(action, 0, this.playCursor, 0,
						playStrings.length - 1, !canResume);

				break;
			case 1:
				// Key -6 leaves the table; up and down move the highlight within the entries.
				if (key == -6) {
					state = 2;

					this.menuState = -1;
				}

				if (action == UP) {
					if (hiscoreSel > 0)
						hiscoreSel -= 1;
				}
				else if ((action == DOWN)
						&& (hiscoreSel < hiscores.size() - 1))
					hiscoreSel += 1;

				break;
			case 2:
				this.optionCursor = navigate(action, 2, this.optionCursor,
						0, optionStrings.length - 1, false);

				break;
			case 3:
			case 4:
				// Page up and down on help and credits, bounded by the pageCount of the last draw.
				if (action == UP) {
					if (this.pageIndex > 0) {
						this.pageIndex -= 1;
					}

				}

				else if ((action == DOWN)
						&& (this.pageIndex < pageCount - 1)) {
					this.pageIndex += 1;
				}

				break;
			case 5:
				try {
					quit();
				} catch (Exception e) {
				}

				break;
			case 8:
				this.difficultyCursor = navigate(action, 8, this.difficultyCursor, 0,
						difficultyStrings.length - 1, false);

				break;
			default:
				this.menuCursor = navigate(action, -1, this.menuCursor, 0,
						menuStrings.length - 1, false);

				break;
			}

			break;
		case 24:
			if (key == -7) {
				if ((returnState != 1)
						&& (returnState != 0)
						&& (returnState != 2)) {
					execute(16, null, -1, -1);
				}

				this.menuState = -1;

				state = returnState;
			} else {
				this.pauseCursor = navigate(action, 10, this.pauseCursor, 0,
						pauseOptionStrings.length - 1, false);
			}

			break;
		default:
			if (key == -7) {
				pauseGame();
			}
			else if ((state == 7)
					|| (state == 23)) {
				pendingKey = action;
			}
			else if ((state == 22)
					|| (state == 10)) {
				pendingKey = action;
			}
			break;
		}
	}

	/**
	 * Moves the name-entry cursor over 10 columns and 4 rows, wrapping; left and right run on into
	 * the previous or next row. letterCol and letterRow cover that range whatever
	 * hiscoreCharStrings holds, so its first four rows need 10 characters each.
	 */
	public final void handleKey(int action) {
		switch (action) {
		case UP:
			letterRow -= 1;

			if (letterRow < 0) {
				letterRow = 3;
			}

			break;
		case DOWN:
			letterRow += 1;

			letterRow %= 4;

			break;
		case LEFT:
			letterCol -= 1;

			if (letterCol < 0) {
				letterCol = 9;

				letterRow -= 1;

				if (letterRow < 0) {
					letterRow = 3;
				}

			}

			break;
		case RIGHT:
			letterCol += 1;

			if (letterCol > 9) {
				letterCol = 0;

				letterRow += 1;

				letterRow %= 4;
			}

			break;
		case -6:
		case FIRE:
			char sel = hiscoreCharStrings[letterRow]
					.charAt(letterCol);

			// FIRE types the letter under the cursor: '{' deletes the last letter, a newline ends
			// entry, and any other letter is added while the name has fewer than 9.
			int ts = typedName.length() - 1;

			if (sel == '{') {
				if (ts >= 0)
					typedName = typedName.substring(0, typedName.length() - 1);
			}
			else if (sel == '\n') {
				action = -7;
			}
			else {
				if (ts < 8) {
					typedName = new StringBuffer().append(typedName).append(sel)
							.toString();
				}
			}

			break;
		default:
			break;
		}

		// Ending entry saves the score when it still places, then shows the high-score table.
		if (action == -7) {
			int slot = findSlot(this.baseScore);

			if ((slot != -1)
					&& (slot < 8) && (baseScore > 0)) {
				saveScore(typedName, this.baseScore, this.level, slot);
			}

			this.menuState = 1;

			state = 2;
		}

		pendingKey = -1000;
	}

	/**
	 * Shared by play (states 7, 23) and the demo: directions move the cursor, FIRE selects.
	 */
	public final void handleAction(int code) {
		switch (code) {
		case UP:
			moveCursor(0, -1);

			break;
		case LEFT:
			moveCursor(-1, 0);

			break;
		case RIGHT:
			moveCursor(1, 0);

			break;
		case DOWN:
			moveCursor(0, 1);

			break;
		case FIRE:
			selectCell();

			break;
		default:
			break;
		}
	}

	/**
	 * Moves the cursor one square, wrapping at the edges while no path is drawn. While a path is
	 * drawn the cursor moves only when the step changes the path: an empty square extends it, the
	 * path's second-to-last cell undoes a step, another path's cell cuts that path, the stack's
	 * other end cell completes it, and the starting end cell after at most one step drops it.
	 */
	public final void moveCursor(int dx, int dy) {
		try {
			boolean resetHint = true;

			int oldx = this.cursorX;

			int oldy = this.cursorY;

			int newX = this.cursorX + dx;

			int newY = this.cursorY + dy;

			// While a path is being drawn the cursor does not wrap around
			if ((this.selectedStack != -1)
					&& ((newX < 0)
							|| (newX >= this.gridCols)
							|| (newY < 0) || (newY >= this.gridRows))) {
				return;
			}

			// E.g. on a 5-wide grid x -1 becomes 4 and x 5 becomes 0.
			newX = newX < 0 ? this.gridCols - 1 : newX % this.gridCols;

			newY = newY < 0 ? this.gridRows - 1 : newY % this.gridRows;

			if (this.selectedStack != -1) {
				Cell cell = this.grid[newX][newY];

				if (!cell.isDot()) {
					if (cell.frame == -1) {
						// dx is old minus new, so moving from (2,3) to (3,3) gives dx -1 and
						// direction 0.
						dx = this.cursorX - newX;

						dy = this.cursorY - newY;

						if (dx == 0)
							cell.direction = (byte) (dy < 0 ? 3 : 2);
						else {
							cell.direction = (byte) (dx < 0 ? 0 : 1);
						}

						this.cursorX = newX;

						this.cursorY = newY;

						cell.frame = 6;

						cell.stack = this.selectedStack;

						cell.pathState = 2;

						this.stacks[this.selectedStack].push(cell);

						// Bit 0x4 marks the first step out of an end cell.
						if (this.grid[oldx][oldy].isDot()) {
							cell.direction = ((byte) (cell.direction | 0x4));
						}
					}
					else if (cell.stack == this.selectedStack) {
						Stack s = this.stacks[this.selectedStack];

						// Only the cell just below the top counts as a step back; the popped top
						// gets pathState 1 and no direction.
						if ((s.size() > 2)
								&& (s.elementAt(s.size() - 2) == cell)) {
							Cell top = (Cell) s.pop();

							top.pathState = 1;

							top.direction = -1;

							this.cursorX = newX;

							this.cursorY = newY;
						}

					}
					else if ((flags[4] == 1)
							&& (this.hintState == 0) && (state != 19))
					{
						// With flags[4] on, a cut needs two tries in a row: the first only sets
						// hintState 4, which makes drawTimer blink deleteText, and any other move
						// clears it.
						this.hintState = 4;

						resetHint = false;

						execute(1, null, 1, 200);
					}
					else
					{
						execute(1, null, 1, 200);

						dx = this.cursorX - newX;

						dy = this.cursorY - newY;

						if (dx == 0)
							cell.direction = (byte) (dy < 0 ? 3 : 2);
						else {
							cell.direction = (byte) (dx < 0 ? 0 : 1);
						}

						this.cursorX = newX;
						this.cursorY = newY;

						// The whole other path is reset and emptied, end cells included, before
						// this cell joins the current path.
						Vector oldStack = this.stacks[cell.stack];

						if (oldStack != null) {
							for (int i = 0; i < oldStack.size(); i++) {
								Cell tmp = (Cell) oldStack
										.elementAt(i);

								tmp.pathState = 1;

								tmp.direction = -1;

								tmp.steps = 0;
							}
							oldStack.removeAllElements();
						}

						cell.frame = 0;

						cell.stack = this.selectedStack;

						cell.pathState = 2;

						this.stacks[this.selectedStack].push(cell);

						this.hintState = 0;
					}
				}

				else if (cell.stack == this.selectedStack) {
					Stack s = this.stacks[this.selectedStack];

					// Reaching the other end cell completes the path: path cells go to pathState
					// 3, end cells to 2, and the second element to 4, from which run() lights the
					// path one cell per frame.
					if (s
							.firstElement() != cell) {
						dx = this.cursorX - newX;

						dy = this.cursorY - newY;

						if (dx == 0)
							cell.direction = (byte) (dy < 0 ? 3 : 2);
						else {
							cell.direction = (byte) (dx < 0 ? 0 : 1);
						}

						cell.direction = ((byte) (cell.direction | 0x4));

						s.push(cell);

						for (int i = 0; i < s.size(); i++) {
							Cell obj = (Cell) s
									.elementAt(i);

							if (!obj.isDot())
								obj.pathState = 3;
							else {
								obj.pathState = 2;
							}

						}

						((Cell) s.elementAt(1)).frame = 0;

						((Cell) s.elementAt(1)).pathState = 4;

						this.cursorX = newX;

						this.cursorY = newY;

						this.selectedStack = -1;

						// The puzzle counts as solved once every stack holds more than one cell.
						boolean fullStacks = true;

						for (int i = 0; i < this.stacks.length; i++)
							if (this.stacks[i].size() <= 1) {
								fullStacks = false;

								break;
							}
						this.solved = fullStacks;

						// On a solve every path is reset to light up again from its second
						// element, then state 11 ends the round.
						if (this.solved) {
							for (int i = 0; i < this.stacks.length; i++) {
								Vector s2 = this.stacks[i];

								for (int j = 0; j < s2.size(); j++) {
									Cell cell2 = (Cell) s2
											.elementAt(j);

									cell2.steps = 0;

									if (!cell2.isDot()) {
										cell2.frame = 3;

										cell2.pathState = 3;
									} else {
										cell2.frame = 0;

										cell2.pathState = 4;
									}

								}

								((Cell) s2.elementAt(1)).frame = 0;

								((Cell) s2.elementAt(1)).pathState = 4;
							}

							state = 11;
						}

					}

					else if (s.size() <= 2) {
						// Back on the starting end cell after at most one step: the top is popped,
						// both end cells return to pathState 1 and nothing stays selected.
						Cell oldTop = (Cell) s.pop();

						oldTop.pathState = 1;

						oldTop.direction = -1;

						cell.pathState = 1;

						for (int i = 0; i < this.cells.size(); i++) {
							Cell other = (Cell) this.cells
									.elementAt(i);

							if ((other == cell)
									|| (other.stack != cell.stack))
								continue;
							other.pathState = 1;

							break;
						}

						this.cursorX = newX;

						this.cursorY = newY;

						this.selectedStack = -1;
					}

				}
			}
			else
			{
				this.cursorX = newX;

				this.cursorY = newY;
			}

			// Any move except a first cut attempt clears the waiting confirmation.
			if (resetHint) {
				this.hintState = 0;
			}

		}
		catch (Exception e) {
			System.err.println(e);

			e.printStackTrace();
		}
	}

	/**
	 * Marks every stack except the one being drawn: end cells go to pathState 1 and path cells to
	 * 6, which drawCells shows lit but without links.
	 */
	public final void updateStacks() {
		for (int i = 0; i < this.stacks.length; i++) {
			if (i == this.selectedStack) {
				continue;
			}

			if (this.stacks[i].isEmpty())
				continue;
			for (int j = 0; j < this.stacks[i].size(); j++) {
				Cell stackCell = (Cell) this.stacks[i]
						.elementAt(j);

				if (stackCell.isDot()) {
					stackCell.pathState = 1;
				}

				else
					stackCell.pathState = 6;
			}
		}
	}

	/**
	 * FIRE. With no path being drawn: on an end cell without a path it starts one; on an end cell
	 * with a path it erases that path, after a second try when flags[4] is on; on a path cell it
	 * resumes drawing from there and drops the cells after it. While drawing, FIRE cancels the
	 * current path, with the same second try.
	 */
	public final void selectCell() {
		boolean resetHint = true;

		Cell cell = this.grid[this.cursorX][this.cursorY];

		if (this.selectedStack == -1) {
			if (cell.isDot()) {
				Stack s = this.stacks[cell.stack];

				if (s.size() < 2) {
					this.selectedStack = cell.stack;

					s.removeAllElements();

					s.push(cell);

					cell.pathState = 2;

					// The partner end cell, the first other cell of that stack in cells, is set to
					// pathState 3.
					for (int i = 0; i < this.cells.size(); i++) {
						Cell other = (Cell) this.cells
								.elementAt(i);

						if ((other.x == cell.x)
								&& (other.y == cell.y))
							continue;
						if (other.stack == this.selectedStack) {
							other.pathState = 3;

							break;
						}

					}

					updateStacks();
				}
				else if ((flags[4] == 1)
						&& (hintState == 0) && (state != 19)) {
					this.hintState = 4;

					resetHint = false;

					execute(1, null, 1, 200);
				}
				else {
					execute(1, null, 1, 200);

					int size = s.size();

					for (int i = 0; i < size; i++) {
						Cell temp = (Cell) s.elementAt(i);

						temp.pathState = 1;

						temp.direction = -1;
					}

					s.removeAllElements();

					this.hintState = 0;
				}

			}
			else if (cell.frame != -1) {
				// Resuming from a path cell: end cells get pathState 2 and the non-first one loses
				// its direction, cells up to and including this one get 2, and later ones are
				// reset and then popped.
				Stack s = this.stacks[cell.stack];

				boolean selected = false;

				int startAt = -1;

				for (int i = 0; i < s.size(); i++) {
					Cell temp = (Cell) s.elementAt(i);

					if (temp.isDot()) {
						temp.pathState = 2;

						if (i != 0) {
							temp.direction = -1;
						}

					}
					else if (temp == cell) {
						this.selectedStack = cell.stack;

						temp.pathState = 2;

						selected = true;

						startAt = i;
					} else if (selected) {
						temp.pathState = 1;

						temp.direction = -1;
					}
					else
					{
						temp.pathState = 2;
					}

				}

				// startAt stays -1 when the cell is not in its stack, and then nothing is popped.
				if (startAt > 0) {
					int size = s.size();

					for (int i = startAt + 1; i < size; i++) {
						s.pop();
					}
				}

				updateStacks();
			}
		}

		else if ((flags[4] == 1)
				&& (hintState == 0) && (state != 19)) {
			this.hintState = 4;

			resetHint = false;

			execute(1, null, 1, 200);
		}
		else {
			execute(1, null, 1, 200);

			Vector v = this.stacks[this.selectedStack];

			for (int i = 0; i < v.size(); i++) {
				Cell temp = (Cell) v.elementAt(i);

				temp.pathState = 1;

				temp.direction = -1;
			}

			v.removeAllElements();

			// The first other cell of the stack in cells, unless it is under the cursor, is reset
			// as well.
			for (int i = 0; i < this.cells.size(); i++) {
				Cell other = (Cell) this.cells
						.elementAt(i);

				if ((other != cell)
						&& (other.stack == this.selectedStack)) {
					other.pathState = 1;

					break;
				}

			}

			this.selectedStack = -1;

			this.hintState = 0;
		}

		if (resetHint)
			this.hintState = 0;
	}

	// Lays out the cells given as digit pairs (x, y) and starts their animation.
	public final void setupBoard(String code) {
		this.cells.removeAllElements();

		for (int i = 0; i < code.length(); i += 2) {
			int x = Integer.valueOf(code.substring(i, i + 1)).intValue();

			int y = Integer.valueOf(code.substring(i + 1, i + 2)).intValue();

			Cell cell = new Cell(x, y, 0, 0, 6);

			this.cells.addElement(cell);
		}

		// level is set to 4 so the level-4 cell image is loaded whatever level was played; state
		// 18 restores it from levelBase.
		this.level = 4;

		readyImage = (goImage = null);

		// Board images are released before the new one loads, to keep memory low.
		cellShadowImage = (cursorImage = clockImage = null);

		System.gc();

		cellImage = GameMIDlet.loadImage(cellImageNames[this.level]
				+ "t");

		state = 18;
	}

	/**
	 * Builds a new puzzle for level with drawing off, so render never sees a half-built board. It
	 * picks and parses a puzzle, shuffles image rows, gives each square a random look for the
	 * clearing animation, loads the level's images and hands over to state 3; state 5 later puts
	 * the end cells into the grid.
	 */
	public final void startGame() {
		drawing = false;
		try {
			this.selectedStack = -1;

			this.extraTimeUsed = false;

			this.solved = false;

			this.bonusLeft = 0;

			clockImage = (backgroundImage = cellImage = cellShadowImage = cursorImage = readyImage = goImage = overlayImage = null);

			this.cells.removeAllElements();

			System.gc();

			this.timeLeft = levelTimes[this.level];

			loadLevel(this.level);

			// Difficulty-menu picks (training, nextState 23, which a pause keeps) cycle through only
			// the first 4 puzzles until that level has been reached in normal play (maxLevel). After
			// that they cycle through all of them.
			if (this.nextState == 23) {
				int range = levelData.length;

				if (level > maxLevel) {
					range = 4;
				}

				bonusPicks[level] = (byte) (

						(bonusPicks[level] + 1) % range);

				puzzleNumber = bonusPicks[level];
			}
			else if (this.demoMode) {
				// The demo always plays the same fixed puzzle of level 0.
				level = 0;
				puzzleNumber = 23;
			}
			else {
				// Normal rounds step through the level's puzzles in order; e.g. with 10 puzzles
				// the picks run 0 to 9 and wrap to 0.
				levelPicks[level] = (byte) (

						(levelPicks[level] + 1) % levelData.length);

				puzzleNumber = levelPicks[level];
			}

			// levelData is dropped as soon as the chosen puzzle is copied.
			String data = new String(levelData[puzzleNumber]);

			levelData = null;

			System.gc();

			// Puzzle string: hex digits for columns, rows and stack count, then four per stack
			// giving x1 y1 x2 y2 of its end cells. E.g. "552" then "0040" and "0444" is a 5x5 grid
			// where stack 0 joins (0,0) and (4,0) and stack 1 joins (0,4) and (4,4).
			int pos = 0;

			String s = data;

			this.gridCols = Integer.parseInt(substr(s, pos, 1), 16);

			pos += 1;

			this.gridRows = Integer.parseInt(substr(s, pos, 1), 16);

			pos++;

			this.stacks = new Stack[Integer.parseInt(substr(s, pos, 1), 16)];

			pos++;

			for (int i = 0; i < this.stacks.length; i++) {
				this.stacks[i] = new Stack();
			}

			this.grid = new Cell[this.gridCols][this.gridRows];

			for (int i = 0; i < this.gridCols; i++) {
				for (int j = 0; j < this.gridRows; j++) {
					this.grid[i][j] = new Cell(i, j, 0, 0, -1);
				}

			}

			Vector images = new Vector();

			for (int i = 0; i < 7; i++) {
				images.addElement(new Integer(i));
			}

			// Shuffle which image row each stack uses
			for (int i = 0; i < this.cellImageIndex.length; i++) {
				int idx = Math.abs(this.random.nextInt()) % images.size();

				Integer in = (Integer) images
						.elementAt(idx);

				this.cellImageIndex[i] = in.intValue();

				images.removeElementAt(idx);
			}

			// Stack numbers must stay below 7, since drawing treats 7 and up as a leaving cell.
			int stackId = 0;

			for (int i = 3; i < s.length(); i += 4) {
				int x1 = Integer.parseInt(substr(s, i + 0, 1), 16);

				int y1 = Integer.parseInt(substr(s, i + 1, 1), 16);

				int x2 = Integer.parseInt(substr(s, i + 2, 1), 16);

				int y2 = Integer.parseInt(substr(s, i + 3, 1), 16);

				// Difficulty-list rounds turn the layout by 180 degrees; e.g. on a 5x5 grid (0,1)
				// becomes (4,3).
				if (this.nextState == 23) {
					int tx = this.grid.length - 1;

					x1 = tx - x1;
					x2 = tx - x2;

					int ty = this.grid[0].length - 1;

					y1 = ty - y1;
					y2 = ty - y2;
				}

				Cell cell1 = new Cell(x1, y1, 1, stackId, 6);

				Cell cell2 = new Cell(x2, y2, 1, stackId, 6);

				this.cells.addElement(cell1);

				this.cells.addElement(cell2);

				stackId++;
			}

			// Each square gets a random image row, 0..6 in its stack field, and a random start
			// frame, which state 3 then plays out.
			for (int i = 0; i < this.grid.length; i++) {
				for (int j = 0; j < this.grid[0].length; j++) {
					int rot = Math.abs(this.random.nextInt()) % 7;

					int shift = Math.abs(this.random.nextInt()) % 7;

					this.grid[i][j].stack = ((byte) rot);

					this.grid[i][j].frame = ((byte) shift);
				}

			}

			this.cursorY = (this.cursorX = 0);

			backgroundImage = GameMIDlet.loadImage(backgroundNames[level]);

			cellImage = GameMIDlet.loadImage(cellImageNames[level] + "t");

			cellShadowImage = GameMIDlet.loadImage(cellImageNames[level] + "c");

			ladderImage = GameMIDlet.loadImage(ladderImageNames[level] + "l");

			cursorImage = GameMIDlet.loadImage(cellImageNames[level] + "r");

			this.hintState = 0;

			execute(8, null, -1, -1);

			execute(0, "t1", -1, -1);

			System.gc();
		}
		catch (Throwable e) {
			e.printStackTrace();

			// Any failure adds its message to text, and the game still moves to state 3.
			text = text + e.getMessage()
					+ "^.";
		}

		drawing = true;

		state = 3;
	}

	/**
	 * Reads resource "/" plus the level number: an int count, then that many UTF strings, one
	 * puzzle each, into levelData. On failure levelData is left as it was.
	 */
	private final void loadLevel(int index) {
		try
		{
			InputStream is = getClass().getResourceAsStream(

					"/" + Integer.toString(index));

			DataInputStream dis = new DataInputStream(is);

			int count = dis.readInt();

			char[][] names = new char[count][];

			for (int i = 0; i < count; i++) {
				String s = dis.readUTF();

				names[i] = s.toCharArray();
			}

			this.levelData = names;

			dis.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Loads saved options into flags, the pick counters, maxLevel and canResume, and passes the
	 * stored flag 0 to execute(32) as the options list does when it changes.
	 */
	private static final void loadOptions() {
		try
		{
			byte[] data = GameMIDlet.readRecord("ConnexOPT", 1);

			if (data != null) {
				// The option record is laid out as flags, levelPicks, bonusPicks, then maxLevel and
				// the resume flag in the last two bytes. saveOptions writes it in the same order.
				System.arraycopy(data, 0, flags, 0, flags.length);

				System.arraycopy(data, flags.length, levelPicks, 0,
						levelPicks.length);

				System.arraycopy(data, flags.length + levelPicks.length, bonusPicks,
						0, bonusPicks.length);

				maxLevel = data[(data.length - 2)];

				canResume = (data[(data.length - 1)] == 1);

				execute(32, null, flags[0], -1);
			}

		}
		catch (Exception e) {
			System.out.println(e);
		}

		if (hiscores == null) {
			loadScores();
		}

	}

	/**
	 * Writes the record loadOptions reads; maxLevel fits in its byte as it only runs from 0 to 4.
	 */
	static final void saveOptions() {
		try
		{
			byte[] data = new byte[flags.length + levelPicks.length
					+ bonusPicks.length + 2];

			System.arraycopy(flags, 0, data, 0, flags.length);

			System.arraycopy(levelPicks, 0, data, flags.length, levelPicks.length);

			System.arraycopy(bonusPicks, 0, data, flags.length + levelPicks.length,
					bonusPicks.length);

			data[(data.length - 2)] = (byte) maxLevel;

			data[(data.length - 1)] = (byte) (canResume ? 1 : 0);
			for (int i = 0; i < data.length; i++) {
				System.out.println("Opt " + i + " : " + data[i]);
			}
			GameMIDlet.writeRecord("ConnexOPT", data, 1);
		}
		catch (Exception e) {
			System.out.println(e.getMessage());

			e.printStackTrace();
		}
	}

	/**
	 * Remembers the current state and opens the pause menu at pauseCursorStart. Nothing happens
	 * when already paused, so returnState is never the pause state itself.
	 */
	public final void pauseGame() {
		if (state != 24) {
			returnState = state;
			this.pauseCursor = pauseCursorStart;
			this.menuState = 10;
			state = 24;
			execute(8, null, -1, -1);
		}
	}

	public final void showNotify() {
	}

	/**
	 * The platform calls hideNotify when the canvas leaves the screen, so the game pauses then.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Saves the game for the play list's restore entry. Cells and stack entries are written as
	 * grid coordinates so restoreState can point them back at the same squares. The field order
	 * must match restoreState exactly.
	 */
	private final void saveState() {
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(bos);

			// A game caught in the end sequence is saved as the tally (10), with its layout cells
			// dropped and level put back.
			if ((returnState == 16)
					|| (returnState == 18)) {
				this.cells.removeAllElements();

				this.level = this.levelBase;

				returnState = 10;
			}

			// A round still being set up or introduced is saved as 25, so restoring starts a new
			// puzzle at the saved level.
			if ((returnState == 3)
					|| (returnState == 5)
					|| (returnState == 4)
					|| (returnState == 8)
					|| (returnState == 20)
					|| (returnState == 25)) {
				returnState = 25;
			}

			dos.writeInt(returnState);

			dos.writeInt(this.nextState);

			dos.writeInt(this.baseScore);

			dos.writeInt(this.score);

			dos.writeInt(this.pointsThisLevel);

			dos.writeInt(this.bonusLeft);

			dos.writeLong(this.timeLeft);

			dos.writeLong(this.savedTime);

			dos.writeBoolean(this.extraTimeUsed);

			dos.writeInt(this.level);

			dos.writeInt(this.levelBase);

			dos.writeInt(this.puzzleNumber);

			dos.writeInt(frameCounter);

			if (returnState != 3) {
				dos.writeInt(this.cellImageIndex.length);

				for (int i = 0; i < this.cellImageIndex.length; i++) {
					dos.writeInt(this.cellImageIndex[i]);
				}

				dos.writeInt(this.gridRows);

				dos.writeInt(this.gridCols);
				for (int i = 0; i < this.gridCols; i++) {
					for (int j = 0; j < this.gridRows; j++) {
						this.grid[i][j].write(dos);
					}

				}

				dos.writeInt(this.stacks.length);

				for (int i = 0; i < this.stacks.length; i++) {
					Vector v = this.stacks[i];

					dos.writeInt(v.size());

					for (int j = 0; j < v.size(); j++) {
						Cell cell = (Cell) v
								.elementAt(j);

						dos.writeShort(cell.x);

						dos.writeShort(cell.y);
					}

				}

				dos.writeInt(this.cells.size());

				for (int i = 0; i < this.cells.size(); i++) {
					Cell cell = (Cell) this.cells
							.elementAt(i);

					dos.writeShort(cell.x);

					dos.writeShort(cell.y);
				}

				dos.writeInt(this.cursorX);

				dos.writeInt(this.cursorY);

				dos.writeInt(this.animFrame);

				dos.writeByte(this.selectedStack);

				dos.writeInt(this.extraIndex);

				dos.writeByte(this.blinkPhase);

				dos.writeByte(this.blinkStep);

				dos.writeBoolean(this.solved);

				dos.writeInt(this.gameOverX);

				dos.writeInt(this.gameOverY);

				dos.writeInt(this.gameOverDX);

				dos.writeInt(this.gameOverDY);

				dos.writeUTF(endLayout);
			}

			if (sfx == null)
				dos.writeUTF("");
			else {
				dos.writeUTF(sfx);
			}

			dos.close();

			GameMIDlet.writeRecord("ConnexRES", bos
					.toByteArray(), 1);

			// canResume is set only after the record has been written.
			canResume = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the saved game in saveState's order with drawing off. Stack and cell entries become
	 * references to squares of the new grid, so, as in a live game, a path cell and its square are
	 * one object. The level's images are then reloaded.
	 */
	private final void restoreState() {
		try
		{
			this.drawing = false;

			backgroundImage = (cellImage = cellShadowImage = ladderImage = cursorImage = null);

			System.gc();

			byte[] data = GameMIDlet.readRecord("ConnexRES", 1);

			ByteArrayInputStream bis = new ByteArrayInputStream(data);

			DataInputStream dis = new DataInputStream(bis);

			returnState = dis.readInt();

			this.nextState = dis.readInt();

			this.baseScore = dis.readInt();

			this.score = dis.readInt();

			this.pointsThisLevel = dis.readInt();

			this.bonusLeft = dis.readInt();

			this.timeLeft = dis.readLong();

			this.savedTime = dis.readLong();

			this.extraTimeUsed = dis.readBoolean();

			this.level = dis.readInt();

			this.levelBase = dis.readInt();

			this.puzzleNumber = dis.readInt();

			frameCounter = dis.readInt();

			if (returnState != 3) {
				this.cellImageIndex = new int[dis.readInt()];

				for (int i = 0; i < this.cellImageIndex.length; i++) {
					this.cellImageIndex[i] = dis.readInt();
				}

				this.gridRows = dis.readInt();

				this.gridCols = dis.readInt();

				this.grid = new Cell[this.gridCols][this.gridRows];

				for (int i = 0; i < this.gridCols; i++) {
					for (int j = 0; j < this.gridRows; j++) {
						Cell g = new Cell(dis);

						this.grid[i][j] = g;
					}

				}

				// Each stack entry is looked up in the grid just read, so the grid must be read
				// first.
				int stackCount = dis.readInt();

				this.stacks = new Stack[stackCount];

				for (int i = 0; i < stackCount; i++) {
					Stack s = new Stack();

					this.stacks[i] = s;

					int ssize = dis.readInt();

					for (int j = 0; j < ssize; j++) {
						short sx = dis.readShort();

						short sy = dis.readShort();

						Cell cell = this.grid[sx][sy];

						s.push(cell);
					}

				}

				// The cells of the game left behind are dropped before the saved ones are added.
				this.cells.removeAllElements();

				int count = dis.readInt();

				for (int i = 0; i < count; i++) {
					short x = dis.readShort();

					short y = dis.readShort();

					Cell cell = this.grid[x][y];

					this.cells.addElement(cell);
				}

				this.cursorX = dis.readInt();

				this.cursorY = dis.readInt();

				this.animFrame = dis.readInt();

				this.selectedStack = dis.readByte();

				this.extraIndex = dis.readInt();

				this.blinkPhase = dis.readByte();

				this.blinkStep = dis.readByte();

				this.solved = dis.readBoolean();

				this.gameOverX = dis.readInt();

				this.gameOverY = dis.readInt();

				this.gameOverDX = dis.readInt();

				this.gameOverDY = dis.readInt();

				endLayout = dis.readUTF();
			}

			sfx = dis.readUTF();

			dis.close();

			if (returnState == 3) {
				state = 25;
			}

			else {
				backgroundImage = GameMIDlet.loadImage(backgroundNames[this.level]);

				cellImage = GameMIDlet.loadImage(cellImageNames[this.level] + "t");

				cellShadowImage = GameMIDlet.loadImage(cellImageNames[this.level] + "c");

				ladderImage = GameMIDlet.loadImage(ladderImageNames[this.level] + "l");

				cursorImage = GameMIDlet.loadImage(cellImageNames[this.level] + "r");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.drawing = true;
	}

	private final String substr(String s, int pos, int len) {
		return s.substring(pos, pos + len);
	}

	/**
	 * Reads the language resource line by line: a key, one space, then the value, which is
	 * upper-cased. List values are comma-separated and split by stringsFor; e.g. a line "onoff
	 * on,off" gives onOffStrings {"ON", "OFF"}.
	 */
	public final void loadStrings(String lang) {
		Hashtable properties = new Hashtable();

		InputStream is = getClass().getResourceAsStream(lang);

		char[] buffer = new char[1024];

		String line = null;
		try
		{
			while ((line = GameMIDlet.readLine(is, buffer)) != null) {
				// The key ends at the first space; everything after it, spaces included, is the
				// value.
				int split = line.indexOf(" ", 0);

				String key = line.substring(0, split).trim();

				Object value = line.substring(split + 1)
						.toUpperCase();

				properties.put(key, value);
			}

			is.close();
		}
		catch (IOException e) {
		}

		menuStrings = stringsFor(properties, "menu");

		playStrings = stringsFor(properties, "play");

		difficultyStrings = stringsFor(properties, "difficulty");

		labelStrings = stringsFor(properties, "labels");

		demoStrings = stringsFor(properties, "demo");

		helpText = (String) properties.get("helptext");

		creditsText = (String) properties.get("credits");

		scoringStrings = stringsFor(properties, "scoring");

		deleteText = (String) properties.get("delete");

		extraTimeText = (String) properties.get("extratime");

		keyText = (String) properties.get("key");

		congratulationsText = (String) properties.get("congratulations");

		pausedText = (String) properties.get("paused");

		pressAnyText = (String) properties.get("pressany");

		onOffStrings = stringsFor(properties, "onoff");

		savingText = (String) properties.get("saving");

		optionStrings = stringsFor(properties, "options");

		pauseOptionStrings = stringsFor(properties, "pauseoptions");

		langStrings = stringsFor(properties, "lang");

		volumeStrings = stringsFor(properties, "volume");

		hiscoresText = (String) properties.get("hiscores");

		hiscoreCharStrings = stringsFor(properties, "hiscorechars");
	}

	/**
	 * Looks up a key and splits its value at commas.
	 */
	public static final String[] stringsFor(Hashtable properties, String name) {
		return splitCsv((String) properties.get(name));
	}

	/**
	 * Counts commas to size the array, then cuts between them; e.g. "A,B,C" gives three entries
	 * and "" gives one empty entry. When no comma is left the last piece runs to the end.
	 */
	public static final String[] splitCsv(String csv) {
		String[] strings = null;

		int p = 0;

		int count = 1;

		while ((p = csv.indexOf(44, p)) != -1)
		{
			count++;

			p++;
		}

		strings = new String[count];

		int q = 0;

		for (int i = 0; i < count; i++) {
			int r = csv.indexOf(44, q);

			if (r <= 0) {
				r = csv.length();
			}

			String s = csv.substring(q, r);

			strings[i] = s;

			q = r + 1;
		}

		return strings;
	}
}
