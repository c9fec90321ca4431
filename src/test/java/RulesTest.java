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
		return C.wrapText(text, 0, 0, width, 0, I.charCodes, I.charOffsets);
	}

	@Test
	public void textBreaksAtMarksAndOverflowAndFillsPages() throws Exception
	{
		assertArrayEquals(new int[] {10, 21}, wrap("ABCDEFGHIJ^KLMNOPQRST^", 98));
		assertArrayEquals(new int[] {20}, wrap("ABCDEFGHIJKLMNOPQRST", 98));
		// A word that overflows goes back to the space before it, on the first line too
		assertArrayEquals(new int[] {2, 7, 12}, wrap("AB^AAAA BBBB^", 30));
		assertArrayEquals(new int[] {4, 9}, wrap("AAAA BBBB^", 30));
		String lines = "";
		for (int i = 0; i < 8; i++) {
			lines += "LINE " + i + "^";
		}
		C.drawWrapped(Image.createImage(128, 128).getGraphics(), I.largeFont, lines, 0, 1, false);
		assertEquals(1, C.pageCount);
		C.drawWrapped(Image.createImage(128, 128).getGraphics(), I.largeFont, lines + "NINE^", 1, 1, false);
		assertEquals(2, C.pageCount);
	}

	@Test
	public void csvAndLinesSplitAsTheStringFilesNeed() throws Exception
	{
		assertArrayEquals(new String[] {"A", "B C", ""}, C.splitCsv("A,B C,"));
		assertArrayEquals(new String[] {"A"}, C.splitCsv("A"));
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
		assertEquals(6, C.findSlot(350));
		assertEquals(5, C.findSlot(351));
		assertEquals(0, C.findSlot(6901));
		C.saveScore("A", 300, 0, 6);
		C.saveScore("B", 200, 0, 7);
		assertEquals(-1, C.findSlot(200));
		C.saveScore("C", 9999, 4, 0);
		assertEquals(8, C.hiscores.size());
		assertEquals("C", ((String[])C.hiscores.elementAt(0))[0]);
		assertEquals("A", ((String[])C.hiscores.elementAt(7))[0]);
		assertEquals("GENIUS", ((String[])C.hiscores.elementAt(0))[2]);
	}
}
