/*
 * Screen contract for the loop and sprites: key polling plus the value written back by setKey, the
 * active Scene, screen size, repaints, sounds, vibration and drawing an image region with a
 * transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface GameView {

	public abstract int pollKey();

	public abstract void setKey(int key);

	public abstract void setScene(Scene scene);

	public abstract int getScreenWidth();

	public abstract int getScreenHeight();

	public abstract void repaint();

	public abstract void serviceRepaints();

	public abstract boolean loadSounds(String[] soundNames);

	public abstract void playSound(int soundIndex, int loopCount);

	public abstract void stopSound(int soundIndex);

	public abstract boolean vibrate(int duration);

	public abstract void drawSprite(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y);

	public abstract void setPaintEnabled(boolean enabled);

}
