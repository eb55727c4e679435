/*
 * Drives levels of the game through the keys of the emulated phone and checks the results by
 * reading game state through Phone's reflection helpers. Each test starts a MIDlet with
 * Phone.fresh or Phone.play. Most tests then call quiet, so the hero meets only the items and
 * enemies the test adds itself. Keys are held until a condition on the hero's layout or a level
 * field holds. Direct changes to game objects go through Phone.call, Phone.set or a block
 * synchronized on the MIDlet's view, so no frame runs halfway through them. The close method ends
 * whatever MIDlet a test left running.
 */
package com.talbevan.treasureisland;

import static com.talbevan.treasureisland.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Playing the levels, through the keys of the emulated phone. */
public class GameTest {
	/**
	 * Raw key codes for keypad keys, passed to the same press and holdUntil as Phone's joystick
	 * constants. The tests use 6 and 4 to walk, 8 and 2 to change lanes, and 3 and 1 to jump
	 * forward and back.
	 */
	private static final int NUM1 = 49, NUM2 = 50, NUM3 = 51, NUM4 = 52, NUM6 = 54, NUM8 = 56;

	/**
	 * Stays null if a test fails before it starts a MIDlet, which close checks for.
	 */
	private Phone phone;

	@After
	public void close() throws Exception {
		if (phone != null)
			phone.close();
	}

	/**
	 * Camera offset of the level in pixels, read from a static field of GameScreen; tests compare
	 * it before and after moving to see scrolling.
	 */
	private int camera() throws Exception {
		return ((Integer) phone.getStatic("unnamed.GameScreen", "cameraX")).intValue();
	}

	/**
	 * The hero is looked up again on each call, so after a restart this reads the new hero object.
	 */
	private int heroInt(String name) throws Exception {
		return ((Integer) get(phone.hero(), name)).intValue();
	}

	/**
	 * Returns the Vector the level itself holds, so emptiness checks see enemies added or removed
	 * by later frames.
	 */
	private Vector enemies() throws Exception {
		return (Vector) phone.getStatic("unnamed.LevelMap", "enemies");
	}

	/** Puts an item of the given type on the ground just in front of the hero. */
	private void itemAhead(int type, int distance) throws Exception {
		// Layout index 0 is x and index 1 is twice the lane row, so the row is halved. For
		// example, a hero at x 40 in row 3 has layout {40, 6, ...}, and a distance of 12 puts the
		// item at x 52 in row 3.
		int[] hero = phone.heroLayout();
		phone.call("unnamed.LevelMap", "addSpawn", new int[] { type, hero[0] + distance, hero[1] / 2 });
	}

	@Test
	public void newGameRollsTheIntroAndTheMapIntoPlayOnTheGround() throws Exception {
		phone = Phone.fresh();
		phone.toMenu();
		phone.press(FIRE);
		// Fire on the first-run menu starts New game, which opens dialog state 1, the intro.
		assertEquals(1, phone.dialog());
		// dlgY holds the dialog texts; entry 0 must be the intro of the first level.
		String[] intro = ((String[][]) get(phone.game(), "dlgY"))[0];
		assertEquals("Level 1", intro[0]);
		// dlgCur counts the lines shown so far; once it passes the intro's length, the whole text
		// has rolled out.
		waitFor("the intro to unroll", () -> phone.gameInt("dlgCur") > intro.length);
		// The pause proves the dialog does not close by itself once it has rolled out.
		sleep(300);
		assertEquals("the intro waits for the player", 1, phone.dialog());
		phone.press(FIRE);
		waitFor("the island map", () -> phone.dialog() == 4);
		// The map screen stays up until the ready flag marks the level as built; only after that
		// does the extra wait show that the map also waits for Fire.
		waitFor("the level to be built", () -> ((Boolean) get(phone.game(), "ready")).booleanValue());
		sleep(500);
		assertEquals("the map waits for the player", 4, phone.dialog());
		phone.press(FIRE);
		waitFor("play", () -> phone.dialog() == 2);
		// Cloned so that whatever snapToGround does with its argument leaves the live layout
		// unchanged.
		int[] hero = (int[]) phone.heroLayout().clone();
		// Index 2 is the height above ground; 0 means the hero starts out standing.
		assertEquals(0, hero[2]);
		assertNotNull(phone.call("unnamed.LevelMap", "snapToGround", hero));
	}

	@Test
	public void walkingScrollsChangesLaneAndJumps() throws Exception {
		phone = Phone.play(1);
		phone.quiet();
		int start = phone.heroLayout()[0];
		// Holds Right until the camera has scrolled past 20, then requires that the hero moved
		// more than those 20 pixels.
		phone.holdUntil(RIGHT, "the level to scroll", () -> camera() > 20);
		assertTrue(phone.heroLayout()[0] > start + 20);
		int x = phone.heroLayout()[0];
		// NUM6 and NUM4 walk just as the joystick does; the small 4-pixel thresholds pass after a
		// few frames.
		phone.holdUntil(NUM6, "a walk right", () -> phone.heroLayout()[0] > x + 4);
		int x2 = phone.heroLayout()[0];
		phone.holdUntil(NUM4, "a walk left", () -> phone.heroLayout()[0] < x2 - 4);
		// The sign of speed carries the facing, so it is negative after a walk left.
		assertTrue("faces left", heroInt("speed") < 0);
		phone.holdUntil(LEFT, "a walk left", () -> phone.heroLayout()[0] < x2 - 10);

		int row = phone.heroLayout()[1] / 2;
		// Picks a lane three rows away: upward in number below row 10, downward from row 10 on.
		// For example, row 4 gives 7 and row 12 gives 9.
		int other = row < 10 ? row + 3 : row - 3;
		phone.lane(other);
		assertEquals(2 * other, phone.heroLayout()[1]);
		// From the new lane, the keypad key chosen by the same row test must move the hero off it,
		// which shows the keypad also changes lanes.
		phone.holdUntil(row < 10 ? NUM8 : NUM2, "a lane change", () -> phone.heroLayout()[1] != 2 * other);

		int before = phone.heroLayout()[0];
		// jumpStep is -1 on the ground and non-negative during a jump.
		phone.holdUntil(NUM3, "a jump", () -> heroInt("jumpStep") >= 0);
		waitFor("the hero in the air", () -> phone.heroLayout()[2] > 0);
		waitFor("the landing", () -> heroInt("jumpStep") == -1);
		assertEquals(0, phone.heroLayout()[2]);
		// A forward jump moves exactly 32 pixels; NUM1 then jumps back the same 32 to the starting
		// x.
		assertEquals(before + 32, phone.heroLayout()[0]);
		phone.holdUntil(NUM1, "a jump back", () -> heroInt("jumpStep") >= 0);
		waitFor("the landing", () -> heroInt("jumpStep") == -1);
		assertEquals(before, phone.heroLayout()[0]);
	}

	@Test
	public void strikeBreaksTheCrateInFront() throws Exception {
		phone = Phone.play(1);
		phone.quiet();
		// Each boxes entry holds a value at index 0, x at index 1 and the doubled row at index 2;
		// the first crate of this level must hold 10 at index 0.
		int[] crate = ((int[][]) phone.getStatic("unnamed.LevelMap", "boxes"))[0];
		assertEquals(10, crate[0]);
		phone.lane(crate[2] / 2);
		phone.walkUntilBlocked(RIGHT);
		// The walk stops with the hero's x at least 7 pixels short of the crate.
		assertTrue("held up by the crate", phone.heroLayout()[0] + 7 <= crate[1]);
		phone.press(FIRE);
		// The strike sets selectedSprite straight away, before the crate breaks over the following
		// frames.
		assertNotNull(phone.getStatic("unnamed.LevelMap", "selectedSprite"));
		// A broken crate leaves null in its slot, so the boxes array keeps its length.
		waitFor("the crate to break", () -> ((int[][]) phone.getStatic("unnamed.LevelMap", "boxes"))[0] == null);
		phone.quiet();
		// Walking 14 pixels past the crate's x proves it no longer blocks.
		phone.holdUntil(RIGHT, "a walk past the crate", () -> phone.heroLayout()[0] > crate[1] + 14);
	}

	@Test
	public void itemsFillHealthAndArmTheStrike() throws Exception {
		phone = Phone.play(1);
		phone.quiet();
		// Type 0 is the health item.
		itemAhead(0, 12);
		// quiet emptied spawns, so entry 0 is the item just added; its x is at index 1.
		phone.holdUntil(RIGHT, "a walk over the health item", () -> phone.heroLayout()[0] > ((int[][]) phone.getStatic("unnamed.LevelMap", "spawns"))[0][1] + 10);
		// At full health the hero does not take the item, so its slot stays non-null.
		assertNotNull("not taken at full health", ((int[][]) phone.getStatic("unnamed.LevelMap", "spawns"))[0]);
		phone.call(phone.hero(), "takeDamage", Integer.valueOf(4));
		// takeDamage(4) leaves 11, so full energy here is 15.
		assertEquals(11, heroInt("energy"));
		phone.holdUntil(LEFT, "a walk back over it", () -> ((int[][]) phone.getStatic("unnamed.LevelMap", "spawns"))[0] == null);
		// One health item restores a single point, from 11 to 12, and the health bar is 5 pixels
		// per point: 12 * 5 = 60.
		assertEquals(12, heroInt("energy"));
		assertEquals(12 * 5, ((Integer) phone.getStatic("unnamed.GameScreen", "healthW")).intValue());

		// Turns back to the right so the next item, placed 12 pixels ahead, lies in the walking
		// direction.
		phone.holdUntil(RIGHT, "facing right", () -> heroInt("speed") > 0);
		itemAhead(1, 12);
		// Type 1 is ammunition, and one pickup gives one shot.
		phone.holdUntil(RIGHT, "the ammunition", () -> heroInt("ammoCount") == 1);
		phone.press(FIRE);
		Vector instances = (Vector) phone.getStatic("unnamed.Missile", "instances");
		Object thrown = instances.lastElement();
		assertEquals("unnamed.Missile", thrown.getClass().getName());
		// With ammunition, the strike throws a Missile moving at speed 4 and uses up the shot.
		assertEquals(4, ((Integer) get(thrown, "speed")).intValue());
		assertEquals(0, heroInt("ammoCount"));

		// Type 2 is power: the strike then adds a SlideIn to the same instances list and sets
		// scrollBoost to a non-negative value.
		itemAhead(2, 12);
		phone.holdUntil(RIGHT, "the power", () -> heroInt("powerCount") == 1);
		phone.press(FIRE);
		assertEquals("unnamed.SlideIn", instances.lastElement().getClass().getName());
		waitFor("the ground to shake", () -> ((Integer) phone.getStatic("unnamed.GameScreen", "scrollBoost")).intValue() >= 0);
		assertEquals(0, heroInt("powerCount"));
	}

	@Test
	public void coinCountsDownTheCounter() throws Exception {
		phone = Phone.play(2);
		int coins = ((Integer) phone.getStatic("unnamed.LevelMap", "coins")).intValue();
		// Level index 2 counts coins; starting at 2 or more means one coin cannot finish it, so
		// play, dialog 2, must go on.
		assertTrue(coins >= 2);
		phone.quiet();
		itemAhead(3, 12);
		phone.holdUntil(RIGHT, "the coin", () -> ((Integer) phone.getStatic("unnamed.LevelMap", "coins")).intValue() == coins - 1);
		assertEquals(2, phone.dialog());
	}

	@Test
	public void enemiesChaseStrikeAndHoldTheScrollTillHit() throws Exception {
		phone = Phone.play(1);
		phone.quiet();
		int camera = camera();
		// spawnEnemy is called until the list is non-empty.
		while (enemies().isEmpty())
			phone.call("unnamed.LevelMap", "spawnEnemy");
		Object enemy = enemies().firstElement();
		// An enemy sets the hero's stopX to the camera plus one and a half widths of the 176-pixel
		// screen, 176 * 3 / 2 = 264.
		assertEquals("scrolling stops", camera + 176 * 3 / 2, heroInt("stopX"));
		int energy = ((Integer) get(enemy, "energy")).intValue();

		// Energy starts at 15, so 12 or less shows that the enemy has struck.
		waitFor("the enemy to strike", () -> heroInt("energy") <= 12);
		// The bar width follows energy at 5 pixels per point, and at this energy the bar colour
		// must be the value checked.
		assertEquals(heroInt("energy") * 5, ((Integer) phone.getStatic("unnamed.GameScreen", "healthW")).intValue());
		assertEquals("the bar changes colour", 4239376, ((Integer) phone.getStatic("unnamed.GameScreen", "healthColor")).intValue());
		phone.walkUntilBlocked(RIGHT);
		// Scrolling is held back: after walking right until blocked, the camera is at most half a
		// screen, 88 pixels, past where it was.
		assertTrue(camera() <= camera + 176 / 2);

		// Up to 40 tries, stopping as soon as the enemy's energy drops. Each try moves the hero
		// into the enemy's lane, turns him if needed and strikes.
		for (int i = 0; i < 40 && ((Integer) get(enemy, "energy")).intValue() == energy; i++) {
			int[] at = (int[]) get(enemy, "layout");
			phone.lane(at[1] / 2);
			// A negative product means the hero faces away. For example, speed -2 with the enemy
			// 30 pixels to the right gives -60, so Right is pressed.
			if (heroInt("speed") * (at[0] - phone.heroLayout()[0]) < 0)
				phone.press(at[0] > phone.heroLayout()[0] ? RIGHT : LEFT);
			phone.press(FIRE);
			// Gives the strike time to play out before the next try.
			sleep(300);
		}
		assertTrue("the enemy in front is hit", ((Integer) get(enemy, "energy")).intValue() < energy);
	}

	@Test
	public void deathRestartsAtTheLastCheckpointAndASoftKeyLeaves() throws Exception {
		phone = Phone.play(1);
		phone.quiet();
		// Scrolling 700 pixels puts the level in stage 1.
		phone.call("unnamed.GameScreen", "scrollBy", Integer.valueOf(700), Boolean.TRUE);
		assertEquals(1, ((Integer) phone.getStatic("unnamed.LevelMap", "stage")).intValue());
		Object hero = phone.hero();
		phone.call(hero, "takeDamage", Integer.valueOf(20));
		// 20 damage is more than the 15 energy; deathStep 0 marks the start of dying.
		assertEquals(0, heroInt("deathStep"));
		// The restart replaces the hero object, so a change of identity marks it.
		waitFor("the level to start again", () -> phone.hero() != hero);
		// The camera restarts at the threshold of stage 1, which is above 0, not at the level
		// start.
		assertEquals(phone.call("unnamed.LevelMap", "getStageThreshold"), Integer.valueOf(camera()));
		assertTrue(camera() > 0);
		assertEquals(15, heroInt("energy"));
		phone.press(SOFT_LEFT);
		// The left soft key leaves play for menu state 0, whose first line is Continue.
		assertEquals(0, phone.state());
		assertEquals("Continue", phone.lines()[0]);
	}

	/** Holds back the shots at the hero of an auto-running level until none is in the air and he lives. */
	private Vector calmSea() throws Exception {
		Vector instances = (Vector) phone.getStatic("unnamed.Missile", "instances");
		// cooldown is set to MAX_VALUE on every poll, so the hero draws no fire whatever changes
		// it between frames. A list size of 1 counts as no shot in the air.
		waitFor("no shot in the air", () -> {
			phone.set(phone.hero(), "cooldown", Integer.valueOf(Integer.MAX_VALUE));
			return instances.size() == 1 && heroInt("deathStep") == -1;
		});
		return instances;
	}

	/** Waits for the next shot at the hero of an auto-running level, and holds back the ones after it. */
	private Object nextShot(String kind) throws Exception {
		Vector instances = calmSea();
		// Setting cooldown to -1 lets the next shot go, and MAX_VALUE right after holds back later
		// ones, so the last element is that one shot.
		phone.set(phone.hero(), "cooldown", Integer.valueOf(-1));
		waitFor("a shot", () -> instances.size() > 1);
		phone.set(phone.hero(), "cooldown", Integer.valueOf(Integer.MAX_VALUE));
		Object shot = instances.lastElement();
		assertEquals(kind, shot.getClass().getName());
		return shot;
	}

	/** Moves the hero of an auto-running level into the row of a shot, or two rows away from it. */
	private void meet(Object shot, boolean dodge) throws Exception {
		int row = ((int[]) get(shot, "layout"))[1] / 2;
		// A dodge moves two rows off: to row - 2 above row 5, else to row + 2. For example, a shot
		// in row 7 sends the hero to row 5, and one in row 3 also sends him to row 5.
		phone.lane(dodge ? (row > 5 ? row - 2 : row + 2) : row);
	}

	/** Dodges a shot of the given kind, then meets the next one, which kills the hero; returns that hero. */
	private Object dodgeThenMeet(String kind) throws Exception {
		Object shot = nextShot(kind);
		meet(shot, true);
		Vector instances = (Vector) phone.getStatic("unnamed.Missile", "instances");
		// Waits for the dodged shot to leave the list, then requires the hero to be alive.
		waitFor("the shot to pass", () -> !instances.contains(shot));
		assertEquals(-1, heroInt("deathStep"));

		Object hit = nextShot(kind);
		Object hero = phone.hero();
		meet(hit, false);
		waitFor("the hit", () -> heroInt("deathStep") >= 0);
		// The hit starts the dying, and the hero object is not yet replaced.
		assertSame(hero, phone.hero());
		return hero;
	}

	@Test
	public void atSeaTheHeroSailsByHimselfAndDodgesTheMissiles() throws Exception {
		// Level 0 is at sea: without any key, the hero gains more than 10 pixels in 500 ms, and
		// the camera moves the same distance to within 8.
		phone = Phone.play(0);
		calmSea();
		int x = phone.heroLayout()[0], camera = camera();
		sleep(500);
		assertTrue(phone.heroLayout()[0] > x + 10);
		assertEquals("the camera follows", phone.heroLayout()[0] - x, camera() - camera, 8);

		Object hero = dodgeThenMeet("unnamed.Missile");
		waitFor("the level to start again", () -> phone.hero() != hero);
		// After this death the camera restarts below 40, near the start of the level.
		assertTrue(camera() < 40);
	}

	@Test
	public void atSeaRunningOffTheGroundKills() throws Exception {
		phone = Phone.play(0);
		calmSea();
		int[] hero = phone.heroLayout();
		// solidRanges is indexed by lane row; the test takes entry 0 of the hero's lane as the
		// ground, with its last value as its end x.
		int[] ground = ((int[][][]) phone.getStatic("unnamed.LevelMap", "solidRanges"))[hero[1] / 2][0];
		// The lock on view keeps any frame from reading the layout while it is being changed.
		synchronized (phone.get("view")) {
			// Puts the hero so that x plus the value at index 3 ends 2 pixels short of the
			// ground's end, and the automatic run then carries him off it.
			hero[0] = ground[ground.length - 1] - hero[3] - 2;
		}
		waitFor("the fall", () -> heroInt("deathStep") >= 0);
	}

	@Test
	public void theShipDodgesTheCannonballs() throws Exception {
		phone = Phone.play(4);
		// On level 4, shots are of class Lift and are held in Missile's instances list.
		Object wide = nextShot("unnamed.Lift");
		// Moving the first shot 100 pixels ahead before meeting its row shows that a shot in the
		// hero's row but far off misses.
		synchronized (phone.get("view")) {
			((int[]) get(wide, "layout"))[0] += 100;
		}
		meet(wide, false);
		Vector instances = (Vector) phone.getStatic("unnamed.Missile", "instances");
		waitFor("the wide shot to land", () -> !instances.contains(wide));
		assertEquals("a cannonball in the hero's row but far ahead misses", -1, heroInt("deathStep"));
		dodgeThenMeet("unnamed.Lift");
	}
}
