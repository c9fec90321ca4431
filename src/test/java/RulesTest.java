/*
 * After one start of the game, calls its static helpers directly: text wrapping and paging, CSV
 * and line splitting, and the hiscore table's slots and its limit of eight rows.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
	}

	static int[] wrap(String text, int width)
	{
		// The result lists the string index where each line ends, using the game's character codes
		// and offsets.
		return GameCanvas.wrapText(text, 0, 0, width, 0, BaseCanvas.charCodes, BaseCanvas.charOffsets);
	}

	@Test
	public void textBreaksAtMarksAndOverflowAndFillsPages() throws Exception
	{
		// Each '^' ends a line, here at indexes 10 and 21; text without one ends at its length,
		// 20.
		assertArrayEquals(new int[] {10, 21}, wrap("ABCDEFGHIJ^KLMNOPQRST^", 98));
		assertArrayEquals(new int[] {20}, wrap("ABCDEFGHIJKLMNOPQRST", 98));
		// A word that overflows goes back to the space before it, on the first line too
		assertArrayEquals(new int[] {2, 7, 12}, wrap("AB^AAAA BBBB^", 30));
		assertArrayEquals(new int[] {4, 9}, wrap("AAAA BBBB^", 30));
		String lines = "";
		for (int i = 0; i < 8; i++) {
			lines += "LINE " + i + "^";
		}
		GameCanvas.drawWrapped(Image.createImage(128, 128).getGraphics(), BaseCanvas.largeFont, lines, 0, 1, false);
		assertEquals(1, GameCanvas.pageCount);
		GameCanvas.drawWrapped(Image.createImage(128, 128).getGraphics(), BaseCanvas.largeFont, lines + "NINE^", 1, 1, false);
		assertEquals(2, GameCanvas.pageCount);
	}

	@Test
	public void csvAndLinesSplitAsTheStringFilesNeed() throws Exception
	{
		// A trailing comma gives a last empty field; a string with no comma gives one field.
		assertArrayEquals(new String[] {"A", "B GameCanvas", ""}, GameCanvas.splitCsv("A,B GameCanvas,"));
		assertArrayEquals(new String[] {"A"}, GameCanvas.splitCsv("A"));
		// readLine turns backslash-n into a newline, keeps other backslashes, drops the \r\n end,
		// and gives null at an empty line even with text after it.
		ByteArrayInputStream in = new ByteArrayInputStream("key a\\nb\\c\r\nnext\n\nafter\n".getBytes());
		char[] buf = new char[32];
		assertEquals("key a\nb\\c", GameMIDlet.readLine(in, buf));
		assertEquals("next", GameMIDlet.readLine(in, buf));
		assertNull(GameMIDlet.readLine(in, buf));
	}

	@Test
	public void theHiscoreTableKeepsEightRows() throws Exception
	{
		// The default table: 6 rows, the last 350
		assertEquals(6, GameCanvas.findSlot(350));
		assertEquals(5, GameCanvas.findSlot(351));
		assertEquals(0, GameCanvas.findSlot(6901));
		GameCanvas.saveScore("A", 300, 0, 6);
		GameCanvas.saveScore("B", 200, 0, 7);
		// With eight rows full, 200 equals the last row and gets no slot.
		assertEquals(-1, GameCanvas.findSlot(200));
		// Inserting at slot 0 of a full table pushes B out, so A ends last and the size stays 8.
		GameCanvas.saveScore("GameCanvas", 9999, 4, 0);
		assertEquals(8, GameCanvas.hiscores.size());
		assertEquals("GameCanvas", ((String[])GameCanvas.hiscores.elementAt(0))[0]);
		assertEquals("A", ((String[])GameCanvas.hiscores.elementAt(7))[0]);
		assertEquals("GENIUS", ((String[])GameCanvas.hiscores.elementAt(0))[2]);
	}
}
