/*
 * A Missile that moves sideways by speed each tick while its layout[2] height drops through a
 * table scaled by screenHeight / 32, then lands once.
 */
package unnamed;

public final class Lift extends Missile {

	private final int[] stepHeights;
	private int stepIndex;

	public Lift(int kind, int depth, int speed) {
		super(kind, 0, 0, 0);
		this.depth = depth;
		this.speed = speed;
		int scale = GameScreen.screenHeight / 32;
		// e.g. screenHeight 320 gives scale 10 and heights 120, 115, 100, 90, 75, 55, 30; the
		// final 0 is never applied because advance stops one entry early.
		this.stepHeights = (new int[] { 12 * scale, 115 * scale / 10, 10 * scale, 9 * scale, 75 * scale / 10, 55 * scale / 10, 3 * scale, 0 });
		this.stepIndex = 0;
	}

	public final void advance() {
		if (this.stepIndex < this.stepHeights.length - 1) {
			this.layout[0] += this.speed;
			this.x = this.layout[0] + (this.layout[1] >> 1);
			this.layout[2] = this.stepHeights[this.stepIndex];
			this.y = GameScreen.screenHeight - (this.layout[1] + 11 + this.layout[2]);
			this.stepIndex++;
		} else {
			// On landing it hits the player for 100 if in reach, otherwise it calls spawnBonus
			// with kind 2 at height 0.
			if (GameScreen.player.collidesAt(this.layout[0], this.layout[0] + this.width, this.layout[1])) {
				LevelMap.spawnBonus(this.layout[0] + this.width / 2, this.layout[1], this.layout[2], 1);
				GameScreen.player.takeDamage(100);
			} else {
				LevelMap.spawnBonus(this.layout[0] + this.width / 2, this.layout[1], 0, 2);
			}
			this.release();
		}
	}
}
