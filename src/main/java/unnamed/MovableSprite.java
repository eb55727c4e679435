/*
 * Moves a sprite over the level: moveBy shifts a copy of the layout coordinates, lets
 * LevelMap.snapToGround accept or reject that copy, and on success recomputes the screen position,
 * so a rejected move leaves layout and x, y untouched.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** A sprite with energy and an animation frame that moves over the level. */
public class MovableSprite extends Missile {

	public int animFrame;
	public int energy;

	public MovableSprite(int code) {
		super(code, 0, 0, 0);
	}

	public final void setColumn(int col) {
		depth = col;
	}

	public boolean moveBy(int dx, int dy) {
		boolean moved = false;
		int[] candidate = new int[layout.length];
		System.arraycopy(layout, 0, candidate, 0, layout.length);
		candidate[0] += dx;
		candidate[1] += dy;
		if ((candidate = LevelMap.snapToGround(candidate)) != null) {
			layout = candidate;
			// Screen y counts up from the bottom: it subtracts layout[1], a fixed 11 and the
			// height layout[2] from the screen height, while x adds half of layout[1].
			y = GameScreen.screenHeight - (layout[1] + 11 + layout[2]);
			x = layout[0] + (layout[1] >> 1);
			moved = true;
		}
		return moved;
	}

	public final void setSprite(Image img, int w, int h) {
		image = img;
		width = w;
		height = h;
	}
}
