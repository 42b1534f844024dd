/*
 * Steps a 2D rigid-body simulation in integer fixed-point arithmetic, with angles wrapped so that
 * ANGLE_FULL is one turn. partitionBodies must run first: it threads the active bodies through
 * Body.next into a dynamic list and a static list, which simulateStep then walks and edits. A step
 * drops bodies that went inactive, integrates position and angle, and rebuilds each point-set
 * outline. It then resolves dynamic pairs, then static bodies against dynamic ones, and after a
 * static–dynamic impulse moves static bodies that stopped being static onto the dynamic list.
 * Contact tests dispatch on the pair of shape types through pairTypes and write into scratch
 * arrays shared by the whole step.
 */
package unnamed;

public final class BallPhysics
{
	/**
	 * ANGLE_QUARTER is 25735 / 4 = 6433.75 with the fraction dropped, and ANGLE_THREE_QUARTERS
	 * sits close to three times that. COEFF_RESTITUTION multiplies the negated approach speed in
	 * every impulse.
	 */
	private static final int COEFF_RESTITUTION = 6840;
	private static final int ANGLE_QUARTER = 6433;
	private static final int ANGLE_THREE_QUARTERS = 19300;
	private static final int ANGLE_FULL = 25735;

    /**
     * Scratch vectors reused for every pair: checkCollision writes each body's contact point into
     * contactA and contactB and the normal into normal. simulateStep then overwrites contactA and
     * contactB with contact velocities and impulse vectors, and fills armA and armB with lever
     * arms, so their contents hold only for the pair being handled.
     */
    private int[] contactA;
    private int[] contactB;
    private int[] normal;
	private int[] armA;
	private int[] armB;
	/**
	 * pairTypes[lower type][higher type] gives the collision kind switched on in checkCollision;
	 * cells with the higher type first are never read because checkCollision swaps the bodies
	 * first.
	 */
	private int[][] pairTypes;
	/**
	 * Heads of the two singly linked lists threaded through Body.next, dynamic and static;
	 * partitionBodies builds them and simulateStep edits them.
	 */
	private Body activeHead;
	private Body staticHead;
	
	BallPhysics()
	{
		contactA = new int[2];
		contactB = new int[2];
		normal = new int[2];
		armA = new int[2];
		armB = new int[2];
		pairTypes = new int[3][];
		int		i;

		for (i = 0; i < pairTypes.length; i++)
            pairTypes[i] = new int[3];
        // collision kind for each pair of shape types, lower type first
        pairTypes[0][0] = 1;
        pairTypes[0][1] = 2;
        pairTypes[0][2] = 3;
        pairTypes[1][2] = 4;
        pairTypes[1][1] = 5;
        // Kind 6, edge against edge, has no case in checkCollision, and neither do the zero cells,
        // so those pairs never report contact.
        pairTypes[2][2] = 6;
	}
	
	// ------------------------------------------------------------------------
	public static int[] vectorOf(int x)
	{
		// Builds the pair {0, x}, a vector with only a y component.
		int[] result;
		
		result = new int[2];
		result[0] = 0;
		result[1] = x;
		return result;
	}
	
	// ------------------------------------------------------------------------
	public static int[] appendValue(int[] box, int value)
	{
		// Copies box into a new four-element array and puts value in slot 3; box may hold at most
		// four entries, and with exactly four its last is overwritten. Gaps stay zero: {5, 6} with
		// value 9 gives {5, 6, 0, 9}.
		int[] result;
		
		result = new int[4];
		System.arraycopy(box, 0, result, 0, box.length);
		result[3] = value;
		return result;
	}
    
    // ------------------------------------------------------------------------
    public static int[] concatState(int[] p_box, int[] end)
    {
        // Lays out a seven-slot shape: tag 2 in slot 0, p_box in slots 1–3 and end in slots 4–6,
        // each at most three long. Type 2 is the shape checkCollision treats as an edge, reading
        // slots 1–2 as a point on the line and 4–5 as its normal.
        int[] result;
        
        result = new int[7];
        result[0] = 2;
        System.arraycopy(p_box, 0, result, 1, p_box.length);
        System.arraycopy(end, 0, result, 4, end.length);
        return result;
    }
    
    // ------------------------------------------------------------------------
    public static void applyState(int[] shape, int[] shapeOut,
                                  int p_angle, int[] position)
    {
        int[]  point;
        int    i;
		int    c_angle;
		int	   s_angle;
        
        // Only point-set shapes (type 1) are transformed; circles (type 0) are placed by position
        // alone, and type 2 edges have no case, so they never move with their body.
        switch (shape[0])
        {
            case 0:
                break;
            case 1:
                // borrow a scratch vector from the pool
                point = Vec2.pool[Vec2.poolTop];
                point[0] = 0;
                point[1] = 0;
                Vec2.poolTop--;
                point[0] = shape[1];
                point[1] = shape[2];
				// Cosine and sine are computed once and reused for the centre offset and every
				// sub-circle.
				c_angle = FixedMath.cos(p_angle);
				s_angle = FixedMath.sin(p_angle);
                Vec2.rotate(point, c_angle, s_angle, point);
                Vec2.add(point, position, point);
                // Only x and y are written, into shapeOut[1..2] here and the first two slots of
                // each sub-circle below; radii such as slot 4 and each entry's slot +3 must
                // already be in shapeOut.
                System.arraycopy(point, 0, shapeOut, 1, point.length);
                // shape[5] counts the sub-circles, each taking four slots from index 6; entry i
                // starts at 6 + 4i, so the third starts at 14.
                for (i = 0; i < shape[5]; i++)
                {
                    point[0] = shape[6 + (i << 2)];
                    point[1] = shape[6 + (i << 2) + 1];
                    Vec2.rotate(point, c_angle, s_angle, point);
                    Vec2.add(point, position, point);
                    System.arraycopy(point, 0, shapeOut, 6 + (i << 2), point.length);
                }
                // Pushes the borrowed vector back, so Vec2.poolTop ends where it was on entry.
                Vec2.poolTop++;
                Vec2.pool[Vec2.poolTop] = point;
                break;
        }
    }
      
	// ------------------------------------------------------------------------
	// splits the active bodies into a dynamic list and a static list
	public final void partitionBodies(Body[] bodies)
	{
		Body    lastActive;
		Body    lastStatic;
		int     i;
	
		lastActive = lastStatic = null;
		activeHead = staticHead = null;
		for (i = 0; i < bodies.length; i++)
		{
			bodies[i].next = null;
			if (bodies[i].isActive())
				if (!bodies[i].isStatic())
				{
					if (activeHead == null)
					{
						activeHead = bodies[i];
						lastActive = activeHead;
					}
					else
					{
						lastActive.next = bodies[i];
						lastActive = bodies[i];
					}
				}
				else
				{
					if (staticHead == null)
					{
						staticHead = bodies[i];
						lastStatic = staticHead;
					}
					else
					{
						lastStatic.next = bodies[i];
						lastStatic = bodies[i];
					}
				}
		}
	}

	// ------------------------------------------------------------------------
	public final void simulateStep(int p_elapsedTime)
	{
		int     v_angle;
		Body    lastActive = null;
		Body    lastStatic = null;
		Body    tail = null;
		Body    test;
		Body    moved;
		boolean collisionFound;
		int     normalSpeed;
		int     dot;
		int     dotA;
		int     dotB;
		int     w;
		int     impulse;
		int     side;

		v_angle = 0;
		collisionFound = false;
		// unlink the bodies that are no longer active
		for (test = activeHead; test != null; )
			if (!test.isActive())
			{
				// lastActive trails the last kept body, so removing a middle body links its
				// predecessor to its successor. Removing the head advances activeHead, and the new
				// head is examined on the next pass. lastStatic is only a temporary here, and
				// inactive bodies on the static list are not pruned.
				if (test == activeHead)
				{
					activeHead = test.next;
					lastActive = activeHead;
				}
				else
					lastActive.next = test.next;
				lastStatic = test;
				test = test.next;
				lastStatic.next = null;
			}
			else
			{
				lastActive = test;
				test = test.next;
			}
	
		// update positions
		for (test = activeHead; test != null; test = test.next)
		{
			// Position advances by coord(0) and coord(1), not vel directly, and the angle by
			// angularVel, each scaled by p_elapsedTime through FixedMath.mul.
			test.pos[0] += FixedMath.mul(test.coord(0), p_elapsedTime);
			test.pos[1] += FixedMath.mul(test.coord(1), p_elapsedTime);
			v_angle = FixedMath.mul(test.angularVel, p_elapsedTime);
			// A resting kind-1 body whose turn this step would cross the quarter or three-quarter
			// mark stops exactly on it with no spin. Example: angle 6000 with v_angle 800 would
			// reach 6800, past 6433, so the angle becomes 6433 and angularVel 0. Landing exactly
			// on the mark is not a crossing, so spin is kept.
			if (test.resting && test.kind == 1 &&
			    ((test.angle < ANGLE_QUARTER && test.angle + v_angle > ANGLE_QUARTER) ||
			     (test.angle > ANGLE_QUARTER && test.angle + v_angle < ANGLE_QUARTER)))
			{
				test.angle = ANGLE_QUARTER;
				test.angularVel = 0;
			}
            else if (test.resting && test.kind == 1 &&
			         ((test.angle < ANGLE_THREE_QUARTERS && test.angle + v_angle > ANGLE_THREE_QUARTERS) ||
			          (test.angle > ANGLE_THREE_QUARTERS && test.angle + v_angle < ANGLE_THREE_QUARTERS)))
            {
                test.angle = ANGLE_THREE_QUARTERS;
                test.angularVel = 0;
            }
            else
                test.angle += v_angle;
			// Wraps the angle: −100 becomes 25735 + (−100 % 25735) = 25635, and 26000 becomes
			// 26000 % 25735 = 265. A value exactly equal to ANGLE_FULL is left as it is.
			if (test.angle < 0)
				test.angle = ANGLE_FULL + (test.angle % ANGLE_FULL);
			if (test.angle > ANGLE_FULL)
				test.angle = test.angle % ANGLE_FULL;
			// The outline is rebuilt before any contact test because checkCollision reads outline
			// for point sets.
			applyState(test.shape, test.outline, test.angle, test.pos);
			
			// tail ends as the last dynamic body, where bodies promoted from the static list are
			// appended.
			if (test.next == null)
				tail = test;
		}

		// resolve collisions between dynamic bodies
		for (test = activeHead; test != null; test = test.next)
		{
			// The inner walk starts after test, so each dynamic pair is tested once and the
			// inequality check never fails; lastStatic is just the second body of the pair.
			for (lastStatic = test.next; lastStatic != null; lastStatic = lastStatic.next)
				// solve pairwise
				if (test != lastStatic)
					if (checkCollision(test, lastStatic, contactA, contactB, normal))
					{
						// velocities at the contact points
						Vec2.subtract(contactA, test.pos, armA);
						// armA is the lever arm from A's centre to its contact, turned as (x, y) →
						// (−y, x); scaling it by angularVel and adding vel gives the contact
						// point's velocity.
						v_angle = -armA[1];
						armA[1] = armA[0];
						armA[0] = v_angle;
						Vec2.scale(armA, test.angularVel, contactA);
						Vec2.add(contactA, test.vel, contactA);
						Vec2.subtract(contactB, lastStatic.pos, armB);
						v_angle = -armB[1];
						armB[1] = armB[0];
						armB[0] = v_angle;
						Vec2.scale(armB, lastStatic.angularVel, contactB);
						Vec2.add(contactB, lastStatic.vel, contactB);
						// contactA now holds A's contact velocity minus B's; the contact points
						// themselves are no longer needed.
						Vec2.subtract(contactA, contactB, contactA);
	
						// check velocity on normal
						normalSpeed = Vec2.dot(contactA, normal);
						// Only a pair closing along the normal gets an impulse; a separating pair
						// is left alone.
						if (normalSpeed < 0)
						{
							dotA = Vec2.dot(armA, normal);
							dotB = Vec2.dot(armB, normal);
	
                            // The denominator is both mass fields plus each arm's normal component
                            // squared times invMass; the impulse is −COEFF_RESTITUTION times the
                            // approach speed divided by it.
                            dot = lastStatic.mass + test.mass;
                            dot += FixedMath.mul(FixedMath.mul(dotA, dotA),
                                                 test.invMass);
                            dot += FixedMath.mul(FixedMath.mul(dotB, dotB),
                                                 lastStatic.invMass);
                            impulse = FixedMath.div(FixedMath.mul(-COEFF_RESTITUTION,
                                                                  normalSpeed), dot);
                            Vec2.scale(normal, impulse, contactA);
                            // angular
                            // A
                            dot = Vec2.dot(armA, contactA);
                            dot = FixedMath.mul(dot, test.invMass);
                            test.angularVel += dot;
                            // B
                            contactB[0] = -contactA[0];
                            contactB[1] = -contactA[1];
                            dot = Vec2.dot(armB, contactB);
                            dot = FixedMath.mul(dot, lastStatic.invMass);
                            lastStatic.angularVel += dot;
                            // linear
                            contactB[0] = contactA[0];
                            contactB[1] = contactA[1];
                            Vec2.scale(contactA, test.mass, contactA);
                            Vec2.add(test.vel, contactA, test.vel);
                            Vec2.scale(contactB, lastStatic.mass, contactB);
                            Vec2.subtract(lastStatic.vel, contactB, lastStatic.vel);
    
                            test.refresh();
                            lastStatic.refresh();
    					}
					}
		}

		// resolve collisions of static bodies against dynamic ones
		for (test = staticHead; test != null; test = test.next)
		for (lastActive = activeHead; lastActive != null; lastActive = lastActive.next)
		{
			if (test != lastActive)
				if (checkCollision(test, lastActive, contactA, contactB, normal))
				{
					// velocities at the contact points
					Vec2.subtract(contactA, test.pos, armA);
					v_angle = -armA[1];
					armA[1] = armA[0];
					armA[0] = v_angle;
					Vec2.scale(armA, test.angularVel, contactA);
					Vec2.add(contactA, test.vel, contactA);
					Vec2.subtract(contactB, lastActive.pos, armB);
					v_angle = -armB[1];
					armB[1] = armB[0];
					armB[0] = v_angle;
					Vec2.scale(armB, lastActive.angularVel, contactB);
					Vec2.add(contactB, lastActive.vel, contactB);
					// side is 1 only when the active body's contact point moves toward positive x;
					// after the impulse it decides whether resting ends.
					side = ((contactB[0] > 0) ? 1 : 0);
					Vec2.subtract(contactA, contactB, contactA);
	
					// check velocity on normal
					normalSpeed = Vec2.dot(normal, contactA);
					// A moving kind-1 body closing on a kind-3 static body gets no impulse and is
					// made resting instead; its angle and speed first pick a special case for
					// group 1.
					if ((test.kind == 3 && lastActive.kind == 1 &&
					     !lastActive.resting) && (normalSpeed < 0))
					{
						// fast body near the start or end of its turn
						if ((lastActive.angle <= 1608 || lastActive.angle >= 11259) &&
						    (Vec2.lengthSq(lastActive.vel) > 100*1024))
						{
							// In that case a group-1 body rests only when its angle lies strictly
							// between 14475 and 24127, and continue moves to the next dynamic body
							// without touching phase.
							if (lastActive.group == 1)
							{
								if (lastActive.angle > 14475 && lastActive.angle < 24127)
									lastActive.resting = true;
								continue;
							}
						}
						// Bodies outside groups 1 and 4 enter phase 1 through resetPhase; group 1
						// gets here only when the angle or speed test above failed.
						if ((lastActive.group != 1) && (lastActive.group != 4))
						{
							lastActive.phase = 1;
							lastActive.resetPhase();
						}
						lastActive.resting = true;
					}
					else if (((test.kind == 3) && (lastActive.resting)) ||
					         ((normalSpeed < 0) && ((lastActive.kind != 0) || !lastActive.resting || test.resting)))
					{
						// An impulse applies when the static body is kind 3 and the dynamic one
						// already rests, even without approach. It also applies when they close
						// and the dynamic body is not a resting kind-0 body, unless the static one
						// rests too. collisionFound then enables the promotion pass below.
						collisionFound = true;
						v_angle = FixedMath.mul(-COEFF_RESTITUTION, normalSpeed);
						dotA = Vec2.dot(armA, normal);
						dotB = Vec2.dot(armB, normal);
						dot = test.mass +
						      FixedMath.mul(FixedMath.mul(dotA, dotA),
						                    test.invMass);
						w = lastActive.mass +
						    FixedMath.mul(FixedMath.mul(dotB, dotB),
						                  lastActive.invMass);
						// Unlike the dynamic pass, each body's velocity change is the impulse
						// times its mass field, with dot and w as each side's share of the
						// denominator.
						impulse = FixedMath.div(v_angle, dot + w);
						// linear
						Vec2.scale(normal, FixedMath.mul(impulse, test.mass), contactA);
						Vec2.add(test.vel, contactA, test.vel);
						// angular
						Vec2.scale(normal, impulse, contactA);
						dot = Vec2.dot(armA, contactA);
						dot = FixedMath.mul(dot, test.invMass);
						test.angularVel += dot;
						test.refresh();
						// a static body of kind 1 leaves the whole response to the other body
						if (test.kind == 1 && test.isStatic())
                            impulse = FixedMath.div(v_angle, w);
                        // The kind-1 check follows test.refresh(), so isStatic sees test after its
                        // own update. The dynamic body then loses velocity along the normal and
                        // gains spin from the negated normal impulse.
                        Vec2.scale(normal, FixedMath.mul(impulse, lastActive.mass), contactA);
                        Vec2.subtract(lastActive.vel, contactA, lastActive.vel);
                        Vec2.scale(normal, -impulse, contactA);
                        dot = Vec2.dot(armB, contactA);
                        dot = FixedMath.mul(dot, lastActive.invMass);
                        lastActive.angularVel += dot;
                        
                        lastActive.refresh();

                        // A kind 3 contact that has not sent the body back the way it came along x
                        // leaves it no longer resting.
                        if ((test.kind == 3) && (((side != 0) && (lastActive.coord(0) > 0)) ||
                                                 ((side == 0) && (lastActive.coord(0) < 0))))
                            lastActive.resting = false;
    				}
				}
		}
		// move the static bodies that were set in motion to the dynamic list
		if (collisionFound)
		{
			// Walks the static list once, unlinking each body that no longer reports isStatic and
			// appending it after tail, so it is integrated and tested as dynamic next step. With
			// no dynamic bodies the first moved one becomes activeHead.
			lastStatic = staticHead;
			test = staticHead;
			while (test != null)
				if (test.isStatic())
				{
					lastStatic = test;
					test = test.next;
				}
				else
				{
					moved = test;
					// Removing the head advances staticHead and lastStatic together; otherwise
					// lastStatic, the last kept body, is linked past the moved one.
					if (test == staticHead)
					{
						test = test.next;
						lastStatic = test;
						staticHead = test;
					}
					else
					{
						test = test.next;
						lastStatic.next = test;
					}
					moved.next = null;
					if (tail == null)
						activeHead = moved;
					else
						tail.next = moved;
					tail = moved;
				}
				
		}
	}

	// ------------------------------------------------------------------------
	private boolean checkCollision(Body a, Body b, int[] aPos, int[] bPos,
	                                       int[] collisionVector)
	{
		int v_type;
		int i;
		int j;
		Body swapBody;
		int[] swapPos;

		// Orders the pair so a has the lower shape type, swapping the output arrays with it so
		// each still receives its own body's contact point. v_type 1 records the swap; the edge
		// cases flip the normal on a swap, while circle against point set flips when none
		// happened. Equal types never swap.
		v_type = 0;
		if (b.shape[0] < a.shape[0])
		{
			v_type = 1;
			swapBody = b;
			b = a;
			a = swapBody;
			swapPos = bPos;
			bPos = aPos;
			aPos = swapPos;
		}
		
		// Kinds 0 and 6 match no case and report no contact.
		switch (pairTypes[a.shape[0]][b.shape[0]])
		{
			// circle against circle
			case 1:
				// circlesOverlap returns the direction from a to b; negated, the normal points
				// from b to a, so aPos is a's surface point facing b and bPos is b's facing a.
				if (circlesOverlap(a.pos, 0, a.shape[1], b.pos, 0, b.shape[1],
				                   collisionVector))
				{
					Vec2.negate(collisionVector, collisionVector);
					Vec2.scale(collisionVector, a.shape[1], aPos);
					Vec2.subtract(a.pos, aPos, aPos);
					Vec2.scale(collisionVector, b.shape[1], bPos);
					Vec2.add(b.pos, bPos, bPos);
					return true;
				}
				break;

			// circle against point set
			case 2:
				// The point set's bounding circle, centre outline[1..2] and radius outline[4], is
				// tested first; only on overlap are sub-circles tried in order, and the first
				// touching one decides the contact.
				if (circlesOverlap(b.outline, 1, b.outline[4], a.pos, 0, a.shape[1],
				                   collisionVector))
				{
					for (i = 0; i < b.shape[5]; i++)
						if (circlesOverlap(b.outline, 6 + (i << 2),
						                   b.outline[6 + (i << 2) + 3], a.pos, 0,
						                   a.shape[1], collisionVector))
						{
							Vec2.negate(collisionVector, collisionVector);
							Vec2.scale(collisionVector,
							           b.outline[6 + (i << 2) + 3], bPos);
							bPos[0] = b.outline[6 + (i << 2)] - bPos[0];
							bPos[1] = b.outline[6 + (i << 2) + 1] - bPos[1];
							Vec2.scale(collisionVector, a.shape[1], aPos);
							Vec2.add(a.pos, aPos, aPos);
							if (v_type == 0)
							{
								collisionVector[0] = -collisionVector[0];
								collisionVector[1] = -collisionVector[1];
							}
							return true;
						}
				}
				break;
				
			// circle against edge
			case 3:
				// The circle touches when its centre lies within its radius of the edge's line on
				// either side; aPos is the centre moved one radius against the edge normal.
				if (pointNearEdge(a.pos, 0, a.shape[1], b.shape, 1, b.shape, 4))
				{
					collisionVector[0] = b.shape[4];
					collisionVector[1] = b.shape[5];
					aPos[0] = a.pos[0] - FixedMath.mul(collisionVector[0],
					                                   a.shape[1]);
					aPos[1] = a.pos[1] - FixedMath.mul(collisionVector[1],
					                                   a.shape[1]);
					if (v_type == 1)
					{
						collisionVector[0] = -collisionVector[0];
						collisionVector[1] = -collisionVector[1];
					}
					return true;
				}
				break;
				
			// point set against edge
			case 4:
				// Same two stages as the circle against point set case: bounding circle against
				// the edge line, then each sub-circle, first hit wins, with the contact one
				// sub-radius against the edge normal from its centre.
				if (pointNearEdge(a.outline, 1, a.outline[4], b.shape, 1, b.shape,
				                  4))
				{
					for (i = 0; i < a.shape[5]; i++)
						if (pointNearEdge(a.outline, 6 + (i << 2),
						                  a.outline[6 + (i << 2) + 3], b.shape, 1,
						                  b.shape, 4))
						{
							collisionVector[0] = b.shape[4];
							collisionVector[1] = b.shape[5];
							aPos[0] = a.outline[6 + (i << 2)] -
							          FixedMath.mul(collisionVector[0],
							                        a.outline[6 + (i << 2) + 3]);
							aPos[1] = a.outline[6 + (i << 2) + 1] -
							          FixedMath.mul(collisionVector[1],
							                        a.outline[6 + (i << 2) + 3]);
							if (v_type == 1)
							{
								collisionVector[0] = -collisionVector[0];
								collisionVector[1] = -collisionVector[1];
							}
							return true;
						}
				}
				break;

			// point set against point set
			case 5:
				// Bounding circles first, then every pair of sub-circles, i outer and j inner; the
				// first overlapping pair gives the contact, each point on its sub-circle's surface
				// facing the other body.
				if (circlesOverlap(a.outline, 1, a.outline[4], b.outline, 1,
				                   b.outline[4], collisionVector))
				{
					for (i = 0; i < a.shape[5]; i++)
						for (j = 0; j < b.shape[5]; j++)
							if (circlesOverlap(a.outline,
							                   6 + (i << 2),
							                   a.outline[6 + (i << 2) + 3], 
							                   b.outline,
							                   6 + (j << 2),
							                   b.outline[6 + (j << 2) + 3],
							                   collisionVector))
							{
								Vec2.negate(collisionVector, collisionVector);
								Vec2.scale(collisionVector,
								           a.outline[6 + (i << 2) + 3], aPos);
								aPos[0] = a.outline[6 + (i << 2)] - aPos[0];
								aPos[1] = a.outline[6 + (i << 2) + 1] - aPos[1];
								Vec2.scale(collisionVector,
								           b.outline[6 + (j << 2) + 3], bPos);
								bPos[0] = b.outline[6 + (j << 2)] + bPos[0];
								bPos[1] = b.outline[6 + (j << 2) + 1] + bPos[1];
								return true;
							}
				}
				break;
		}

		return false;
	}
	
	// ------------------------------------------------------------------------
	private static boolean circlesOverlap(int[] a, int a_off, int aR, int[] b,
	                                      int b_off, int bR, int[] dirVec)
	{
		int v_sqR;
		int lengthSq;

		// Compares squared distance with the squared sum of radii, so touching counts as overlap;
		// both squares go through FixedMath.mul.
		v_sqR = aR + bR;
		v_sqR = FixedMath.mul(v_sqR, v_sqR);
		dirVec[0] = b[b_off] - a[a_off];
		dirVec[1] = b[b_off + 1] - a[a_off + 1];
		lengthSq = FixedMath.mul(dirVec[0], dirVec[0]) +
		           FixedMath.mul(dirVec[1], dirVec[1]);
		if (lengthSq <= v_sqR)
		{
			// the callers take dirVec as a unit normal
			lengthSq = (int) Math.sqrt((double) dirVec[0] * dirVec[0] +
			                           (double) dirVec[1] * dirVec[1]);
			// When the centres coincide the length is 0 and dirVec stays the zero vector, yet a
			// hit is still reported.
			if (lengthSq > 0)
			{
				dirVec[0] = FixedMath.div(dirVec[0], lengthSq);
				dirVec[1] = FixedMath.div(dirVec[1], lengthSq);
			}
			return true;
		}
		return false;
	}
    
	// ------------------------------------------------------------------------
	// distance of the point from the edge line, measured along the edge normal
	private static boolean pointNearEdge(int[] p_pos, int i, int radius,
	                                     int[] v_pos, int j, int[] edge,
	                                     int k)
	{
		int horizV;
		int vertV;
		int dot;

		// The signed distance of the point from the edge's line is its offset from v_pos[1..2]
		// dotted with the normal in edge[4..5]. The absolute value accepts either side, and the
		// line has no ends, so any point within radius of it counts.
		horizV = p_pos[i] - v_pos[1];
		vertV = p_pos[i + 1] - v_pos[2];
		dot = FixedMath.mul(horizV, edge[4]) +
		      FixedMath.mul(vertV, edge[5]);
		if (Math.abs(dot) < radius)
			return true;
		return false;
	}
}
