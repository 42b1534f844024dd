package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The scorecard's ten-frame rules: marks at 4f+2, 4f+3 (the tenth frame at 37-39), running scores;
 * the match's result from the totals.
 */
public class SaveSlotTest
{
	static SaveSlot bowl(int[] rolls)
	{
		SaveSlot slot = new SaveSlot();
		for (int i = 0; i < rolls.length; i++)
			slot.addRoll(rolls[i]);
		return slot;
	}

	/** The marks of the frames, two characters each, the tenth three. */
	static String marks(SaveSlot slot)
	{
		StringBuffer s = new StringBuffer();
		for (int f = 0; f < 9; f++)
			s.append(slot.marks.substring(4 * f + 2, 4 * f + 4)).append('|');
		return s.append(slot.marks.substring(37, 40)).toString();
	}

	@Test
	public void allStrikesScoreThreeHundred()
	{
		SaveSlot slot = bowl(new int[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10});
		// After eleven strikes the tenth frame still lacks its third roll, so frame stays 9.
		assertEquals(9, slot.frame);
		// -1 marks a frame that has no score yet. total() counts only the scored frames, hence
		// 270.
		assertEquals(-1, slot.scores[9]);
		assertEquals(270, slot.total());
		slot.addRoll(10);
		assertEquals(10, slot.frame);
		assertEquals(" X| X| X| X| X| X| X| X| X|XXX", marks(slot));
		assertEquals(30, slot.scores[0]);
		assertEquals(300, slot.total());
	}

	@Test
	public void sparesCountTheNextRollAndOpenFramesTheirPins()
	{
		SaveSlot slot = bowl(new int[] {5, 5, 3});
		assertEquals(13, slot.scores[0]);
		// The second frame has only one roll, so it is unscored.
		assertEquals(-1, slot.scores[1]);
		assertEquals(1, slot.frame);
		slot = bowl(new int[] {0, 10, 10, 9, 0, 0, 0, 7, 2});
		assertEquals("-/| X|9-|--|72|  |  |  |  |   ", marks(slot));
		assertEquals(20, slot.scores[0]);
		assertEquals(39, slot.scores[1]);
		assertEquals(48, slot.scores[2]);
		assertEquals(48, slot.scores[3]);
		// The total is 48 + 9 for the open fifth frame, 7 + 2.
		assertEquals(57, slot.total());
		assertEquals(5, slot.frame);
		int[] spares = new int[21];
		for (int i = 0; i < 21; i++)
			spares[i] = 5;
		slot = bowl(spares);
		assertEquals(150, slot.total());
		assertEquals(10, slot.frame);
	}

	@Test
	public void tenthFrameGivesExtraRollsOnlyForAStrikeOrSpare()
	{
		SaveSlot open = bowl(new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 6});
		assertEquals(10, open.frame);
		// The first nine frames take three characters each ("44|"), so index 27 starts the tenth
		// frame's three marks.
		assertEquals("36 ", marks(open).substring(27));
		assertEquals(81, open.total());

		SaveSlot spare = bowl(new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4});
		assertEquals(9, spare.frame);
		spare.addRoll(10);
		assertEquals(10, spare.frame);
		assertEquals("6/X", marks(spare).substring(27));
		assertEquals(92, spare.total());

		SaveSlot strike = bowl(new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 10, 7, 3});
		assertEquals(10, strike.frame);
		assertEquals("X7/", marks(strike).substring(27));
		assertEquals(92, strike.total());
	}

	@Test
	public void theResultTypeComesFromTheTotals()
	{
		// The result type depends only on the two totals: the first ahead, behind, or equal.
		assertEquals(0, GameEngine.resultType(120, 119));
		assertEquals(1, GameEngine.resultType(0, 300));
		assertEquals(2, GameEngine.resultType(88, 88));
	}
}
