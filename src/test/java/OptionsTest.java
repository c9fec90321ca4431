/*
 * Changes each of the five options once, then exits and restarts to check they were kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void eachSettingChangesAndIsKeptAcrossAStart() throws Exception
	{
		GameCanvas c = Game.start();
		Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
		assertEquals(2, c.menuState);
		// Volume, vibration, lights, language, hints, each chosen once
		Game.keys(Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
		assertArrayEquals(new byte[] {2, 0, 0, 1, 0}, BaseCanvas.flags);
		// The language choice swaps the menu strings.
		assertEquals("SPIELEN", GameCanvas.menuStrings[0]);
		assertEquals("LEISE", GameCanvas.volumeStrings[1]);
		// Back, then Exit
		Game.keys(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
		// restart sets flags to their defaults first, so matching values afterwards come from the
		// saved options.
		Game.restart();
		assertArrayEquals(new byte[] {2, 0, 0, 1, 0}, BaseCanvas.flags);
		assertEquals("SPIELEN", GameCanvas.menuStrings[0]);
	}
}
