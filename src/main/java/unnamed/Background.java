/*
 * Draws a layered, scrolling backdrop for a level: a fill colour, drifting clouds, a tiled back
 * strip, scattered scenery objects and a tiled front strip, each moved by a different fraction of
 * the scroll offset for parallax. setTheme must run first, since it loads the images, places the
 * strips and builds the random cloud and object tables that paint and updateClouds read. Every
 * sprite region is a themeData or cloudTypes entry {width, height, x, y} and is drawn by clipping
 * to the target rectangle and offsetting the whole image. release drops the images, and with full
 * also the tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background
{
	private Image bgImage;
	private Image cloudsImage;
	private int frontY;
	private int backY;
	private int[][] clouds;
	private int[][] objects;
	private int theme;
	/**
	 * Cloud regions inside clouds.png, in the same {width, height, x, y} form as themeData.
	 */
	private static final int[][] cloudTypes = {{57,16,0,0},{46,10,0,16},{57,8,0,26}};
	/**
	 * Per theme, the lowest themeData row that may be picked as a scattered object, so the strip
	 * rows below it are never chosen.
	 */
	private static final int[] minObjectType = {2,2,2,2,2,2,1,2,2,2,2};
	// per theme: {width, height, x, y} regions in the background image
	private static final int[][][] themeData = {
	{
/* 0 */	{70,26,0,116},
/* 1 */	{51,92,0,0},
/* 2 */	{35,48,51,0},
/* 3 */	{18,44,88,0},
/* 4 */	{65,23,0,93},
/* 5 */	{54,19,67,95},
/* 6 */	{11,28,76,116},
/* 7 */	{22,27,89,115},
/* 8 */	{72,23,0,143}
	},	
	{
/* 0 */	{123,22,0,140},
/* 1 */	{123,95,0,44},
/* 2 */	{94,18,12,1},
/* 3 */	{87,12,13,20},
/* 4 */	{65,11,23,31}
	},
	{
/* 0 */	{11,15,0,0},
/* 1 */	{},
/* 2 */	{20,9,11,0},
/* 3 */	{22,30,39,0},
/* 4 */	{51,53,0,34}
	},	
	{
/* 0 */	{88,73,0,4},
/* 1 */	{},
/* 2 */	{72,38,0,77},
/* 3 */	{12,48,72,77},
/* 4 */	{9,36,84,89},
/* 5 */	{5,28,88,49}
	},
	{
/* 0 */	{43,100,0,0},
/* 1 */	{},	// unused
/* 2 */	{72,23,0,103},
/* 3 */	{66,22,0,126},
/* 4 */	{68,43,43,37},
/* 5 */	{73,22,60,81},
/* 6 */	{54,19,77,105}
	},
	{
/* 0 */	{},
/* 1 */	{123,90,0,0},
/* 2 */	{50,9,0,90}
	},
	{
/* 0 */	{51,84,0,0}
	},
	{ // same theme like theme 0
/* 0 */	{70,26,0,116},
/* 1 */	{51,92,0,0},
/* 2 */	{35,48,51,0},
/* 3 */	{18,44,88,0},
/* 4 */	{65,23,0,93},
/* 5 */	{54,19,67,95},
/* 6 */	{11,28,72,116},
/* 7 */	{22,27,86,115},
/* 8 */	{72,23,0,143}
	},	
	{ // same theme like theme 1
/* 0 */	{123,22,0,140},
/* 1 */	{123,95,0,44},
/* 2 */	{94,18,12,1},
/* 3 */	{87,12,13,20},
/* 4 */	{65,11,23,31}
	},
	{ // same theme like theme 2
/* 0 */	{11,15,0,0},
/* 1 */	{},
/* 2 */	{20,9,11,0},
/* 3 */	{22,30,39,0},
/* 4 */	{51,53,0,34}
	},	
	{ // same theme like theme 3
/* 0 */	{88,73,0,4},
/* 1 */	{},
/* 2 */	{72,38,0,77},
/* 3 */	{12,48,72,77},
/* 4 */	{9,36,84,89},
/* 5 */	{5,28,88,49}
	}
};

	public final void setTheme(int newTheme)
	{
		theme = newTheme;
		try
		{
			// Themes 7 to 10 reuse the images of themes 0 to 3 through the modulo 7; a load
			// failure is swallowed and leaves the image fields unchanged.
			bgImage = Image.createImage("/bg" + theme % 7 + ".png");
			cloudsImage = Image.createImage("/clouds.png");
		}
		catch(Exception exception)
		{
		}
		
		// frontY is the top of the front strip (row 1) and backY the top of the back strip (row
		// 0); by default the back strip is raised by its height less 5 so its bottom hides behind
		// the front strip, e.g. theme 0 gives frontY = screenHeight - 92 and backY = screenHeight
		// - 113.
		switch(theme)
		{
			case 5:
			frontY = GameScreen.screenHeight - themeData[theme][1][1];
			backY = frontY - 2;
			break;

			case 10:
			case 3:
			case 4:
			frontY = GameScreen.screenHeight - 77 - 1;
			backY = 0;
			break;

			case 2:
			case 9:
			frontY = GameScreen.screenHeight - 77;
			backY = frontY - themeData[theme][0][1] + 3;
			break;

			case 6:
			backY = frontY = 0;
			break;

			default:
			frontY = GameScreen.screenHeight - themeData[theme][1][1];
			backY = frontY - themeData[theme][0][1] + 5;
			break;
		}

		// A single sign shared by every cloud, so they all drift in the same direction.
		int cloudSign = -1 + 2 * (GameScreen.randomBelow(2));
		// One cloud per 28 pixels of level width, none for themes 3, 4, 6 and 10; each row is {x
		// in tenths of a pixel, y, type, parallax factor, velocity}.
		clouds = new int[theme == 3 || theme == 10 || theme == 4 || theme == 6 ? 0 : GameScreen.themeInfo[theme][0] / 28][5];
		for(int i = 0; i < clouds.length; ++i)
		{
			// Jittered around its 28-pixel slot, then stored times 10 so small velocities move it
			// by fractions of a pixel.
			int cloudX = i * 28 + 9 - GameScreen.randomBelow(18);
			cloudX *= 10;
			int cloudType = GameScreen.randomBelow(cloudTypes.length);
			clouds[i] = new int[]{cloudX, GameScreen.randomBelow(backY), cloudType, 1 + GameScreen.randomBelow(2), cloudSign * (1 + GameScreen.randomBelow(2))};

		}
		if(theme == 6)
		{
			objects = new int[0][4];
		}
		else
		{
			// Theme 5 spaces objects every 70 pixels and others every 21, e.g. theme 5 slot 1
			// starts at 70 + 52 minus randomBelow(17).
			int objectSpacing = theme == 5 ? 70 : 21;
			objects = new int[GameScreen.themeInfo[theme][0] / objectSpacing][4];
			for(int i = 0; i < objects.length; ++i)
			{
				int objectX = theme == 5
					? i * objectSpacing + 3 * objectSpacing / 4 - GameScreen.randomBelow(objectSpacing / 4)
					: i * objectSpacing + objectSpacing / 3 - GameScreen.randomBelow(objectSpacing*2 / 3);
				// The type ranges from minObjectType[theme] up to the last themeData row of the
				// theme.
				int objectType = minObjectType[theme] + GameScreen.randomBelow(themeData[theme].length - minObjectType[theme]);
				// Each row is {x, top y, type, parallax factor}; y subtracts the object's height
				// so its bottom sits near frontY, with a theme-specific offset and random jitter.
				objects[i] = new int[]{
				objectX,
				theme == 5
				? frontY + 4 - GameScreen.randomBelow(4) - themeData[theme][objectType][1]
				: theme == 4
				? frontY - GameScreen.randomBelow(9) - themeData[theme][objectType][1]
				: theme == 3 || theme == 10
				? frontY - GameScreen.randomBelow(4) - themeData[theme][objectType][1]
				: frontY + 7 - GameScreen.randomBelow(6) - themeData[theme][objectType][1],
				objectType,
				3 + GameScreen.randomBelow(5)
				};
			}
		}
	}

	public final void paint(Graphics graphics, int backWidth)
	{
		graphics.setColor(GameScreen.themeInfo[theme][1]);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// drawing stage reported on failure
		int stage = -1;
		try
		{
		for(int i = 0; i < clouds.length; ++i)
		{
			// Clouds shift by factor/10 of backWidth, so a cloud stored at 500 with factor 2 and
			// backWidth 100 is drawn at 50 - 20 = 30.
			int cloudX = clouds[i][0] / 10 - (clouds[i][3] * backWidth) / 10;
			int cloudType = clouds[i][2];
			// Skip clouds lying entirely left or right of the screen.
			if(cloudX + cloudTypes[cloudType][0] > 0 && cloudX < GameScreen.screenWidth)
			{
				// Clip to the cloud's rectangle and shift the sheet so its region lands inside;
				// every layer below uses the same pattern.
				graphics.setClip(cloudX, clouds[i][1], cloudTypes[cloudType][0], cloudTypes[cloudType][1]);
				graphics.drawImage(cloudsImage, cloudX - cloudTypes[cloudType][2], clouds[i][1] - cloudTypes[cloudType][3], Graphics.LEFT | Graphics.TOP);
			}
		}
		stage = 0;
		// Theme 5 has an empty row 0, so it draws no back strip.
		if(theme != 5)
		{
			int front;
			// Themes 6, 2 and 9 scroll the back strip at the full backWidth rate rather than 2/10.
			if(theme != 6 && theme != 2 && theme != 9)
			{
				// Java's % keeps the dividend's sign, so for negative backWidth the result is not
				// negative and one tile width is subtracted to cover the left edge, e.g. width 70
				// and backWidth -50 give 10, then -60.
				front = (-(2 * backWidth) / 10) % themeData[theme][0][0];
				if(backWidth < 0)
					front -= themeData[theme][0][0];
			}
			else
				front = -backWidth % themeData[theme][0][0];

			while(front < GameScreen.screenWidth)
			{
				// setClip replaces whatever clip the previous sprite left, then clipRect narrows
				// it to this one tile.
				graphics.setClip(0, backY, GameScreen.screenWidth, themeData[theme][0][1]);
				graphics.clipRect(front, backY, themeData[theme][0][0], themeData[theme][0][1]);
				graphics.drawImage(bgImage, front - themeData[theme][0][2], backY - themeData[theme][0][3], Graphics.LEFT | Graphics.TOP);
				front += themeData[theme][0][0];
			}
		}
		stage = 1;
		for(int i = 0; i < objects.length; ++i)
		{
			int objectType = objects[i][2];
			// Objects scroll by their own factor/10 of backWidth and are drawn only when partly on
			// screen.
			if(objects[i][0] - ((objects[i][3] * backWidth) / 10) + themeData[theme][objectType][0] > 0 && (objects[i][0] - ((objects[i][3] * backWidth) / 10) < GameScreen.screenWidth))
			{
				graphics.setClip(objects[i][0] - ((objects[i][3] * backWidth) / 10), objects[i][1], themeData[theme][objectType][0], themeData[theme][objectType][1]);
				graphics.drawImage(bgImage, objects[i][0] - ((objects[i][3] * backWidth) / 10) - themeData[theme][objectType][2], objects[i][1] - themeData[theme][objectType][3], Graphics.LEFT | Graphics.TOP);
			}
		}
		stage = 2;

		// Only themes 0, 1, 5, 7 and 8 draw a front strip; the others have an empty row 1 or none
		// at all.
		if(theme != 2 && theme != 3 && theme != 4 && theme != 6 && theme != 9 && theme != 10)
		{
			// The front strip scrolls fastest, at 8/10 of backWidth, with the same negative-offset
			// correction as the back strip.
			int front = (-(8 * backWidth) / 10) % themeData[theme][1][0];

			if(backWidth < 0)
			front -= themeData[theme][1][0];

			while(front < GameScreen.screenWidth)
			{
				graphics.setClip(0, frontY, GameScreen.screenWidth, themeData[theme][1][1]);
				graphics.clipRect(front, frontY, themeData[theme][1][0], themeData[theme][1][1]);
				graphics.drawImage(bgImage, front - themeData[theme][1][2], frontY - themeData[theme][1][3], Graphics.LEFT | Graphics.TOP);
				front += themeData[theme][1][0];
			}
		}
		}
		catch(Exception exception)
		{
			// stage names the layer that failed: -1 clouds, 0 back strip, 1 objects, 2 front
			// strip.
			System.out.println("BG.paint: " + stage);
		}
	}

	public final void updateClouds()
	{
		for(int i = 0; i < clouds.length; ++i)
		{
			int cloudType = clouds[i][2];
			
			// Position and velocity are both in tenths of a pixel, so a velocity of 1 moves a
			// cloud one pixel every ten updates.
			clouds[i][0] += clouds[i][4];
			// wrap clouds around the level width
			if(clouds[i][0] < -10 * cloudTypes[cloudType][0])
				clouds[i][0] = 10 * GameScreen.themeInfo[theme][0];
			else if(clouds[i][0] > 10 * GameScreen.themeInfo[theme][0])
				clouds[i][0] = -10 * cloudTypes[cloudType][0];
		}
	}

	public final void release(boolean full)
	{
		cloudsImage = null;
		bgImage = null;
		// With full the tables go as well, so setTheme must run again before paint or
		// updateClouds.
		if(full)
		{
		clouds = null;
		objects = null;
		}
	}
}
