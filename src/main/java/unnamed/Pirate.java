/*
 * Runs the hero of a level, with two behaviours picked by kind. Kinds 1 and 4 drive themselves:
 * each advance moves them right, now and then launches a Missile or Lift onto a nearby row, and
 * kills them when a forward step fails. The other kinds are steered: moveBy walks and picks up
 * items, while startJump and decideAction only start step counters. advance then plays out the
 * first active counter, one tick per call, in a fixed order: hit, throw, jump, fire, sink, death.
 * paint composes the current animFrame from sprite-sheet pieces and mirrors them when speed is
 * negative.
 */
package unnamed;

import com.talbevan.treasureisland.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The hero: walking, jumping, striking, throwing and dying; the behaviour depends on the kind. */
public final class Pirate extends MovableSprite {
	/**
	 * Each row is {horizontal step, height change}; the height changes 6+4-4-6 sum to 0, so a jump
	 * lands at its starting height after moving 4*8 = 32 pixels.
	 */
	private static final byte[][] JUMP = { { 8, 6 }, { 8, 4 }, { 8, -4 },
			{ 8, -6 } };
	/**
	 * Per kind, the four setImage arguments for the projectile that kind throws or launches.
	 */
	private static final int[][] STATS = { { 9, 10, 7, 0 }, { 11, 2, 42, 4 },
			{ 9, 10, 7, 0 }, { 9, 10, 7, 0 }, { 9, 10, 7, 0 } };
	/**
	 * setImage arguments for the SlideIn launched by a power strike.
	 */
	private static final int[] FIRE = { 14, 12, 17, 0 };
	/**
	 * Per kind, sprite-sheet pieces {sheetX, sheetY, width, height, offset from sprite centre,
	 * height above y}, as paint reads them; scaleFrames may shrink all of them.
	 */
	private static final int[][][] FRAME_TABLE = {
			{ { 0, 0, 23, 21, -13, 35 }, { 0, 23, 24, 11, -19, 15 },
					{ 134, 3, 13, 19, -6, 50 }, { 24, 23, 16, 8, -9, 8 },
					{ 151, 57, 7, 21, -15, 33 }, { 154, 80, 7, 7, 4, 19 },
					{ 0, 0, 23, 21, -13, 34 }, { 29, 0, 34, 20, -20, 31 },
					{ 40, 23, 15, 10, -7, 10 }, { 63, 0, 26, 19, -15, 30 },
					{ 55, 23, 20, 8, -10, 8 }, { 75, 23, 14, 8, -10, 8 },
					{ 0, 0, 23, 21, -11, 42 }, { 0, 23, 24, 11, -16, 22 },
					{ 141, 102, 13, 23, -22, 39 }, { 134, 3, 13, 19, -4, 56 },
					{ 89, 17, 14, 12, -11, 14 }, { 154, 80, 7, 7, 7, 34 },
					{ 89, 0, 45, 12, -25, 45 }, { 5, 23, 19, 11, -14, 14 },
					{ 95, 30, 33, 6, -22, 6 }, { 42, 33, 31, 22, -37, 46 },
					{ 22, 33, 19, 47, -14, 67 }, { 72, 36, 42, 38, -11, 51 },
					{ 41, 55, 27, 18, -14, 30 }, { 0, 37, 17, 27, -13, 32 },
					{ 147, 3, 14, 17, -9, 48 }, { 116, 31, 12, 5, -7, 5 },
					{ 114, 57, 37, 30, -10, 30 }, { 0, 65, 22, 29, -14, 34 },
					{ 147, 3, 14, 17, -5, 50 }, { 114, 36, 43, 21, 5, 34 },
					{ 43, 74, 31, 32, -41, 32 }, { 75, 74, 24, 13, -32, 37 },
					{ 77, 87, 20, 8, 4, 34 }, { 97, 87, 35, 48, -17, 48 },
					{ 49, 106, 43, 42, -26, 42 }, { 0, 112, 46, 24, -50, 24 },
					{ 134, 3, 13, 19, -5, 49 }, { 137, 90, 16, 9, -2, 15 },
					{ 0, 93, 19, 19, 6, 36 }, { 155, 102, 7, 30, -11, 59 } },
			{ { 0, 0, 74, 64, -37, 64 }, { 80, 0, 75, 64, -37, 64 },
					{ 155, 0, 82, 64, -41, 64 }, { 245, 0, 76, 64, -37, 64 },
					{ 0, 65, 58, 49, -29, 49 }, { 58, 65, 76, 49, -38, 49 },
					{ 134, 65, 90, 49, -45, 49 }, { 224, 65, 97, 49, -48, 49 } },
			{ { 12, 0, 9, 17, -4, 27 }, { 0, 1, 12, 18, -7, 45 },
					{ 14, 22, 6, 13, -5, 23 }, { 21, 0, 13, 12, -4, 12 },
					{ 0, 22, 11, 9, -6, 25 }, { 21, 12, 12, 8, -4, 8 },
					{ 34, 0, 16, 10, -4, 10 }, { 34, 10, 14, 7, -4, 7 },
					{ 0, 46, 9, 15, -4, 27 }, { 33, 46, 17, 19, -6, 35 },
					{ 9, 46, 24, 15, -8, 15 }, { 28, 80, 10, 16, -9, 25 },
					{ 0, 1, 12, 18, -6, 41 }, { 46, 100, 12, 14, 2, 27 },
					{ 0, 80, 18, 12, -9, 12 }, { 11, 93, 12, 14, -1, 24 },
					{ 0, 93, 6, 13, -5, 19 }, { 42, 80, 20, 20, 1, 20 },
					{ 18, 80, 10, 8, 2, 24 }, { 23, 100, 19, 11, -9, 11 },
					{ 0, 108, 19, 12, -14, 21 }, { 0, 1, 12, 18, -19, 34 },
					{ 44, 114, 18, 30, -14, 30 }, { 20, 112, 17, 9, 4, 20 },
					{ 62, 0, 25, 43, -13, 43 }, { 62, 43, 45, 23, -30, 23 },
					{ 62, 72, 42, 16, -30, 16 }, { 12, 0, 9, 17, 0, 30 },
					{ 0, 1, 12, 18, -3, 47 }, { 0, 35, 25, 11, -12, 35 },
					{ 0, 120, 14, 15, -6, 15 }, { 25, 21, 24, 14, -6, 14 },
					{ 62, 88, 11, 11, -5, 26 }, { 0, 1, 12, 18, -7, 44 },
					{ 35, 65, 27, 9, -7, 27 }, { 10, 65, 24, 15, -16, 15 },
					{ 20, 22, 5, 6, 2, 24 }, { 64, 103, 9, 16, -4, 26 },
					{ 0, 1, 12, 18, -6, 44 }, { 0, 1, 12, 18, -7, 44 },
					{ 73, 88, 20, 20, -6, 39 } },
			{ { 16, 17, 19, 12, -8, 18 }, { 17, 0, 17, 17, -7, 32 },
					{ 0, 0, 16, 20, -7, 46 }, { 0, 20, 16, 7, -3, 7 },
					{ 35, 3, 28, 19, -14, 30 }, { 0, 27, 16, 10, -4, 10 },
					{ 63, 0, 21, 16, -9, 30 }, { 0, 37, 20, 8, -5, 8 },
					{ 0, 45, 14, 8, -3, 8 }, { 16, 17, 19, 12, -6, 22 },
					{ 17, 0, 17, 17, -5, 36 }, { 0, 0, 16, 20, -5, 48 },
					{ 0, 63, 14, 12, -6, 12 }, { 105, 51, 39, 11, -19, 34 },
					{ 0, 53, 33, 8, -15, 8 }, { 84, 0, 31, 19, -12, 27 },
					{ 115, 0, 39, 15, -7, 26 }, { 124, 15, 23, 28, -5, 48 },
					{ 65, 27, 38, 37, -10, 43 }, { 103, 20, 21, 27, -16, 27 },
					{ 35, 25, 30, 42, -5, 48 }, { 69, 67, 32, 16, -7, 28 },
					{ 104, 62, 34, 42, -8, 39 }, { 36, 69, 27, 44, -14, 44 },
					{ 3, 107, 46, 27, -30, 35 }, { 63, 84, 38, 27, -30, 27 },
					{ 0, 76, 16, 9, 0, 12 }, { 17, 0, 17, 17, -7, 31 },
					{ 0, 0, 16, 20, -7, 47 } },
			{ { 0, 0, 62, 45, -31, 40 }, { 65, 0, 62, 45, -31, 40 },
					{ 132, 0, 62, 45, -31, 40 }, { 30, 54, 50, 30, -25, 30 },
					{ 99, 49, 44, 36, -22, 30 }, { 157, 66, 31, 19, -16, 19 } } };
	/**
	 * Per kind, one row per animFrame listing the FRAME_TABLE pieces drawn in order; kind 0 has 23
	 * rows and kinds 1 and 4 have 8, so every animFrame a kind can reach must stay below its row
	 * count.
	 */
	private static final byte[][][] FRAME_INDEX_TABLE = {
			{ { 0, 1, 2, 3, 4, 5 }, { 6, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 7, 5 },
					{ 6, 1, 38, 8, 7, 5 }, { 0, 1, 2, 9, 10, 5 },
					{ 6, 1, 38, 9, 11, 5 }, { 12, 13, 14, 15, 16, 17 },
					{ 12, 13, 18, 15, 39, 17 }, { 6, 19, 2, 20, 21 },
					{ 6, 19, 2, 20, 22 }, { 6, 19, 2, 20, 23 },
					{ 6, 19, 2, 20, 24 }, { 25, 26, 27, 28 },
					{ 29, 30, 20, 31 }, { 6, 19, 2, 20, 32 },
					{ 25, 26, 27, 28 }, { 29, 30, 20, 31 },
					{ 6, 1, 2, 3, 33, 5 }, { 29, 30, 20, 34 }, { 35 }, { 36 },
					{ 37 }, { 29, 30, 20, 40, 41 } },
			{ { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } },
			{ { 0, 38, 2, 3 }, { 37, 1, 2, 3 }, { 0, 1, 2, 3, 36 },
					{ 0, 1, 2, 5, 36 }, { 0, 39, 4, 6 }, { 0, 39, 4, 7 },
					{ 27, 28, 29, 30 }, { 27, 28, 29, 31 }, { 8, 1, 9, 10 },
					{ 32, 33, 34, 35 }, { 8, 1, 9, 10 }, { 11, 12, 13, 14 },
					{ 15, 12, 16, 17 }, { 15, 12, 16, 17 },
					{ 11, 12, 18, 19 }, { 11, 12, 18, 19 },
					{ 20, 21, 22, 23 }, { 8, 1, 29, 10 }, { 32, 33, 34, 35 },
					{ 24 }, { 25 }, { 26 }, { 32, 33, 38, 35 } },
			{ { 0, 1, 2, 3, 4 }, { 0, 27, 2, 3, 4 }, { 0, 1, 2, 3, 4 },
					{ 0, 1, 2, 5, 4 }, { 0, 1, 28, 7, 6 }, { 0, 1, 28, 5, 6 },
					{ 9, 10, 11, 12, 13 }, { 9, 10, 11, 26, 13 },
					{ 0, 1, 2, 14, 15 }, { 0, 1, 2, 14, 16 },
					{ 0, 1, 2, 14, 15 }, { 0, 1, 2, 14, 17 },
					{ 0, 1, 2, 14, 18 }, { 0, 1, 2, 14, 19 },
					{ 0, 1, 2, 14, 19 }, { 0, 1, 2, 14, 16 },
					{ 0, 1, 2, 14, 20 }, { 0, 1, 2, 14, 21 },
					{ 0, 1, 2, 14, 21 }, { 23 }, { 24 }, { 25 },
					{ 0, 1, 2, 14, 22 } },
			{ { 0 }, { 1 }, { 2 }, { 1 }, { 3 }, { 4 }, { 5 }, { 5 } } };

	/**
	 * Each step counter is -1 when its action is idle and counts ticks while it runs; stopX is the
	 * right scroll limit, Integer.MAX_VALUE meaning none.
	 */
	private int jumpStep = -1, fireStep = -1, hitStep = -1, throwStep = -1,
			deathStep = -1, sinkStep = -1, frameCounter = -1,
			lastFrameCounter = -1, stopX = Integer.MAX_VALUE, ammoCount = 0,
			cooldown, powerCount;
	/**
	 * Selects the rows of STATS, FRAME_TABLE and FRAME_INDEX_TABLE; kinds 1 and 4 are the
	 * self-driving ones.
	 */
	private int kind;
	private long lastToggleTime = 0;
	/**
	 * Set by setStopX when the limit is lifted; advance then scrolls the camera 2 pixels per tick
	 * until the hero is near the screen centre.
	 */
	private boolean pausedAtLimit = false;
	private GameScreen callback;
	public static Image sprites;

	public Pirate(GameScreen screen, int kind) {
		super(10);
		this.callback = screen;
		this.kind = kind;
		reset();
	}

	/**
	 * Kinds 1 and 4 start frameCounter at 0 because their animFrame is frameCounter % 4 and must
	 * never be negative; energy 15 is the full value that hasFullEnergy checks.
	 */
	private void reset() {
		stopX = Integer.MAX_VALUE;
		jumpStep = throwStep = sinkStep = fireStep = -1;
		lastFrameCounter = -1;
		frameCounter = (kind == 1 || kind == 4) ? 0 : -1;
		hitStep = -1;
		ammoCount = powerCount = 0;
		animFrame = 0;
		energy = 15;
		GameScreen.updateBar(energy);
		speed = 1;
		pausedAtLimit = false;
	}

	public final boolean moveBy(int dx, int dy) {
		boolean moved = false;
		// kinds 1 and 4 move by themselves, see advance()
		if (kind == 1 || kind == 4) {
			if (deathStep == -1) {
				if (!super.moveBy(dx, dy)) {
					if (dy == 0) {
						deathStep = 0;
						depth = GameScreen.moveActor(this, depth,
								GameScreen.lastRow());
						GameScreen.canvas.vibrate(500);
					}
				} else {
					if (dy != 0)
						depth = GameScreen.moveActor(this, depth, depth
								- GameScreen.sign(dy));
					GameScreen.scrollBy(dx + dy / 2, false);
					animFrame = frameCounter % 4;
				}
				if (dy == 0)
					frameCounter++;
			}
		} else {
			// dy >> 1 mirrors the half of layout[1] that MovableSprite adds to x; walking is
			// refused off either screen edge and while dying, jumping, striking or throwing.
			if (x + width + dx + (dy >> 1) < GameScreen.cameraX
					+ GameScreen.screenWidth
					&& x + dx + (dy >> 1) > 0 && deathStep == -1
					&& jumpStep == -1 && fireStep == -1 && throwStep == -1)
				if (super.moveBy(dx, dy)) {
					if (frameCounter == -1)
						frameCounter = 0;
					if (dy != 0)
						depth = GameScreen.moveActor(this, depth, depth
								- GameScreen.sign(dy));
					// A negative code means nothing was picked up; 0 restores one energy point up
					// to 15, 1 adds ammo, 2 adds a power strike, and 3 takes a coin, finishing the
					// level when none are left.
					int code = LevelMap.collectItem(layout[0], layout[0] + width,
							layout[1]);
					if (code >= 0)
						if (code == 0) {
							if (energy < 15)
								GameScreen.updateBar(++energy);
						} else if (code == 1)
							ammoCount++;
						else if (code == 2)
							powerCount++;
						else if (code == 3) {
							LevelMap.setCoins(code = LevelMap.getCoins() - 1);
							if (code == 0)
								callback.finishLevel();
						}
					// Facing follows the sign of dx + dy, so a pure dy = -2 step turns the hero
					// left.
					speed = GameScreen.sign(dx + dy);
					// The camera follows only when its new left edge is not negative, its right
					// edge stays within stopX and the hero centre is within 6 pixels of the screen
					// centre; with camera 0 and screen width 176, a centre of 90 gives 90 - 88 =
					// 2, so it scrolls.
					if ((code = GameScreen.cameraX + dx + (dy >> 1)) >= 0
							&& code + GameScreen.screenWidth <= stopX
							&& Math.abs(x + (width >> 1) - code
									- (GameScreen.screenWidth >> 1)) <= 6)
						GameScreen.scrollBy(dx + dy / 2, true);
					// Walking cycles animFrame 2 to 5; advance drops it back to idle once
					// frameCounter stops changing.
					animFrame = 2 + (frameCounter % 4);
					frameCounter++;
					moved = true;
				}
		}
		return moved;
	}

	public final void startJump(int dir) {
		if (kind != 1 && kind != 4 && deathStep == -1 && jumpStep == -1
				&& fireStep == -1 && throwStep == -1 && sinkStep == -1) {
			jumpStep = 0;
			speed = dir;
		}
	}

	/**
	 * Probes a 17-pixel strip on the facing side; when selectSprite reports something there a
	 * melee strike starts, otherwise a power strike is preferred, then a throw, then a melee
	 * strike into empty space.
	 */
	public final void decideAction() {
		if (kind != 1 && kind != 4 && deathStep == -1 && fireStep == -1
				&& jumpStep == -1 && throwStep == -1 && hitStep == -1
				&& cooldown == 0) {
			int start = layout[0] + width;
			int end = layout[0] + width + 17;
			if (speed < 0) {
				start = layout[0] - 17;
				end = layout[0];
			}
			if (LevelMap.selectSprite(start, end, depth, false)) {
				// Picks frame 8, 11 or 14, the first frame of one of three three-frame strike
				// animations.
				animFrame = 8 + 3 * GameScreen.randomBelow(3);
				fireStep = 0;
			} else if (powerCount > 0)
				hitStep = 1;
			else if (ammoCount > 0)
				throwStep = 0;
			else {
				animFrame = 8 + 3 * GameScreen.randomBelow(3);
				fireStep = 0;
			}
		}
	}

	public final void takeDamage(int hit) {
		if (deathStep == -1) {
			// A hit equal to or above the remaining energy kills: with energy 3, a hit of 3 leaves
			// 0 and starts deathStep; vibration happens only when Main.snd[1] is non-zero.
			if (energy - hit > 0) {
				GameScreen.updateBar(energy -= hit);
				if (Main.snd[1] != 0)
					GameScreen.canvas.vibrate(300);
			} else {
				GameScreen.updateBar(energy = 0);
				deathStep = 0;
				if (Main.snd[1] != 0)
					GameScreen.canvas.vibrate(500);
			}
			// Cancels a strike in progress and resets the idle pose.
			cooldown = 0;
			animFrame = 0;
			fireStep = -1;
		}
	}

	public final void advance() {
		if (kind == 1 || kind == 4) {
			int code;
			if (LevelMap.isLastStage())
				callback.finishLevel();
			// Death plays frames 4 to 7 over deathStep 0 to 7, kind 1 drifting 4 pixels forward
			// each tick, then waits until tick 20 to restart the level.
			if (deathStep >= 0) {
				if (deathStep >= 8) {
					if (deathStep == 20) {
						callback.startLevel();
						release();
					}
				} else {
					animFrame = 4 + deathStep / 2;
					if (kind == 1) {
						layout[0] += 4;
						x += 4;
						GameScreen.scrollBy(4, false);
					}
				}
				deathStep++;
			} else {
				// cooldown has to fall below zero first, then each tick has a 10 percent chance;
				// the target row is depth plus -1..1 for kind 4 or -2..2 for kind 1, clamped to
				// 3..lastRow, so depth 3 with -2 still yields 3.
				if (cooldown < 0 && GameScreen.randomBelow(100) >= 90) {
					if (kind == 4) {
						code = depth + (-1 + GameScreen.randomBelow(3));
						if (code < 3)
							code = 3;
						else if (code > GameScreen.lastRow())
							code = GameScreen.lastRow();
					} else {
						code = depth + (-2 + GameScreen.randomBelow(5));
						if (code < 3)
							code = 3;
						else if (code > GameScreen.lastRow())
							code = GameScreen.lastRow();
					}
					Missile m;
					if (kind == 1) {
						m = new Missile(12, code, 8, 50);
						m.setImage(sprites, STATS[kind][0], STATS[kind][1],
								STATS[kind][2], STATS[kind][3]);
						m.setLayoutBounds(
								layout[0] + width / 2
										- GameScreen.screenWidth / 2, layout[1]
										- 2 * (code - depth), height >> 1);
						GameScreen.addActor(m, code);
					} else if (kind == 4) {
						Lift l = new Lift(12, code,
								GameScreen.screenWidth / 16 + 6);
						m = l;
						l.setImage(sprites, STATS[kind][0], STATS[kind][1],
								STATS[kind][2], STATS[kind][3]);
						l.setLayoutBounds(layout[0] + (width >> 1)
								+ (STATS[kind][2] >> 1)
								- (GameScreen.screenWidth >> 1), layout[1]
								- 2 * (code - depth),
								GameScreen.screenHeight >> 1);
						GameScreen.addActor(m, code);
					}
					// cooldown also drops in the same tick, so the next launch comes at least 17
					// or 7 ticks later.
					if (kind == 1)
						cooldown = 16;
					else if (kind == 4)
						cooldown = 6;
				}
				if (kind == 1)
					moveBy(4, 0);
				else if (kind == 4)
					moveBy(3, 0);
				cooldown--;
			}
		} else if (pausedAtLimit)
			if (x + (width >> 1) - GameScreen.cameraX
					- (GameScreen.screenWidth >> 1) > 2)
				GameScreen.scrollBy(2, false);
			else
				pausedAtLimit = false;
		// For steered kinds, idle frames 0 and 1 toggle every 500 ms, and a walking frame whose
		// frameCounter has not changed since the last tick means the hero stopped.
		if (kind != 1 && kind != 4) {
			if (animFrame < 2) {
				long t;
				if ((t = System.currentTimeMillis()) - lastToggleTime >= 500) {
					lastToggleTime = t;
					animFrame ^= 1;
				}
			} else if (animFrame < 6)
				if (frameCounter == lastFrameCounter)
					animFrame = 0;
				else
					lastFrameCounter = frameCounter;
			if (cooldown > 0)
				cooldown--;
			// decideAction sets hitStep to 1: that tick spawns the SlideIn 1.5 widths ahead, or
			// half a width behind the left edge when facing left, and the next tick returns to
			// idle.
			if (hitStep >= 0) {
				if (hitStep > 0) {
					SlideIn s;
					(s = new SlideIn(12, depth, speed))
							.setImage(sprites, FIRE[0], FIRE[1], FIRE[2],
									FIRE[3]);
					int offset = 3 * width / 2;
					if (speed < 0)
						offset = -width / 2;
					s.setLayoutBounds(layout[0] + offset, layout[1],
							height >> 1);
					GameScreen.addActor(s, depth);
					animFrame = 22;
					cooldown = 8;
					powerCount--;
				} else
					animFrame = 0;
				hitStep--;
			} else if (throwStep >= 0) {
				// throwStep 0 shows frame 17, step 1 shows 18 and launches a missile at 4 pixels
				// per tick in the facing direction, step 2 returns to idle.
				if (throwStep == 2) {
					animFrame = 0;
					throwStep = -1;
				} else {
					if (throwStep == 1) {
						Missile m;
						(m = new Missile(12, depth,
								4 * GameScreen.sign(speed), 25))
								.setImage(sprites, STATS[kind][0],
										STATS[kind][1], STATS[kind][2],
										STATS[kind][3]);
						int offset = 2 * width;
						if (speed < 0)
							offset = -(width + STATS[kind][1]);
						m.setLayoutBounds(layout[0] + offset, layout[1],
								height >> 1);
						GameScreen.addActor(m, depth);
						cooldown = 8;
						ammoCount--;
					}
					animFrame = 17 + throwStep;
					throwStep++;
				}
			} else if (jumpStep >= 0) {
				// The height always changes, but the horizontal step is taken only when the level
				// is not solid at the leading edge and the hero stays on screen.
				int code = GameScreen.sign(speed) * JUMP[jumpStep][0];
				layout[2] += JUMP[jumpStep][1];
				y -= JUMP[jumpStep][1];
				// check the front edge of the sprite
				int probe = code;
				if (code > 0)
					probe += width;
				if (!LevelMap.isSolidAt(layout[0] + probe, layout[1])
						&& x + width + code < GameScreen.cameraX
								+ GameScreen.screenWidth && x + code > 0) {
					layout[0] += code;
					x += code;
					if ((probe = GameScreen.cameraX + code) >= 0
							&& probe + GameScreen.screenWidth <= stopX
							&& Math.abs(x + (width >> 1) - probe
									- (GameScreen.screenWidth >> 1)) <= 6)
						GameScreen.scrollBy(code, true);
				}
				// JUMP.length / 2 is 2, so the four ticks show frames 6, 6, 7, 7.
				animFrame = 6 + jumpStep / (JUMP.length / 2);
				if (++jumpStep == JUMP.length) {
					// On landing, the null test of snapToGround only decides between sinking and
					// standing, and its result is discarded.
					layout = LevelMap.findFloor(layout);
					y = GameScreen.screenHeight - (layout[1] + 11 + layout[2]);
					if (LevelMap.snapToGround(layout) == null) {
						sinkStep = 0;
						// Up to ten randomSegment probes decide whether the sinking hero is also
						// moved to row 0.
						for (int i = 0; i < 10; i++)
							if ((code = LevelMap.randomSegment(layout[0],
									layout[0] + width)) != -1
									&& code < layout[1] / 2) {
								depth = GameScreen.moveActor(this, depth, 0);
								break;
							}
					} else
						animFrame = 0;
					jumpStep = -1;
				}
			} else if (fireStep >= 0) {
				// fireStep 0 sets cooldown 5, steps 1 and 2 advance the frame, for example 11, 12,
				// 13, and step 3 resolves the strike.
				if (fireStep == 3) {
					int start = layout[0] + width;
					int end = layout[0] + width + 17;
					if (speed < 0) {
						start = layout[0] - 17;
						end = layout[0];
					}
					Creature enemy;
					// An enemy within 4 of layout[1] in the strip takes 2 damage and leaves a
					// bonus; otherwise selectSprite is called with true on the same strip.
					if ((enemy = LevelMap.findEnemy(null, start, end,
							layout[1] - 4, layout[1] + 4)) != null) {
						enemy.takeDamage(2);
						LevelMap.spawnBonus(enemy.getLayoutX(), enemy.getLayoutY(),
								height / 2, 0);
					} else
						LevelMap.selectSprite(start, end, depth, true);
					animFrame = 0;
					fireStep = -1;
				} else {
					if (fireStep != 0)
						animFrame++;
					else
						cooldown = 5;
					fireStep++;
				}
			} else if (sinkStep == 0) {
				if (y > GameScreen.screenHeight) {
					callback.startLevel();
					release();
				} else {
					int code = GameScreen.sign(speed)
							* JUMP[JUMP.length - 1][0];
					layout[0] += code;
					x += code;
					layout[2] += JUMP[JUMP.length - 1][1];
					y -= JUMP[JUMP.length - 1][1];
					GameScreen.scrollBy(code, false);
				}
			} else if (deathStep >= 0) {
				// Death shows frames 19, 19, 20, 20, 21, 21, then holds until tick 20 to restart
				// the level.
				if (deathStep >= 6) {
					if (deathStep == 20) {
						callback.startLevel();
						release();
					}
				} else
					animFrame = 19 + deathStep / 2;
				deathStep++;
			}
		}
	}

	/**
	 * Rows match when h and layout[1] agree after halving, so 6 and 7 both match layout[1] 6.
	 */
	public final boolean collidesAt(int x, int y, int h) {
		if (h / 2 == layout[1] / 2)
			return hitTestLayoutX(x, y);
		return false;
	}

	/**
	 * A finite limit set while pausedAtLimit is pushed half a screen further right.
	 */
	public final void setStopX(int limit) {
		stopX = pausedAtLimit && limit != Integer.MAX_VALUE ? limit
				+ (GameScreen.screenWidth >> 1) : limit;
		if (stopX == Integer.MAX_VALUE)
			pausedAtLimit = true;
	}

	public final boolean hasFullEnergy() {
		return energy == 15;
	}

	public final void paint(Graphics g, int scrollX) {
		// The step offset is added only while drawing and subtracted at the end, so y is unchanged
		// afterwards.
		y += GameScreen.stepOffset;
		int i;
		// Facing left draws each piece at centre - offset - width, mirroring the right-facing
		// centre + offset: with offset -13 and width 23 it covers centre-10 to centre+13 instead
		// of centre-13 to centre+10; 2 is passed as drawSprite's transform.
		if (speed < 0)
			for (i = 0; i < FRAME_INDEX_TABLE[kind][animFrame].length; i++) {
				byte b;
				GameScreen.canvas.drawSprite(g, image,
						FRAME_TABLE[kind][b = FRAME_INDEX_TABLE[kind][animFrame][i]][0],
						FRAME_TABLE[kind][b][1],
						FRAME_TABLE[kind][b][2],
						FRAME_TABLE[kind][b][3],
						2, x + (width >> 1)
								- scrollX - (FRAME_TABLE[kind][b][4])
								- (FRAME_TABLE[kind][b][2]), y
								- (FRAME_TABLE[kind][b][5]));
			}
		else
			for (i = 0; i < FRAME_INDEX_TABLE[kind][animFrame].length; i++) {
				byte b;
				// Facing right clips to the piece's rectangle and draws the whole sheet shifted so
				// only that piece shows.
				g.setClip(x + (width >> 1) - scrollX
						+ (FRAME_TABLE[kind][b = FRAME_INDEX_TABLE[kind][animFrame][i]][4]),
						y - (FRAME_TABLE[kind][b][5]),
						FRAME_TABLE[kind][b][2],
						FRAME_TABLE[kind][b][3]);
				g.drawImage(image, x + (width >> 1) - scrollX
						+ (FRAME_TABLE[kind][b][4])
						- (FRAME_TABLE[kind][b][0]), y
						- (FRAME_TABLE[kind][b][5])
						- (FRAME_TABLE[kind][b][1]), Graphics.TOP
						| Graphics.LEFT);
			}
		y -= GameScreen.stepOffset;
	}

	/**
	 * Shrinks every entry to 7/10 with integer division, 23 to 16 and -13 to -9; each call shrinks
	 * again.
	 */
	public static void scaleFrames() {
		for (int i = 0; i < FRAME_TABLE.length; i++)
			for (int j = 0; j < FRAME_TABLE[i].length; j++)
				for (int k = 0; k < FRAME_TABLE[i][j].length; k++)
					FRAME_TABLE[i][j][k] = 7 * FRAME_TABLE[i][j][k] / 10;
	}

	public final void releaseImage() {
		image = null;
	}
}
