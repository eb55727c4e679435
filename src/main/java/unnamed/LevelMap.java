/*
 * Holds one level's world as static state shared by the rest of the game. load reads a binary
 * level resource, scales its coordinates to 70%, and builds solidRanges, a table of walkable
 * x-intervals indexed by y/2 and by layer; it also places random items. render turns the geometry
 * into LayoutSprites only where the scrolling screen edge has just crossed them, and update runs
 * per-tick spawning, bonus timers and the box-opening animation. Query methods such as
 * snapToGround, findFloor, isSolidAt and collectItem read solidRanges and spawns, so load must run
 * before any of them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level map & utilities
 **/
public final class LevelMap {
	/**
	 * Screen passed to load; it supplies random numbers, the actor list, the player and screen
	 * size.
	 */
	private static GameScreen game;
	/**
	 * Levels 4, 5 and 6 take separate branches in load, update, removeEnemy and advanceStage.
	 */
	private static int levelIndex;

	/**
	 * Each entry is {item type, x, row}; an entry becomes null once collected.
	 */
	private static int[][] spawns;
	/**
	 * First index is y/2, second is the layer: 0 holds ground, 1 and 2 hold inset ledge strips,
	 * and midRow holds box tops. Each cell is a flat array of start/end pairs, or null.
	 */
	private static int[][][] solidRanges;

	private static Image groundImage;
	private static Image objectsImage;
	private static Image[] enemyImages;
	private static Image stuffImage;

	/**
	 * Counts coin items (type 3) placed by load; removeEnemy finishes the level only when it is
	 * zero on the last stage.
	 */
	private static int coins;
	/**
	 * Ticks left before pendingSprite is removed; -1 means no bonus is pending.
	 */
	private static int spawnCountdown;

	/**
	 * Box chosen through selectSprite; while it is non-null, update plays its opening animation.
	 */
	private static LayoutSprite selectedSprite;
	/**
	 * The single bonus sprite from spawnBonus; while it is set, no further bonus can appear.
	 */
	private static LayoutSprite pendingSprite;
	private static Vector enemies;

	/**
	 * Rows are {x, y, width in tiles, height in tiles, extra byte} as read by loadLevel.
	 */
	private static int[][] platforms;
	/**
	 * Rows are {frame type, x, y}; a row becomes null after its box has been opened.
	 */
	private static int[][] boxes;
	/**
	 * Rows are {x, y, length in tiles, piece type}.
	 */
	private static int[][] ledges;
	private static int[] stageThresholds;
	private static int stage;

	private static int remainingEnemies;
	private static int cooldown;
	private static int spawnTimer;
	/**
	 * Half the sy passed to load, used as the layer index for box tops.
	 */
	private static int midRow;
	/**
	 * Index into frames for the box animation: 10, 11 and 12 are drawn, 13 ends it, and the value
	 * then resets to 10.
	 */
	private static int animFrame = 10;

	/**
	 * Each row is {width, height, source x, source y, solid width, solid depth, elevation}. A
	 * nonzero elevation gives a box a top layer and a higher display column. Rows 10 to 12 are
	 * animation frames, and rows 21 and 22 position level-6 bonuses.
	 */
	private static final int[][] frames = { { 27, 26, 0, 102, 23, 8, 18 }, { 37, 27, 0, 0, 37, 14, 8 }, { 64, 14, 41, 7, 0, 0, 0 }, { 38, 28, 64, 29, 38, 14, 11 }, { 26, 37, 0, 62, 26, 5, 15 },
			{ 44, 22, 26, 64, 0, 0, 22 }, { 38, 39, 67, 89, 0, 0, 39 }, { 29, 59, 0, 164, 29, 8, 59 }, { 29, 59, 34, 164, 29, 8, 59 }, { 19, 22, 68, 171, 19, 8, 22 }, { 20, 28, 31, 100, 20, 12, 18 },
			{ 29, 31, 71, 58, 20, 12, 18 }, { 24, 13, 1, 135, 20, 12, 18 }, { 25, 29, 87, 174, 25, 12, 26 }, { 64, 32, 73, 130, 64, 6, 32 }, { 15, 87, 114, 43, 15, 8, 87 }, { 40, 9, 87, 163, 0, 0, 0 },
			{ 18, 28, 115, 177, 8, 20, 7 }, { 37, 27, 63, 203, 37, 14, 8 }, { 33, 18, 105, 1, 33, 10, 11 }, { 20, 16, 112, 21, 20, 5, 18 }, { 35, 47, 0, 230, 35, 0, 35 }, { 35, 47, 35, 230, 35, 0, 35 } };

	/**
	 * Source x and y in the objects image for each ledge piece type, indexed by ledges[a][3].
	 */
	private static final int[][] pieceOffsets = { { 0, 28 }, { 25, 129 } };

	/**
	 * Width and height of each enemy type; the row count also sets how many enemy images load
	 * reads.
	 */
	private static final int[][] enemySizes = { { 30, 30 }, { 35, 50 }, { 26, 44 }, { 35, 42 }, { 23, 35 } };

	/**
	 * Width, height, source x and source y inside the stuff image. Types 0 to 3 are placed items,
	 * with 3 being the coin, and types 5 to 9 are bonuses, reached as 4 + d in spawnBonus.
	 */
	private static final int[][] itemSizes = { { 11, 17, 0, 0 }, { 14, 15, 11, 0 }, { 21, 18, 25, 0 }, { 20, 11, 56, 12 }, { 22, 16, 54, 26 }, { 48, 32, 2, 18 }, { 23, 46, 76, 0 }, { 57, 39, 103, 0 },
			{ 57, 39, 160, 0 }, { 57, 39, 217, 0 }, };

	/** Loads a level **/
	public static void load(GameScreen g, int levelNum, int sy) {

		// The following order matters: geometry must be read before it is scaled and turned into
		// ranges, and ranges must exist before spawns are placed on them.
		game = g;
		levelIndex = levelNum;
		midRow = sy / 2;
		spawnCountdown = -1;

		try { // Load level geometry
			loadLevel(levelIndex);
		} catch (IOException e) {
			// A read failure is only logged, so the later loops work on whatever arrays the
			// previous level left behind.
			System.out.println("Model.load res: " + e);
		}
		enemies = new Vector();
		resetCounters();

		if (levelIndex == 6) {
			remainingEnemies = 10;
			cooldown = 4;
		}

		try { // Load images
			if (levelIndex != 5) {
				groundImage = Image.createImage("/ground" + (levelIndex % 7) + ".png");
			}
			// The objects and stuff images are kept across loads; they are created again only
			// after unload has cleared them.
			if (objectsImage == null) {
				objectsImage = Image.createImage("/objects.png");
			}
			if (stuffImage == null) {
				stuffImage = Image.createImage("/stuff.png");
			}
			if (levelIndex != 4 && levelIndex != 5) {
				enemyImages = new Image[enemySizes.length];
				for (int i = 0; i < enemyImages.length; i++) {
					enemyImages[i] = Image.createImage("/enemy" + i + ".png");
				}
			}
		} catch (Exception e) {
			System.out.println("Model.image load: " + e);
		}
		// The stuff image is shared with Pirate drawing code, so it must be set even if the image
		// creation above failed.
		Pirate.sprites = stuffImage;
		// Correction for screen resolution
		for (int a = 0; a < platforms.length; a++) {
			for (int i = 0; i < 2; i++) {
				// Integer 70% scaling that rounds toward zero: 155 becomes 7*155/10 = 108. Only x
				// and y are scaled here, not tile counts.
				platforms[a][i] = 7 * platforms[a][i] / 10;
			}
		}
		for (int a = 0; a < ledges.length; a++) {
			for (int i = 0; i < 2; i++) {
				ledges[a][i] = 7 * ledges[a][i] / 10;
			}
		}
		for (int a = 0; a < boxes.length; a++) {
			// Box columns 1 and 2 are x and y; column 0 is the frame type and stays as it is.
			for (int i = 1; i < 3; i++) {
				boxes[a][i] = 7 * boxes[a][i] / 10;
			}
		}
		for (int i = 0; i < stageThresholds.length; i++) {
			stageThresholds[i] = 7 * stageThresholds[i] / 10;
		}

		/**
		 * Represents solid ground
		 **/
		solidRanges = new int[11 * 4][midRow + 1][]; // [columns][rows][pairs of extremes]
		// Each platform covers y/2 rows from y up to y plus 22 per height tile, with layer-0 span
		// x to x + 11 * width.
		for (int a = 0; a < platforms.length; a++) {
			for (int i = platforms[a][1] / 2; i < (platforms[a][1] + platforms[a][3] * 11 * 2) / 2; i++) {
				addRange(i, 0, platforms[a][0], platforms[a][0] + platforms[a][2] * 11);
			}
		}
		for (int a = 0; a < ledges.length; a++) {
			for (int i = 1; i <= 2; i++) {
				for (int j = (ledges[a][1] + 2) / 2; j < (ledges[a][1] + 11 * 2 - 2) / 2; j++) {
					// Ledge strips are inset 5*i on the left and 5*i + 5 on the right. For x=50
					// and length 4, layer 1 gets 55..84 and layer 2 gets 60..79.
					addRange(j, i, ledges[a][0] + 5 * i, ledges[a][0] + ledges[a][2] * 11 - 5 * i - 5);
				}
			}
			for (int j = (ledges[a][1] + 2) / 2; j < (ledges[a][1] + 11 * 2 - 2) / 2; j++) {
				// Joins the layer-0 pair holding the ledge's x with the pair after it, closing the
				// ground under the ledge's rows.
				removeRange(j, 0, ledges[a][0]);
			}
		}
		for (int a = 0; a < boxes.length; a++) {
			// Forces the box y to an even value, so y/2 maps to whole rows and the y checks in
			// update still match the sprite.
			boxes[a][2] -= boxes[a][2] % 2;
			for (int i = boxes[a][2] / 2; i < (boxes[a][2] + frames[boxes[a][0]][5]) / 2; i++) {
				// Cuts the box's solid width out of the ground pair it stands in, so the box
				// blocks walking there.
				insertRange(i, 0, boxes[a][1], boxes[a][1] + frames[boxes[a][0]][4]);
				if (frames[boxes[a][0]][6] / 2 != 0) {
					addRange(i, midRow, boxes[a][1], boxes[a][1] + frames[boxes[a][0]][4]);
				}
			}
		}

		// Keeps only the rows before the first one without ground. If rows 0 to 5 have ground and
		// row 6 has none, w is 6. If every row has ground, the last row is still dropped.
		int w = solidRanges.length - 1;
		for (int x = 0; x < solidRanges.length; x++) {
			if (solidRanges[x][0] == null) {
				w = x;
				break;
			}
		}
		int[][][] c = new int[w][][];
		for (int i = 0; i < c.length; i++) {
			c[i] = solidRanges[i];
		}
		solidRanges = c;

		if (levelIndex == 4 || levelIndex == 5 || levelIndex == 6) {
			spawns = new int[0][];
		} else {
			// One spawn per 140 units of the theme value; for example, 700 gives 5 spawns.
			spawns = new int[game.themeInfo[levelIndex][0] / 140][];

			for (int i = 0; i < spawns.length; i++) {
				int row = game.randomBelow(solidRanges.length);
				// Item types 0 to 2, plus the coin type 3 on levels 1, 3, 9 and 10.
				int d = game.randomBelow((levelIndex == 1 || levelIndex == 3 || levelIndex == 9 || levelIndex == 10) ? 4 : 3);
				int n = 2 * game.randomBelow(solidRanges[row][0].length / 2);
				// Picks a random pair in the row, then an x that keeps the whole item width inside
				// that pair.
				int x = solidRanges[row][0][n] + game.randomBelow(solidRanges[row][0][n + 1] - solidRanges[row][0][n] - itemSizes[d][0]);

				boolean overlap = false;
				for (int j = 0; j < i; j++) {
					// Spawns closer than 70 units in x to an earlier one are rejected, and the
					// same index is drawn again.
					overlap = spawns[j][1] - 7 * 10 < x && x < spawns[j][1] + 7 * 10;
					if (overlap) {
						break;
					}
				}
				if (!overlap) {
					if (d == 3) {
						coins++;
					}
					spawns[i] = new int[] { d, x, row };
				} else {
					i--;
					continue;
				}
			}

			if (levelIndex == 1 || levelIndex == 3 || levelIndex == 9 || levelIndex == 10) {
				// Guarantees at least two coins on coin levels by turning random spawns into
				// coins; turning an existing coin into a coin does not add to the count.
				while (coins < 2) {
					int[] item = spawns[game.randomBelow(spawns.length)];
					coins += item[0] == 3 ? 0 : 1;
					item[0] = 3;
				}
			}
		}
	}

	/**
	 * Appends the pair (a, b) to the cell, creating the cell if it is null; pairs are not sorted
	 * or merged.
	 */
	private static void addRange(int n, int row, int a, int b) {
		if (solidRanges[n][row] == null) {
			solidRanges[n][row] = new int[] { a, b };
		} else {
			int[] r2 = new int[solidRanges[n][row].length + 2];
			System.arraycopy(solidRanges[n][row], 0, r2, 0, solidRanges[n][row].length);
			r2[solidRanges[n][row].length] = a;
			r2[solidRanges[n][row].length + 1] = b;
			solidRanges[n][row] = r2;
		}
	}

	private static void removeRange(int n, int row, int x) {
		// Finds the pair starting at index i that contains x, then drops entries i+1 and i+2,
		// joining that pair's start to the next pair's end. This undoes insertRange: for example,
		// {0,40,60,100} with x=20 becomes {0,100}.
		int i = solidRanges[n][row].length - 2;
		// stops at the first pair containing x
		for (int j = 0; j < i; j += 2) {
			if (x >= solidRanges[n][row][j] && x <= solidRanges[n][row][j + 1]) {
				i = j;
			}
		}
		int[] r2 = new int[solidRanges[n][row].length - 2];
		System.arraycopy(solidRanges[n][row], 0, r2, 0, i + 1);
		System.arraycopy(solidRanges[n][row], i + 3, r2, i + 1, solidRanges[n][row].length - (i + 3));
		solidRanges[n][row] = r2;
	}

	private static void insertRange(int n, int row, int a, int b) {
		// j stays 0 if no pair contains a; if several pairs do, the last one wins.
		int j = 0;
		for (int i = 0; i < solidRanges[n][row].length; i += 2) {
			if (a >= solidRanges[n][row][i] && a <= solidRanges[n][row][i + 1]) {
				j = i;
			}
		}
		int[] r2 = new int[solidRanges[n][row].length + 2];
		System.arraycopy(solidRanges[n][row], 0, r2, 0, j + 1);
		r2[j + 1] = a;
		r2[j + 2] = b;
		// Splits the pair containing a into [start, a] and [b, end], leaving a gap from a to b.
		// For example, {0,100} with a=40 and b=60 becomes {0,40,60,100}.
		System.arraycopy(solidRanges[n][row], j + 1, r2, j + 3, solidRanges[n][row].length - (j + 1));
		solidRanges[n][row] = r2;
	}

	/**
	 * Position object on ground
	 **/
	public static int[] snapToGround(int[] o) {
		// o is {x, y, layer*2, width}. Only layers one above, equal to and one below o[2]/2 are
		// tried, highest first. The first pair that holds the whole width sets o[2]; if none does,
		// the method returns null.
		int column = o[1] / 2;
		if (!(0 <= column && column < solidRanges.length)) {
			return null;
		}
		for (int i = o[2] / 2 + 1; i >= o[2] / 2 - 1; i--) {
			if ((0 <= i && i < solidRanges[column].length) && solidRanges[column][i] != null) {
				for (int j = 0; j < solidRanges[column][i].length; j += 2) {
					if (solidRanges[column][i][j] <= o[0] && o[0] + o[3] <= solidRanges[column][i][j + 1]) {
						o[2] = i * 2;
						return o;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Render ground tiles, objects, items & enemies on current sprite group
	 **/
	public static void render(int x, int scrollDir) { // x is not necessarily scrollX!
		// When scrolling right, x becomes the right screen edge, so the comparisons below test the
		// leading edge.
		x += (scrollDir > 0) ? game.screenWidth : 0;

		if (levelIndex != 5) {
			game.rowStart(1);

			for (int a = 0; a < platforms.length; a++) {
				int o;
				// Ground is sheared by half its y, so a platform starts at x + y/2 on screen.
				if (!((o = platforms[a][0] + (platforms[a][1] >> 1)) <= x && x < o + platforms[a][2] * 11 + platforms[a][3] * 11)) {
					continue;
				}
				int j = (x - o) / 11;
				if (scrollDir < 0) {
					j = (x - o - 11) / 11;
				}
				int c = o + (j * 11);
				if (scrollDir < 0) {
					c += 11 * 2;
				}
				// sign differs only when c lies in (x - scrollDir, x]: with scrollDir=1 and x=100,
				// c=100 passes and c=101 does not. This way each tile is emitted once, as the edge
				// crosses it.
				if (sign(x - c) != sign(x - scrollDir - c)) {
					for (int i = 0; i < platforms[a][3]; i++) {
						if (i <= j && j < i + platforms[a][2]) {
							// Picks the left, middle or right source column of the ground image
							// for the first, last and inner vertical bands.
							int x2 = (i == 0) ? 44 : ((i == platforms[a][3] - 1) ? 0 : 11 * 2);
							int x1 = (j == i) ? 0 : ((j == i + platforms[a][2] - 1) ? 44 : 11 * 2);

							LayoutSprite s = new LayoutSprite(-1);
							s.setPosition(o + j * 11, game.screenHeight - platforms[a][1] - 11 - i * 2 * 11);
							s.setImage(groundImage, 11 * 2, 11 * 2, x1, x2);
							game.appendActor(s);
						}
					}
				}
				j = (x - o) / 11;
				c = o + (j * 11);
				if (scrollDir < 0) {
					c += 11;
				}
				if (sign(x - c) != sign(x - scrollDir - c)) {
					LayoutSprite s = new LayoutSprite(-1);
					// Columns within the platform's width get a top tile; columns beyond it get
					// the sheared side face, which drops 22 per column.
					if (j < platforms[a][2]) {
						s.setPosition(o + j * 11, game.screenHeight - platforms[a][1]);
						s.setImage(groundImage, 11, 11, 0, 11 * 3 * 2);
					} else {
						s.setPosition(o + j * 11, game.screenHeight - platforms[a][1] - (j - platforms[a][2]) * 11 * 2);
						s.setImage(groundImage, 11, 11 * 3, 11 * 3 * 2, 0);
					}
					game.appendActor(s);
				}
			}
		}

		game.rowStart(2);

		for (int a = 0; a < ledges.length; a++) {
			int o;
			if (!((o = ledges[a][0] + (ledges[a][1] >> 1)) <= x && x < o + ledges[a][2] * 11)) {
				continue;
			}
			int type = ledges[a][3];
			int m = 0;
			int j = (x - o) / 11;
			int c = o + (j * 11);
			if (scrollDir < 0) {
				c += 11;
			}
			if (sign(x - c) != sign(x - scrollDir - c)) {
				// The first piece, middle pieces and last piece use successive 11-wide cells
				// starting at the type's source offset.
				m = j == 0 ? pieceOffsets[type][0] : (pieceOffsets[type][0] + (j == ledges[a][2] - 1 ? 11 * 2 : 11));
				LayoutSprite s = new LayoutSprite(-1);
				s.setPosition(o + j * 11, game.screenHeight - ledges[a][1] - 11);
				s.setImage(objectsImage, 11, 11 * 2, m, pieceOffsets[type][1]);
				game.appendActor(s);
			}
		}
		for (int a = 0; a < boxes.length; a++) {
			if (boxes[a] == null) {
				continue;
			}

			int t = boxes[a][0];
			int c = boxes[a][1] + (boxes[a][2] >> 1);
			if (scrollDir < 0) {
				c += frames[t][0];
			}
			if (sign(x - c) != sign(x - scrollDir - c)) {
				LayoutSprite s = null;
				if (t == 10) {
					// Only type-10 boxes get index 4, which is the index selectSprite looks for,
					// so these are the selectable boxes.
					s = new LayoutSprite(4);
				} else {
					s = new LayoutSprite(-1);
				}
				s.setImage(objectsImage, frames[t][0], frames[t][1], frames[t][2], frames[t][3]);
				s.setLayoutBounds(boxes[a][1], boxes[a][2], 0);
				// Elevated boxes go into a display column that depends on their row; all others
				// share column 2.
				game.addActor(s, (frames[boxes[a][0]][6] != 0 ? 2 + solidRanges.length - (boxes[a][2] / 2) : 2));
			}
		}
		for (int a = 0; a < spawns.length; a++) {
			if (spawns[a] == null) {
				continue;
			}

			int d = spawns[a][0];
			int c = spawns[a][1] + ((spawns[a][2] * 2) >> 1);
			if (scrollDir < 0) {
				c += itemSizes[d][0];
			}
			if (sign(x - c) != sign(x - scrollDir - c)) {
				LayoutSprite s = new LayoutSprite(d);
				s.setImage(stuffImage, itemSizes[d][0], itemSizes[d][1], itemSizes[d][2], itemSizes[d][3]);
				s.setLayoutBounds(spawns[a][1], spawns[a][2] * 2, 0);
				// 3 + length - row - 1 equals 2 + length - row, the same column that collectItem
				// searches when removing the sprite.
				game.addActor(s, 3 + solidRanges.length - spawns[a][2] - 1);
			}
		}
	}

	/** Checks interactive items **/
	public static int collectItem(int x0, int x1, int y) {
		// Accepts items in rows y/2 - 1 and y/2; despite their names, maxY is the lower bound and
		// minY the upper bound.
		int maxY = (y / 2) - 1;
		int minY = y / 2;

		for (int a = 0; a < spawns.length; a++) {
			if (spawns[a] == null) {
				continue;
			}

			int d = spawns[a][0];
			if (maxY <= spawns[a][2] && spawns[a][2] <= minY && (x0 < spawns[a][1] + itemSizes[d][0] && spawns[a][1] < x1)) {
				if (d == 0) {
					// Type 0 is left in place and not reported while the player has full energy.
					if (game.player.hasFullEnergy()) {
						return -1;
					}
				}
				int s = 2 + solidRanges.length - spawns[a][2];
				int start = game.rowStart(s);
				for (int i = start; i < start + game.levelCols[s]; i++) {
					// Several sprites can share a spot, so the x position and the type are both
					// matched before removal.
					LayoutSprite sp = (LayoutSprite) game.actors.elementAt(i);
					if (spawns[a][1] == sp.getLayoutX() && sp.index == d) {
						game.removeActor(sp, s);
					}
				}
				spawns[a] = null;
				return d;
			}
		}
		return -1;
	}

	/** Finds an enemy overlapping the given range **/
	public static Creature findEnemy(LayoutSprite p, int x0, int x1, int minY, int maxY) {
		for (int a = 0; a < enemies.size(); a++) {
			Creature en = (Creature) enemies.elementAt(a);
			// Rows are compared at y/2 granularity, and p itself is skipped so a creature never
			// finds itself.
			if (en.equals(p) || !(minY / 2 <= en.getLayoutY() / 2 && en.getLayoutY() / 2 <= maxY / 2)) {
				continue;
			}
			if (en.hitTestLayoutX(x0, x1)) {
				return en;
			}
		}
		return null;
	}

	/** Detects a sprite of index 4 hit around row s **/
	public static boolean selectSprite(int x, int y, int s, boolean setSelected) {
		int d = 0, i = 0;
		// Scans the display columns s-1 to s+1, leaving out s-1 when s is 3 and s+1 when s is the
		// last column.
		if (s == 3) {
			d = game.rowStart(s);
			i = d;
			i += game.levelCols[s] + game.levelCols[s + 1];
		} else if (s == game.levelCols.length - 1) {
			d = game.rowStart(s - 1);
			i = d;
			i += game.levelCols[s - 1] + game.levelCols[s];
		} else {
			d = game.rowStart(s - 1);
			i = d;
			i += game.levelCols[s - 1] + game.levelCols[s] + game.levelCols[s + 1];
		}
		for (int c = d; c < i; c++) {
			LayoutSprite sp = ((LayoutSprite) game.actors.elementAt(c));
			if (sp.hitTestLayoutX(x, y) && sp.index == 4) {
				if (setSelected) {
					selectedSprite = sp;
				}
				return true;
			}
		}
		return false;
	}

	/** Level logic on each tick **/
	public static void update(int scrollX) {
		int m = 0;
		if (levelIndex == 6) {
			/* Spawn a bonus item periodically */
			if (cooldown < 0) {
				m = game.randomBelow(2);
				// x is 70 or 140 plus half of frame 21 or 22's width, plus a jitter from -10 to
				// +10; the bonus type d of 3 to 5 maps to item rows 7 to 9.
				spawnBonus(70 + 70 * m + frames[21 + m][0] / 2 + (-(21 / 2) + game.randomBelow(21)), (solidRanges.length - 1) * 2, frames[21 + m][1] + (-(21 / 2) + game.randomBelow(21)), 3 + game.randomBelow(3));
				cooldown = 4;
			}
			cooldown--;
		}

		if (levelIndex != 4 && levelIndex != 5) {
			if (spawnTimer == 0) { // Spawn enemies
				// The bound is checked again on each pass, so an enemy spawned here shortens the
				// loop.
				for (int i = 0; i < 2 - enemies.size(); i++) {
					if (game.randomBelow(100) < 15) { // 15% chance
						spawnEnemy();
					}
				}
				// The timer counts 20 down to 0, giving one spawn round every 21 ticks.
				spawnTimer = 20; // spawn count down
			} else {
				spawnTimer--;
			}
		}

		/* New enemy entered the field; add them to the game list */
		for (int a = 0; a < enemies.size(); a++) {
			Creature p = (Creature) enemies.elementAt(a);
			if (game.actors.contains(p)) {
				continue;
			}
			// Enemies are held in the list until they touch a 4-pixel strip at either screen edge;
			// only then are they added to the display.
			if (p.hitTestX(scrollX, scrollX + 4) || p.hitTestX(scrollX + game.screenWidth - 4, scrollX + game.screenWidth)) {
				game.addActor(p, 3 + solidRanges.length - p.getLayoutY() / 2 - 1);
				p.setColumn(3 + solidRanges.length - p.getLayoutY() / 2 - 1);
			}
		}

		if (spawnCountdown >= 0) {

			/* Spawn item timer */
			if (spawnCountdown == 0) {
				// The update that finds 0 removes the bonus; the following decrement sets the
				// value to -1 so this block goes idle.
				game.removeActor(pendingSprite, 2 + solidRanges.length - pendingSprite.getLayoutY() / 2);
				pendingSprite = null;
			}
			spawnCountdown--;
		}

		if (selectedSprite != null) {

			/* Box animation */
			if (animFrame == 11 + 2) {

				/* Animation ended */
				game.removeActor(selectedSprite, 2 + solidRanges.length - selectedSprite.getLayoutY() / 2);
				for (int a = 0; a < boxes.length; a++) {
					if (boxes[a] == null || selectedSprite.getLayoutX() != boxes[a][1] || selectedSprite.getLayoutY() != boxes[a][2]) {
						continue;
					}
					for (int i = boxes[a][2] / 2; i < (boxes[a][2] + frames[boxes[a][0]][5]) / 2; i++) {
						// Closes the gap the box had cut out of the ground pair.
						removeRange(i, 0, boxes[a][1]);
					}
					for (int i = boxes[a][2] / 2; i < (boxes[a][2] + frames[boxes[a][0]][5]) / 2; i++) {
						// Cuts the box span out of its top layer: [40,60] becomes {40,40,60,60},
						// and the strict test in isSolidAt then finds nothing there.
						insertRange(i, midRow, boxes[a][1], boxes[a][1] + frames[boxes[a][0]][4]);
					}
					// 0 drops an item, 1 releases an enemy if fewer than two exist, and 2 leaves
					// nothing.
					m = game.randomBelow(3);
					if (m == 0) { // new item

						// i is the index that addSpawn will give the new entry.
						int i = spawns.length;
						int d = game.randomBelow(3);
						addSpawn(new int[] { d, boxes[a][1], boxes[a][2] / 2 });
						LayoutSprite s = new LayoutSprite(d);
						s.setImage(stuffImage, itemSizes[d][0], itemSizes[d][1], itemSizes[d][2], itemSizes[d][3]);
						s.setLayoutBounds(spawns[i][1], spawns[i][2] * 2, 0);
						game.addActor(s, 2 + solidRanges.length - spawns[i][2]);

					} else if (m == 1) { // new enemy

						if (enemies.size() < 2) {
							int t = game.randomBelow(enemySizes.length);
							Creature p = new Creature(t, GameScreen.sign(game.player.getLayoutX() - boxes[a][1]));
							p.setLayoutExtra(enemySizes[t][0], 0, enemySizes[t][1]);
							p.setSprite(enemyImages[t], enemySizes[t][0], enemySizes[t][1]);
							p.setLayoutBounds(boxes[a][1], boxes[a][2], 0);
							game.addActor(p, 2 + solidRanges.length - (boxes[a][2] / 2));
							p.setColumn(2 + solidRanges.length - (boxes[a][2] / 2));
							enemies.addElement(p);
							if (enemies.size() == 1) {
								// The first live enemy sets the player's stop point one and a half
								// screens ahead of scrollX.
								game.player.setStopX(scrollX + (3 * game.screenWidth / 2));
							}
						}
					}
					boxes[a] = null;
					break;
				}
				selectedSprite = null;
				animFrame = 11 - 1;
			} else {
				selectedSprite.setImage(objectsImage, frames[animFrame][0], frames[animFrame][1], frames[animFrame][2], frames[animFrame][3]);
				animFrame++;
			}
		}
	}

	/** Removes an enemy from the level */
	public static void removeEnemy(Creature p) {

		// Level 6 counts kills down from 10 and keeps respawning until that count reaches zero.
		enemies.removeElement(p);
		if (levelIndex == 6) {
			remainingEnemies--;
		}
		if (enemies.size() == 0) {
			if (levelIndex == 6) {
				if (remainingEnemies > 0) {
					// spawnEnemy can fail to place an enemy, so it is retried until one exists.
					while (enemies.size() == 0) {
						spawnEnemy();
					}
				} else {
					game.finishLevel();
				}
			} else {
				// When the field is empty, the player's stop limit is lifted on non-6 levels.
				game.player.setStopX(Integer.MAX_VALUE);
				if (stage == stageThresholds.length - 1 && coins == 0) {
					game.finishLevel();
				}
			}
		}
	}

	private static void addSpawn(int[] r) {
		// Grows the array by one and appends r at the end, keeping every existing index unchanged.
		int spawns2[][] = new int[spawns.length + 1][];
		System.arraycopy(spawns, 0, spawns2, 0, spawns.length);
		spawns2[spawns.length] = r;
		spawns = spawns2;
	}

	/** Returns a random row if its ground strictly contains both x0 and x1, else -1 */
	public static int randomSegment(int x0, int x1) {
		int f = -1;
		// Tests a single random row; if several pairs in it qualify, the last one decides the
		// result.
		int i = game.randomBelow(solidRanges.length);
		for (int j = 0; j < solidRanges[i][0].length; j += 2) {
			if (solidRanges[i][0][j] < x0 && solidRanges[i][0][j] < x1 && solidRanges[i][0][j + 1] > x0 && solidRanges[i][0][j + 1] > x1) {
				f = i;
			}
		}
		return f;
	}

	/** Picks a random row whose ground strictly contains the shifted range [x, x + dx], else 0 */
	public static int pickSegment(int x, int dx) {
		int c;
		Vector v = new Vector();
		for (int i = 0; i < solidRanges.length; i++) {
			for (int j = 0; j < solidRanges[i][0].length; j += 2) {
				// (i*2)/2 is i, so each row shifts x left by its row number to match the ground
				// shear.
				int x0 = x - (i * 2) / 2;
				int x1 = x0 + dx;
				if (solidRanges[i][0][j] < x0 && solidRanges[i][0][j] < x1 && solidRanges[i][0][j + 1] > x0 && solidRanges[i][0][j + 1] > x1) {
					// A row is added once per qualifying pair, so rows with more such pairs are
					// more likely to be picked.
					v.addElement(new Integer(i));
				}
			}
		}
		c = v.size();
		if ((c > 0)) {
			return ((Integer) v.elementAt(game.randomBelow(c))).intValue();
		}
		// 0 is returned both when no row fits and when row 0 is picked.
		return 0;
	}

	/**
	 * Detects if coord(x,y) is in a solid segment or not
	 */
	public static boolean isSolidAt(int x, int y) {
		// Only the box-top layer is checked, with strict bounds, so the ends of a pair count as
		// not solid.
		int i = y / 2, j = midRow;
		if (solidRanges[i][j] != null) {
			for (int k = 0; k < solidRanges[i][j].length; k += 2) { // for each segment
				if (solidRanges[i][j][k] < x && x < solidRanges[i][j][k + 1]) { // if is in range
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets o[2] to the highest row whose ground contains o[0]
	 */
	public static int[] findFloor(int[] o) {
		int column = o[1] / 2;
		int x = o[0];
		// Scans layers from the highest down with strict bounds; if nothing matches, o is returned
		// unchanged.
		for (int j = solidRanges[column].length - 1; j >= 0; j--) {
			if (solidRanges[column][j] != null) {
				for (int k = 0; k < solidRanges[column][j].length; k += 2) {
					if (solidRanges[column][j][k] < x && x < solidRanges[column][j][k + 1]) {
						o[2] = j * 2;
						return o;
					}
				}
			}
		}
		return o;
	}

	/**
	 * Spawn a single bonus item without checking any range
	 */
	public static final void spawnBonus(int x, int y, int z, int d) {
		if (pendingSprite == null) {
			int s = 4 + d;
			pendingSprite = new LayoutSprite(-1);
			pendingSprite.setImage(stuffImage, itemSizes[s][0], itemSizes[s][1], itemSizes[s][2], itemSizes[s][3]);
			// Type 6 is placed with its third coordinate at 0; the others are centred on z.
			pendingSprite.setLayoutBounds(x - itemSizes[s][0] / 2, y, s == 6 ? 0 : z - itemSizes[s][1] / 2);
			game.addActor(pendingSprite, 2 + solidRanges.length - y / 2);
			// Types 7 to 9 stay longer than the others before update removes them.
			spawnCountdown = s >= 7 ? 3 : 1; // ticks until removal
		}
	}

	/** Hurt all enemies of the level */
	public static final void hurtAllEnemies() {
		// Deals 100 damage to each enemy still in the list.
		for (int a = 0; a < enemies.size(); a++) {
			((Creature) enemies.elementAt(a)).takeDamage(100);
		}
	}

	public static int getColumns() {
		return solidRanges.length;
	}

	private static final int sign(int x) {
		// x >> 31 is -1 for negatives and 0 otherwise, while ~x >>> 31 is 1 for zero and
		// positives. sign(-5) is -1, and sign(0) is 1.
		return x >> 31 | (~x >>> 31); // returns -1 if x<0, 1 otherwise
	}

	/** Resets the level state */
	public static void reset() {

		// Coins, stage, spawns and geometry are left as they are; only timers, selections and
		// enemies are cleared.
		if (levelIndex == 6) {
			remainingEnemies = 10;
			cooldown = 4;
		}
		selectedSprite = null;
		pendingSprite = null;
		spawnCountdown = -1;
		enemies.removeAllElements();
	}

	// Getters & setters
	public static int getCoins() {
		return coins;
	}

	public static void setCoins(int c) {
		coins = c;
	}

	public static int getStageThreshold() {
		return stageThresholds[stage];
	}

	public static boolean isLastStage() {
		return stage == stageThresholds.length - 1;
	}

	public static boolean advanceStage(int x) {
		int s = stage + 1;
		// Moves at most one stage per call. With thresholds {0,300,600}, x=700 moves from stage 0
		// to 1 and needs a second call to reach stage 2.
		if (s < stageThresholds.length && x >= stageThresholds[s]) {
			stage = s;
			// Reaching the last stage with no enemies left forces one spawn, except on levels 4
			// and 5.
			if (levelIndex != 5 && levelIndex != 4 && isLastStage() && enemies.size() == 0) {
				spawnEnemy();
			}
			return true;
		}
		return false;
	}

	public static void renderCoinCounter(Graphics g, int x, int y) {
		// Clips to the coin cell and offsets the whole stuff image so that only the coin icon
		// shows; anchor 20 is TOP|LEFT.
		g.setClip(x - itemSizes[3][0], y, itemSizes[3][0], itemSizes[3][1]);
		g.drawImage(stuffImage, x - itemSizes[3][0] - itemSizes[3][2], y - itemSizes[3][3], 20);
		String t = coins + "";
		Font font = g.getFont();
		int l = font.stringWidth(t);
		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		// Draws the count twice, first in black one pixel lower and to the right as a shadow, then
		// in the light colour.
		g.setColor(0x000000);
		g.drawString(t, x - itemSizes[3][0] - l - 1, y + itemSizes[3][1] + 1, Graphics.BASELINE | Graphics.LEFT);
		g.setColor(0xCCCC99);
		g.drawString(t, x - itemSizes[3][0] - l - 2, y + itemSizes[3][1], Graphics.BASELINE | Graphics.LEFT);
	}

	/** Spawns an enemy in the plain */
	private static void spawnEnemy() {
		boolean ok = false;
		int x0 = -1, x1 = -1, t = game.randomBelow(enemySizes.length);
		for (int j = 1; j <= 5; j++) { // test 5 times
			int i = game.randomBelow(solidRanges.length);
			// Tries the left or right camera edge, shifted by the row's shear and half the enemy
			// width. Setting j to 5 ends the retries once a fitting pair is found.
			x1 = (game.cameraX + game.randomBelow(2) * game.screenWidth) - (i * 2) / 2 - enemySizes[t][0] / 2;
			for (int k = 0; k < solidRanges[i][0].length; k += 2) {
				if (solidRanges[i][0][k] <= x1 && x1 + enemySizes[t][0] <= solidRanges[i][0][k + 1]) {
					x0 = i;
					j = 1 + 4;
					break;
				}
			}
		}
		for (int j = 1; j <= 5 && !ok; j++) {
			// Also needs a random row whose ground spans both the player's x and x1.
			ok = randomSegment(game.player.getLayoutX(), x1) >= 0;
		}
		if ((x0) > -1 && ok) {
			// An enemy already standing at that spot cancels the spawn.
			if (findEnemy(null, x1, x1 + enemySizes[t][0], x0 * 2, x0 * 2) == null) {
				// The sign of the facing argument points toward the screen centre.
				Creature p = new Creature(t, -(x1 - (game.cameraX + game.screenWidth / 2)));
				p.setLayoutExtra(enemySizes[t][0], 0, enemySizes[t][1]);
				p.setSprite(enemyImages[t], enemySizes[t][0], enemySizes[t][1]);
				p.setLayoutBounds(x1, x0 * 2, 0);
				game.addActor(p, 3 + solidRanges.length - x0 - 1);
				p.setColumn(3 + solidRanges.length - x0 - 1);
				enemies.addElement(p);
				if (enemies.size() == 1) {
					game.player.setStopX(game.cameraX + (3 * game.screenWidth / 2));
				}
			}
		}
	}

	/** Loads level plain */
	private static void loadLevel(int levelNum) throws IOException {
		// Values are big-endian. Counts are signed bytes, except the box count, which is a short.
		DataInputStream in = new DataInputStream(LevelMap.class.getResourceAsStream("/level" + levelNum));
		int s = in.readByte();
		platforms = new int[s][2 + 3];
		for (int i = 0; i < s; i++) { // Plains' segments
			platforms[i][0] = in.readShort(); // x
			platforms[i][1] = in.readShort(); // y
			platforms[i][2] = in.readShort(); // width in tiles
			platforms[i][3] = in.readByte(); // height in tiles
			platforms[i][4] = in.readByte();
		}
		s = in.readByte();
		ledges = new int[s][4];
		for (int i = 0; i < s; i++) { // Ledges
			ledges[i][0] = in.readShort(); // x1
			ledges[i][1] = in.readShort(); // y1
			ledges[i][2] = in.readByte(); // length
			ledges[i][3] = in.readByte(); // type
		}
		s = in.readShort();
		boxes = new int[s][3];
		for (int i = 0; i < s; i++) { // Boxes
			boxes[i][0] = in.readByte(); // type
			boxes[i][1] = in.readShort(); // x
			boxes[i][2] = in.readShort(); // y
		}
		stageThresholds = new int[s = in.readByte()];
		for (int i = 0; i < s; i++) { // Thresholds
			stageThresholds[i] = in.readShort();
		}
		in.close();
	}

	// Scales the sprite tables to 70%
	public static void scaleTables() {
		// The arrays are final only as references, so their contents are scaled in place and each
		// call shrinks them again by 70%.
		for (int d = 0; d < frames.length; d++) {
			for (int l = 0; l < frames[d].length; l++) {
				frames[d][l] = 7 * frames[d][l] / 10;
			}
		}
		for (int d = 0; d < pieceOffsets.length; d++) {
			for (int l = 0; l < pieceOffsets[d].length; l++) {
				pieceOffsets[d][l] = 7 * pieceOffsets[d][l] / 10;
			}
		}
		for (int d = 0; d < enemySizes.length; d++) {
			for (int l = 0; l < enemySizes[d].length; l++) {
				enemySizes[d][l] = 7 * enemySizes[d][l] / 10;
			}
		}
		for (int d = 0; d < itemSizes.length; d++) {
			for (int l = 0; l < itemSizes[d].length; l++) {
				itemSizes[d][l] = 7 * itemSizes[d][l] / 10;
			}
		}
	}

	/** Destroys the model for garbage collection */
	public static void unload(boolean total) {

		// Clearing the images makes the next load create the objects and stuff images again.
		groundImage = null;
		objectsImage = null;
		stuffImage = null;
		if (enemyImages != null) {
			for (int i = 0; i < enemyImages.length; i++) {
				enemyImages[i] = null;
			}
			enemyImages = null;
		}
		if (total) {
			// Geometry is dropped only on a total unload; query methods then fail until load runs
			// again.
			solidRanges = null;
			spawns = boxes = ledges = platforms = null;
			stageThresholds = null;
		}
	}

	/**
	 * Called by load after geometry is read, before spawns add to the coin count.
	 */
	private static void resetCounters() {
		coins = 0;
		stage = 0;
	}

}
