/*
 * Starts training at the second level and checks that the clock counts up, not down, and that the
 * board holds the first puzzle of resource /1 mirrored in both directions.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class TrainingTest
{
	@Test
	public void trainingStartsTheChosenLevelUntimedAndMirrored() throws Exception
	{
		GameCanvas c = Game.start();
		// Play, Training, the second level
		Game.keys(Game.FIRE, Game.DOWN, Game.FIRE);
		assertEquals(8, c.menuState);
		Game.keys(Game.DOWN, Game.FIRE);
		Game.waitFor(23);
		assertEquals(1, c.level);
		assertEquals(0, c.puzzleNumber);
		long before = c.timeLeft;
		Thread.sleep(500);
		assertTrue(c.timeLeft >= before + 300);
		DataInputStream level = new DataInputStream(getClass().getResourceAsStream("/1"));
		level.readInt();
		String puzzle = level.readUTF();
		int cols = c.gridCols - 1, rows = c.gridRows - 1;
		// Pairs are four hex digits from index 3 on: x and y of one dot, then of the other, each
		// counted from the far edge.
		for (int i = 3; i < puzzle.length(); i += 4) {
			Cell a = c.grid[cols - Character.digit(puzzle.charAt(i), 16)][rows - Character.digit(puzzle.charAt(i + 1), 16)];
			Cell b = c.grid[cols - Character.digit(puzzle.charAt(i + 2), 16)][rows - Character.digit(puzzle.charAt(i + 3), 16)];
			assertTrue(a.isDot() && b.isDot());
			assertEquals(a.stack, b.stack);
		}
	}
}
