/*
 * Checks the six-row default hiscore table, where its selection stops, and the left soft key's
 * return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HiscoresTest
{
	@Test
	public void theDefaultTableShowsAndItsSelectionMoves() throws Exception
	{
		GameCanvas c = Game.start();
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals(1, c.menuState);
		assertEquals(6, GameCanvas.hiscores.size());
		assertEquals("SHAWKING", ((String[])GameCanvas.hiscores.elementAt(0))[0]);
		// Seven presses on six rows stop at the last row, 5.
		Game.repeat(7, Game.DOWN);
		assertEquals(5, GameCanvas.hiscoreSel);
		Game.keys(Game.UP);
		assertEquals(4, GameCanvas.hiscoreSel);
		Game.keys(Game.SOFT_LEFT);
		assertEquals(-1, c.menuState);
	}
}
