/*
 * Checks start-up and the menu screens by pressing keys on the emulated phone and reading the
 * MIDlet's state number, shown lines, selection and painted pixels. The constants name the state
 * numbers that state() is expected to return: logo and splash are negative, the first-run menu
 * without Continue is 7, and the full menu is 0. Sound settings are checked in record 1 of the
 * game's store, both when Back is pressed and after a new start over the same records.
 */
package com.talbevan.treasureisland;

import static com.talbevan.treasureisland.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** Start-up and the menu screens, played through the keys of the emulated phone. */
public class MenuTest {
	private static final int MENU = 0, SOUND = 2, HELP = 3, ABOUT = 4, FIRST_MENU = 7, LOGO = -4, SPLASH = -3;

	private Phone phone;

	@After
	public void close() throws Exception {
		if (phone != null)
			phone.close();
	}

	@Test
	public void fireSkipsLogoAndSplashToTheFirstRunMenu() throws Exception {
		phone = Phone.fresh();
		phone.toMenu();
		assertEquals(FIRST_MENU, phone.state());
		assertArrayEquals(new String[] { "New game", "Sound", "Help", "About", "Exit" }, phone.lines());
		// x 88 is the middle of the 176-pixel-wide screen that Phone.pixel paints.
		assertEquals(0xF0E0A0, phone.pixel(88, 22 + 1)); // the selected item's plate, at the top of the list
	}

	@Test
	public void logoAndSplashPassByThemselves() throws Exception {
		phone = Phone.fresh();
		waitFor("logo", () -> phone.state() == LOGO);
		long start = System.currentTimeMillis();
		assertEquals(0xFFFFFF, phone.pixel(2, 2)); // the logo is centred on white
		waitFor("splash", () -> phone.state() == SPLASH);
		assertTrue(System.currentTimeMillis() - start > 1500); // the logo stays two seconds
		assertEquals(0xE8D8A0, phone.pixel(2, 2));
		waitFor("menu", () -> phone.state() == FIRST_MENU);
		assertTrue(System.currentTimeMillis() - start > 4500); // the splash ends five seconds after the start
	}

	@Test
	public void savedLevelShowsTheFullMenuWithContinue() throws Exception {
		phone = Phone.unlocked(3);
		phone.toMenu();
		assertEquals(MENU, phone.state());
		assertArrayEquals(new String[] { "Continue", "New game", "Sound", "Help", "About", "Exit" }, phone.lines());
	}

	@Test
	public void upAndDownMoveAndAnimateTheSelectionWithinTheMenu() throws Exception {
		phone = Phone.fresh();
		phone.toMenu();
		phone.press(UP);
		// Up at the top stays at 0 rather than wrapping.
		assertEquals(0, phone.selected());
		phone.press(DOWN);
		assertEquals(1, phone.selected());
		// Moving the selection makes iAnim[1] positive.
		assertTrue(((int[]) phone.get("iAnim"))[1] > 0);
		for (int i = 0; i < 6; i++)
			phone.press(DOWN);
		// Six more presses of Down from 1 stop at 4, the last item, Exit.
		assertEquals(4, phone.selected());
		phone.press(UP);
		assertEquals(3, phone.selected());
		phone.press(FIRE);
		// From item 3, About opens.
		assertEquals(ABOUT, phone.state());
	}

	@Test
	public void soundFlagsToggleAreSavedOnBackAndReadAtTheNextStart() throws Exception {
		phone = Phone.fresh();
		phone.toMenu();
		phone.press(DOWN);
		phone.press(FIRE);
		assertEquals(SOUND, phone.state());
		assertArrayEquals(new String[] { "Music on", "Vibration on" }, phone.lines());
		// Fire toggles the selected line, Music; after Down, the right soft key toggles Vibration;
		// Fire then toggles Vibration back.
		phone.press(FIRE);
		phone.press(DOWN);
		phone.press(SOFT_RIGHT);
		assertArrayEquals(new String[] { "Music off", "Vibration off" }, phone.lines());
		phone.press(FIRE);
		assertArrayEquals(new String[] { "Music off", "Vibration on" }, phone.lines());
		assertNull("saved only on Back", loadRecord(1));
		phone.press(SOFT_LEFT);
		assertEquals(FIRST_MENU, phone.state());
		// Back returns to the menu with Sound, item 1, still selected.
		assertEquals(1, phone.selected());
		// Record 1 holds one byte per flag, music first, with 0 for off and 1 for on.
		assertArrayEquals(new byte[] { 0, 1 }, loadRecord(1));
		phone.close();

		// start keeps the saved records, unlike fresh.
		phone = Phone.start();
		phone.toMenu();
		phone.press(DOWN);
		phone.press(FIRE);
		assertArrayEquals(new String[] { "Music off", "Vibration on" }, phone.lines());
	}

	@Test
	public void helpIsWrappedToThePageAndScrolls() throws Exception {
		phone = Phone.fresh();
		phone.toMenu();
		phone.press(DOWN);
		phone.press(DOWN);
		phone.press(FIRE);
		assertEquals(HELP, phone.state());
		String text = ((String[]) phone.get("texts"))[13];
		String[] lines = phone.lines();
		int width = ((Integer) phone.get("iHelpMaxW")).intValue();
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Every line must be narrower than iHelpMaxW in the medium monospace font.
			assertTrue(lines[i], font.stringWidth(lines[i]) < width);
			// Joins the lines with backslashes so the result can be compared with the text once
			// both have breaks turned into spaces.
			joined.append(i == 0 ? "" : "\\").append(lines[i]);
		}
		// the page breaks the text at its own marks, and at spaces where a line gets too wide
		assertEquals(text.replace('\\', ' '), joined.toString().replace('\\', ' '));
		String[] paragraphs = text.split("\\\\");
		// More lines than paragraphs proves some wrapping at spaces; each paragraph after the
		// first must start right after a break, checked by its first 10 characters.
		assertTrue(lines.length > paragraphs.length);
		for (int i = 0; i < paragraphs.length; i++)
			assertTrue(paragraphs[i], joined.toString().indexOf("\\" + paragraphs[i].substring(0, 10)) >= 0 || i == 0);

		int perPage = ((Integer) phone.get("iLinesPerPage")).intValue();
		phone.press(UP);
		// Up at the top keeps iFirstLine at 0.
		assertEquals(0, ((Integer) phone.get("iFirstLine")).intValue());
		for (int i = 0; i < lines.length; i++)
			phone.press(DOWN);
		// Pressing Down once per line stops scrolling when the last page is full, at lines.length
		// - perPage, and Up then steps back one line.
		assertEquals(lines.length - perPage, ((Integer) phone.get("iFirstLine")).intValue());
		phone.press(UP);
		assertEquals(lines.length - perPage - 1, ((Integer) phone.get("iFirstLine")).intValue());
		phone.press(SOFT_LEFT);
		assertEquals(FIRST_MENU, phone.state());
	}

	@Test
	public void aboutReturnsToTheFullMenuItCameFrom() throws Exception {
		phone = Phone.unlocked(1);
		phone.toMenu();
		// With a level unlocked, the menu starts with Continue, so four presses of Down reach
		// About.
		for (int i = 0; i < 4; i++)
			phone.press(DOWN);
		phone.press(FIRE);
		assertEquals(ABOUT, phone.state());
		assertEquals("Treasure Island", phone.lines()[0]);
		phone.press(SOFT_LEFT);
		assertEquals(MENU, phone.state());
		// Back returns to the six-line full menu rather than the first-run one.
		assertEquals(6, phone.lines().length);
	}

	@Test
	public void exitItemEndsTheMidlet() throws Exception {
		phone = Phone.fresh();
		phone.toMenu();
		// On the first-run menu, four presses of Down from New game reach Exit.
		for (int i = 0; i < 4; i++)
			phone.press(DOWN);
		phone.press(FIRE);
		waitFor("the MIDlet to end", () -> !phone.running());
	}

	@Test
	public void leftSoftKeyOnTheMenuEndsTheMidlet() throws Exception {
		phone = Phone.fresh();
		phone.toMenu();
		phone.press(SOFT_LEFT);
		waitFor("the MIDlet to end", () -> !phone.running());
	}
}
