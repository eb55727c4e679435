/*
 * Game state that GameMidlet's loop updates with the polled key and renders.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {

	public abstract int update(int input);

	public abstract void render(Graphics g);

	public abstract void setHidden(boolean hidden);

}
