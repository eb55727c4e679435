/*
 * Plays level endings and saved progress through the emulated phone, skipping ahead by calling
 * level and screen methods instead of walking whole levels. Helpers move the camera checkpoint by
 * checkpoint, beat every enemy through takeDamage and wait for the level-complete dialog, state 6,
 * whose text is entry 11 of dlgY. The tests then check what record 2 of the store unlocks, what
 * the level list and Continue start, and that hiding the canvas sends a running game back to the
 * menu.
 */
package com.talbevan.treasureisland;

import static com.talbevan.treasureisland.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Finishing levels, unlocking them, Continue, the end of the game and pausing. */
public class ProgressTest {
	private Phone phone;

	@After
	public void close() throws Exception {
		if (phone != null)
			phone.close();
	}

	private int levelInt(String name) throws Exception {
		return ((Integer) phone.getStatic("unnamed.LevelMap", name)).intValue();
	}

	/** Moves the camera, as walking does, through the stages up to the last checkpoint. */
	private void toLastCheckpoint(boolean withHero) throws Exception {
		int[] checkpoints = (int[]) phone.getStatic("unnamed.LevelMap", "stageThresholds");
		while (levelInt("stage") < checkpoints.length - 1) {
			synchronized (phone.get("view")) {
				// Each pass scrolls by d, the distance from the camera to the next stage's
				// threshold, all inside one lock on view. For example, a camera at 120 with the
				// next threshold at 400 gives d = 280.
				int d = checkpoints[levelInt("stage") + 1] - ((Integer) phone.getStatic("unnamed.GameScreen", "cameraX")).intValue();
				if (withHero) {
					// With the hero, both the layout x and the field x shift by the same d, so his
					// place on screen stays the same.
					phone.heroLayout()[0] += d;
					phone.set(phone.hero(), "x", Integer.valueOf(((Integer) get(phone.hero(), "x")).intValue() + d));
				}
				phone.call("unnamed.GameScreen", "scrollBy", Integer.valueOf(d), Boolean.FALSE);
			}
		}
	}

	/** Beats every enemy on the level, as strikes do, and counts them. */
	private int beatEnemies() throws Exception {
		Vector enemies = (Vector) phone.getStatic("unnamed.LevelMap", "enemies");
		int beaten = 0;
		// Takes the first enemy each time and waits for it to leave the list, so each enemy is
		// counted once.
		while (!enemies.isEmpty()) {
			Object enemy = enemies.firstElement();
			phone.call(enemy, "takeDamage", Integer.valueOf(100));
			waitFor("the enemy to go", () -> !enemies.contains(enemy));
			beaten++;
		}
		return beaten;
	}

	private void finished() throws Exception {
		waitFor("the level-complete dialog", () -> phone.dialog() == 6);
		String[] dialog = ((String[][]) get(phone.game(), "dlgY"))[11];
		assertEquals("Well done!", dialog[0]);
	}

	@Test
	public void atSeaReachingTheLastCheckpointFinishesAndTheNextIntroFollows() throws Exception {
		phone = Phone.play(0);
		toLastCheckpoint(true);
		finished();
		// Waits for the whole text to roll out before pressing Fire.
		waitFor("the dialog to unroll", () -> phone.gameInt("dlgCur") > phone.gameInt("dlgMax"));
		phone.press(FIRE);
		waitFor("the next intro", () -> phone.dialog() == 1);
		// Finishing level 0 moves on to level 1 and stores 1 in record 2.
		assertEquals(1, phone.gameInt("level"));
		assertArrayEquals("unlocked", new byte[] { 1 }, loadRecord(2));
	}

	@Test
	public void coinLevelFinishesWithTheLastCoin() throws Exception {
		phone = Phone.play(2);
		phone.quiet();
		// With the counter set to 1, a single coin of type 3 placed 12 pixels ahead finishes the
		// level.
		phone.call("unnamed.LevelMap", "setCoins", Integer.valueOf(1));
		int[] hero = phone.heroLayout();
		phone.call("unnamed.LevelMap", "addSpawn", new int[] { 3, hero[0] + 12, hero[1] / 2 });
		phone.holdUntil(RIGHT, "the last coin", () -> levelInt("coins") == 0);
		finished();
	}

	@Test
	public void coinCounterMatchesTheCoinsOnTheLevel() throws Exception {
		phone = Phone.play(2);
		// Reloads the level 100 times under the view lock and counts the type-3 spawns; on every
		// load the coins counter must match that count and be at least 2.
		for (int i = 0; i < 100; i++) {
			synchronized (phone.get("view")) {
				phone.call("unnamed.LevelMap", "load", phone.game(), Integer.valueOf(1), Integer.valueOf(11));
				int coins = 0;
				int[][] items = (int[][]) phone.getStatic("unnamed.LevelMap", "spawns");
				for (int a = 0; a < items.length; a++)
					coins += items[a][0] == 3 ? 1 : 0;
				assertEquals(coins, levelInt("coins"));
				assertTrue(coins >= 2);
			}
		}
	}

	@Test
	public void arenaFinishesWhenTenEnemiesAreBeaten() throws Exception {
		// Level 8 is an arena: enemies are spawned and beaten until play ends, which must take
		// exactly 10.
		phone = Phone.play(8);
		int beaten = 0;
		while (phone.dialog() == 2) {
			while (((Vector) phone.getStatic("unnamed.LevelMap", "enemies")).isEmpty())
				phone.call("unnamed.LevelMap", "spawnEnemy");
			beaten += beatEnemies();
		}
		assertEquals(10, beaten);
		finished();
	}

	@Test
	public void lastLevelEndsWithTheFinalPictureOnceTheLastEnemyIsBeaten() throws Exception {
		phone = Phone.play(10);
		phone.quiet();
		// Only the camera moves here; with false, the hero's position is left unchanged.
		toLastCheckpoint(false);
		Vector enemies = (Vector) phone.getStatic("unnamed.LevelMap", "enemies");
		while (enemies.isEmpty())
			phone.call("unnamed.LevelMap", "spawnEnemy");
		sleep(500);
		// Half a second with an enemy still alive shows that reaching the last checkpoint alone
		// does not end the level.
		assertEquals("an enemy is left", 2, phone.dialog());
		beatEnemies();
		waitFor("the end", () -> phone.dialog() == 5);
		// The final picture paints the centre of the 176 by 220 screen in the colour checked.
		assertEquals(0xFFD700, phone.pixel(88, 110));
		phone.press(FIRE);
		// Fire on the final picture leads to menu state 0.
		assertEquals(0, phone.state());
	}

	@Test
	public void levelListStartsAnyUnlockedLevel() throws Exception {
		phone = Phone.unlocked(2);
		phone.toMenu();
		phone.press(DOWN);
		phone.press(FIRE);
		// With record 2 holding 2, the list shows level indexes 0 to 2.
		assertArrayEquals(new String[] { "Level 1", "Level 2", "Level 3" }, phone.lines());
		phone.press(SOFT_LEFT);
		assertEquals(0, phone.state());
		// Back returns to the menu with the level list item still selected.
		assertEquals(1, phone.selected());
		phone.press(FIRE);
		phone.press(DOWN);
		phone.press(DOWN);
		phone.press(FIRE);
		// Reopening the list and pressing Down twice starts level index 2.
		assertEquals(2, phone.gameInt("level"));
	}

	@Test
	public void continueGoesBackToTheGameOrAfterARestartToTheHighestLevel() throws Exception {
		phone = Phone.play(1);
		phone.quiet();
		phone.holdUntil(RIGHT, "a walk", () -> ((Integer) phone.getStatic("unnamed.GameScreen", "cameraX")).intValue() > 10);
		Object game = phone.game();
		int x = phone.heroLayout()[0];
		// The right soft key leaves play for the menu; Continue, its first item, resumes the same
		// game object, still in play and with the hero where he was.
		phone.press(SOFT_RIGHT);
		assertEquals(0, phone.state());
		phone.press(FIRE);
		assertSame(game, phone.get("iScene"));
		assertEquals(2, phone.dialog());
		assertEquals(x, phone.heroLayout()[0]);
		phone.close();

		// After a restart, Continue starts the highest unlocked level, here 1 as saved by play(1),
		// from its intro.
		phone = Phone.start();
		phone.toMenu();
		phone.press(FIRE);
		assertEquals(1, phone.gameInt("level"));
		assertEquals(1, phone.dialog());
	}

	@Test
	public void hidingTheCanvasReturnsARunningGameToTheMenu() throws Exception {
		phone = Phone.play(1);
		Object canvas = phone.get("view");
		// Showing a Form in place of the canvas switches the MIDlet to menu state 0, with the
		// MIDlet itself as the scene.
		phone.display().setCurrent(new Form("Call"));
		waitFor("the menu", () -> phone.state() == 0);
		assertSame(phone.midlet, phone.get("iScene"));
		// Once the canvas is shown again, the menu answers keys again.
		phone.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		phone.press(DOWN);
		assertEquals(1, phone.selected());
	}
}
