package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Bowls through BallPhysics as the game sets it up: a lane seen from above, x across and y
 * down the lane, in feet; a gutter ball is marked resting once past the lane's edge.
 */
public class BallPhysicsTest
{
	/**
	 * Fixed point with 12 fraction bits: 4096 is one foot, so the shifts by 12 and 11 below are
	 * one foot and half a foot.
	 */
	static final int FT = 4096;
	static final int LANE = 7168;   // lane half width, 1.75 ft
	static final int WALL = 10445;  // gutters' outer walls, 2.55 ft

	Body ball;
	Body[] pins = new Body[10];
	Body[] bodies = new Body[13];
	int ballMinX, ballMaxX, headPinSpeed;

	void setUp(int x, int vx)
	{
		int row, i, n = 0;

		for (row = 0; row < 4; row++)
			for (i = 0; i <= row; i++, n++)
			{
				pins[n] = new Body(1, new int[] {1, 0, 0, 0, 819, 1, 0, 0, 0, 819});
				// Pins in a row are a foot apart and each row starts half a foot further left; row
				// 3 runs from -6144 to 6144, -1.5 to 1.5 ft.
				pins[n].pos[0] = (i << 12) - (row << 11);
				// Rows are 3547 apart, so the last row sits at 60 ft + 10641, short of the 66 ft
				// where roll stops.
				pins[n].pos[1] = 60 * FT + row * 3547;
				pins[n].mass = FT;
				pins[n].invMass = 50 * FT;
				BallPhysics.applyState(pins[n].shape, pins[n].outline, 0, pins[n].pos);
				bodies[n] = pins[n];
			}
		ball = new Body(0, BallPhysics.vectorOf(1434));
		ball.mass = FT / 4;
		ball.invMass = 5 * FT;
		ball.pos[0] = x;
		ball.vel[0] = vx;
		ball.vel[1] = 16 * FT;
		ball.refresh();
		bodies[10] = ball;
		// The two outer gutter walls, at +WALL and -WALL, each given one foot (FT) toward the
		// lane's middle.
		bodies[11] = new Body(3, BallPhysics.concatState(new int[] {WALL, 0, 0}, new int[] {-FT, 0, 0}));
		bodies[12] = new Body(3, BallPhysics.concatState(new int[] {-WALL, 0, 0}, new int[] {FT, 0, 0}));
	}

	int roll()
	{
		BallPhysics physics = new BallPhysics();
		int step, moved = 0;

		ballMinX = ballMaxX = ball.pos[0];
		physics.partitionBodies(bodies);
		// Ends after 250 steps or once the ball is 66 ft down, past every row of pins.
		for (step = 0; step < 250 && ball.pos[1] < 66 * FT; step++)
		{
			// The gutter rule is applied here, before each step, as the game does.
			if (Math.abs(ball.pos[0]) > LANE)
				ball.resting = true;
			physics.simulateStep(82);
			// Keeps the head pin's y speed from the first step it is non-zero, its speed just
			// after the first hit.
			if (headPinSpeed == 0)
				headPinSpeed = pins[0].vel[1];
			ballMinX = Math.min(ballMinX, ball.pos[0]);
			ballMaxX = Math.max(ballMaxX, ball.pos[0]);
		}
		// A pin counts as moved once it is no longer static.
		for (step = 0; step < 10; step++)
			if (!pins[step].isStatic())
				moved++;
		return moved;
	}

	@Test
	public void ballInTheLaneKnocksPinsOver()
	{
		setUp(0, 0);
		int moved = roll();
		// head on: (1 + e) * 4 / (4 + 1) of the ball's 16 ft/s, e = 0.67
		assertEquals(21.4 * FT, headPinSpeed, 0.3 * FT);
		assertTrue(moved >= 5);
		assertTrue(ballMaxX < LANE && ballMinX > -LANE);
		// pins that fly into a gutter stay there
		for (int i = 0; i < 10; i++)
			assertTrue(Math.abs(pins[i].pos[0]) < WALL + 819);
	}

	@Test
	public void ballInTheGutterPassesThePins()
	{
		// drops into the right gutter before the pins and passes pin 9 within touching distance
		setUp(FT, 900);
		assertEquals(0, roll());
		assertTrue(ball.resting);
		// 6144 is pin 9's x from setUp, row 3 and place 3.
		assertTrue(ball.pos[0] > LANE && ball.pos[0] < 6144 + 2253);
	}
}
