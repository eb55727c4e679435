package com.talbevan.treasureisland;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet headless in MicroEmulator, inside the test JVM, and plays it as a
 * player would, through the keys and the screen of the emulated phone. The game's classes are loaded by
 * MicroEmulator's own class loader, so their state is read by reflection.
 */
final class Phone {
	/**
	 * Raw key codes as MicroEmulator sends them. The canvas keeps -6 and -7 raw and maps the rest
	 * to game actions.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final String MIDLET = "com.talbevan.treasureisland.Main";
	static final String STORE = "Treasure_island.rms";

	private static Common emulator;

	final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts the MIDlet over the saved records as they stand; the first start also starts the emulator. */
	static Phone start() throws Exception {
		if (emulator == null) {
			Headless.main(new String[] { MIDLET });
			// Headless does not return the emulator, so its private static instance is read by
			// reflection.
			Field instance = Common.class.getDeclaredField("instance");
			instance.setAccessible(true);
			emulator = (Common) instance.get(null);
		} else {
			// Later starts reuse the running emulator and load the MIDlet again.
			emulator.initMIDlet(true);
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (!midlet.getClass().getName().equals(MIDLET))
			throw new IllegalStateException("not started: " + midlet);
		return new Phone(midlet);
	}

	/** Starts the MIDlet on a phone with no saved records. */
	static Phone fresh() throws Exception {
		// The stores can be cleared only once the emulator runs.
		if (emulator != null)
			MIDletBridge.getRecordStoreManager().deleteStores();
		return start();
	}

	/** Starts the MIDlet on a phone whose only saved progress is the given level, unlocked. */
	static Phone unlocked(int level) throws Exception {
		// A fresh start wipes the stores and makes sure the emulator runs, so saveRecord can reach
		// the record store manager.
		Phone.fresh().close();
		if (level > 0)
			saveRecord(2, new byte[] { (byte) level });
		return start();
	}

	/** Writes a record of the game's store, as the game itself does, before the next start. */
	static void saveRecord(int id, byte[] data) throws Exception {
		RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(STORE, true);
		// Record ids start at 1 and are given out in order, so empty records are added until the
		// id exists.
		while (rs.getNumRecords() < id)
			rs.addRecord(null, 0, 0);
		rs.setRecord(id, data, 0, data.length);
		rs.closeRecordStore();
	}

	/** A record of the game's store, or null where it has none. */
	static byte[] loadRecord(int id) throws Exception {
		RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(STORE, true);
		try {
			return id <= rs.getNumRecords() ? rs.getRecord(id) : null;
		} finally {
			rs.closeRecordStore();
		}
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key and holds it until the game has read it at least once. */
	void press(int key) throws Exception {
		hold(key, 1);
	}

	/** Holds a key down for the given number of the game's frames. */
	void hold(int key, int frames) throws Exception {
		DisplayAccess display = display();
		display.keyPressed(key);
		// The key stays down one frame longer than asked, plus a 40 ms margin, so the polling loop
		// sees it. The wait after release lets a following press read as new.
		sleep(frames * frameDelay() + frameDelay() + 40);
		display.keyReleased(key);
		sleep(frameDelay() + 40);
	}

	long frameDelay() throws Exception {
		return ((Long) get("frameDelay")).longValue();
	}

	/** Passes the logo and the splash with fire, as a player who does not wait. */
	void toMenu() throws Exception {
		waitFor("logo", () -> state() == -4);
		press(FIRE);
		waitFor("splash", () -> state() == -3);
		press(FIRE);
		// 0 is the full menu, 7 the first-run menu.
		waitFor("menu", () -> state() == 0 || state() == 7);
	}

	/**
	 * Starts a level from the menu, as a player does: New game, or the level list once the level is
	 * unlocked; rolls up the intro dialog and starts play from the island map.
	 */
	static Phone play(int level) throws Exception {
		Phone phone = unlocked(level);
		phone.toMenu();
		if (level > 0) {
			phone.press(DOWN);
			phone.press(FIRE);
			// In the level list, level n is n presses below the first entry.
			for (int i = 0; i < level; i++)
				phone.press(DOWN);
		}
		phone.press(FIRE);
		phone.waitFor("the intro dialog", () -> phone.dialog() == 1 && phone.gameInt("dlgCur") > phone.gameInt("dlgMax"));
		phone.press(FIRE);
		phone.waitFor("the level to load", () -> phone.dialog() == 4 && ((Boolean) get(phone.game(), "ready")).booleanValue());
		phone.press(FIRE);
		phone.waitFor("play", () -> phone.dialog() == 2);
		return phone;
	}

	Object game() throws Exception {
		return get("iGame");
	}

	/** The game screen's state: 1 intro dialog, 4 island map, 2 play, 6 level complete, 5 the end. */
	int dialog() throws Exception {
		return gameInt("dlgState");
	}

	int gameInt(String name) throws Exception {
		return ((Integer) get(game(), name)).intValue();
	}

	Object hero() throws Exception {
		return getStatic("unnamed.GameScreen", "player");
	}

	int[] heroLayout() throws Exception {
		return (int[]) get(hero(), "layout");
	}

	/** Keeps random enemies and items out of the level, so that a test meets only what it puts there. */
	void quiet() throws Exception {
		// Holding the view lock stops the game loop, so no frame sees one field set without the
		// other.
		synchronized (get("view")) {
			setStatic("unnamed.LevelMap", "spawnTimer", Integer.valueOf(Integer.MAX_VALUE));
			setStatic("unnamed.LevelMap", "spawns", new int[0][]);
		}
		java.util.Vector enemies = (java.util.Vector) getStatic("unnamed.LevelMap", "enemies");
		waitFor("the enemies to go", () -> {
			// Copied first because the game removes enemies from this vector on its own frames.
			// The loop repeats until none is left.
			Object[] left = enemies.toArray();
			for (int i = 0; i < left.length; i++)
				call(left[i], "takeDamage", Integer.valueOf(100));
			return left.length == 0;
		});
		waitFor("the camera to catch up with the hero", () -> !((Boolean) get(hero(), "pausedAtLimit")).booleanValue());
	}

	/** Holds a key down until the condition holds, then lets it go. */
	void holdUntil(int key, String what, Condition condition) throws Exception {
		DisplayAccess display = display();
		display.keyPressed(key);
		try {
			waitFor(what, condition);
		} finally {
			display.keyReleased(key);
		}
		sleep(frameDelay() + 40);
	}

	/** Walks up or down to the given lane (depth row) of the level. */
	void lane(int row) throws Exception {
		// The layout's y is twice the row. The loop repeats because a hold can overshoot the lane.
		while (heroLayout()[1] != 2 * row) {
			if (heroLayout()[1] > 2 * row)
				holdUntil(DOWN, "lane " + row, () -> heroLayout()[1] <= 2 * row);
			else
				holdUntil(UP, "lane " + row, () -> heroLayout()[1] >= 2 * row);
		}
	}

	/** Walks with the key until the hero stops, held up by the ground, a crate or the edge of the screen. */
	void walkUntilBlocked(int key) throws Exception {
		// MIN_VALUE makes sure the first sample never counts as stopped. Samples are three frames
		// apart.
		final int[] last = { Integer.MIN_VALUE, 0 };
		holdUntil(key, "the hero to stop", () -> {
			sleep(3 * frameDelay());
			int x = heroLayout()[0];
			boolean stopped = x == last[0];
			last[0] = x;
			return stopped;
		});
	}

	/** Calls a static method of the game while its loop waits, so that no frame runs meanwhile. */
	Object call(String className, String method, Object... args) throws Exception {
		return invoke(gameClass(className), null, method, args);
	}

	/** Calls a method of one of the game's objects while its loop waits. */
	Object call(Object target, String method, Object... args) throws Exception {
		return invoke(target.getClass(), target, method, args);
	}

	private Object invoke(Class c, Object target, String method, Object[] args) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				// The first method found with this name and argument count wins, searching from
				// the class up. Overloads with the same count are not told apart.
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					synchronized (get("view")) {
						return m.invoke(target, args);
					}
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Creates one of the game's objects, as the game's own code does. */
	Object create(String className, Object... args) throws Exception {
		// Only public constructors are considered, matched by argument count alone.
		for (java.lang.reflect.Constructor k : gameClass(className).getConstructors())
			if (k.getParameterTypes().length == args.length)
				return k.newInstance(args);
		throw new NoSuchMethodException(className);
	}

	int state() throws Exception {
		return ((Integer) get("iCurState")).intValue();
	}

	/** The lines shown on the current menu or text page. */
	String[] lines() throws Exception {
		// iLog holds the lines of every page, indexed by iSelection.
		return ((String[][]) get("iLog"))[((Integer) get("iSelection")).intValue()];
	}

	int selected() throws Exception {
		return ((Integer) get("iSelected")).intValue();
	}

	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/** Ends the MIDlet, as its own exit does, and waits until the emulator has let it go. */
	void close() throws Exception {
		if (running()) {
			// The game ends itself once exitRequested is set. The wait covers the emulator letting
			// the MIDlet go.
			setStatic("unnamed.GameMidlet", "exitRequested", Boolean.TRUE);
			waitFor("exit", () -> !running());
		}
	}

	/** A field of the MIDlet, declared in Main or GameMidlet. */
	Object get(String name) throws Exception {
		return field(midlet.getClass(), name).get(midlet);
	}

	/** A static field of one of the game's classes, as the running MIDlet sees it. */
	Object getStatic(String className, String name) throws Exception {
		return field(gameClass(className), name).get(null);
	}

	void setStatic(String className, String name, Object value) throws Exception {
		field(gameClass(className), name).set(null, value);
	}

	/** Sets a field of one of the game's objects while its loop waits. */
	void set(Object object, String name, Object value) throws Exception {
		synchronized (get("view")) {
			field(object.getClass(), name).set(object, value);
		}
	}

	/** A field of one of the game's objects. */
	static Object get(Object object, String name) throws Exception {
		return field(object.getClass(), name).get(object);
	}

	Class gameClass(String className) throws Exception {
		// The MIDlet's own loader must be used. The test's loader would give separate copies of
		// the classes, each with its own statics.
		return Class.forName(className, true, midlet.getClass().getClassLoader());
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The colour of a pixel of the screen as the game paints it now. */
	int pixel(int x, int y) throws Exception {
		// 176 by 220 is the emulated screen size.
		Image image = Image.createImage(176, 220);
		Object lock = get("view");
		synchronized (lock) {
			display().paint(image.getGraphics());
		}
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is dropped, so results compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Gives up after 20 seconds, polling every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
