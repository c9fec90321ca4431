/*
 * Checks that Demo plays puzzle 23 to a solved board and then returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoTest
{
	@Test
	public void theDemoJoinsEveryPairOfPuzzle23AndReturnsToTheMenu() throws Exception
	{
		GameCanvas c = Game.start();
		// Play, then Demo, the last item
		Game.keys(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
		Game.waitFor(19);
		assertTrue(c.demoMode);
		assertEquals(23, c.puzzleNumber);
		// The demo gets up to 90 s to reach state 2 with the menu picture loaded.
		Game.waitFor(2, 90000);
		assertFalse(c.demoMode);
		assertEquals(-1, c.menuState);
		assertTrue(c.solved);
		for (int i = 0; i < c.stacks.length; i++) {
			assertTrue(c.stacks[i].size() > 1);
		}
	}
}
