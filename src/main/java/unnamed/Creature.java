/*
 * An enemy that chases the player across a depth-sorted playfield and is drawn from per-kind part
 * tables. Each advance call runs just one of these, in this priority: hit recoil, death sequence,
 * melee attack, backing-off wait or chase step. A step counter of -1 means that sequence is
 * inactive. takeDamage starts the hit or death sequence, which advance then plays out. paint draws
 * the parts listed for the current animFrame, mirrored while speed is negative.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature extends MovableSprite {

	/**
	 * attackStep, deathStep and hitStep count through their sequences and hold -1 when inactive.
	 */
	private int attackStep;
	private int deathStep = -1;
	/**
	 * Overlay part offset from frameIndexTable[kind][9][0], drawn only when 0 or more; takeDamage
	 * sets it from the remaining energy.
	 */
	private int hitFrame = -1;
	private int hitStep;
	private int kind;
	/**
	 * targetX and targetY are a detour waypoint used instead of the player's position while 0 or
	 * more; advance clears each coordinate once layout reaches it.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Left at its default 0, so a new creature's first advance runs the backing-off branch once
	 * before chasing.
	 */
	private int waitTimer;
	// Per kind: sprite parts as { srcX, srcY, width, height, offsetX, offsetY }
	private static final int[][][] frameTable = { { { 0, 0, 25, 27, -13, 30 }, { 26, 0, 22, 16, -7, 21 }, { 82, 0, 25, 3, -15, 5 }, { 25, 16, 23, 16, -10, 21 }, { 84, 8, 19, 6, -11, 8 }, { 84, 3, 18, 4, -11, 6 }, { 49, 0, 33, 14, -11, 16 }, { 68, 14, 41, 19, -9, 24 },
			{ 48, 14, 16, 12, -10, 23 }, { 48, 26, 20, 12, -10, 23 }, { 0, 38, 30, 28, -15, 28 }, { 32, 38, 30, 24, -15, 24 }, { 62, 38, 34, 21, -17, 21 }, { 109, 0, 27, 35, -14, 35 } },
			{ { 0, 5, 22, 39, -11, 50 }, { 0, 48, 8, 20, -13, 35 }, { 22, 0, 35, 16, -21, 17 }, { 9, 50, 17, 15, -14, 37 }, { 22, 16, 23, 17, -16, 17 }, { 8, 50, 17, 15, -13, 37 }, { 22, 33, 26, 17, -16, 17 }, { 25, 50, 32, 11, -10, 34 }, { 25, 61, 35, 11, -6, 39 },
					{ 58, 0, 16, 28, -5, 45 }, { 59, 28, 15, 32, -5, 45 }, { 0, 72, 35, 45, -17, 45 }, { 35, 72, 35, 32, -17, 32 }, { 70, 72, 35, 21, -17, 21 }, { 73, 6, 35, 64, -17, 64 } },
			{ { 0, 40, 20, 6, -13, 6 }, { 27, 20, 7, 20, -8, 26 }, { 6, 0, 21, 40, -8, 44 }, { 27, 0, 7, 20, -11, 27 }, { 27, 20, 7, 20, -9, 27 }, { 20, 40, 12, 6, -10, 6 }, { 27, 0, 7, 20, -11, 26 }, { 32, 40, 14, 5, -8, 5 }, { 34, 0, 30, 12, -5, 29 },
					{ 34, 12, 37, 13, -5, 33 }, { 82, 45, 9, 18, -6, 32 }, { 94, 45, 11, 27, -6, 38 }, { 56, 25, 26, 38, -13, 38 }, { 30, 46, 26, 30, -13, 30 }, { 0, 48, 30, 18, -15, 18 }, { 82, 0, 25, 45, -13, 45 } },
			{ { 0, 6, 23, 34, -10, 42 }, { 0, 40, 14, 6, -10, 29 }, { 14, 40, 8, 11, 10, 33 }, { 23, 6, 35, 9, -17, 9 }, { 23, 15, 23, 10, -13, 10 }, { 23, 25, 26, 10, -12, 10 }, { 24, 35, 15, 6, 7, 32 }, { 40, 34, 15, 9, -6, 27 }, { 72, 64, 14, 19, -6, 38 },
					{ 0, 51, 35, 37, -17, 37 }, { 35, 63, 35, 25, -17, 25 }, { 39, 44, 44, 19, -22, 19 }, { 58, 0, 28, 44, -14, 44 } }, { { 15, 16, 9, 9, 4, 21 }, { 0, 0, 15, 31, -8, 35 }, { 15, 0, 20, 5, -11, 5 }, { 15, 16, 9, 9, -4, 22 }, { 15, 16, 9, 9, 4, 23 },
							{ 15, 5, 12, 6, -7, 6 }, { 15, 11, 14, 5, -7, 5 }, { 25, 16, 11, 6, 6, 21 }, { 59, 2, 7, 20, -3, 31 }, { 59, 31, 7, 23, -3, 32 }, { 36, 0, 20, 31, -10, 32 }, { 36, 32, 20, 21, -10, 22 }, { 5, 31, 26, 36, -13, 36 } } };
	// Per kind and animation frame: indices of the parts in frameTable to draw
	private static final byte[][][] frameIndexTable = { { { 0, 1, 2 }, { 0, 3, 4 }, { 0, 1, 5 }, { 0, 6, 2 }, { 0, 2, 7 }, { 0, 6, 2 }, { 10 }, { 11 }, { 12 }, { 8 }, { 13 } }, { { 0, 1, 2 }, { 0, 3, 4 }, { 0, 5, 6 }, { 0, 2, 7 }, { 0, 2, 8 }, { 0, 2, 7 }, { 11 }, { 12 },
			{ 13 }, { 9 }, { 14 } }, { { 0, 1, 2, 3 }, { 4, 2, 5, 6 }, { 4, 2, 7, 6 }, { 4, 2, 5, 8 }, { 4, 2, 5, 9 }, { 4, 2, 5, 8 }, { 12 }, { 13 }, { 14 }, { 10 }, { 15 } },
			{ { 0, 1, 2, 3 }, { 0, 1, 2, 4 }, { 0, 1, 2, 5 }, { 0, 1, 2, 5 }, { 0, 1, 5, 6 }, { 0, 1, 2, 5 }, { 9 }, { 10 }, { 11 }, { 7 }, { 12 } }, { { 0, 1, 2, 3 }, { 4, 1, 5, 3 }, { 0, 1, 6, 3 }, { 0, 1, 2, 3 }, { 7, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 },
					{ 10 }, { 11 }, { 8 }, { 12 } } };

	public Creature(int kind, int direction) {
		super(11);
		this.kind = kind;
		this.speed = 4 * GameScreen.sign(direction);
		// One Missile hit costs 6 energy, so the random part decides whether a single hit kills.
		this.energy = 6 + GameScreen.randomBelow(5);
		this.deathStep = -1;
		this.hitFrame = -1;
		this.hitStep = -1;
		this.attackStep = -1;
		this.targetY = -1;
		this.targetX = -1;
	}

	/**
	 * Ignored while a hit or death sequence runs, so recoil lasts two advance calls with no
	 * further damage.
	 */
	public final void takeDamage(int damage) {
		if (this.hitStep == -1 && this.deathStep == -1) {
			this.energy -= damage;
			// Energy 5 to 3 gives overlay 0, 2 to 1 gives 1, and 6 or more gives a negative value
			// (no overlay); e.g. energy 10 minus 6 leaves 4, and 1 - 4/3 = 0.
			this.hitFrame = 1 - this.energy / 3;
			if (this.energy <= 0) {
				this.hitFrame = -1;
				this.deathStep = 0;
			} else {
				this.hitStep = 0;
				int[] layoutCopy = new int[this.layout.length];
				System.arraycopy(this.layout, 0, layoutCopy, 0, this.layout.length);
				// Knockback of 4 pixels against the facing direction; if the map refuses it or it
				// lands in another enemy's x span and layout[1] ±2 window, the saved layout is
				// restored.
				if (!this.moveBy(-GameScreen.sign(this.speed) * 2 * 2, 0) || LevelMap.findEnemy(this, this.layout[0], this.layout[0] + this.width, this.layout[1] - 2, this.layout[1] + 2) != null) {
					this.layout = layoutCopy;
					// Screen position is rederived from layout: x is skewed by half of layout[1],
					// and y sits layout[1] + layout[2] + 11 above the screen bottom.
					this.x = this.layout[0] + (this.layout[1] >> 1);
					this.y = GameScreen.screenHeight - (this.layout[1] + 11 + this.layout[2]);
				}
			}
		}
	}

	public final void advance() {
		if (this.hitStep >= 0) {
			// Recoil shows frame 10 for one tick (hitStep 0), then frame 0 on the next call
			// (hitStep 1).
			if (this.hitStep == 1) {
				this.animFrame = 0;
				this.hitStep = -1;
				return;
			}
			this.animFrame = 10 + this.hitStep;
			this.hitStep++;
		} else {
			if (this.deathStep >= 0) {
				// deathStep 0 to 5 gives frames 6, 6, 7, 7, 8, 8; the seventh call removes the
				// creature from LevelMap and GameScreen.
				if (this.deathStep == 6) {
					LevelMap.removeEnemy(this);
					GameScreen.removeActor(this, this.depth);
					this.release();
				} else {
					this.animFrame = 6 + this.deathStep / 2;
					this.deathStep++;
				}
				return;
			}
			if (this.attackStep >= 0) {
				// Attack plays frames 3, 4 and 5, then on the fourth call deals 1 damage to the
				// player.
				if (this.attackStep == 3) {
					GameScreen.player.takeDamage(1);
					this.animFrame = 0;
					this.attackStep = -1;
				} else {
					this.animFrame = 3 + this.attackStep;
					this.attackStep++;
				}
				return;
			}
			if (this.waitTimer >= 0) {
				int[] layoutCopy = new int[this.layout.length];
				System.arraycopy(this.layout, 0, layoutCopy, 0, this.layout.length);
				// Backs away against speed's sign one step per tick until the timer runs out, the
				// map blocks the move or another enemy is in the way.
				if (this.moveBy(-this.speed, 0)) {
					if (LevelMap.findEnemy(this, this.layout[0], this.layout[0] + this.width, this.layout[1] - 2, this.layout[1] + 2) == null) {
						this.animFrame = (this.animFrame + 1) % 3;
						this.waitTimer--;
						return;
					}
					this.layout = layoutCopy;
					this.x = this.layout[0] + (this.layout[1] >> 1);
					this.y = GameScreen.screenHeight - (this.layout[1] + 11 + this.layout[2]);
				}
				// A blocked retreat ends the wait and plans a vertical detour; e.g. randomBelow(2)
				// = 1 and randomBelow(3) = 2 give targetY = layout[1] + 2 × 1 × 3 = layout[1] + 6.
				this.waitTimer = -1;
				this.targetY = this.layout[1] + 2 * (-1 + 2 * GameScreen.randomBelow(2)) * (1 + GameScreen.randomBelow(3));
				return;
			}
			int heroX = GameScreen.player.getLayoutX();
			int heroY = GameScreen.player.getLayoutY();
			// Strip of 10 pixels in front of the creature, in its facing direction
			int frontStart = this.layout[0] + this.width;
			int frontEnd = frontStart + 10;
			if (this.speed < 0) {
				frontEnd = this.layout[0];
				frontStart = this.layout[0] - 10;
			}
			// Choice 0 starts an attack and 1 a wait of 3 plus randomBelow(5) ticks; any other
			// value just stands at frame 0.
			if (GameScreen.player.collidesAt(frontStart, frontEnd, this.layout[1])) {
				int choice = GameScreen.randomBelow(5);
				if (choice == 0) {
					this.attackStep = 0;
				} else if (choice == 1) {
					this.waitTimer = 3 + GameScreen.randomBelow(5);
				} else {
					this.animFrame = 0;
					return;
				}
			} else {
				// Clearing a reached coordinate makes the lines below fall back to the player's
				// position on that axis.
				if (this.targetX == this.layout[0]) {
					this.targetX = -1;
				}
				if (this.targetY == this.layout[1]) {
					this.targetY = -1;
				}

				// Speed now records facing toward the player at magnitude 2; paint mirrors on it
				// and the detour targets below step along it.
				this.speed = 2 * GameScreen.sign(heroX - this.layout[0]);
				int dx = 0;
				if (this.targetX >= 0) {
					dx = 2 * GameScreen.sign(this.targetX - this.layout[0]);
				} else if (this.layout[0] + this.width + 5 < heroX) {
					dx = 2;
				} else if (heroX < this.layout[0] + this.width - 5) {
					dx = -2;
				}
				int dy = 2 * GameScreen.sign((this.targetY >= 0 ? this.targetY : heroY) - this.layout[1]);
				// No diagonals: dir 1 keeps only dx and dir 0 keeps only dy.
				if (dx != 0 && dy != 0) {
					int dir = GameScreen.randomBelow(2);
					dx *= dir;
					dy *= 1 - dir;
				}
				int[] layout2 = new int[this.layout.length];
				System.arraycopy(this.layout, 0, layout2, 0, this.layout.length);
				if (this.moveBy(dx, dy)) {
					// A move that ends touching the player or another enemy is undone. If it was
					// sideways, a new targetY near the current row is picked. If it was vertical,
					// the creature aims 5 plus randomBelow(3) dy steps short of heroY and 30 or
					// more pixels ahead.
					if (GameScreen.player.collidesAt(this.layout[0], this.layout[0] + this.width, this.layout[1]) || LevelMap.findEnemy(this, this.layout[0], this.layout[0] + this.width, this.layout[1] - 2, this.layout[1] + 2) != null) {
						this.layout = layout2;
						this.x = this.layout[0] + (this.layout[1] >> 1);
						this.y = GameScreen.screenHeight - (this.layout[1] + 11 + this.layout[2]);
						if (dx != 0) {
							this.targetX = -1;
							this.targetY = this.layout[1] + 2 * (-1 + 2 * GameScreen.randomBelow(2)) * (1 + GameScreen.randomBelow(3));
						} else if (dy != 0) {
							this.targetY = heroY - dy * (5 + GameScreen.randomBelow(3));
							this.targetX = this.layout[0] + 2 * GameScreen.sign(this.speed) * (15 + GameScreen.randomBelow(3));
						}
					} else {
						// An accepted move shifts the actor's draw-order slot by -sign(dy) through
						// GameScreen.moveActor, which returns the new depth.
						this.depth = GameScreen.moveActor(this, this.depth, this.depth - GameScreen.sign(dy));
						this.animFrame = (this.animFrame + 1) % 3;
					}
				} else if (dx != 0) {
					this.targetX = this.layout[0];
					this.targetY = -1;
					for (int i = 0; i < 5; i++) {
						int tempY = LevelMap.randomSegment(heroX, this.layout[0]);
						if (tempY >= 0) {
							this.targetY = tempY * 2;
							return;
						}
					}
				} else if (dy != 0) {
					// e.g. dy 2, speed 2 and randomBelow results 1 and 0 give targetY = layout[1]
					// - 8 and targetX = layout[0] + 30.
					this.targetY = this.layout[1] - dy * (3 + GameScreen.randomBelow(3));
					this.targetX = this.layout[0] + this.speed * (15 + GameScreen.randomBelow(3));
				}
			}
		}
	}

	public final int getLayoutX() {
		// Horizontal centre in layout coordinates, where Missile places its hit effect.
		return this.layout[0] + this.width / 2;
	}

	public final void paint(Graphics g, int scroll) {
		// stepOffset is added only while drawing and removed at the end, so the stored y keeps
		// matching layout.
		this.y += GameScreen.stepOffset;
		if (this.speed < 0) {
			for (int i = 0; i < frameIndexTable[this.kind][this.animFrame].length; i++) {
				int part = frameIndexTable[this.kind][this.animFrame][i];
				// Facing left: drawSprite gets transform 2, and each part's x is reflected about
				// the centre by subtracting offsetX and the part width.
				GameScreen.canvas.drawSprite(g, this.image, frameTable[this.kind][part][0], frameTable[this.kind][part][1], frameTable[this.kind][part][2], frameTable[this.kind][part][3], 2, this.x
						+ this.width / 2 - scroll - frameTable[this.kind][part][4] - frameTable[this.kind][part][2], this.y - frameTable[this.kind][part][5]);
			}
			if (this.hitFrame >= 0) {
				// Overlay part is frame 9's first part plus hitFrame, e.g. kind 0 uses part 8 or
				// 9.
				int part = frameIndexTable[this.kind][9][0] + this.hitFrame;
				GameScreen.canvas.drawSprite(g, this.image, frameTable[this.kind][part][0], frameTable[this.kind][part][1], frameTable[this.kind][part][2], frameTable[this.kind][part][3], 2, this.x
						+ this.width / 2 - scroll - frameTable[this.kind][part][4] - frameTable[this.kind][part][2], this.y - frameTable[this.kind][part][5]);
			}
		} else {
			for (int i = 0; i < frameIndexTable[this.kind][this.animFrame].length; i++) {
				int part = frameIndexTable[this.kind][this.animFrame][i];
				// Facing right: clip to the part's destination rectangle and draw the whole sheet
				// shifted by srcX and srcY so only that part shows; anchor 20 is TOP | LEFT.
				g.setClip(this.x + this.width / 2 - scroll + frameTable[this.kind][part][4], this.y - frameTable[this.kind][part][5], frameTable[this.kind][part][2], frameTable[this.kind][part][3]);
				g.drawImage(this.image, this.x + this.width / 2 - scroll + frameTable[this.kind][part][4] - frameTable[this.kind][part][0], this.y - frameTable[this.kind][part][5]
						- frameTable[this.kind][part][1], 20);
			}
			if (this.hitFrame >= 0) {
				int part = frameIndexTable[this.kind][9][0] + this.hitFrame;
				g.setClip(this.x + this.width / 2 - scroll + frameTable[this.kind][part][4], this.y - frameTable[this.kind][part][5], frameTable[this.kind][part][2], frameTable[this.kind][part][3]);
				g.drawImage(this.image, this.x + this.width / 2 - scroll + frameTable[this.kind][part][4] - frameTable[this.kind][part][0], this.y - frameTable[this.kind][part][5]
						- frameTable[this.kind][part][1], 20);
			}
		}
		this.y -= GameScreen.stepOffset;
	}

	// Scales every frame table entry to 70%
	public static void scaleFrameTable() {
		// Integer division truncates toward zero (25 becomes 17, -13 becomes -9); the table is
		// static, so every extra call shrinks all kinds again.
		for (int kindIndex = 0; kindIndex < frameTable.length; kindIndex++) {
			for (int partIndex = 0; partIndex < frameTable[kindIndex].length; partIndex++) {
				for (int valueIndex = 0; valueIndex < frameTable[kindIndex][partIndex].length; valueIndex++) {
					frameTable[kindIndex][partIndex][valueIndex] = 7 * frameTable[kindIndex][partIndex][valueIndex] / 10;
				}
			}
		}
	}
}
