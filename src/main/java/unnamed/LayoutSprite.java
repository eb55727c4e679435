/*
 * Holds a sprite frame with two linked positions: a screen point (x, y, with y the bottom edge)
 * and layout coordinates in layout[0..2], related by y = screenHeight - (layout[1] + 11 +
 * layout[2]) and x = layout[0] + layout[1]/2. setPosition and setLayoutBounds each set one side
 * and recompute the other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LayoutSprite
{
    public int x, y, width, height, offsetX, offsetY;
    /**
     * layout[0..2] hold the projected position and layout[3..5] the extents stored by
     * setLayoutExtra.
     */
    public int[] layout = new int[6];
	public Image image;
    public int index;

	public LayoutSprite(int type)
	{
        index=type;
	}

    public final void setLayoutExtra(int layoutWidth, int layoutDepth, int layoutHeight)
    {
        layout[3] = layoutWidth;
        layout[4] = layoutDepth;
        layout[5] = layoutHeight;
    }

    /**
     * Inverse of setLayoutBounds with layout[2] forced to 0; with screenHeight 200 and y 150,
     * layout[1] = 39 and layout[0] = x - 19.
     */
    public final void setPosition(int newX, int newY)
	{
        x = newX;
        y = newY;
        layout[2] = 0;
        layout[1] = GameScreen.screenHeight - 11 -layout[2] -y;
        layout[0] = x - (layout[1] >> 1);
	}

    public final void setLayoutBounds(int layoutX, int layoutY, int layoutZ)
	{
        layout[0] = layoutX;
        layout[1] = layoutY;
        layout[2] = layoutZ;
        y = GameScreen.screenHeight - (layout[1] + 11 + layout[2]);
        x = layout[0] + (layout[1] >> 1);
	}

	public final void setImage(Image img, int imgWidth, int imgHeight, int frameX, int frameY)
	{
        image = img;
        width = imgWidth;
        height = imgHeight;
        offsetX = frameX;
        offsetY = frameY;
	}

    /**
     * Overlap test where the sprite spans x to x + width - 1 and the other span includes both
     * ends.
     */
    public final boolean hitTestX(int left, int right)
	{
        return (left < x + width && x <= right);
	}

    public final boolean  hitTestLayoutX(int left, int right)
	{
        return (left < layout[0] + width && layout[0] <= right);
	}

    public final int getLayoutY()
    {
        return layout[1];
    }

	public int getLayoutX()
	{
		return layout[0];
	}

    public void paint(Graphics graphics, int backWidth)
	{
        // shift temporarily by the current step offset while drawing
        y+=GameScreen.stepOffset;
        // Since y is the bottom edge, the frame fills y - height to y; offsetX and offsetY pick
        // the frame within the image.
        graphics.setClip(x - backWidth, y - height, width, height);
        graphics.drawImage(image, x - backWidth - offsetX, y - height - offsetY, Graphics.LEFT | Graphics.TOP);
        y-=GameScreen.stepOffset;
	}
}
