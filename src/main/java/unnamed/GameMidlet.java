/*
 * Base MIDlet that owns the display and runs a fixed-rate game loop on a thread started by the
 * constructor. Each tick it passes the view's polled key to the current Scene, repaints if
 * iRepaint is set, then sleeps toward frameDelay. Setting exitRequested ends the loop and destroys
 * the app.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

	public static Display display;
	public static String texts[];
	public static boolean iRepaint;
	public static boolean exitRequested;

	public long frameDelay = 65;
	private long lastTime;
	public Scene iScene;
	public GameView view;

	public GameMidlet() {
		display = Display.getDisplay(this);
		view = new GameViewCanvas();
		exitRequested = false;
		iRepaint = false;
		new Thread(this).start();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean flag) {
		display.setCurrent(null);
		notifyDestroyed();
	}

	public void run() {
		while (!exitRequested) {
			lastTime = System.currentTimeMillis();

			if (iScene != null) {
				synchronized (view) {
					// Update runs under the view's lock, and the scene's return value goes back
					// through setKey.
					view.setKey(iScene.update(view.pollKey()));
				}
			}

			if (iRepaint) {
				view.repaint();
				view.serviceRepaints();
				iRepaint = false;
			}

			try {
				lastTime = System.currentTimeMillis() - lastTime;
				// e.g. 40 ms of work leaves a 25 ms sleep; an overrun still sleeps 10 ms.
				if (lastTime < frameDelay)
					Thread.sleep(frameDelay - lastTime);
				else
					Thread.sleep(10L);
			} catch (InterruptedException _ex) {
			}
		}

		destroyApp(false);
	}

	public final void loadTexts() {
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/text"));
			Vector vector = new Vector();
			try {
				String s = null;
				// readUTF never returns null, so the loop only ends on EOFException.
				while ((s = dataInputStream.readUTF()) != null)
					vector.addElement(s);
			} catch (EOFException _ex) {
			}
			texts = new String[vector.size()];
			vector.copyInto(texts);
			dataInputStream.close();
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("initTextInfo: ").append(exception).toString());
		}
	}
}
