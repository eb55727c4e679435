/*
 * Drives a running game through Phone's reflective calls and checks the level rules: ground ranges
 * and snapping, item pickup, crate and enemy lookup, damage to hero and enemies, the order of the
 * hero's actions, and how actors are grouped by column. Each test gets a fresh game from start and
 * ends it in close. Steps that must not interleave with the game's loop run inside a lock on the
 * "view" object. waitFor lets the loop run until a condition holds. Rows sit at y = 2 * row and
 * occupy column 2 + ROWS - row, so row 0 is column 24 and row 21 is column 3.
 */
package com.talbevan.treasureisland;

import static com.talbevan.treasureisland.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the levels rest on, tried on a running level (level 2: its first crate stands at x 260 in
 * rows 4 to 7, its ground covers rows 0 to 21 from x 0), with the game's loop held while they are called.
 */
public class RulesTest {
	/**
	 * ROWS is the number of ground rows the level has. END is the right end of its ground, as the
	 * assertions on rows 1 and 4 expect.
	 */
	private static final int ROWS = 22, END = 1826;

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.play(1);
		phone.quiet();
	}

	@After
	public void close() throws Exception {
		phone.close();
	}

	/**
	 * Calls a static LevelMap method by name with boxed arguments, so results are compared as
	 * Integer or Boolean values.
	 */
	private Object level(String method, Object... args) throws Exception {
		return phone.call("unnamed.LevelMap", method, args);
	}

	/**
	 * Indexed by row, then by a second index. Each entry is a flat list of start and end x values
	 * for a row's ground.
	 */
	private int[][][] ground() throws Exception {
		return (int[][][]) phone.getStatic("unnamed.LevelMap", "solidRanges");
	}

	private int number(Object object, String name) throws Exception {
		return ((Integer) get(object, name)).intValue();
	}

	private int[] levelCols() throws Exception {
		return (int[]) phone.getStatic("unnamed.GameScreen", "levelCols");
	}

	/** A sprite of the given index standing at x in the given row, in that row's column. */
	private Object sprite(int index, int x, int row) throws Exception {
		// The sprite's index is stored at creation; 4 is the crate index throughout the tests
		// below.
		Object sprite = phone.create("unnamed.LayoutSprite", Integer.valueOf(index));
		phone.call(sprite, "setImage", phone.getStatic("unnamed.Pirate", "sprites"), Integer.valueOf(10), Integer.valueOf(10), Integer.valueOf(0), Integer.valueOf(0));
		// y is twice the row, matching the column chosen for addActor on the next line.
		phone.call(sprite, "setLayoutBounds", Integer.valueOf(x), Integer.valueOf(2 * row), Integer.valueOf(0));
		phone.call("unnamed.GameScreen", "addActor", sprite, Integer.valueOf(2 + ROWS - row));
		return sprite;
	}

	/** An enemy standing at x in the given row, as the level spawns them. */
	private Object enemy(int x, int row) throws Exception {
		// The enemy is placed in its row's column and also told that column, so later moves can
		// find it there.
		Object enemy = phone.create("unnamed.Creature", Integer.valueOf(0), Integer.valueOf(1));
		phone.call(enemy, "setLayoutExtra", Integer.valueOf(21), Integer.valueOf(0), Integer.valueOf(21));
		phone.call(enemy, "setSprite", phone.getStatic("unnamed.Pirate", "sprites"), Integer.valueOf(21), Integer.valueOf(21));
		phone.call(enemy, "setLayoutBounds", Integer.valueOf(x), Integer.valueOf(2 * row), Integer.valueOf(0));
		phone.call("unnamed.GameScreen", "addActor", enemy, Integer.valueOf(2 + ROWS - row));
		phone.call(enemy, "setColumn", Integer.valueOf(2 + ROWS - row));
		// The enemies list grows while the loop is held, so no step sees it half-changed.
		synchronized (phone.get("view")) {
			((Vector) phone.getStatic("unnamed.LevelMap", "enemies")).addElement(enemy);
		}
		return enemy;
	}

	@Test
	public void groundRangesSplitAtCratesAndJoinAgain() throws Exception {
		assertEquals(ROWS, ground().length);
		assertArrayEquals(new int[] { 0, END }, ground()[1][0]);
		// Row 4's ground is cut twice, giving 0..260, 274..1580 and 1594..END; the first gap,
		// 260..274, is the crate from the class comment.
		assertArrayEquals(new int[] { 0, 260, 274, 1580, 1594, END }, ground()[4][0]);
		// y 8 is row 4. x 265 lies in the crate's gap and counts as solid; x 250 is open ground.
		assertEquals(Boolean.TRUE, level("isSolidAt", Integer.valueOf(265), Integer.valueOf(8)));
		assertEquals(Boolean.FALSE, level("isSolidAt", Integer.valueOf(250), Integer.valueOf(8)));
		// Dropping the gap that starts at 260 joins 0..260 and 274..1580 into a single range,
		// 0..1580.
		level("removeRange", Integer.valueOf(4), Integer.valueOf(0), Integer.valueOf(260));
		assertArrayEquals(new int[] { 0, 1580, 1594, END }, ground()[4][0]);
		// Cutting 100..114 into row 1's single range splits it in two.
		level("insertRange", Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(100), Integer.valueOf(114));
		assertArrayEquals(new int[] { 0, 100, 114, END }, ground()[1][0]);
	}

	@Test
	public void snapToGroundKeepsSpritesWhollyOnTheGround() throws Exception {
		// The cases show the array is read as x, y, height above the ground and width. The array
		// passed in is returned with its height set to 0.
		int[] standing = { 200, 8, 2, 7 };
		assertSame(standing, level("snapToGround", standing));
		assertEquals("put down on the ground", 0, standing[2]);
		// x 255 with width 7 reaches 262, into the crate gap at 260; END - 5 with width 7 runs
		// past END; y 2 * ROWS is row 22, past the last row 21; height 6 is refused where height 2
		// was put down.
		assertNull("across the crate", level("snapToGround", new int[] { 255, 8, 0, 7 }));
		assertNull("past the end", level("snapToGround", new int[] { END - 5, 8, 0, 7 }));
		assertNull("behind the last row", level("snapToGround", new int[] { 200, 2 * ROWS, 0, 7 }));
		assertNull("too high above it", level("snapToGround", new int[] { 200, 8, 6, 7 }));
	}

	@Test
	public void collectItemTakesItemsOfTheRowAndTheOneInFront() throws Exception {
		// Each spawn is a kind, an x and a row. Kind 1 stands at x 300 and kind 0 at x 400, both
		// in row 4.
		phone.setStatic("unnamed.LevelMap", "spawns", new int[][] { { 1, 300, 4 }, { 0, 400, 4 } });
		// x 290..297 stops short of 300. On the next line, y 12 is row 6, two rows from the item,
		// so it is missed.
		assertEquals(Integer.valueOf(-1), level("collectItem", Integer.valueOf(290), Integer.valueOf(297), Integer.valueOf(8)));
		assertEquals(Integer.valueOf(-1), level("collectItem", Integer.valueOf(295), Integer.valueOf(302), Integer.valueOf(12)));
		assertEquals("at full health", Integer.valueOf(-1), level("collectItem", Integer.valueOf(395), Integer.valueOf(402), Integer.valueOf(8)));
		// y 10 is row 5, the row in front of the item's row 4, so it is taken. The item's kind
		// comes back and its slot is set to null.
		assertEquals(Integer.valueOf(1), level("collectItem", Integer.valueOf(295), Integer.valueOf(302), Integer.valueOf(10)));
		assertNull(((int[][]) phone.getStatic("unnamed.LevelMap", "spawns"))[0]);
		assertEquals("taken once", Integer.valueOf(-1), level("collectItem", Integer.valueOf(295), Integer.valueOf(302), Integer.valueOf(8)));
		// Kind 0 was refused at full health; after one point of damage the same item is taken.
		phone.call(phone.hero(), "takeDamage", Integer.valueOf(1));
		assertEquals(Integer.valueOf(0), level("collectItem", Integer.valueOf(395), Integer.valueOf(402), Integer.valueOf(8)));
	}

	@Test
	public void selectSpriteFindsCratesInTheRowsAroundTheStrike() throws Exception {
		// The crate is in row 10, column 14. Plain sprites fill columns 13 and 12.
		Object crate = sprite(4, 500, 10);
		sprite(0, 500, 11);
		sprite(0, 505, 12);
		int column = 2 + ROWS - 10;
		// From column 14 or 13 the crate is found. From column 12, two columns away, it is not. x
		// 515..530 starts past the crate's x of 500.
		assertEquals("with sprites in the rows behind", Boolean.TRUE, level("selectSprite", Integer.valueOf(495), Integer.valueOf(505), Integer.valueOf(column), Boolean.FALSE));
		assertEquals("from the row behind", Boolean.TRUE, level("selectSprite", Integer.valueOf(495), Integer.valueOf(505), Integer.valueOf(column - 1), Boolean.FALSE));
		assertEquals("too far", Boolean.FALSE, level("selectSprite", Integer.valueOf(495), Integer.valueOf(505), Integer.valueOf(column - 2), Boolean.FALSE));
		assertEquals("not in front", Boolean.FALSE, level("selectSprite", Integer.valueOf(515), Integer.valueOf(530), Integer.valueOf(column), Boolean.FALSE));
		assertNull(phone.getStatic("unnamed.LevelMap", "selectedSprite"));
		// Only a true last argument records the found sprite in selectedSprite; the calls before
		// it left that field null.
		assertEquals(Boolean.TRUE, level("selectSprite", Integer.valueOf(495), Integer.valueOf(505), Integer.valueOf(column), Boolean.TRUE));
		assertSame(crate, phone.getStatic("unnamed.LevelMap", "selectedSprite"));

		// Row 21 is column 3 and row 20 is column 4, so a strike from the back column reaches the
		// crate one column up.
		sprite(0, 600, ROWS - 1);
		sprite(4, 600, ROWS - 2);
		assertEquals("at the back row", Boolean.TRUE, level("selectSprite", Integer.valueOf(595), Integer.valueOf(605), Integer.valueOf(3), Boolean.FALSE));
		// Row 0 is column 24. The strike comes from the last column of levelCols.
		sprite(4, 700, 0);
		assertEquals("at the front row", Boolean.TRUE, level("selectSprite", Integer.valueOf(695), Integer.valueOf(705), Integer.valueOf(levelCols().length - 1), Boolean.FALSE));
	}

	@Test
	public void findEnemyLooksAtRowsAndXButNotAtItself() throws Exception {
		Object enemy = enemy(500, 10);
		// The arguments are the enemy to skip, an x range and a y range. The enemy stands at x
		// 500, y 20. y 24..30 does not cover 20, and x 530..540 lies past it.
		assertSame(enemy, level("findEnemy", null, Integer.valueOf(490), Integer.valueOf(505), Integer.valueOf(16), Integer.valueOf(24)));
		assertNull(level("findEnemy", enemy, Integer.valueOf(490), Integer.valueOf(505), Integer.valueOf(16), Integer.valueOf(24)));
		assertNull(level("findEnemy", null, Integer.valueOf(490), Integer.valueOf(505), Integer.valueOf(24), Integer.valueOf(30)));
		assertNull(level("findEnemy", null, Integer.valueOf(530), Integer.valueOf(540), Integer.valueOf(16), Integer.valueOf(24)));
	}

	@Test
	public void heroLosesHealthThenDiesOnce() throws Exception {
		Object hero = phone.hero();
		// Losing 4 points leaves 11, so the hero starts with 15. deathStep stays -1 while alive.
		phone.call(hero, "takeDamage", Integer.valueOf(4));
		assertEquals(11, number(hero, "energy"));
		assertEquals(-1, number(hero, "deathStep"));
		// The health bar is 5 pixels wide per energy point: 11 * 5 = 55.
		assertEquals(11 * 5, ((Integer) phone.getStatic("unnamed.GameScreen", "healthW")).intValue());
		// Reaching 0 energy sets deathStep to 0.
		phone.call(hero, "takeDamage", Integer.valueOf(11));
		assertEquals(0, number(hero, "energy"));
		assertEquals(0, number(hero, "deathStep"));
		// With the loop held, deathStep cannot advance, so a 0 after another hit shows the death
		// did not start over.
		synchronized (phone.get("view")) {
			phone.call(hero, "takeDamage", Integer.valueOf(1));
			assertEquals("no second death", 0, number(hero, "deathStep"));
			// the level starts again while the spark of a hit is still shown
			phone.set(hero, "deathStep", Integer.valueOf(19));
			level("spawnBonus", Integer.valueOf(300), Integer.valueOf(8), Integer.valueOf(0), Integer.valueOf(3));
		}
		// A new hero object shows the level has been set up again.
		waitFor("the level to start again", () -> phone.hero() != hero);
		int x = phone.heroLayout()[0];
		// Holding RIGHT must move the new hero more than 10 pixels, so play goes on after the
		// restart.
		phone.holdUntil(RIGHT, "play to go on", () -> phone.heroLayout()[0] > x + 10);
	}

	@Test
	public void heroActionsGoCrateFirstThenPowerThenAmmunition() throws Exception {
		Object hero = phone.hero();
		synchronized (phone.get("view")) {
			// With both counts at 1, the power move wins over the throw.
			phone.set(hero, "ammoCount", Integer.valueOf(1));
			phone.set(hero, "powerCount", Integer.valueOf(1));
			phone.call(hero, "decideAction");
			assertEquals("power", 1, number(hero, "hitStep"));
			assertEquals(-1, number(hero, "throwStep"));
			// A second call in the same held frame starts no throw while the power move runs.
			phone.call(hero, "decideAction");
			assertEquals("one action at a time", -1, number(hero, "throwStep"));
		}
		// The next action starts only once hitStep is back to -1 and cooldown has reached 0.
		waitFor("the wave", () -> number(hero, "hitStep") == -1 && number(hero, "cooldown") == 0);
		synchronized (phone.get("view")) {
			phone.call(hero, "decideAction");
			assertEquals("ammunition", 0, number(hero, "throwStep"));
		}
		waitFor("the throw", () -> number(hero, "throwStep") == -1 && number(hero, "cooldown") == 0);
		int[] at = phone.heroLayout();
		synchronized (phone.get("view")) {
			// A crate is placed 10 pixels ahead in the hero's row, found as y / 2. With ammunition
			// again at 1, the crate is struck instead of a throw.
			phone.set(hero, "ammoCount", Integer.valueOf(1));
			sprite(4, at[0] + 10, at[1] / 2);
			phone.call(hero, "decideAction");
			assertEquals("a crate in front is struck", 0, number(hero, "fireStep"));
			assertEquals(-1, number(hero, "throwStep"));
		}
	}

	@Test
	public void enemyIsHitPushedBackAndRemovedWhenItDies() throws Exception {
		Object enemy = enemy(500, 10);
		// The hero's stopX is pinned at 700; the last assertion checks it is released once the
		// enemy is gone.
		phone.call(phone.hero(), "setStopX", Integer.valueOf(700));
		int energy = number(enemy, "energy");
		// A hit takes the energy, sets hitStep to 0 and pushes the enemy from x 500 back to 496.
		phone.call(enemy, "takeDamage", Integer.valueOf(2));
		assertEquals(energy - 2, number(enemy, "energy"));
		assertEquals(0, number(enemy, "hitStep"));
		assertEquals("pushed back", 496, ((int[]) get(enemy, "layout"))[0]);
		// While hitStep is not -1, further hits are ignored.
		phone.call(enemy, "takeDamage", Integer.valueOf(2));
		assertEquals("not hit again while reeling", energy - 2, number(enemy, "energy"));
		waitFor("the enemy to recover", () -> number(enemy, "hitStep") == -1);
		phone.call(enemy, "takeDamage", Integer.valueOf(100));
		assertEquals(0, number(enemy, "deathStep"));
		Vector instances = (Vector) phone.getStatic("unnamed.Missile", "instances");
		// Once dead, the enemy leaves Missile's instances, the enemies list and the actors list.
		waitFor("the enemy to go", () -> !instances.contains(enemy));
		assertTrue(((Vector) phone.getStatic("unnamed.LevelMap", "enemies")).isEmpty());
		assertFalse(((Vector) phone.getStatic("unnamed.GameScreen", "actors")).contains(enemy));
		assertEquals("scrolling goes on", Integer.MAX_VALUE, number(phone.hero(), "stopX"));
	}

	@Test
	public void actorsStayGroupedByColumn() throws Exception {
		// The actors list holds one block per column. levelCols counts each block, and rowStart
		// gives a block's first index.
		synchronized (phone.get("view")) {
			Vector actors = (Vector) phone.getStatic("unnamed.GameScreen", "actors");
			// Cloned so the snapshot keeps the counts from before the changes.
			int[] counts = (int[]) levelCols().clone();
			Object sprite = sprite(0, 300, 5);
			int column = 2 + ROWS - 5;
			int start = ((Integer) phone.call("unnamed.GameScreen", "rowStart", Integer.valueOf(column))).intValue();
			assertEquals(counts[column] + 1, levelCols()[column]);
			// A new actor goes at the end of its column's block.
			assertSame(sprite, actors.elementAt(start + levelCols()[column] - 1));
			// Moving from a column the sprite is not in leaves it there and returns the given
			// column. The real move returns 3 and appends the sprite to column 3, just before
			// column 4 starts.
			assertEquals("not in that column", Integer.valueOf(column - 1), phone.call("unnamed.GameScreen", "moveActor", sprite, Integer.valueOf(column - 1), Integer.valueOf(3)));
			assertEquals(Integer.valueOf(3), phone.call("unnamed.GameScreen", "moveActor", sprite, Integer.valueOf(column), Integer.valueOf(3)));
			assertEquals(counts[column], levelCols()[column]);
			assertEquals(counts[3] + 1, levelCols()[3]);
			assertSame(sprite, actors.elementAt(((Integer) phone.call("unnamed.GameScreen", "rowStart", Integer.valueOf(4))).intValue() - 1));
			// Removal from column 3 puts every count back as it was.
			phone.call("unnamed.GameScreen", "removeActor", sprite, Integer.valueOf(3));
			assertArrayEquals(counts, levelCols());

			int camera = ((Integer) phone.getStatic("unnamed.GameScreen", "cameraX")).intValue();
			// A sprite 60 pixels left of the camera. Scrolling by 2 drops it from actors, and the
			// counts still add up to the list's size.
			Object behind = sprite(0, camera - 60, 5);
			phone.call("unnamed.GameScreen", "scrollBy", Integer.valueOf(2), Boolean.TRUE);
			assertFalse("out of sight", actors.contains(behind));
			int sum = 0;
			for (int i = 0; i < levelCols().length; i++)
				sum += levelCols()[i];
			assertEquals(actors.size(), sum);
		}
	}
}
