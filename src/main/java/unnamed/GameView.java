package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface GameView {

	public abstract int pollKey();

	public abstract void setFps(int fps);

	public abstract void setScene(Scene scene);

	public abstract int getWidth2();

	public abstract int getHeight2();

	public abstract void repaint();

	public abstract void serviceRepaints();

	public abstract boolean loadRecords(String[] ids);

	public abstract void playSound(int left, int top);

	public abstract void stopSound(int mode);

	public abstract boolean isKeyDown(int key);

	public abstract void drawSprite(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y);

	public abstract void setPaused(boolean on);

}
