package unnamed;

/**
 * A rigid body for BallPhysics. Shapes: [0, r] a circle (BallPhysics.vectorOf);
 * [1, cx, cy, _, R, n, (x, y, _, r) x n] circles in body space inside the bounding circle
 * (cx, cy, R), placed in world space into outline by BallPhysics.applyState; [2, px, py, _, nx,
 * ny, _] a fixed line through p with unit normal n (BallPhysics.concatState).
 */
public final class Body
{
	public Body    next;
	public int[]   pos;
	public int[]   vel;
	public int     angle;
	public int     angularVel;
	/** 0 ball, 1 pin, 3 gutter edge */
	public int     kind;
	public int     group;
	public int     phase;
	/** inverse mass, 0 for an immovable body */
	public int     mass;
	/** inverse moment of inertia */
	public int     invMass;
	public boolean resting;
	public boolean active;
	public int[]   shape;
	public int[]   outline;
	private boolean moving;

	// ------------------------------------------------------------------------
	public Body(int p_kind, int[] p_shape)
	{
		kind = p_kind;
		shape = p_shape;
		outline = new int[p_shape.length];
		// outline starts as a copy of shape, with the same layout, so that applyState can write
		// the placed values into it.
		System.arraycopy(p_shape, 0, outline, 0, p_shape.length);
		pos = new int[2];
		vel = new int[2];
		active = true;
	}

	// ------------------------------------------------------------------------
	public final boolean isActive()
	{
		return active;
	}

	// ------------------------------------------------------------------------
	// at rest until refresh() finds it moving
	public final boolean isStatic()
	{
		return !moving;
	}

	// ------------------------------------------------------------------------
	public final int coord(int i)
	{
		// This gives a velocity component, not a position: i is 0 for x or 1 for y.
		return vel[i];
	}

	// ------------------------------------------------------------------------
	// call after the velocity changes
	public final void refresh()
	{
		// Only a nonzero linear or angular velocity counts as moving. Changing vel without calling
		// this leaves isStatic as it was.
		moving = vel[0] != 0 || vel[1] != 0 || angularVel != 0;
	}

	// ------------------------------------------------------------------------
	// nothing times a phase, so there is nothing to reset
	public final void resetPhase()
	{
	}
}
