/*
 * Runs one game level as a state machine keyed on dlgState: 1 opens a level's intro text panel
 * line by line, 4 shows the island map while a worker thread loads the level, 2 is play, 6 is the
 * between-level text and 5 is the closing image. update takes one key per frame and moves the
 * state on, and render draws whatever that state shows. Actors share one static Vector kept sorted
 * by column, with levelCols holding each column's count. addActor, moveActor, removeActor and
 * scrollBy change both together, so the counts always add up to the Vector's size.
 */
package unnamed;

import com.talbevan.treasureisland.Main;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene, Runnable
{
	private Background bg;
	public static Pirate  player;
	// actors are kept grouped by column; levelCols holds the number of actors in each column
	public static Vector  actors;
	public static int[]   levelCols;
	/**
	 * Scratch values written by rowStart and read by appendActor, so the two must run in that
	 * order, as addActor does under the class lock.
	 */
	private static int    levelColCursor;
	private static int    levelColOffset;
	public static GameView canvas;
	private Main          main;
	private static Random rng;
	private int           heroKind, levelTheme;
	public static int     cameraX, screenWidth, screenHeight;
	/**
	 * scrollBoost counts down through actSY while a shake runs and is -1 when idle; stepOffset
	 * holds the current shake offset.
	 */
	public static int     scrollBoost, stepOffset;
	private static int    healthColor, healthW;
	private static int    gap, statusTop;
	private final int     moveSpeed, boostSpd;
	private Image         heroImg, coinImg, tilesetImg, levelClearImg,
						  cloudsImg, arrowImg;

	/**
	 * markerBlink flips between 0 and statusTop on each map-state update, which makes the
	 * current-level arrow bob.
	 */
	private int           dlgState, tileW, tileH, markerBlink, mapX, mapY;

	/**
	 * Map points for each level index, relative to the map image's top-left corner at (mapX,
	 * mapY).
	 */
	private static final int[][] levelPositions = { { 25, 123 }, { 59, 103 },
			{ 93, 100 }, { 77, 77 }, { 72, 71 }, { 53, 77 }, { 34, 57 }, { 36, 49 },
			{ 53, 53 }, { 76, 33 }, { 62, 19 } };

	/**
	 * Row 0 gives the width and height of the current-level arrow clip. Row 1 gives the clip size
	 * and the x/y shift into arrowImg for finished levels, so drawing at -7 shows the frame that
	 * starts at pixel 7.
	 */
	private static final int[][] markerBoxes = {
		{ 7, 7, 0, 0 }, { 9, 8, 7, 0 }
	};

	/**
	 * Set by the loader thread and read by update on the game thread, hence volatile.
	 */
	private volatile boolean ready;
	private volatile boolean iFire;

	/**
	 * Shake offsets, read from the last index down to 0, so one shake lasts eleven updates.
	 */
	private static final int[] actSY = { 0, 1, -1, 1, -1, 2, -2, 2, -2, 3, -3 };
	/**
	 * Indexed by heroKind; each entry is { width, height } of the hero frame.
	 */
	private static final int[][] heroSizes = { { 7, 33 }, { 42, 35 }, { 7, 33 },
												{ 7, 33 },
												{ 43, 31 } };
	// per level theme: { level width, sky colour }
	public static final int[][] themeInfo = {
		{ 1820, 26316 }, { 2240, 26316 },
		{ 3360, 26316 }, { 3360, 0 },
		{ 3360, 3355443 }, { 3360, 10066431 }, { 280, 0 },
		{ 2380, 26316 },
		{ 2520, 26316 }, { 2660, 26316 },
		{ 2800, 0 } };
	private int level;
	/**
	 * Level index maps to theme, and heroIndexTable maps theme to heroKind; for example, level 0
	 * gives theme 4, which gives hero 1.
	 */
	private static final int[] levelThemes = { 4, 0, 1, 2, 5, 3, 7, 9, 6, 10, 8 };
	private static final int[] heroIndexTable = { 0, 2, 3, 2, 1, 4, 0, 3, 0, 2, 0 };

	private int           statusSX, statusSY, msgTW, stripY, textX, dlgCur, msgSY, dlgMax;
	private int           dlgStep = 1;
	private Font  font;
	private String[][] dlgY;
	/**
	 * Row 0 is the panel's top frame in msg.png, row 1 the bottom frame starting at y 20, and row
	 * 2 holds { fill colour, side inset, strip width }. loadDlgRes overwrites the widths from the
	 * image.
	 */
	private static final int[][] statusRect = { { 0, 0, 114, 19 }, { 0, 20, 114, 16 }, { 9276769, 18, 77 } };

	public GameScreen(Main s, GameView d, int level) {
		main = s;
		canvas = d;
		screenWidth = canvas.getScreenWidth();
		screenHeight = canvas.getScreenHeight();
		GameMidlet.iRepaint = true;
		gap = screenWidth / 32;
		statusTop = screenHeight / 32;
		moveSpeed = 2;
		boostSpd = 2;
		loadDlgRes();
		// Slots 0 to 10 hold each level's intro from texts[16..26], and slot 11 holds the
		// between-level text.
		dlgY = new String[12][1];
		for( int i = 0; i < dlgY.length; i++ ) {
			dlgY[i][0] = GameMidlet.texts[16 + i];
		}
		dlgY[11][0] = GameMidlet.texts[29];
		// wrapDlgs measures text with font and msgTW, so loadDlgRes must run first.
		wrapDlgs();
		rng = new Random();
		bg = new Background();
		setLevel( level );
	}

	public final int update( int keyState ) {
		if( dlgState == 2 ) {
			// The -6 and -7 key codes leave the level through state 10.
			if( keyState == -6 || keyState == -7 ) {
				main.changeState( 10, 0 );
				return 0;
			} else if( keyState == Canvas.RIGHT || keyState == Canvas.KEY_NUM6 ) {
				// Hero kinds 1 and 4 get no horizontal movement.
				if( heroKind != 1 && heroKind != 4 ) {
					player.moveBy( moveSpeed, 0 );
				}
			} else if( keyState == Canvas.LEFT || keyState == Canvas.KEY_NUM4 ) {
				if( heroKind != 1 && heroKind != 4 ) {
					player.moveBy( -moveSpeed, 0 );
				}
			} else if( keyState == Canvas.DOWN || keyState == Canvas.KEY_NUM8 ) {
				player.moveBy( 0, -boostSpd );
			} else if( keyState == Canvas.UP || keyState == Canvas.KEY_NUM2 ) {
				player.moveBy( 0, boostSpd );
			} else if( keyState == Canvas.FIRE || keyState == Canvas.KEY_NUM5 ) {
				player.decideAction();
			} else if( keyState == Canvas.KEY_NUM3 ) {
				player.startJump( 1 );
			} else if( keyState == Canvas.KEY_NUM1 ) {
				player.startJump( -1 );
			}
			Missile.advanceAll();
			LevelMap.update( cameraX );
			bg.updateClouds();
			GameMidlet.iRepaint = true;
			// While a shake runs, each frame applies the next offset and hurts every enemy; the
			// count ends at -1 so beginStep can start another shake.
			if( scrollBoost >= 0 ) {
				stepOffset = actSY[scrollBoost];
				LevelMap.hurtAllEnemies();
				scrollBoost--;
			}
			return keyState;
		} else if( dlgState == 1 || dlgState == 6 ) {
			// dlgCur counts revealed lines and rises by dlgStep each frame until it passes dlgMax.
			// A key flips dlgStep to -1 so the panel closes. With dlgMax 3, stripY reaches
			// 3*msgSY, and after a key it falls back to 0 before dlgCur hits -1.
			if( keyState == -7 || keyState == Canvas.FIRE ) {
				dlgCur--;
				dlgStep = -1;
			}
			if( dlgCur > dlgMax ) {
				return 0;
			}
			// Once fully closed, state 6 moves to the next level's intro, and state 1 goes to the
			// map and starts the loader thread at a slower frame delay.
			if( dlgCur == -1 ) {
				if( dlgState == 6 ) {
					setLevel( level + 1 );
				} else if( dlgState == 1 ) {
					dlgState = 4;
					iFire = false;
					main.frameDelay = 160L;
					new Thread( this ).start();
				}
				dlgCur = 0;
				dlgStep = 1;
			} else {
				stripY = msgSY * dlgCur;
				dlgCur += dlgStep;
			}
			GameMidlet.iRepaint = true;
		} else if( dlgState == 4 ) {
			if( keyState == -7 || keyState == Canvas.FIRE ) {
				iFire = true;
			}
			// Play starts only once loading has finished and a key has been pressed; a press made
			// during loading is remembered in iFire.
			if( ready && iFire ) {
				iFire = false;
				ready = false;
				iFire = false;
				dlgState = 2;
				main.frameDelay = 80L;
				GameMidlet.iRepaint = true;
				return 0;
			}
			markerBlink ^= statusTop;
			GameMidlet.iRepaint = true;
		} else if( dlgState == 5 ) {
			if( keyState == -7 || keyState == Canvas.FIRE ) {
				main.changeState( 10, 0 );
				return 0;
			}
		}
		return 0;
	}

	public final void render( Graphics g ) {
		if( dlgState == 2 ) {
			bg.paint( g, cameraX );
			if( levelTheme != 4 && levelTheme != 5 ) {
				// Health bar: a 15*gap wide frame, the filled part healthW wide in healthColor,
				// and the rest in grey.
				g.setClip( gap - 1, statusTop - 1, 15 * gap + 2, statusTop + 2 );
				g.setColor( 0 );
				g.drawRect( gap - 1, statusTop - 1, 15 * gap + 1, statusTop + 1 );
				g.setColor( healthColor );
				g.fillRect( gap, statusTop, healthW, statusTop );
				g.setColor( 11250603 );
				g.fillRect( gap + healthW, statusTop, 15 * gap - healthW, statusTop );
			}
			// The coin counter appears only in themes 1, 3, 9 and 10.
			if( levelTheme == 1 || levelTheme == 3 || levelTheme == 9 || levelTheme == 10 ) {
				LevelMap.renderCoinCounter( g, screenWidth - gap, statusTop );
			}
			try {
				for( int i = 0; i < actors.size(); i++ ) {
					LayoutSprite x = (LayoutSprite) actors.elementAt( i );
					x.paint( g, cameraX );
				}
			} catch( Exception e ) {
				System.out.println( "paint: " + e );
			}
		} else if( dlgState == 1 || dlgState == 6 ) {
			g.setClip( 0, 0, screenWidth, screenHeight );
			// Tiles table.png across the whole screen.
			for( int y = 0; y < screenHeight; y += tileH ) {
				for( int x = 0; x < screenWidth; x += tileW ) {
					g.drawImage( tilesetImg, x, y, 20 );
				}
			}
			// Draws the panel as its top frame, then a filled strip stripY tall, then the bottom
			// frame moved down by stripY, so the panel grows as lines are revealed.
			g.setClip( statusSX, statusSY, statusRect[0][2], statusRect[0][3] );
			g.drawImage( coinImg, statusSX - statusRect[0][0], statusSY - statusRect[0][1], 20 );
			g.setClip( statusSX + statusRect[2][1], statusSY + statusRect[0][3], statusRect[2][2],
					   stripY );
			g.setColor( statusRect[2][0] );
			g.fillRect( statusSX + statusRect[2][1], statusSY + statusRect[0][3], statusRect[2][2],
						stripY );
			g.setColor( 0 );
			g.drawLine( statusSX + statusRect[2][1], statusSY + statusRect[0][3],
						statusSX + statusRect[2][1], statusSY + statusRect[0][3] + stripY );
			g.drawLine( statusSX + statusRect[2][1] + statusRect[2][2] - 1, statusSY + statusRect[0][3],
						statusSX + statusRect[2][1] + statusRect[2][2] - 1, statusSY + statusRect[0][3]
							+ stripY );
			g.setFont( font );
			g.setColor( 0x333366 );
			if( dlgState == 6 ) {
				// While opening, dlgStep is 1, so exactly the lines already passed are drawn. The
				// strip clip still set here hides anything below the revealed height.
				for( int i = 0; i < dlgCur - dlgStep; i++ ) {
					g.drawString( dlgY[11][i], textX, statusSY + statusRect[0][3] + i * msgSY, 20 );
				}
			} else {
				for( int i = 0; i < dlgCur - dlgStep; i++ ) {
					g.drawString( dlgY[level][i], textX, statusSY + statusRect[0][3] + i * msgSY, 20 );
				}
			}
			g.setClip( statusSX, statusSY + statusRect[0][3] + stripY, statusRect[1][2], statusRect[1][3] );
			g.drawImage( coinImg, statusSX - statusRect[1][0], statusSY + statusRect[0][3] + stripY
						 - statusRect[1][1], 20 );
			g.setColor( 14500966 );
			g.setClip( 0, 0, screenWidth, screenHeight );
			// Anchor 0x28 is BOTTOM|RIGHT, which pins the hint to the lower-right corner.
			g.drawString( GameMidlet.texts[28], screenWidth - gap, screenHeight - statusTop, 0x28 );
		} else if( dlgState == 4 ) {
			g.setClip( 0, 0, screenWidth, screenHeight );
			for( int y = 0; y < screenHeight; y += tileH ) {
				for( int x = 0; x < screenWidth; x += tileW ) {
					g.drawImage( tilesetImg, x, y, 20 );
				}
			}
			// Anchor 3 centres the map both ways.
			g.drawImage( cloudsImg, screenWidth / 2, screenHeight / 2, 3 );
			g.setClip( levelPositions[level][0] + mapX - markerBoxes[0][0] / 2, levelPositions[level][1] - markerBlink
					   + mapY - markerBoxes[0][1], markerBoxes[0][0], markerBoxes[0][1] );
			g.drawImage( arrowImg, levelPositions[level][0] + mapX - markerBoxes[0][0] / 2, levelPositions[level][1]
						 - markerBlink + mapY - markerBoxes[0][1], 20 );
			// Each finished level gets the other arrow frame, centred on its map point.
			for( int i = 0; i < level; i++ ) {
				g.setClip( levelPositions[i][0] + mapX - markerBoxes[1][0] / 2, levelPositions[i][1] + mapY
						   - markerBoxes[1][1] / 2, markerBoxes[1][0], markerBoxes[1][1] );
				g.drawImage( arrowImg, levelPositions[i][0] + mapX - markerBoxes[1][0] / 2 - markerBoxes[1][2],
							 levelPositions[i][1] + mapY - markerBoxes[1][1] / 2 - markerBoxes[1][3], 20 );
			}
			g.setFont( font );
			g.setColor( 14500966 );
			g.setClip( 0, 0, screenWidth, screenHeight );
			// texts[27] shows while loading and texts[28] once ready.
			if( !ready ) {
				g.drawString( GameMidlet.texts[27], screenWidth - gap, screenHeight - statusTop, 0x28 );
			} else {
				g.drawString( GameMidlet.texts[28], screenWidth - gap, screenHeight - statusTop, 0x28 );
			}
		} else if( dlgState == 5 ) {
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.drawImage( levelClearImg, 0, 0, 20 );
		}
	}

	private final void loadHeroImage() {
		try {
			heroImg = Image.createImage( "/hero" + heroKind + ".png" );
		} catch( Exception e ) {
			System.out.println( "initGraphics: " + e );
		}
		return;
	}

	private final void loadDlgRes() {
		try {
			coinImg = Image.createImage( "/msg.png" );
			// Writes the image width into the static table. A 114-pixel image with an 18-pixel
			// inset gives a 78-pixel strip.
			statusRect[0][2] = statusRect[1][2] = coinImg.getWidth();
			statusRect[2][2] = statusRect[0][2] - 2 * statusRect[2][1];
			statusSX = ( screenWidth - statusRect[0][2] ) >> 1;
			statusSY = 3 * statusTop;
			stripY = 0;
			tilesetImg = Image.createImage( "/table.png" );
			tileW = tilesetImg.getWidth();
			tileH = tilesetImg.getHeight();
			cloudsImg = Image.createImage( "/map.png" );
			arrowImg = Image.createImage( "/arrow.png" );
			// Subtraction binds tighter than >>, so this equals (screenWidth - width) / 2 and
			// centres the map.
			mapX = screenWidth - cloudsImg.getWidth() >> 1;
			mapY = screenHeight - cloudsImg.getHeight() >> 1;
			font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			// Line pitch is 110% of the font height, truncated; a height of 15 gives 16.
			msgSY = 11 * font.getHeight() / 10;
			msgTW = statusRect[2][2] - 8;
			textX = statusSX + statusRect[2][1] + 4;
		} catch( Exception e ) {
			System.out.println( "initMessage: " + e );
		}
		return;
	}

	/**
	 * Moves the camera, then walks actors while tracking which column each index falls in. When
	 * idx passes a column's end, the column advances and the same index is checked again. For
	 * levelCols {2,1}, index 2 moves to column 1. Actors outside [cameraX, cameraX+screenWidth]
	 * are removed and their column count lowered.
	 */
	public static void scrollBy( int delta, boolean drag ) {
		cameraX += delta;
		LevelMap.advanceStage( cameraX );
		int column = 0;
		int off = 0;
		for( int idx = 0; idx < actors.size(); idx++ ) {
			LayoutSprite actor;
			if( idx < off + levelCols[column] ) {
				actor = (LayoutSprite) actors.elementAt( idx );
			} else {
				// next column starts here; look at the same element again
				off += levelCols[column];
				column++;
				idx--;
				continue;
			}
			if( !actor.hitTestX( cameraX, cameraX + screenWidth ) ) {
				actors.removeElementAt( idx );
				levelCols[column]--;
				idx--;
			}
		}
		LevelMap.render( cameraX, delta );
	}

	/**
	 * Puts the screen into the intro text for level l; the hero kind comes from the level's theme.
	 */
	private void setLevel( int l ) {
		this.level = l;
		levelTheme = levelThemes[l];
		dlgMax = dlgY[level].length;
		main.recordLevel( level );
		heroKind = heroIndexTable[levelTheme];
		dlgState = 1;
		GameMidlet.iRepaint = true;
	}

	public final void startLevel() {
		scrollBoost = -1;
		levelCols = new int[3 + LevelMap.getColumns()];
		if( actors != null ) {
			actors.removeAllElements();
		} else {
			actors = new Vector();
		}
		Missile.clearAll();
		cameraX = LevelMap.getStageThreshold();
		// si is the segment under the hero's centred x position. The hero's column counts back
		// from the last column, so with 10 columns and si 2 it is column 7.
		int si = LevelMap.pickSegment( cameraX
									   + ( screenWidth - heroSizes[heroKind][0] ) / 2, heroSizes[heroKind][0] );

		int sx = cameraX
				 + ( screenWidth - heroSizes[heroKind][0] ) / 2 - ( ( si * 2 ) >> 1 );

		player = new Pirate( this, heroKind );

		player.setLayoutExtra( heroSizes[heroKind][0], 0, heroSizes[heroKind][1] );
		player.setSprite( heroImg, heroSizes[heroKind][0], heroSizes[heroKind][1] );

		player.setLayoutBounds( sx, si * 2, 0 );

		player.setColumn( levelCols.length - si - 1 );
		addActor( player, levelCols.length - si - 1 );
		LevelMap.reset();
		// Pre-renders the map in moveSpeed steps, from one screen plus 22 pixels left of the
		// camera up to the camera.
		for( int i = cameraX - screenWidth - 22; i <= cameraX + moveSpeed; i += moveSpeed ) {
			LevelMap.render( i, moveSpeed );
		}
		// Runs on the loader thread; clearing the flag leaves repainting to the game thread.
		GameMidlet.iRepaint = false;
		return;
	}

	/**
	 * After the last level (index 10) the closing image is shown in state 5; otherwise the
	 * between-level text plays in state 6.
	 */
	public final void finishLevel() {
		int ds;
		if( level + 1 == levelThemes.length ) {
			try {
				levelClearImg = Image.createImage( "/final.png" );
			} catch( Exception exception ) {
			}
			ds = 5;
		} else {
			dlgMax = dlgY[11].length;
			ds = 6;
		}
		dlgState = ds;
		GameMidlet.iRepaint = true;
	}

	/**
	 * c runs on a 0 to 15 scale, so width is c*gap. Colour follows c as a percentage: 13 gives 86
	 * and the first colour, 7 gives 46 and the third.
	 */
	public static void updateBar( int c ) {
		healthW = ( c * 15 * gap ) / 15;
		healthColor = ( c * 100 / 15 ) > 80 ? 2150416 :
					  ( c * 100 / 15 ) > 60 ? 4239376 :
					  ( c * 100 / 15 ) > 40 ? 12623904 : ( c * 100 / 15 ) > 20 ? 8404992 : 14688272;
	}

	/**
	 * Inserts the actor at the end of its column's run.
	 */
	public static synchronized void addActor( LayoutSprite actor, int column ) {
		rowStart(column);
		appendActor(actor);
	}

	/**
	 * Returns the summed counts of earlier columns; for {2,1,3} and column 2 this is 3.
	 */
	public static synchronized int rowStart( int column ) {
		levelColCursor = column;
		levelColOffset = 0;
		for( int i = 0; i < levelColCursor; i++ ) {
			levelColOffset += levelCols[i];
		}
		return levelColOffset;
	}

	public static synchronized void appendActor( LayoutSprite actor ) {
		actors.insertElementAt( actor, levelColOffset + levelCols[levelColCursor] );
		levelCols[levelColCursor]++;
	}

	/**
	 * Searches only column ox. If the actor is found, it moves to the end of column nx and nx is
	 * returned; otherwise ox comes back unchanged.
	 */
	public static synchronized int moveActor( LayoutSprite actor, int ox, int nx ) {
		int start, end;
		start = rowStart( ox );
		end = start + levelCols[ox];
		for( int i = start; i < end; i++ ) {
			if( actor != actors.elementAt( i ) ) {
				continue;
			}
			actors.removeElementAt( i );
			levelCols[ox]--;
			addActor( actor, nx );
			return nx;
		}
		return ox;
	}

	/**
	 * Removes only the first match within the column.
	 */
	public static synchronized void removeActor( LayoutSprite actor, int column ) {
		int start, end;
		start = rowStart( column );
		end = start + levelCols[column];
		for( int i = start; i < end; i++ ) {
			if( actor != actors.elementAt( i ) ) {
				continue;
			}
			actors.removeElementAt( i );
			levelCols[column]--;
			break;
		}
	}

	public static int lastRow() {
		return levelCols.length - 1;
	}

	/**
	 * Starts a shake only when none is running, and vibrates for 11*80 = 880 ms when sound option
	 * 1 is on.
	 */
	public static void beginStep() {
		if( scrollBoost == -1 ) {
			scrollBoost = actSY.length - 1;
			if( Main.snd[1] != 0 ) {
				canvas.vibrate( actSY.length * 80 );
			}
		}
		return;
	}

	/**
	 * Ignores the flag and always leaves through state 10.
	 */
	public final void setHidden( boolean hidden ) {
		main.changeState( 10, 0 );
		return;
	}

	/**
	 * The order matters: startLevel uses heroImg and the loaded map, so both load first, and ready
	 * is set only at the end.
	 */
	public final void run() {
		synchronized( this ) {
			ready = false;
			loadHeroImage();
			bg.setTheme( levelTheme );
			LevelMap.load( this, levelTheme, 11 );
			startLevel();
			ready = true;
		}
	}

	// splits each dialog text into lines at '\' and inserts breaks at spaces where a line gets too wide
	private void wrapDlgs() {
		for( int i = 0; i < dlgY.length; ++i ) {
			int sl = 0;
			int lines = 1;
			int lastBreak = -1;
			int lastSpace = -1;
			char[] b = dlgY[i][0].toCharArray();
			for( int p = 0; p < b.length; ++p ) {
				// 92 is the backslash break and 32 is a space.
				if( b[p] == 92 ) {
					lastSpace = p;
					lastBreak = p;
					sl = 0;
					++lines;
				} else {
					if( b[p] == 32 ) {
						lastSpace = p;
					}
					sl += font.charWidth( b[p] );
					// When the line gets too wide and a space follows the last break, that space
					// becomes a break and p rewinds onto it. The break branch then counts the new
					// line and resets the width.
					if( sl >= msgTW && lastBreak < lastSpace ) {
						b[lastSpace] = 92;
						p = lastSpace - 1;
					}
				}
			}
			dlgY[i][0] = new String( b );
			String[] s = new String[lines];
			int y = 0;
			// Cuts the text into lines at each break character.
			for( int line = 0; line < s.length; ++line ) {
				int end = dlgY[i][0].indexOf( 92, y );
				int len = ( end == -1 ? dlgY[i][0].length() : end ) - y;
				s[line] = new String( b, y, len );
				y += len + 1;
			}
			dlgY[i] = s;
		}
		return;
	}

	/**
	 * Returns -1, 0 or 1: i>>31 is -1 for negatives, and -i>>>31 is 1 for positives.
	 */
	public static final int sign( int i ) {
		return ( i >> 31 ) | -i >>> 31;
	}

	/**
	 * Uses rng, so the constructor must have run first.
	 */
	public static final int randomBelow( int i ) {
		if( i == 0 ) {
			return 0;
		}
		return Math.abs( rng.nextInt() ) % i;
	}

	/**
	 * Expects player to exist, so startLevel must have run before this is called.
	 */
	public final void dispose( boolean unloadImages ) {
		heroImg = null;
		dlgY = null;
		LevelMap.unload( unloadImages );
		bg.release( unloadImages );
		player.releaseImage();
		if( unloadImages ) {
			Missile.clearAll();
		}
		System.gc();
		return;
	}
}
