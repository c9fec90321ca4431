import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitSavesTheOptionsAndEndsTheMidlet() throws Exception
	{
		GameCanvas c = Game.start();
		// A fresh JVM has no options record until the first exit writes it.
		assertNull(GameMIDlet.readRecord("ConnexOPT", 1));
		// Exit is the last item: up from the first
		Game.keys(Game.UP, Game.FIRE);
		assertFalse(c.running);
		// Restart puts the flags back to their defaults, so the record found here was written by
		// the exit.
		Game.restart();
		assertNotNull(GameMIDlet.readRecord("ConnexOPT", 1));
		// The right soft key exits from the main menu too
		Game.keys(Game.SOFT_RIGHT);
		assertFalse(Game.canvas.running);
	}
}
