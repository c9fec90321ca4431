import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest
{
	/** Every cell of the board with all of its fields */
	static String board(GameCanvas c)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.gridCols; i++) {
			for (int j = 0; j < c.gridRows; j++) {
				Cell d = c.grid[i][j];
				// Fields are joined without separators; only equality of the whole string is
				// checked.
				sb.append(d.x).append(d.y).append(d.isDot()).append(d.frame).append(d.stack).append(d.pathState).append(d.direction).append(d.steps).append(' ');
			}
		}
		return sb.toString();
	}

	@Test
	public void pauseContinuesAndTheSavedGameResumes() throws Exception
	{
		GameCanvas c = Game.start();
		Game.newGame();
		Game.keys(Game.FIRE, Game.RIGHT, Game.RIGHT);
		// The path cells settle at frame 0, so the screen changes no field from here
		Game.paint(7);
		Game.keys(Game.SOFT_RIGHT);
		assertEquals(24, GameCanvas.state);
		// Continue
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals(7, GameCanvas.state);
		Game.keys(Game.SOFT_RIGHT);
		String board = board(c);
		long time = c.timeLeft;
		int cells = c.cells.size();
		// Main menu saves the game
		Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
		Game.waitFor(2);
		assertTrue(GameCanvas.canResume);
		// Cleared so the checks below pass only if resume rebuilds the board.
		c.grid = null;
		c.stacks = null;
		// Play, Resume
		Game.keys(Game.FIRE, Game.UP, Game.FIRE);
		Game.waitFor(7);
		assertEquals(board, board(c));
		// The quit game's cells are not kept beside the restored ones
		assertEquals(cells, c.cells.size());
		// Up to 1000 of drift between saving and resuming is allowed.
		assertEquals(time, c.timeLeft, 1000);
		assertEquals(0, c.puzzleNumber);
		assertEquals(3, Game.stack(0, 0).size());
		// The path's end cell is restored, not just its length.
		assertSame(c.grid[2][0], Game.stack(0, 0).peek());
		assertEquals(c.grid[0][0].stack, c.selectedStack);
		// The path goes on from where it stood
		Game.repeat(3, Game.RIGHT);
		assertEquals(6, Game.stack(0, 0).size());
	}
}
