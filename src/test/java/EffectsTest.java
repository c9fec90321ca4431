import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class EffectsTest
{
	@Test
	public void clipsVibrationAndLightsComeAtTheirMoments() throws Exception
	{
		C c = Game.start();
		// With Lights on, the idle backlight call comes after 3 s without a key
		Thread.sleep(3500);
		assertEquals(100, DeviceControl.lastLevel);
		Game.newGame();
		assertEquals("t1", I.sfx);
		assertEquals("t1", I.sound.currentClipName);
		// Selecting while a path is drawn is refused: the phone vibrates
		Game.keys(Game.FIRE, Game.RIGHT, Game.FIRE);
		assertTrue(Game.vibrations.contains(new Integer(200)));
		Game.vibrations.removeAllElements();
		Game.keys(Game.SOFT_RIGHT);
		// Action 8 stops vibration and sound. Whether a player loads depends on the machine's sound
		// lines, so the clip's name is cleared here to see the resume ask for it again.
		assertTrue(Game.vibrations.contains(new Integer(0)));
		I.sound.currentClipName = "";
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals("t1", I.sound.currentClipName);
	}
}
