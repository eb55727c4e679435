/*
 * A sprite that hops sideways along an arc, one step per advance call, then spawns a bonus at its
 * final layout position, calls beginStep and releases itself.
 */
package unnamed;

public final class SlideIn extends Missile
{
    private final int[][] steps;
    private int stepIndex;

	public SlideIn(int type, int depth, int direction)
	{
        super(type, 0, 0, 0);
		this.depth = depth;
		speed = GameScreen.sign(direction);
        stepIndex = 0;
        // Steps scale with screen height; each entry is {dy, dx}, rising fast, flattening, then
        // falling ever faster.
        int stepWidth = GameScreen.screenHeight / 64;
        steps = new int[][]
            {
                {-6 * stepWidth, stepWidth}, {-4 * stepWidth, stepWidth}, {(-7 * stepWidth) / 2, stepWidth}, {(-3 * stepWidth) / 2, stepWidth}, {(-2 * stepWidth) / 3, stepWidth},
                {-1, stepWidth}, {1, stepWidth}, {(2 * stepWidth) / 3, stepWidth}, {(3 * stepWidth) / 2, stepWidth}, {(7 * stepWidth) / 2, stepWidth}, {4 * stepWidth, stepWidth},
                {6 * stepWidth, stepWidth}, {8 * stepWidth, stepWidth}
            };
	}

    public final void advance()
    {
        // Applies entries 0 to 11 in turn; e.g. with screenHeight 128 (stepWidth 2) the first call
        // lifts y by 12 and moves layout[0] by 2 in the direction's sign.
        if(stepIndex < steps.length - 1)
        {
            layout[0] += speed * steps[stepIndex][1];
            // x is rebuilt from layout so the sideways move follows the projection, while y is
            // shifted directly to trace the arc.
            x = layout[0] + (layout[1] >> 1);
            y += steps[stepIndex][0];
            stepIndex++;
        }
        else
        {
            LevelMap.spawnBonus(layout[0], layout[1], 0, 1);
            GameScreen.beginStep();
			release();
        }
    }
}
