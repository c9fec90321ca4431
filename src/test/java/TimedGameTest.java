/*
 * Joins the four row pairs of puzzle 0, then checks the solved sound, a score of 100 after the
 * bonus, saved time and puzzle 1 next.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimedGameTest
{
	@Test
	public void joiningEveryPairSolvesTheBoardAndCountsTheBonus() throws Exception
	{
		GameCanvas c = Game.start();
		Game.newGame();
		// Puzzle 0 of level 0: the pairs stand at both ends of rows 0 to 3
		assertEquals(0, c.puzzleNumber);
		assertEquals(6, c.gridCols);
		assertEquals(5, c.gridRows);
		assertEquals(4, c.stacks.length);
		assertEquals("t1", BaseCanvas.sfx);
		for (int row = 0; row < 4; row++) {
			// The cursor ends each row on its far dot and DOWN keeps the column, so the rows
			// alternate direction.
			int toward = row % 2 == 0 ? Game.RIGHT : Game.LEFT;
			assertTrue(c.grid[c.cursorX][row].isDot());
			Game.keys(Game.FIRE);
			Game.repeat(5, toward);
			assertEquals(6, Game.stack(0, row).size());
			// A selectedStack of -1 shows that reaching the other dot ended the drawing.
			assertEquals(-1, c.selectedStack);
			if (row < 3) {
				assertFalse(c.solved);
				Game.keys(Game.DOWN);
			}
		}
		assertTrue(c.solved);
		Game.waitFor(12);
		assertEquals("co", BaseCanvas.sfx);
		Game.waitFor(10, 20000);
		while (c.bonusLeft > 0) {
			Thread.sleep(20);
		}
		assertEquals(100, c.score);
		assertTrue(c.savedTime > 0);
		Game.keys(Game.FIRE);
		Game.waitFor(7);
		assertEquals(1, c.puzzleNumber);
		assertEquals(100, c.baseScore);
	}
}
