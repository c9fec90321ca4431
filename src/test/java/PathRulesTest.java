import static org.junit.Assert.*;

import java.util.Stack;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The path rules on puzzle 0 of level 0, whose pairs stand at both ends of rows 0 to 3. Each
 * test uses rows of its own and leaves no path being drawn.
 */
public class PathRulesTest
{
	static GameCanvas c;

	@BeforeClass
	public static void newGame() throws Exception
	{
		c = Game.start();
		Game.newGame();
	}

	/** Moves the cursor while no path is drawn */
	static void moveTo(int x, int y) throws Exception
	{
		// Horizontal moves come first; with a path selected, these keys would draw instead.
		Game.repeat(Math.abs(x - c.cursorX), x < c.cursorX ? Game.LEFT : Game.RIGHT);
		Game.repeat(Math.abs(y - c.cursorY), y < c.cursorY ? Game.UP : Game.DOWN);
	}

	/** Joins the pair of the row from its left dot */
	static Stack joinRow(int y) throws Exception
	{
		moveTo(0, y);
		Game.keys(Game.FIRE);
		// Five steps from column 0 reach the pair's right dot in column 5.
		Game.repeat(5, Game.RIGHT);
		Stack s = Game.stack(0, y);
		// Six cells: both dots and the four between them.
		assertEquals(6, s.size());
		return s;
	}

	static void assertEmpty(int y, int fromX, int toX)
	{
		for (int x = fromX; x <= toX; x++) {
			// Frame -1 is how these tests tell an empty cell.
			assertEquals(-1, c.grid[x][y].frame);
		}
	}

	@Test
	public void steppingBackFreesTheCellAndTheOtherDotCanStartAfresh() throws Exception
	{
		moveTo(0, 0);
		Game.keys(Game.FIRE, Game.RIGHT, Game.RIGHT);
		Stack s = Game.stack(0, 0);
		assertEquals(3, s.size());
		Game.keys(Game.LEFT);
		assertEquals(2, s.size());
		assertEquals(1, c.grid[2][0].pathState);
		// A released cell empties within 7 frames, and can be drawn over again
		Game.paint(6);
		assertEmpty(0, 2, 2);
		Game.keys(Game.RIGHT);
		assertEquals(3, s.size());
		// Back onto the starting dot ends the path
		Game.keys(Game.LEFT, Game.LEFT);
		assertEquals(-1, c.selectedStack);
		assertEquals(1, s.size());
		Game.paint(7);
		// The pair's other dot starts a new path, which joins the first dot
		moveTo(5, 0);
		Game.keys(Game.FIRE);
		// The pair keeps one stack, so the new start leaves one cell in it.
		assertEquals(1, s.size());
		Game.repeat(5, Game.LEFT);
		assertEquals(6, s.size());
		assertEquals(-1, c.selectedStack);
	}

	@Test
	public void selectingAPathCellCutsItAndSelectingAJoinedDotClearsIt() throws Exception
	{
		Stack s = joinRow(1);
		moveTo(2, 1);
		Game.keys(Game.FIRE);
		assertEquals(3, s.size());
		// The cut keeps the path selected, so drawing goes on from column 2.
		assertSame(c.grid[2][1], s.peek());
		assertEquals(c.grid[0][1].stack, c.selectedStack);
		Game.paint(7);
		assertEmpty(1, 3, 4);
		Game.repeat(3, Game.RIGHT);
		assertEquals(6, s.size());
		// With hints on, the first select of a joined dot only warns; the second clears the path
		moveTo(0, 1);
		Game.keys(Game.FIRE);
		assertEquals(4, c.hintState);
		assertEquals(6, s.size());
		Game.keys(Game.FIRE);
		assertEquals(0, s.size());
		Game.paint(7);
		assertEmpty(1, 1, 4);
		assertTrue(c.grid[0][1].isDot() && c.grid[5][1].isDot());
	}

	@Test
	public void crossingAnotherPathClearsIt() throws Exception
	{
		Stack crossed = joinRow(2);
		moveTo(0, 3);
		Game.keys(Game.FIRE, Game.RIGHT, Game.UP);
		// The first try only warns
		assertEquals(4, c.hintState);
		assertEquals(6, crossed.size());
		// The warned move leaves the cursor on row 3.
		assertEquals(3, c.cursorY);
		Game.keys(Game.UP);
		assertEquals(0, crossed.size());
		assertEquals(c.grid[0][3].stack, c.grid[1][2].stack);
		// The dot, (1,3) and the taken cell (1,2).
		assertEquals(3, Game.stack(0, 3).size());
		Game.paint(7);
		assertEmpty(2, 2, 4);
		// Selecting while drawing warns, then clears the path being drawn
		Game.keys(Game.FIRE, Game.FIRE);
		assertEquals(-1, c.selectedStack);
		assertEquals(0, Game.stack(0, 3).size());
	}
}
