/*
 * Wins a round with 300 level points already set and checks that level 1 opens, with a 7-column
 * board and base score 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelUpTest
{
	@Test
	public void enoughPointsOpenTheNextLevel() throws Exception
	{
		GameCanvas c = Game.start();
		Game.newGame();
		c.pointsThisLevel = 300;
		// '#' ends the round as won, with the full bonus of 100
		Game.keys(Game.HASH);
		Game.waitFor(22);
		assertEquals(1, c.level);
		assertEquals(1, GameCanvas.maxLevel);
		Game.paint(1);
		Game.keys(Game.FIRE);
		Game.waitFor(7);
		assertEquals(1, c.level);
		assertEquals(7, c.gridCols);
		assertEquals(100, c.baseScore);
	}
}
