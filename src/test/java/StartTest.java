/*
 * Checks that a fresh start shows the main menu with six items, English strings and language flag
 * 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsAndShowsTheMainMenu() throws Exception
	{
		GameCanvas c = Game.start();
		assertEquals(-1, c.menuState);
		assertEquals("PLAY", GameCanvas.menuStrings[0]);
		assertEquals(6, GameCanvas.menuStrings.length);
		assertEquals(0, BaseCanvas.flags[3]);
	}
}
