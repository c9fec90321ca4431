import static org.junit.Assert.*;

import org.junit.Test;

public class TimeOutTest
{
	@Test
	public void runningOutOfTimeUsesTheBankThenEndsTheGameAndTakesAName() throws Exception
	{
		GameCanvas c = Game.start();
		Game.newGame();
		c.baseScore = 7000;
		c.savedTime = 300;
		// Set again each pass, as the game thread may write a larger time back.
		while (c.timeLeft > 1000) {
			c.timeLeft = 100;
			Thread.sleep(20);
		}
		// The bank is spent once, then the round is lost
		while (!c.extraTimeUsed) {
			Thread.sleep(10);
		}
		assertEquals(0, c.savedTime);
		assertEquals(7, GameCanvas.state);
		Game.waitFor(21);
		assertEquals("go", BaseCanvas.sfx);
		assertFalse(c.solved);
		Game.waitFor(10);
		Game.keys(Game.FIRE);
		Game.waitFor(14);
		// A, B, then the end mark at the last place of the last row
		Game.keys(Game.FIRE, Game.RIGHT, Game.FIRE, Game.LEFT, Game.LEFT, Game.FIRE);
		assertEquals(2, GameCanvas.state);
		assertEquals(1, c.menuState);
		String[] first = (String[])GameCanvas.hiscores.elementAt(0);
		assertEquals("AB", first[0]);
		// The 7000 base score set above is what the row keeps.
		assertEquals("7000", first[1]);
		assertEquals(7, GameCanvas.hiscores.size());
		java.io.DataInputStream saved = new java.io.DataInputStream(
				new java.io.ByteArrayInputStream(GameMIDlet.readRecord("ConnexHI", 1)));
		// The record begins with the row count, then the first name.
		assertEquals(7, saved.readInt());
		assertEquals("AB", saved.readUTF());
	}
}
