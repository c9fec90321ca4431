import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsAndShowsTheMainMenu() throws Exception
	{
		C c = Game.start();
		assertEquals(-1, c.menuState);
		assertEquals("PLAY", C.menuStrings[0]);
		assertEquals(6, C.menuStrings.length);
		assertEquals(0, I.flags[3]);
	}
}
