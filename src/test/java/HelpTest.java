/*
 * Opens Help, pages past its last page and back, then opens Credits, whose single page does not
 * move.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void helpAndCreditsPageThroughTheirText() throws Exception
	{
		GameCanvas c = Game.start();
		Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(3, c.menuState);
		assertTrue(GameCanvas.pageCount > 1);
		// The pageCount presses from page 0 include one past the end, which leaves the index on
		// the last page.
		for (int i = 0; i < GameCanvas.pageCount; i++) {
			Game.keys(Game.DOWN);
		}
		assertEquals(GameCanvas.pageCount - 1, c.pageIndex);
		Game.keys(Game.UP);
		assertEquals(GameCanvas.pageCount - 2, c.pageIndex);
		Game.keys(Game.SOFT_RIGHT, Game.DOWN, Game.FIRE);
		assertEquals(4, c.menuState);
		assertEquals(0, c.pageIndex);
		assertEquals(1, GameCanvas.pageCount);
		Game.keys(Game.DOWN);
		assertEquals(0, c.pageIndex);
	}
}
