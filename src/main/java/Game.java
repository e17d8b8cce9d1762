/*
 * Runs a full-screen game canvas as a state machine that is driven from paint. run() repaints
 * about every 100 ms, and each paint call draws the current state or moves it on, including the
 * per-frame level update. Key events act on the same state field: they either steer the pop-up
 * options menu or set held-key flags kept in static fields. Resources are read from packed files
 * through one shared stream with small read helpers, and still screens are built up in a 16-bit
 * pixel buffer that paint copies to the display. Progress, settings and best times persist in one
 * 19-byte record-store entry.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class Game extends FullCanvas implements Runnable {
	/**
	 * Set by hideNotify and cleared by showNotify; while true, run keeps looping but draws no
	 * frames.
	 */
	static boolean paused = false;

	static CMIDlet midlet;

	static Graphics graphics;

	static DirectGraphics directGraphics;

	static boolean optionsOpen = false;

	static boolean soundOn = true;

	static boolean tipsOn = true;

	static boolean keyLeftHeld = false;

	static boolean keyRightHeld = false;

	static boolean keyUpHeld = false;

	static boolean keyDownHeld = false;

	static boolean keySwordHeld = false;

	static boolean keyNumHeld = false;

	static boolean hasSavedGame = false;

	static boolean anyKeyHeld = false;

	/**
	 * Selects what paint draws and how keys act: 0 splash, 1 data load, 2 title, 3 still screen, 4
	 * play, 5 level start, 6 story text, 7 level-end bookkeeping, 8 level-end text, 9 about pages,
	 * 10 controls pages, 11 restart, 12 times screen, 13 paused; the run loop ends at 14.
	 */
	static int state;

	static int frameCounter;

	static Actor goalScene;

	static MovingSprite trapScene;

	static Switch guardScene;

	static Pickup pickupScene;

	static Door doorScene;

	static Block blockScene;

	static Item itemScene;

	static Portal portalScene;

	static Actor spareScene;

	static Actor[] enemyScenes = null;

	static InputStream resourceStream;

	static byte[] cellTypes;

	static byte[] collisionMask;

	static Image fontImage;

	static Image titleImage;

	/**
	 * Filled by loadGameData: slot 0 from "/p", 1 from "/a", 2 from "/e" and 3 from "/s".
	 */
	static short[][] spriteSheets = new short[4][];

	/**
	 * 21504 shorts hold 128 x 168 pixels at stride 128 for menu screens, or 224 x 96 at stride 224
	 * for the level background drawn by startGame.
	 */
	static short[] frameBuffer = new short[21504];

	static short[] scratchBuffer = new short[1400];

	/**
	 * Palette for drawImageResource; a resource may list at most 130 colours.
	 */
	static short[] colorMap = new short[130];

	static int[] levelSizes = null;

	static Level gameLevel;

	static Player player;

	boolean menuReady;

	static boolean showMenuHint = false;

	static boolean fromGame = false;

	static boolean initialized;

	static int levelCount;

	static int levelIndex;

	static int savedLevel;

	static int tipPage;

	static int controlsPage;

	static int letterboxHeight;

	long startTime;

	static Block overlay;

	/**
	 * Best time per level in milliseconds; the default of 1000000 ms saves as 16 minutes 40
	 * seconds.
	 */
	static long[] bestTimes = { 1000000L, 1000000L, 1000000L, 1000000L,
			1000000L, 1000000L, 1000000L };

	static long levelTimer;

	static long totalTime;

	static RecordStore recordStore;

	/**
	 * Save layout: byte 0 level to continue, 1 sound flag, 2 to 15 minute and second pairs for the
	 * seven best times, 16 and 17 total minutes and seconds, 18 tips flag.
	 */
	static byte[] saveBuffer = new byte[19];

	static int pauseAnim;

	static long pausedLevelTime;

	static long pausedTotalTime;

	static String endingText;

	static int textX;

	static int textY;

	static String scrollText;

	static int scrollPos;

	static int scrollEnd;

	/**
	 * Key-code sequences matched one key at a time, only while the in-game menu is open;
	 * godModeCodePos and teleportCodePos track progress through them.
	 */
	static int[] godModeCode = { 42, 52, 54, 51 };

	static int[] teleportCode = { 42, 56, 51, 53 };

	static int godModeCodePos;

	static int teleportCodePos;

	static boolean teleportMode = false;

	static String godModeLabel = "GOD MODE";

	static String teleportLabel = "TELEPORT ON. * TO USE";

	static int lastKey = 200;

	static Sound sound = null;

	static byte[][] soundData = new byte[15][];

	private Font smallFont;

	private Font boldFont;

	private byte menuIndex;

	private byte menuCursor;

	/**
	 * Each entry indexes menuLabels; row 0 is the main menu and row 1 the in-game menu, and the
	 * sound and tips slots are rewritten to show the current setting.
	 */
	private byte[][] menuItems = { { 5, 1, 3, 9, 8, 7, 11 },
			{ 4, 6, 0, 3, 9, 10, 11, 8 } };

	private byte[] menuCounts = { 7, 8 };

	private static final String[] menuLabels = { "Pause", "Continue",
			"Sound is OFF", "Sound is ON", "Resume", "New Game", "Main Menu",
			"About", "Controls", "Exit", "Restart", "Tips are ON",
			"Tips are OFF" };

	public Game() {
		state = -1;
	}

	/**
	 * Loads both fonts, then the first image into fontImage; that image is drawn once as the
	 * splash before paint replaces it with the glyph sheet.
	 */
	public final void loadResources() {
		this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

		try {
			fontImage = Image.createImage("/g");
		} catch (Exception e) {
			;
		}

		state = 0;
	}

	public final void run() {
		// Game logic runs inside paint, so each loop pass is one tick. serviceRepaints blocks
		// until the paint is done, and the busy wait stretches each frame to at least 100 ms.
		while (state != 14) {
			Thread.yield();
			if (!paused) {
				long frameStart = System.currentTimeMillis();
				this.repaint();
				this.serviceRepaints();

				while (System.currentTimeMillis() - frameStart < 100L) {
					Thread.yield();
				}
			}
		}

		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	public static final void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 160);
	}

	/**
	 * While the options menu is open, keys go to the menu and the cheat sequences and never reach
	 * handleKey. Otherwise the key goes to handleKey as a press.
	 */
	protected final void keyPressed(int keyCode) {
		lastKey = keyCode;
		int cheatStep = 0;
		if (optionsOpen) {
			// A matching key moves that sequence on by one, and finishing a sequence toggles its
			// mode and closes the menu. Because '*' is code 42, the first key of both sequences,
			// in the in-game menu a '*' at position 0 counts as a cheat step rather than a select.
			if (keyCode == godModeCode[godModeCodePos] && menuIndex == 1) {
				if (godModeCodePos == godModeCode.length - 1) {
					player.godMode = !player.godMode;
					godModeCodePos = 0;
					optionsOpen = false;
				} else {
					++godModeCodePos;
					cheatStep = 1;
				}
			}

			if (keyCode == teleportCode[teleportCodePos] && menuIndex == 1) {
				if (teleportCodePos == teleportCode.length - 1) {
					teleportMode = !teleportMode;
					teleportCodePos = 0;
					optionsOpen = false;
				} else {
					++teleportCodePos;
					cheatStep = 1;
				}
			}

			if (cheatStep != 0) {
				return;
			}

			// Any key that does not continue a sequence restarts both from the beginning.
			godModeCodePos = 0;
			teleportCodePos = 0;
			int keepOpen;
			switch (keyCode) {
			case -7:
			case -6:
			case -5:
			case '#':
			case '*':
				keepOpen = 0;
				// The value under the cursor is a menuLabels index, so each case acts on the label
				// shown: for example case 2, "Sound is OFF", turns sound on and swaps both menus'
				// label to "Sound is ON".
				switch (menuItems[menuIndex][menuCursor]) {
				case 0:
					pauseAnim = 0;
					state = 13;
					break;
				case 1:
					levelIndex = savedLevel;
					// Level 0 starts through startGame directly; later levels are started by paint
					// in state 5.
					if (levelIndex != 0) {
						state = 5;
					} else {
						this.startGame();
					}
					break;
				case 2:
					soundOn = true;
					menuItems[0][2] = 3;
					menuItems[1][3] = 3;
					keepOpen = 1;
					break;
				case 3:
					soundOn = false;
					menuItems[0][2] = 2;
					menuItems[1][3] = 2;
					keepOpen = 1;
					break;
				case 8:
					// Records whether Controls was opened during play, so that leaving the last
					// page returns to the game and not to the main screen.
					if (state == 4) {
						fromGame = true;
					} else {
						fromGame = false;
					}

					controlsPage = 0;
					drawImageResource("/ch", (byte) 0, (byte) 0, true, 128);
					state = 10;
					break;
				case 5:
					showStory();
					break;
				case 6:
					gameLevel = null;
					showScreen("/ca", (byte) 5, (byte) 7, false);
					break;
				case 7:
					tipPage = 0;
					drawImageResource("/ch", (byte) 0, (byte) 0, true, 128);
					state = 9;
					break;
				case 9:
					writeSave(false);
					midlet.destroyApp(true);
					break;
				case 10:
					state = 11;
					break;
				case 11:
					tipsOn = false;
					menuItems[0][6] = 12;
					menuItems[1][6] = 12;
					keepOpen = 1;
					break;
				case 12:
					tipsOn = true;
					menuItems[0][6] = 11;
					menuItems[1][6] = 11;
					keepOpen = 1;
				}

				// Setting toggles keep the menu open so the new label shows at once; every other
				// action closes it.
				if (keepOpen == 0) {
					optionsOpen = false;
				}
				break;
			case -4:
			case -2:
				// Codes -4 and -2 move down the list and -3 and -1 move up, wrapping at both ends;
				// with 7 entries, -1 from cursor 0 gives 6.
				++menuCursor;
				if (menuCursor >= menuCounts[menuIndex]) {
					menuCursor = 0;
				}
				break;
			case -3:
			case -1:
				--menuCursor;
				if (menuCursor < 0) {
					menuCursor = (byte) (menuCounts[menuIndex] - 1);
				}
			}
		} else {
			this.handleKey(keyCode, true);
		}

	}

	/**
	 * Releasing any key clears every held flag first, so holding two keys and releasing one drops
	 * both.
	 */
	protected final void keyReleased(int keyCode) {
		resetKeys();
		if (!optionsOpen) {
			this.handleKey(keyCode, false);
		}

	}

	/**
	 * Per-state actions run only on press; the held-key mapping below runs on both press and
	 * release, with pressed becoming the flag value.
	 */
	protected final void handleKey(int keyCode, boolean pressed) {
		if (keyCode == -12) {
			midlet.destroyApp(true);
		}

		if (pressed) {
			switch (state) {
			case 3:
				// Opens the main menu only after paint has shown the still screen once, which sets
				// menuReady, and only on the main screen.
				if (this.menuReady && showMenuHint) {
					this.openMenu(0);
				}
				break;
			case 6:
			case 8:
				// scrollActive moves on a page, so a key either shows the next five lines or, once
				// the text is used up, leaves; a soft key leaves at once.
				if (!this.scrollActive() || keyCode == -6 || keyCode == -7) {
					if (state == 8) {
						++levelIndex;
						if (levelIndex == levelCount) {
							levelIndex = 0;
							showScreen("/ca", (byte) 5, (byte) 7, false);
							return;
						}
					}

					state = 5;
				}
				break;
			case 9:
				if (tipPage == 2) {
					showScreen("/ca", (byte) 5, (byte) 7, false);
					return;
				}

				++tipPage;
				break;
			case 10:
				if (controlsPage == 2) {
					if (!fromGame) {
						showScreen("/ca", (byte) 5, (byte) 7, false);
					} else {
						drawImageResource("/b", (byte) 0, (byte) 0, false, 224);
						state = 4;
					}
					return;
				}

				++controlsPage;
				break;
			case 12:
				// The finished level is saved with its best time, and the next one to continue.
				writeSave(true);
				showScreen("/" + levelIndex, (byte) 100, (byte) 15,
						true);
				setScroll(endingText, 25, 95);
				state = 8;
				playSound(3);
				break;
			case 13:
				// Moves the level start forward by the paused span so the clock resumes where it
				// stopped. For example, 30 s played before pausing sets startMillis to 30 s before
				// now.
				Level.startMillis = System.currentTimeMillis() - pausedLevelTime;
				state = 4;
				// This always returns, so the key that resumes play is not also used as a move.
				if (state == 4) {
					return;
				}
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 7:
			case 11:
			default:
				break;
			}
		}

		// Codes -7, -6 and 35 ('#') open the in-game menu during play; 48 and 53 ('0' and '5')
		// drive the sword flag.
		switch (keyCode) {
		case -7:
		case -6:
		case 35:
			if (pressed && state == 4) {
				this.openMenu(1);
			}
			break;
		case 42:
			// In teleport mode this runs on release as well as press, since pressed is not checked.
			if (state == 4 && teleportMode) {
				player.teleportToExit();
			} else if (pressed && state == 4) {
				this.openMenu(1);
			}
			break;
		case 48:
		case 53:
			keySwordHeld = pressed;
			break;
		default:
			break;
		}

		switch (keyCode) {
		case -4:
			keyRightHeld = pressed;
			break;
		case -3:
			keyLeftHeld = pressed;
			break;
		case -2:
			keyDownHeld = pressed;
			break;
		case -1:
			keyUpHeld = pressed;
			break;
		// '1' and '6' set the same flag as up, matching the parry keys listed on the controls
		// pages.
		case 49:
		case 54:
			keyUpHeld = pressed;
			break;
		case 50:
		case 51:
		case 52:
		case 55:
		case 56:
		case 57:
			keyNumHeld = pressed;
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the options menu over the last frame when it is open; otherwise draws, or moves on,
	 * the current state. frameCounter counts only frames without the menu.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (optionsOpen) {
			g.setFont(this.boldFont);
			g.setColor(153, 0, 0);
			g.drawRect(17, 40, 93, 80);
			g.drawRect(18, 41, 93, 80);
			g.setColor(255, 255, 153);
			g.fillRect(18, 41, 92, 79);
			g.setColor(153, 0, 0);
			g.drawString("Options", 44, 43, 20);
			g.drawLine(17, 54, 110, 54);
			// Shows two entries on each side of the cursor, wrapping around; with 7 entries and
			// cursor 0 the rows above are entries 5 and 6.
			int prev2 = this.menuCursor - 2;
			int prev1 = this.menuCursor - 1;
			byte current = this.menuCursor;
			int next1 = this.menuCursor + 1;
			int next2 = this.menuCursor + 2;
			if (prev2 < 0) {
				prev2 += menuCounts[menuIndex];
			}

			if (prev1 < 0) {
				prev1 += menuCounts[menuIndex];
			}

			if (next1 >= menuCounts[menuIndex]) {
				next1 -= menuCounts[menuIndex];
			}

			if (next2 >= menuCounts[menuIndex]) {
				next2 -= menuCounts[menuIndex];
			}

			g.setFont(this.smallFont);
			g.drawString(menuLabels[menuItems[menuIndex][prev2]], 19, 57, 20);
			g.drawString(menuLabels[menuItems[menuIndex][prev1]], 19, 70, 20);
			g.drawString(menuLabels[menuItems[menuIndex][next1]], 19, 96, 20);
			g.drawString(menuLabels[menuItems[menuIndex][next2]], 19, 109, 20);
			g.setColor(153, 0, 0);
			g.fillRect(17, 80, 93, 15);
			g.setFont(this.boldFont);
			g.setColor(255, 255, 255);
			g.drawString(menuLabels[menuItems[menuIndex][current]], 19, 83,
					20);
			g.setColor(153, 0, 0);
			g.fillRect(84, 145, 44, 15);
			g.setColor(-1);
			g.drawString("Select", 93, 148, 20);
			return;
		} else {
			switch (state) {
			case 0:
				fillScreen(16777215);
				g.drawImage(fontImage, 12, 70, 20);
				// From here on fontImage holds the glyph sheet used by drawText and drawScroll.
				fontImage = null;

				try {
					fontImage = Image.createImage("/f");
				} catch (Exception e) {
					;
				}

				state = 1;
				break;
			case 1:
				this.loadGameData();
				break;
			case 2:
				// The title shows for 2 s after loadGameData set startTime, then the main screen
				// takes over.
				if (System.currentTimeMillis() - startTime > 2000L) {
					titleImage = null;
					showScreen("/ca", (byte) 5, (byte) 7, false);
					return;
				}

				fillScreen(0);
				drawText("PRINCE OF PERSIA", 36, 23);
				drawText("<> 2003 BLUEFIN GAMES", 26, 32);
				drawText("- UNDER LICENSE BY", 31, 40);
				drawText("REDWOOD INTERACTIVE", 15, 48);
				drawText("BASED ON JOHN DOE'S", 18, 78);
				drawText("PRINCE OF PERSIA", 36, 86);
				drawText("- <>1989 JOHN DOE -", 19, 93);
				drawText("ALL RIGHTS RESERVED.", 30, 104);
				drawText("PRINCE OF PERSIA IS A", 27, 112);
				drawText("REGISTERED TRADEMARK OF", 23, 120);
				drawText("JOHN DOE.", 39, 128);
				g.setClip(35, 57, 61, 19);
				g.drawImage(titleImage, 35, 57, 20);
				this.menuReady = false;
				break;
			case 3:
				directGraphics.drawPixels(frameBuffer, false, 0, 128, 0, 0, 128,
						160, 0, 444);
				// The "menu" hint blinks, shown for 3 frames and hidden for 3.
				if (showMenuHint && (frameCounter / 3 & 1) == 0) {
					g.setColor(255, 255, 153);
					g.fillRect(97, 148, 29, 9);
					g.setColor(153, 0, 0);
					g.drawRect(97, 148, 29, 9);
					Font font = g.getFont();
					g.setFont(this.smallFont);
					g.drawString("menu", 99, 148, 20);
					g.setFont(font);
				}

				this.menuReady = true;
				break;
			case 4:
				// One game tick: logic, then the camera, then drawing, so the camera follows the
				// position from this tick.
				gameLevel.update();
				updateCamera();
				gameLevel.draw();
				player.draw(0, 0);
				gameLevel.drawMarkers();
				// The black bars slide 8 px per frame up to 40 px, which takes 5 frames, and slide
				// back the same way.
				if (player.letterbox) {
					if (letterboxHeight < 40) {
						letterboxHeight += 8;
					}

					if (letterboxHeight > 40) {
						letterboxHeight = 40;
					}
				} else {
					if (letterboxHeight > 0) {
						letterboxHeight -= 8;
					}

					if (letterboxHeight < 0) {
						letterboxHeight = 0;
					}
				}

				if (letterboxHeight != 0) {
					g.setClip(0, 0, 128, 160);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, 128, letterboxHeight);
					g.fillRect(0, 160 - letterboxHeight, 128, letterboxHeight);
				}

				// The label strip shows when the level's label is on and tips are enabled, or
				// always while teleport or god mode is on.
				if (gameLevel.labelShown && tipsOn || teleportMode || player.godMode) {
					graphics.setClip(0, 0, 128, 160);
					g.setColor(0, 0, 0);
					g.fillRect(0, 160 - Level.labelRows * 9, 128, 9 * Level.labelRows);
					graphics.drawImage(Level.labelImage, 0, 160 - Level.labelRows * 7, 20);
				}

				player.drawHud();
				if (overlay != null) {
					overlay.draw();
				} else if (player.attached != null) {
					player.attached.draw();
				}
				break;
			case 5:
				startGame();
				break;
			case 6:
				directGraphics.drawPixels(frameBuffer, false, 0, 128, 0, 0, 128,
						160, 0, 444);
				drawScroll();
				break;
			case 7:
				// Runs for a single frame, since state moves to 12 at once, so each level's time
				// is added to the total only once.
				totalTime += levelTimer;
				state = 12;
				playSound(2);
				break;
			case 8:
				directGraphics.drawPixels(frameBuffer, false, 0, 128, 0, 0, 128,
						160, 0, 444);
				drawScroll();
				break;
			default:
				break;
			case 9:
				directGraphics.drawPixels(frameBuffer, false, 0, 128, 0, 0, 128,
						160, 0, 444);
				g.setColor(255, 255, 255);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setClip(0, 0, 128, 160);
				switch (tipPage) {
				case 0:
					g.drawString("PRINCE OF PERSIA", 64, 20, 17);
					g.drawString(
							"Version "
									+ CMIDlet.instance.getAppProperty("MIDlet-Version"),
							64, 35, 17);
					g.drawString("\u00a9 BLUEFIN GAMES 2003", 64, 55, 17);
					g.drawString("INFO AND SUPPORT:", 64, 85, 17);
					g.drawString("WWW.BLUEFIN.EXAMPLE", 64, 100, 17);
					g.drawString("SUPPORT@", 64, 115, 17);
					g.drawString("BLUEFIN.EXAMPLE", 64, 130, 17);
					break;
				case 1:
					g.drawString("PROGRAMMING:", 64, 20, 17);
					g.drawString("Alex Smith", 64, 35, 17);
					g.drawString("Sam Jones", 64, 50, 17);
					g.drawString("GRAPHICS:", 64, 73, 17);
					g.drawString("Pat Brown", 64, 88, 17);
					g.drawString("SOUND DESIGN:", 64, 118, 17);
					g.drawString("Chris Green", 64, 133, 17);
					break;
				case 2:
					g.drawString("GAME DESIGN:", 64, 20, 17);
					g.drawString("Robin Gray", 64, 35, 17);
					g.drawString("ART DIRECTOR:", 64, 65, 17);
					g.drawString("Taylor White", 64, 80, 17);
					g.drawString("PRODUCER:", 64, 110, 17);
					g.drawString("Morgan Black", 64, 125, 17);
				default:
					break;
				}
				break;
			case 10:
				directGraphics.drawPixels(frameBuffer, false, 0, 128, 0, 0, 128,
						160, 0, 444);
				g.setColor(255, 255, 255);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.setClip(0, 0, 128, 160);
				switch (controlsPage) {
				case 0:
					g.drawString("MOVEMENT:", 64, 15, 17);
					g.drawString("UP:", 64, 45, 17);
					g.drawString("JUMP OR CLIMB", 64, 60, 17);
					g.drawString("DOWN:", 64, 75, 17);
					g.drawString("GO DOWN,", 64, 90, 17);
					g.drawString("DRINK POTION", 64, 105, 17);
					g.drawString("RIGHT:", 64, 120, 17);
					g.drawString("GO TO RIGHT", 64, 135, 17);
					break;
				case 1:
					g.drawString("LEFT:", 64, 15, 17);
					g.drawString("GO TO LEFT", 64, 30, 17);
					g.drawString("COMBAT:", 64, 60, 17);
					g.drawString("5, 0:", 64, 90, 17);
					g.drawString("TAKE THE SWORD", 64, 105, 17);
					g.drawString("IN / OUT", 64, 120, 17);
					break;
				case 2:
					g.drawString("-DURING COMBAT-", 64, 15, 17);
					g.drawString("1, 6:", 64, 30, 17);
					g.drawString("PARRY", 64, 45, 17);
					g.drawString("OTHER NUMKEYS:", 64, 60, 17);
					g.drawString("ATTACK", 64, 75, 17);
					g.drawString("SPECIAL ATTACK:", 64, 90, 17);
					g.drawString("PARRY", 64, 105, 17);
					g.drawString("THEN", 64, 120, 17);
					g.drawString("ATTACK QUICKLY", 64, 135, 17);
				}
				break;
			case 11:
				player.restart();
				state = 4;
				break;
			case 12:
				fillScreen(0);
				g.setColor(255, 255, 0);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString("LEVEL TIME", 64, 30, 17);
				g.drawString("BEST TIME", 64, 65, 17);
				g.drawString("TOTAL TIME", 64, 100, 17);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// Formats whole seconds as minutes and two-digit seconds: 125000 ms gives 125 s,
				// shown as "2:05".
				int levelSeconds = (int) levelTimer / 1000;
				g.drawString(
						String.valueOf((new StringBuffer())
								.append(String.valueOf(levelSeconds / 60))
								.append(":")
								.append(levelSeconds % 60 / 10)
								.append(levelSeconds % 60
										% 10)), 64, 45, 17);
				// Updating the best time here on every frame gives the same result each time,
				// since the level time no longer changes.
				if (levelTimer < bestTimes[levelIndex]) {
					bestTimes[levelIndex] = levelTimer;
				}

				int bestSeconds = (int) bestTimes[levelIndex] / 1000;
				g.drawString(
						String.valueOf((new StringBuffer())
								.append(String.valueOf(bestSeconds / 60))
								.append(":")
								.append(bestSeconds % 60 / 10)
								.append(bestSeconds % 60
										% 10)), 64, 80, 17);
				int totalSeconds = (int) totalTime / 1000;
				g.drawString(
						String.valueOf((new StringBuffer())
								.append(String.valueOf(totalSeconds / 60))
								.append(":")
								.append(totalSeconds % 60 / 10)
								.append(totalSeconds % 60
										% 10)), 64, 115, 17);
				break;
			case 13:
				// The first pause frame records the elapsed times. The blue bars then grow 8 px
				// per frame and cover the screen after 10 frames, and only then are the times
				// shown.
				if (pauseAnim < 80) {
					if (pauseAnim == 0) {
						pausedLevelTime = System.currentTimeMillis()
								- Level.startMillis;
						pausedTotalTime = totalTime + pausedLevelTime;
					}

					gameLevel.draw();
					player.draw(0, 0);
					gameLevel.drawMarkers();
					pauseAnim += 8;
					g.setClip(0, 0, 128, 160);
					g.setColor(0, 0, 100);
					g.fillRect(0, 0, 128, pauseAnim);
					g.fillRect(0, 160 - pauseAnim, 128, pauseAnim);
				} else {
					g.setColor(0, 0, 100);
					g.fillRect(0, 0, 128, 160);
					g.setColor(255, 255, 0);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.drawString("PRINCE OF PERSIA", 64, 24, 17);
					g.drawString("GAME PAUSED", 64, 45, 17);
					g.drawString("LEVEL TIME", 64, 70, 17);
					g.drawString("TOTAL TIME", 64, 110, 17);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					int pausedLevelSeconds = (int) pausedLevelTime / 1000;
					g.drawString(
							String.valueOf((new StringBuffer())
									.append(String.valueOf(pausedLevelSeconds / 60))
									.append(":")
									.append(pausedLevelSeconds % 60 / 10)
									.append(pausedLevelSeconds % 60
											% 10)), 64, 85, 17);
					int pausedTotalSeconds = (int) pausedTotalTime / 1000;
					g.drawString(
							String.valueOf((new StringBuffer())
									.append(String.valueOf(pausedTotalSeconds / 60))
									.append(":")
									.append(pausedTotalSeconds % 60 / 10)
									.append(pausedTotalSeconds % 60
											% 10)), 64, 125, 17);
				}
			}
		}

		++frameCounter;
	}

	static final void resetKeys() {
		keyDownHeld = false;
		keyUpHeld = false;
		keyRightHeld = false;
		keyLeftHeld = false;
		keySwordHeld = false;
		keyNumHeld = false;
		anyKeyHeld = false;
	}

	/**
	 * Reads the packed sprite, map, sound and level-size data in a fixed order through the shared
	 * stream. An exception skips the rest, but state still moves to 2 and the save is loaded.
	 */
	private final void loadGameData() {
		System.gc();
		resetKeys();

		try {
			resourceStream = "a".getClass().getResourceAsStream("/p");
			short pCount = readShort();
			readShort();
			spriteSheets[0] = new short[pCount];

			int i;
			for (i = 0; i < pCount; ++i) {
				spriteSheets[0][i] = readShort();
			}

			spriteSheets[0][5] = 3855;
			resourceStream.close();
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream("/a");
			short aCount = readShort();
			short aTotal = readShort();
			// The file gives the count of stored entries and the full count; the entries past the
			// stored count are filled from single-byte indices that follow.
			spriteSheets[1] = new short[aCount / 2 + aTotal];

			for (i = 0; i < aCount; ++i) {
				spriteSheets[1][i] = readShort();
			}

			spriteSheets[1][5] = 3855;

			// remaining entries are copies of earlier ones, referenced by index
			for (i = 0; i < aTotal - aCount; ++i) {
				spriteSheets[1][i + aCount] = spriteSheets[1][readByte()];
			}

			resourceStream.close();
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream("/s");
			short sCount = readShort();
			short sTotal = readShort();
			spriteSheets[3] = new short[sCount / 2 + sTotal];

			for (i = 0; i < sCount; ++i) {
				spriteSheets[3][i] = readShort();
			}

			spriteSheets[3][0] = 3855;

			for (i = 0; i < sTotal - sCount; ++i) {
				spriteSheets[3][i + sCount] = spriteSheets[3][readByte()];
			}

			resourceStream.close();
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream("/e");
			short eCount = readShort();
			readShort();
			spriteSheets[2] = new short[eCount];

			for (i = 0; i < eCount; ++i) {
				spriteSheets[2][i] = readShort();
			}

			spriteSheets[2][5] = 3855;
			resourceStream.close();
			resourceStream = "a".getClass().getResourceAsStream("/d");
			goalScene = new Actor();
			goalScene.init();
			goalScene.setState(0);
			trapScene = new MovingSprite(true);
			guardScene = new Switch(true);
			pickupScene = new Pickup(true);
			doorScene = new Door(true);
			itemScene = new Item(true);
			portalScene = new Portal(true);
			blockScene = new Block(true);
			player = new Player();
			System.gc();
			// Must come after both blockScene and player are built, since the two share this frame
			// object.
			blockScene.frames[11] = player.frames[12];
			// The map data is read from the same "/d" stream after the shared objects are built,
			// so the order of these reads must match the file.
			cellTypes = new byte[336];
			readBytes(cellTypes);
			collisionMask = new byte[2688];
			readBytes(collisionMask);
			spareScene = new Actor();
			spareScene.init();
			spareScene.setState(0);
			enemyScenes = new Actor[2];

			for (i = 0; i < 2; ++i) {
				enemyScenes[i] = new Actor();
				enemyScenes[i].init();
				enemyScenes[i].setState(0);
			}

			resourceStream.close();
			byte[] sizeBytes = new byte[2];
			resourceStream = "a".getClass().getResourceAsStream("/ga");
			byte soundCount = (byte) resourceStream.read();
			int[] soundSizes = new int[soundCount + 1];

			for (i = 0; i < soundCount; ++i) {
				resourceStream.read(sizeBytes);
				// Sound and level sizes are big-endian, unlike readShort; the high sound byte is
				// signed here, while the level-size bytes are not.
				soundSizes[i] = sizeBytes[0] * 256 + (sizeBytes[1] & 255);
			}

			for (i = 0; i < soundCount; ++i) {
				soundData[i] = new byte[soundSizes[i]];
				resourceStream.read(soundData[i]);
			}

			resourceStream.close();
			System.gc();
			resourceStream = "a".getClass().getResourceAsStream("/l");
			levelCount = readByte();
			levelSizes = new int[levelCount];

			for (i = 0; i < levelCount; ++i) {
				levelSizes[i] = resourceStream.read() * 256
						+ resourceStream.read();
			}

			resourceStream.close();
			titleImage = Image.createImage("/lo");
		} catch (Exception e) {
			;
		}

		Level.labelImage = Image.createImage(128, 18);
		Level.labelGraphics = Level.labelImage.getGraphics();
		initialized = true;
		startTime = System.currentTimeMillis();
		state = 2;
		levelIndex = 0;
		savedLevel = 0;
		this.loadSave();
	}

	/**
	 * Keeps a single Sound object and reloads it with the requested clip, so a new sound replaces
	 * one still playing; nothing plays while sound is off.
	 */
	public static final void playSound(int index) {
		if (soundOn) {
			if (sound == null) {
				sound = new Sound(soundData[index], 1);
			} else {
				if (sound.getState() == 0) {
					sound.stop();
				}

				sound.init(soundData[index], 1);
			}

			sound.play(1);
		}
	}

	/**
	 * Decodes a paletted image into frameBuffer: width, height and colour count as shorts, the
	 * palette, then one index byte per pixel. x equal to 100 centres the image, so width 80 gives
	 * x 24.
	 */
	private static final void drawImageResource(String path, byte x, byte y,
			boolean mirror, int stride) {
		try {
			resourceStream = "a".getClass().getResourceAsStream(path);
			short w = readShort();
			short h = readShort();
			if (x == 100) {
				x = (byte) ((128 - w) / 2);
			}

			short paletteCount = readShort();

			int row;
			for (row = 0; row < paletteCount; ++row) {
				colorMap[row] = readShort();
			}

			for (row = 0; row < h; ++row) {
				for (int col = 0; col < w; ++col) {
					int index = resourceStream.read();
					// colors without alpha bits are transparent
					if ((colorMap[index] & 0xF000) != 0) {
						frameBuffer[(y + row) * stride + col + x] = colorMap[index];
						if (mirror) {
							// Mirroring also writes each pixel at 2w - 1 - col, so an image w wide
							// fills 2w pixels with a symmetric copy.
							frameBuffer[(y + row) * stride + 2 * w - 1 - col + x] = colorMap[index];
						}
					}
				}
			}

			resourceStream.close();
			System.gc();
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Builds a still screen from the "/ch" background, an optional "/po" layer and the given
	 * image, then enters state 3; the menu hint shows only for the "/ca" main screen.
	 */
	private static final void showScreen(String path, byte x, byte y,
			boolean mirror) {
		showMenuHint = path.compareTo("/ca") == 0;
		state = 3;
		drawImageResource("/ch", (byte) 0, (byte) 0, true, 128);
		if (mirror) {
			drawImageResource("/po", (byte) 24, (byte) 15, true, 128);
		}

		drawImageResource(path, x, y, false, 128);
		playSound(0);
	}

	/**
	 * Saves the current level as the one to continue, builds and loads it, and draws a first frame
	 * at once so the screen has a picture before the next tick.
	 */
	private final void startGame() {
		gameLevel = null;
		drawImageResource("/b", (byte) 0, (byte) 0, false, 224);
		writeSave(false);
		gameLevel = new Level();
		gameLevel.load(levelIndex);
		playSound(1);
		state = 4;
		gameLevel.update();
		updateCamera();
		gameLevel.draw();
		player.draw(0, 0);
		gameLevel.drawMarkers();
	}

	/**
	 * Centres the player on the 128 x 160 view and clamps the result to the level's scroll limits.
	 * For example posX 200 gives scrollX 136 unless maxScrollX is lower; y is first raised by 13
	 * px.
	 */
	static final void updateCamera() {
		if (initialized) {
			int x = player.posX;
			int y = player.posY - 13;
			x -= 64;
			if (x < 0) {
				x = 0;
			}

			if (x > gameLevel.maxScrollX) {
				x = gameLevel.maxScrollX;
			}

			y -= 80;
			if (y <= 0) {
				y = 0;
			} else if (y >= gameLevel.maxScrollY) {
				y = gameLevel.maxScrollY;
			}

			gameLevel.scrollX = x;
			gameLevel.scrollY = y;
		}
	}

	/**
	 * Reads the first record if one exists; with no record, or on any error, it writes a fresh
	 * record from the current values. Times are rebuilt from minute and second bytes, so 16 and 40
	 * give 1000000 ms.
	 */
	private final void loadSave() {
		try {
			recordStore = RecordStore.openRecordStore("prince_72101", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			if (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				saveBuffer = recordStore.getRecord(recordId);
				savedLevel = saveBuffer[0];
				soundOn = saveBuffer[1] == 1;

				for (int i = 0; i < 7; ++i) {
					bestTimes[i] = (long) ((saveBuffer[2 + i * 2] & 255)
							* 1000 * 60)
							+ (long) ((saveBuffer[2 + i * 2 + 1] & 255) * 1000);
				}

				totalTime = (long) ((saveBuffer[16] & 255) * 1000 * 60)
						+ (long) saveBuffer[17] * 1000L;
				tipsOn = saveBuffer[18] == 1;
				enumeration.destroy();
				recordStore.closeRecordStore();
			} else {
				enumeration.destroy();
				recordStore.closeRecordStore();
				writeSave(false);
			}
		} catch (Exception e) {
			writeSave(false);
		}

	}

	/**
	 * With advance true it stores the following level, wrapping to 0 after the last one. Times are
	 * stored only as whole minutes and seconds, and the first record is overwritten or else added.
	 */
	static final void writeSave(boolean advance) {
		savedLevel = levelIndex;
		if (advance) {
			++savedLevel;
			if (savedLevel == levelCount) {
				savedLevel = 0;
			}
		}

		saveBuffer[0] = (byte) savedLevel;
		saveBuffer[1] = (byte) (soundOn ? 1 : 0);

		for (int i = 0; i < 7; ++i) {
			// Minutes are kept as one byte and read back with & 255, so values up to 255 minutes
			// survive.
			saveBuffer[2 + i * 2] = (byte) (bestTimes[i] / 1000L / 60L);
			saveBuffer[2 + i * 2 + 1] = (byte) (bestTimes[i] / 1000L % 60L);
		}

		saveBuffer[16] = (byte) (totalTime / 1000L / 60L);
		saveBuffer[17] = (byte) (totalTime / 1000L % 60L);
		saveBuffer[18] = (byte) (tipsOn ? 1 : 0);

		try {
			recordStore = RecordStore.openRecordStore("prince_72101", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			if (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				recordStore.setRecord(recordId, saveBuffer, 0,
						saveBuffer.length);
			} else {
				recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
			}

			enumeration.destroy();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Returns 0 if the read throws; end of stream gives (byte) -1.
	 */
	static final byte readByte() {
		try {
			return (byte) resourceStream.read();
		} catch (Exception e) {
			return 0;
		}
	}

	// reads a little-endian 16-bit value
	static final short readShort() {
		int low;
		int high;
		try {
			low = resourceStream.read();
			high = resourceStream.read();
		} catch (Exception e) {
			return 0;
		}

		return (short) ((high << 8) + low);
	}

	static final void readBytes(byte[] buffer) {
		try {
			resourceStream.read(buffer);
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Resets the total time, shows the story screen and starts the scroll; '\' in the text breaks
	 * lines.
	 */
	private static final void showStory() {
		levelIndex = 0;
		setScroll("THE SULTAN\'S WIVES\\HAVE BEEN KIDNAPPED\\BY THE VIZIER TO\\"
				+ "CARRY OUT\\EXPERIMENTS\\ON ABSTINENCE.\\THE SULTAN\'S REAL\\MA"
				+ "D! HE NO LONGER\\KNOWS HOW TO\\EXPRESS HIS\\DESIRES.\\SEVEN F"
				+ "EMALE\\PRISONERS\\AND ONLY YOU CAN\\SET THEM FREE AND\\BRING"
				+ " THEM BACK\\TO LIFE.", 25, 95);
		totalTime = 0L;
		showScreen("/v", (byte) 24, (byte) 15, false);
		state = 6;
		playSound(3);
	}

	/**
	 * Opens menu 0 or 1 at its first entry and first syncs the sound and tips labels with the
	 * current settings, since those slots may be out of date.
	 */
	public final void openMenu(int index) {
		if (index >= 0 && index <= 2) {
			optionsOpen = true;
			menuIndex = (byte) index;
			menuCursor = 0;
			if (soundOn) {
				menuItems[0][2] = 3;
				menuItems[1][3] = 3;
			} else {
				menuItems[0][2] = 2;
				menuItems[1][3] = 2;
			}

			if (tipsOn) {
				menuItems[0][6] = 11;
				menuItems[1][6] = 11;
			} else {
				menuItems[0][6] = 12;
				menuItems[1][6] = 12;
			}

		}
	}

	/**
	 * textX is stored one pixel left of the given x; scrollEnd is set by drawScroll.
	 */
	private static final void setScroll(String text, int x, int y) {
		textX = x - 1;
		textY = y;
		scrollText = text;
		scrollPos = 0;
		scrollEnd = 0;
	}

	// draws up to five '\'-separated lines, each centred, from scrollPos on
	private final void drawScroll() {
		int lineY = textY;
		int lineCount = 0;
		int lineStart = scrollPos;

		// The length of the first line is needed before drawing it so it can be centred.
		int lineEnd;
		for (lineEnd = lineStart; lineEnd < scrollText.length()
				&& scrollText.charAt(lineEnd) != 92; ++lineEnd) {
			;
		}

		int lineLength = lineEnd - lineStart;

		int pos;
		for (pos = scrollPos; pos < scrollText.length(); ++pos) {
			if (scrollText.charAt(pos) == 92) {
				lineY += 8;
				lineStart = pos + 1;
				++lineCount;

				int nextEnd;
				for (nextEnd = lineStart; nextEnd < scrollText.length()
						&& scrollText.charAt(nextEnd) != 92; ++nextEnd) {
					;
				}

				lineLength = nextEnd - lineStart;
			} else {
				// Stops at the first character of a sixth line, leaving pos there as the start of
				// the next page.
				if (lineCount == 5) {
					break;
				}

				// Each glyph is 4 px wide in the sheet, starting at the space character, so 'A'
				// sits at offset 132. Clipping to a 4 x 5 box and shifting the sheet left shows
				// just that glyph.
				int glyphOffset = (scrollText.charAt(pos) - 32) * 4;
				// Centres within 78 px; a 10-character line gets (78 - 40) / 2 = 19 px of indent.
				int indent = (78 - lineLength * 4) / 2;
				graphics.setClip(textX + indent + (pos - lineStart) * 4,
						lineY, 4, 5);
				graphics.drawImage(fontImage, textX + indent + (pos - lineStart) * 4 - glyphOffset, lineY, 20);
			}
		}

		scrollEnd = pos;
	}

	// moves to the next page of the scroll text; true while text remains
	private final boolean scrollActive() {
		// Moves the page start to where the last drawn page stopped, so it must follow at least
		// one drawScroll call.
		this.scrollPos = this.scrollEnd;
		return this.scrollPos < scrollText.length();
	}

	private final void drawText(String text, int x, int y) {
		int lineStart = 0;

		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == 92) {
				y += 6;
				lineStart = i + 1;
			} else {
				int glyphOffset = (text.charAt(i) - 32) * 4;
				graphics.setClip(x + (i - lineStart) * 4, y, 4, 5);
				graphics.drawImage(fontImage, x + (i - lineStart) * 4 - glyphOffset, y,
						20);
			}
		}

	}

	/**
	 * If play is hidden, it is switched to the pause screen, so that coming back shows the paused
	 * view and the clock stays stopped.
	 */
	public final void hideNotify() {
		paused = true;
		if (state == 4) {
			pauseAnim = 0;
			state = 13;
		}

	}

	public final void showNotify() {
		paused = false;
	}
}
