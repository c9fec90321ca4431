import static org.junit.Assert.*;

import org.junit.Test;

public class HiscoresTest
{
	@Test
	public void theDefaultTableShowsAndItsSelectionMoves() throws Exception
	{
		C c = Game.start();
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals(1, c.menuState);
		assertEquals(6, C.hiscores.size());
		assertEquals("SHAWKING", ((String[])C.hiscores.elementAt(0))[0]);
		Game.repeat(7, Game.DOWN);
		assertEquals(5, C.hiscoreSel);
		Game.keys(Game.UP);
		assertEquals(4, C.hiscoreSel);
		Game.keys(Game.SOFT_LEFT);
		assertEquals(-1, c.menuState);
	}
}
