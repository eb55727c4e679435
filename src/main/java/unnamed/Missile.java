/*
 * Straight-moving projectile kept in a static registry, and advanceAll steps each registered
 * instance once per tick. advance moves it and damages the first enemy it touches, or else the
 * player. release drops it from the registry and from GameScreen.
 */
package unnamed;

import java.util.Vector;

public class Missile extends LayoutSprite {

	public int depth;
	public int speed;
	public int lifetime;
	
	private static final Vector instances = new Vector();

	public Missile(int kind, int depth, int speed, int lifetime) {
		super(kind);
		this.depth = depth;
		this.speed = speed;
		this.lifetime = lifetime;
		instances.addElement(this);
	}

	public final void release() {
		GameScreen.removeActor(this, this.depth);
		Missile.instances.removeElement(this);
	}

	public static void clearAll() {
		Missile.instances.removeAllElements();
	}

	public void advance() {
		if (this.lifetime > 0) {
			this.layout[0] += this.speed;
			this.x = this.layout[0] + (this.layout[1] >> 1);
			this.lifetime--;
			// The hit span is the full width when moving right but only the point layout[0] when
			// moving left: width 10 gives [x, x+10] or [x, x], with a layout[1] window of ±5.
			Creature enemy = LevelMap.findEnemy(null, this.layout[0], this.layout[0] + this.width / 2 * (1 + GameScreen.sign(this.speed)), this.layout[1] - 5, this.layout[1] + 5);
			if (enemy != null) {
				LevelMap.spawnBonus(enemy.getLayoutX(), enemy.getLayoutY(), this.layout[2], 1);
				enemy.takeDamage(6);
			} else if (GameScreen.player.collidesAt(this.layout[0], this.layout[0] + this.width, this.layout[1])) {
				LevelMap.spawnBonus(this.layout[0] + this.width / 2, this.layout[1], this.layout[2], 1);
				GameScreen.player.takeDamage(100);
			} else {
				return;
			}
			this.release();
		} else {
			GameScreen.removeActor(this, this.depth);
			this.release();
		}
	}
	
	public static void advanceAll() {
		for (int i = 0; i < Missile.instances.size(); i++) {
			Missile m = (Missile) Missile.instances.elementAt(i);
			m.advance();
			// An advance that released m shrinks the vector, so i steps back to visit the element
			// that moved into slot i.
			if (!Missile.instances.contains(m)) {
				i--;
			}
		}
	}
}
