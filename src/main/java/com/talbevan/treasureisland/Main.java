/*
 * Runs the start-up screens and menus of a MIDlet game as a state machine: the view calls update
 * once per tick with the pressed key and render to draw the current state. changeState performs
 * each transition's setup: leaving the splash computes the menu and text-page layout from the
 * screen size, wraps the text pages and loads the saved sound flags. Starting a game hands the
 * scene to a GameScreen, and returning to the menu takes it back. Sound flags are kept in record 1
 * and the highest unlocked level in record 2 of one record store. iSelection names the row of iLog
 * and iKeys to show and must be set before changeState, which sizes iAnim from that row.
 */
package com.talbevan.treasureisland;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Creature;
import unnamed.GameMidlet;
import unnamed.Scene;
import unnamed.GameScreen;
import unnamed.LevelMap;
import unnamed.Pirate;

public class Main extends GameMidlet implements Scene {
	/**
	 * On/off flags of the sound settings menu, index 0 controls the melody
	 */
	public static byte[] snd = new byte[] { 1, 1 };

	/**
	 * Negative states are the start-up screens; the others are menu pages, text pages, exit and
	 * game.
	 */
	private static final int //
			ST_NONE = -5, //
			ST_LOGO = -4, //
			ST_SPLASH = -3, //
			ST_MENU = 0, //
			ST_LEVELS = 1, //
			ST_SOUND = 2, //
			ST_HELPLINES = 3, //
			ST_SCORELINES = 4, //
			ST_EXIT = 5, //
			ST_CONTINUE = 6, //
			ST_FIRST_MENU = 7, //
			ST_GAME = 10;
	/**
	 * iTicks counts update calls from start-up and is never reset.
	 */
	private int iCurState = ST_NONE, iTicks, iWRes, iHRes, iX, iY,
			iVisible, iImgW, iImgH, iYGap, iSelected, iPrevSelected, iFirst,
			iPrevFirst, iHelpW, iHelpH, iHelpMaxW, iHelpMaxH, iTextX, iTextY,
			iHelpX, iLineFullH, iLinesPerPage, iFirstLine;

	private GameScreen iGame;

	/**
	 * Per-row index into animations; 0 is at rest, and a newly selected row starts at 1.
	 */
	private int[] iAnim;

	/**
	 * Horizontal pixel offsets added to a row's x in turn, giving a shake that dies out; index 0
	 * means no offset.
	 */
	private static final int[] //
	animations = { 0, -4, 4, -3, 3, -2, 2, -2, 2, -1, 1, -1, 1 };

	private int iKeyW, iKeyH;

	private byte lvl; // max unlocked level

	/**
	 * Key codes as update receives them; the soft keys are negative.
	 */
	private static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7,
			KEY_UP = 1, KEY_DOWN = 6, KEY_FIRE = 8;

	private Image logo0, keys;

	private Image item;

	private Image selitem;

	private Font menuFont, keyFont, textFont;

	/**
	 * Lines of every menu and text page
	 */
	private String[][] iLog;

	/**
	 * Left & right keys names
	 */
	private String[][] iKeys;

	/** index of the shown table in iLog and iKeys */
	private int iSelection;

	/** state before the current one */
	private int iPrevSel;

	public Main() {
		initGraphics();
		// localization
		loadTexts();
		// Rows by iSelection: 0 main menu, 1 first menu, 2 level list, 3 sound, 4 and 5 text
		// pages. Row 1 lacks texts[0], so the same item sits one index lower there than in row 0.
		// The one-element rows are split into lines by wrapMenuLines.
		iLog = new String[][] {
		// main menu
				new String[] { texts[0], texts[1], texts[2], texts[3],
						texts[4], texts[5] },
				// menu while no level is unlocked
				new String[] { texts[1], texts[2], texts[3], texts[4],
						texts[5] },
				// level list, filled when opened
				new String[0],
				// sound settings
				new String[2],
				// text page
				new String[] { texts[13] },
				// text page
				new String[] { texts[14] }, };
		iLog[3][0] = texts[9] + " " + texts[11];
		iLog[3][0] = texts[10] + " " + texts[11];

		// Left and right soft-key labels, one pair per iLog row; a null label hides that key.
		iKeys = new String[][] {
		// main menu
				new String[] { texts[5], texts[6] },
				// menu while no level is unlocked
				new String[] { texts[5], texts[6] },
				// level list
				new String[] { texts[7], texts[6] },
				// sound settings
				new String[] { texts[7], texts[8] },
				// text page
				new String[] { texts[7], null },
				// text page
				new String[] { texts[7], null }, };

		// sound resources
		view.loadSounds(new String[] { "/melody.mid" });

		// prepare the game classes
		LevelMap.scaleTables();
		Pirate.scaleFrames();
		Creature.scaleFrameTable();
		// Makes this object the scene the view drives through update and render.
		iScene = this;
		view.setScene(iScene);
		view.setPaintEnabled(true);
	}

	/**
	 * Handles confirm keys first, then timed moves and the back key, then cursor movement and
	 * animation, and last counts the tick; the result is 0 on every path.
	 */
	public final int update(int key) {
		if ((key == KEY_SOFT_RIGHT) || (key == KEY_FIRE)) {
			int newState = iCurState;
			if (iCurState == ST_LOGO) {
				changeState(iCurState, ST_SPLASH);
			} else if (iCurState == ST_SPLASH) {
				// Same as the timed branch below: a saved level above 0 opens the full menu,
				// otherwise the first menu.
				lvl = 0;
				byte[] trails;
				if ((trails = loadRecord(2)) != null) {
					lvl = trails[0];
				}
				if (lvl > 0) {
					newState = ST_MENU;
					iSelection = 0;
				} else {
					newState = ST_FIRST_MENU;
					iSelection = 1;
				}
				changeState(iCurState, newState);
			} else if (iCurState == ST_FIRST_MENU) {
				// In the first menu, index 0 is a new game, because its row has no continue item.
				switch (iSelected) {
				case 0:
					newState = ST_GAME;
					break;
				case 1:
					newState = ST_SOUND;
					iSelection = 3;
					break;
				case 2:
					newState = ST_HELPLINES;
					iSelection = 4;
					break;
				case 3:
					newState = ST_SCORELINES;
					iSelection = 5;
					break;
				case 4:
					newState = ST_EXIT;
					break;
				}
				changeState(iCurState, newState);
			} else if (iCurState == ST_MENU) {
				switch (iSelected) {
				case 0:
					newState = ST_CONTINUE;
					break;
				case 1:
					// With no unlocked level, a new game starts at once; otherwise the level list
					// opens.
					if (lvl > 0) {
						newState = ST_LEVELS;
						iSelection = 2;
					} else {
						newState = ST_GAME;
					}
					break;
				case 2:
					newState = ST_SOUND;
					iSelection = 3;
					break;
				case 3:
					newState = ST_HELPLINES;
					iSelection = 4;
					break;
				case 4:
					newState = ST_SCORELINES;
					iSelection = 5;
					break;
				case 5:
					newState = ST_EXIT;
					break;
				}
				changeState(iCurState, newState);
			} else if (iCurState == ST_SOUND) {
				// Toggles the flag and relabels the row with the on (texts[11]) or off (texts[12])
				// suffix; only flag 0 starts or stops the melody.
				snd[iSelected] ^= 1;
				if (snd[iSelected] == 0) {
					iLog[iSelection][iSelected] = (new StringBuffer()).append(
							texts[9 + iSelected]).append(" ").append(
							texts[12]).toString();
					if (iSelected == 0) {
						view.stopSound(0); // off sound
					}
				} else {
					iLog[iSelection][iSelected] = (new StringBuffer()).append(
							texts[9 + iSelected]).append(" ").append(texts[11])
							.toString();
					if (iSelected == 0) {
						view.playSound(0, -1); // on sound
					}
				}
				iRepaint = true;
			} else if (iCurState == ST_LEVELS) {
				changeState(iCurState, ST_GAME);
			}
		}
		// Moves to the logo on the third update call; that transition records the screen size.
		if (iCurState == ST_NONE) {
			if (iTicks == 2) {
				changeState(iCurState, ST_LOGO);
			}
		} else if (iCurState == ST_LOGO) {
			// Because iTicks counts from start-up, both thresholds run from the first tick. For
			// example, with frameDelay 100 the logo ends at tick 20 and the splash at tick 50.
			if (iTicks * frameDelay >= 2000L) {
				changeState(iCurState, ST_SPLASH);
			}
		} else if (iCurState == ST_SPLASH) {
			if (iTicks * frameDelay >= 5000L) {
				lvl = 0;
				byte[] trails;
				if ((trails = loadRecord(2)) != null) {
					lvl = trails[0];
				}
				if (lvl > 0) {
					iSelection = 0;
					changeState(iCurState, ST_MENU);
				} else {
					iSelection = 1;
					changeState(iCurState, ST_FIRST_MENU);
				}
			}
		} else if ((iCurState == ST_MENU) || (iCurState == ST_FIRST_MENU)) {
			// The left soft key exits from either menu and returns before the tick is counted.
			if (key == KEY_SOFT_LEFT) {
				changeState(iCurState, ST_EXIT);
				return 0;
			}
		} else if ((iCurState == ST_SOUND) || (iCurState == ST_HELPLINES)
				|| (iCurState == ST_SCORELINES)) {
			if (key == KEY_SOFT_LEFT) {
				// Back goes to the state before this one, showing the row that matches it (0 or
				// 1).
				if (iPrevSel == ST_MENU) {
					iSelection = 0;
				} else {
					iSelection = 1;
				}
				changeState(iCurState, iPrevSel);
			}
		} else if (iCurState == ST_LEVELS) {
			if (key == KEY_SOFT_LEFT) {
				iSelection = 0;
				changeState(iCurState, ST_MENU);
			}
		}
		if ((iCurState == ST_MENU) || (iCurState == ST_FIRST_MENU)
				|| (iCurState == ST_LEVELS) || (iCurState == ST_SOUND)) {
			// The cursor stays within the row; the row that becomes selected starts its shake.
			if (key == KEY_DOWN && iSelected < iLog[iSelection].length - 1) {
				++iSelected;
				iAnim[iSelected] = 1;
				iRepaint = true;
			} else if (key == KEY_UP && iSelected > 0) {
				--iSelected;
				iAnim[iSelected] = 1;
				iRepaint = true;
			}
			// Keeps iSelected inside the window [iFirst, iFirst + iVisible). For example, with
			// iVisible 3 and iFirst 0, moving to index 3 sets iFirst to 1.
			if (iSelected >= iFirst + iVisible) {
				iFirst = iSelected + 1 - iVisible;
			}
			if (iSelected < iFirst) {
				iFirst = iSelected;
			}
			// Advances each moving row; after the last offset the modulo brings it back to 0,
			// which stops it.
			for (int i = 0; i < iAnim.length; ++i) {
				if (iAnim[i] > 0) {
					iAnim[i] = (iAnim[i] + 1) % animations.length;
					iRepaint = true;
				}
			}
		}
		if ((iCurState == ST_HELPLINES) || (iCurState == ST_SCORELINES)) {
			// Scrolling stops when the last line is at the page bottom. For example, 20 lines at 8
			// per page gives a first line of at most 12; a page shorter than 8 lines does not
			// scroll.
			if (key == KEY_DOWN && iFirstLine < iLog[iSelection].length
					- iLinesPerPage) {
				++iFirstLine;
				iRepaint = true;
			} else if (key == KEY_UP && iFirstLine > 0) {
				--iFirstLine;
				iRepaint = true;
			}
		}
		++iTicks;
		return 0;
	}

	public final void render(final Graphics g) {
		// step records how far drawing got, for the alert shown on failure.
		int step = 0;
		try {
			// The logo state centres the image on white; later states draw logo0, replaced by
			// /logo.png on leaving the logo, as a full-screen background.
			if (iCurState != ST_NONE) { // draw BG
				if (iCurState == ST_LOGO) { // logo LOGO from center

					g.setClip(0, 0, iWRes, iHRes);
					g.setColor(0x00FFFFFF);
					g.fillRect(0, 0, iWRes, iHRes);
					g.drawImage(logo0, iWRes >> 1, iHRes >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.setClip(0, 0, iWRes, iHRes);
					g.drawImage(logo0, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
			step = 1;
			if ((iCurState == ST_MENU) || (iCurState == ST_FIRST_MENU)
					|| (iCurState == ST_LEVELS) || (iCurState == ST_SOUND)) {
				g.setFont(menuFont);
				for (int i = iFirst; i < iFirst + iVisible
						&& i < iLog[iSelection].length; i++) {
					// The row's y follows its position in the window; the text is centred
					// vertically using the baseline, and x moves by the row's animation offset.
					int y0 = iY + (i - iFirst) * (iImgH + iYGap), //
					textY = y0 + ((iImgH - menuFont.getBaselinePosition()) >> 1), //
					x0 = iX + animations[iAnim[i]];
					g.setClip(x0, y0, iImgW, iImgH);
					if (i == iSelected) {
						g.drawImage(selitem, x0, y0, Graphics.LEFT | Graphics.TOP);
						g.setColor(0x00333366);
					} else {
						g.drawImage(item, x0, y0, Graphics.LEFT | Graphics.TOP);
						g.setColor(0x00333333);
					}
					g.drawString(iLog[iSelection][i], x0 + (iImgW >> 1),
							textY, Graphics.TOP | Graphics.HCENTER);
				}
			} else if ((iCurState == ST_HELPLINES)
					|| (iCurState == ST_SCORELINES)) {
				g.setColor(0x00CFD1AC);
				g.setClip(iHelpX, iY, iHelpW, iHelpH);
				g.fillRect(iHelpX, iY, iHelpW, iHelpH);
				g.setColor(0x00000000);
				g.drawRect(iHelpX, iY, iHelpW - 1, iHelpH - 1);

				// Each corner shows one quarter of selitem: the clip is half the image's size, and
				// the image is shifted so that the matching quarter falls inside it.
				g.setClip(iHelpX - 14, iY - 2, iImgW / 2, iImgH / 2);
				g.drawImage(selitem, iHelpX - 14, iY - 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(iHelpX + iHelpW - iImgW / 2 + 13, iY - 2,
						iImgW / 2, iImgH / 2);
				g.drawImage(selitem, iHelpX + iHelpW - iImgW + 13, iY - 2,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(iHelpX - 14,
						iY + iHelpH - iImgH / 2 + 2, iImgW / 2, iImgH / 2);
				g.drawImage(selitem, iHelpX - 14, iY + iHelpH - iImgH + 2,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(iHelpX + iHelpW - iImgW / 2 + 13, iY + iHelpH
						- iImgH / 2 + 2, iImgW / 2, iImgH / 2);
				g.drawImage(selitem, iHelpX + iHelpW - iImgW + 13, iY
						+ iHelpH - iImgH + 2, Graphics.TOP | Graphics.LEFT);

				g.setColor(0x00333366);
				g.setFont(textFont);
				g.setClip(iHelpX, iY, iHelpW, iHelpH);
				for (int i = iFirstLine; i < iLog[iSelection].length
						&& i < iFirstLine + iLinesPerPage; ++i) {
					g.drawString(iLog[iSelection][i], iTextX, iTextY
							+ (i - iFirstLine) * iLineFullH, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, iWRes, iHRes);
				// Three widening lines form an arrow above the text while lines are scrolled off
				// the top, and below it while lines remain past the page.
				if (iFirstLine > 0) {
					g.setColor(0x00333366);
					for (int i = 1; i <= 3; ++i) {
						g.drawLine(iWRes / 2 - i, iTextY - 5 + 2 + 1 + i, iWRes
								/ 2 + i, iTextY - 5 + 2 + 1 + i);
					}
				}
				if (iFirstLine + iLinesPerPage < iLog[iSelection].length) {
					g.setColor(0x00333366);
					for (int i = 1; i <= 3; ++i) {
						g.drawLine(iWRes / 2 - i, iTextY + iHelpMaxH + 1 - 2
								- i, iWRes / 2 + i, iTextY + iHelpMaxH + 1 - 2
								- i);
					}
				}
			}
			step = 2;
			// draw keys
			if ((iCurState != ST_NONE) && (iCurState != ST_SPLASH)
					&& (iCurState != ST_LOGO)) {
				g.setColor(0x00333366);
				// keys.png holds two halves iKeyW wide. The right key draws the image at iWRes -
				// 2*iKeyW, so its right half lands in the clip. Each label sits a third of iKeyW
				// in from its screen edge.
				for (int i = 0; i < 2; ++i) {
					if (iKeys[iSelection][i] != null) {
						g.setClip(i * (iWRes - iKeyW), iHRes - iKeyH, iKeyW,
								iKeyH);
						g.drawImage(keys, i * (iWRes - iKeyW) - i * iKeyW,
								iHRes - iKeyH, Graphics.TOP | Graphics.LEFT);
						g.drawString(
								iKeys[iSelection][i],
								i * (iWRes - iKeyW + iKeyW / 3) + iKeyW / 3,
								iHRes
										- ((iKeyH + keyFont
												.getBaselinePosition()) >> 1),
								Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		} catch (final Exception e) {
			// Any drawing failure is replaced by an alert that stays until dismissed and shows the
			// step reached: 0 background, 1 menu or text, 2 keys.
			Alert al;
			(al = new Alert("Menu.paint", "STEP: " + step, null, AlertType.INFO))
					.setTimeout(Alert.FOREVER);
			display.setCurrent(al, (Displayable) view);
		}
	}

	/** create all resources needed for drawing */
	private void initGraphics() {
		// A failure here is only logged, and fields not yet set stay null.
		try {
			logo0 = Image.createImage("/devlogo.png");
			menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);

			keys = Image.createImage("/keys.png");
			keyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			iKeyW = keys.getWidth() / 2;
			iKeyH = keys.getHeight();

			textFont = menuFont;
			// Line pitch is 110% of font height; for example, a font 15 pixels high gives 165/10 =
			// 16.
			iLineFullH = 11 * textFont.getHeight() / 10;

			item = Image.createImage("/item.png");
			selitem = Image.createImage("/sitem.png");
			iImgW = item.getWidth();
			iImgH = item.getHeight();
		} catch (final Exception e) {
			System.out.println("Main.initGraphics: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Change game state. Sets up all needed parameters
	 */
	public final void changeState(final int old, final int next) {
		// Exit stops the melody and raises exitRequested; the state is not changed.
		if (next == ST_EXIT) {
			if (snd[0] != 0) {
				view.stopSound(0);
			}
			exitRequested = true;
			return;
		}
		// Each branch sets up leaving the old state. In the menu and game branches an unhandled
		// next state returns early and the state stays, while the other branches still switch
		// state.
		switch (old) {
		case ST_NONE:
			iWRes = view.getScreenWidth();
			iHRes = view.getScreenHeight();
			iRepaint = true;
			break;
		case ST_LOGO:
			logo0 = null;
			try {
				logo0 = Image.createImage("/logo.png");
			} catch (final Exception e) {
			}
			iRepaint = true;
			break;
		case ST_SPLASH:
			// menu and text page layout
			iYGap = 4 * iImgH / 10;
			iX = iWRes - iImgW >> 1;
			iY = iHRes / 10;
			iVisible = 7 * iHRes / 10 / (iImgH + iYGap);
			iHelpW = 8 * iWRes / 10;
			iHelpH = 7 * iHRes / 10;
			iHelpX = iWRes - iHelpW >> 1;
			iTextX = iHelpX + 4;
			iHelpMaxW = iHelpW - 8;
			iTextY = iY + 5;
			iHelpMaxH = iHelpH - 10;
			iLinesPerPage = iHelpMaxH / iLineFullH;
			// Needs iHelpMaxW, set just above, and textFont.
			wrapMenuLines();
			byte[] saved;
			// Saved flags replace the defaults, and the melody follows flag 0.
			if ((saved = loadRecord(1)) != null) {
				snd = saved;
			}
			if (snd[0] != 0) {
				view.playSound(0, -1);
			}
			iRepaint = true;
			break;
		case ST_MENU:
		case ST_FIRST_MENU:
			switch (next) {
			case ST_CONTINUE:
				view.stopSound(0);
				// Continue reuses the running game, or else creates one at the highest unlocked
				// level.
				if (iGame != null) {
					iScene = iGame;
					view.setScene(iScene);
					iRepaint = true;
				} else {
					iGame = new GameScreen(this, view, lvl);
					iScene = iGame;
					view.setScene(iScene);
				}
				break;
			case ST_GAME:
				view.stopSound(0);
				if (iGame != null) {
					iGame.dispose(true);
				}
				// A new game always starts at level 0, disposing any previous one.
				iGame = new GameScreen(this, view, 0);
				iScene = iGame;
				view.setScene(iScene);
				break;
			case ST_SOUND:
				// The menu cursor is saved so it can be restored on return.
				iPrevFirst = iFirst;
				iPrevSelected = iSelected;
				iFirst = iSelected = 0;
				for (int i = 0; i < iLog[iSelection].length; ++i) {
					if (snd[i] == 0) {
						iLog[iSelection][i] = (new StringBuffer()).append(
								texts[9 + i]).append(" ").append(texts[12])
								.toString();
					} else {
						iLog[iSelection][i] = (new StringBuffer()).append(
								texts[9 + i]).append(" ").append(texts[11])
								.toString();
					}
				}
				iRepaint = true;
				break;
			case ST_LEVELS:
				iPrevFirst = iFirst;
				iPrevSelected = iSelected;
				iSelected = 0;
				iFirst = 0;
				// One entry per unlocked level, numbered from 1. For example, lvl 2 gives three
				// entries, and the chosen index becomes the level passed to GameScreen below.
				iLog[iSelection] = new String[lvl + 1];
				for (int i = 0; i < iLog[iSelection].length; ++i) {
					iLog[iSelection][i] = (new StringBuffer()).append(
							texts[15]).append(" ").append(i + 1)
							.toString();
				}
				iRepaint = true;
				break;
			case ST_HELPLINES:
			case ST_SCORELINES:
				iFirstLine = 0;
				iRepaint = true;
				break;
			default:
				return;
			}
			break;
		case ST_SOUND:
			switch (next) {
			case ST_MENU:
			case ST_FIRST_MENU:
				iFirst = iPrevFirst;
				iSelected = iPrevSelected;
				// Sound flags are saved only when leaving the sound page.
				saveRecord(snd, 1);
				iRepaint = true;
				break;
			}
			break;
		case ST_LEVELS:
			switch (next) {
			case ST_MENU:
			case ST_FIRST_MENU:
				iFirst = iPrevFirst;
				iSelected = iPrevSelected;
				iRepaint = true;
				break;
			case ST_GAME:
				view.stopSound(0);
				if (iGame != null) {
					iGame.dispose(true);
				}
				iGame = new GameScreen(this, view, iSelected);
				iScene = iGame;
				view.setScene(iScene);
				break;
			}
			break;
		case ST_HELPLINES:
		case ST_SCORELINES:
			switch (next) {
			case ST_MENU:
			case ST_FIRST_MENU:
				iRepaint = true;
				break;
			}
			break;
		case ST_GAME:
			switch (next) {
			case ST_MENU:
				// Returning from the game shows the main menu with the cursor at the top and the
				// melody resumed if on.
				iSelected = 0;
				iFirst = 0;
				if (snd[0] != 0) {
					view.playSound(0, -1);
				}
				iSelection = 0;
				iScene = this;
				view.setScene(iScene);
				iRepaint = true;
				break;
			default:
				return;
			}
			break;
		}
		// iAnim is sized for the row about to be shown, so iSelection must already name it.
		iAnim = new int[iLog[iSelection].length];
		// The previous state is kept so the back key can return to it.
		iPrevSel = iCurState;
		iCurState = next;
	}

	/**
	 * rms record store helpers
	 */
	public static void saveRecord(final byte[] data, final int id) {
		// On first use two empty records are created, so ids 1 and 2 both exist for setRecord.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(
					"Treasure_island.rms", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(null, 0, 0);
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
			rs.closeRecordStore();
		} catch (final Exception e) {
			System.out.println("saveRecord: " + e);
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (final Exception e2) {
			}
		}
	}

	/**
	 * Returns null when the store has no records or any step fails; a record that is still empty
	 * also comes back null from getRecord.
	 */
	public static byte[] loadRecord(final int id) {
		byte[] data = null;
		try {
			final RecordStore rs = RecordStore.openRecordStore(
					"Treasure_island.rms", true);
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(id);
			}
			rs.closeRecordStore();
		} catch (final Exception e) {
			System.out.println("loadRecord: " + e);
		}
		return data;
	}

	/**
	 * Stores the level as the max unlocked one if it is higher
	 * 
	 * @param level
	 *                : level index
	 */
	public final void recordLevel(final int level) {
		// Only raises the stored level; the value is narrowed to a byte.
		if (level > this.lvl) {
			this.lvl = (byte) level;
			saveRecord(new byte[] { this.lvl }, 2);
		}
	}

	/**
	 * Splits every single-line text page into lines that fit the page width;
	 * '\\' marks a line break
	 */
	public final void wrapMenuLines() {
		// Rows with one element are rewrapped by adding the char widths of each line. ps is the
		// last space and pm the last break. When the width reaches iHelpMaxW and a space follows
		// the last break, that space becomes a backslash. The scan resumes at it, so the break
		// branch counts the new line. A word wider than the page with no space since the last
		// break stays unsplit.
		int newLines = 0;
		char[][] chars = null;
		String[] lines = null;
		for (int k = 0; k < iLog.length; ++k) {
			if (iLog[k].length == 1) // text menu
			{
				newLines = 1;
				int slen = 0, slen2 = 0, pm = -1, ps = -1;
				chars = new char[1][iLog[k][0].length()];
				chars[0] = iLog[k][0].toCharArray();
				for (int i = 0; i < chars[0].length; ++i) {
					if (chars[0][i] == '\\') {
						++newLines;
						pm = ps = i;
						slen2 = slen = 0;
						continue;
					}
					if (chars[0][i] == ' ') {
						ps = i;
					}

					slen2 = slen += textFont.charWidth(chars[0][i]);
					if (slen2 >= iHelpMaxW && pm < ps) {
						chars[0][ps] = '\\';
						pm = ps;
						slen = 0;
						i = ps;
						slen2 = 0;
						--i;
					}
				}
				iLog[k][0] = new String(chars[0]);
				lines = new String[newLines];
				// Splits at each backslash; for example, "ab\cd" gives "ab" and "cd".
				for (int p = 0, oldp = 0; p < lines.length; ++p) {
					int next = iLog[k][0].indexOf('\\', oldp);
					int len = (next == -1 ? iLog[k][0].length() : next)
							- oldp;
					lines[p] = new String(chars[0], oldp, len);
					oldp += len + 1;
				}
				iLog[k] = lines;
			}
		}
	}

	/**
	 * Hiding always stops the melody; showing resumes it only if flag 0 is on and the state is
	 * past the splash start-up.
	 */
	public final void setHidden(final boolean hidden) {
		if (hidden) {
			view.stopSound(0);
		} else {
			if (iCurState != ST_NONE && iCurState != ST_SPLASH) {
				if (snd[0] != 0) {
					view.playSound(0, -1);
				}
			}
		}
	}
}
