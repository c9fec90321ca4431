import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class EffectsTest
{
	@Test
	public void clipsVibrationAndLightsComeAtTheirMoments() throws Exception
	{
		GameCanvas c = Game.start();
		// With Lights on, the idle backlight call comes after 3 s without a key
		Thread.sleep(3500);
		// The idle call must already have set the backlight to 100 before any key is pressed.
		assertEquals(100, DeviceControl.lastLevel);
		Game.newGame();
		assertEquals("t1", BaseCanvas.sfx);
		assertEquals("t1", BaseCanvas.sound.currentClipName);
		// Selecting while a path is drawn is refused: the phone vibrates
		Game.keys(Game.FIRE, Game.RIGHT, Game.FIRE);
		// The proxy in Game records 200 as the refusal's vibration length.
		assertTrue(Game.vibrations.contains(new Integer(200)));
		// Cleared so that the 0 checked below can only come from the soft key's stop.
		Game.vibrations.removeAllElements();
		Game.keys(Game.SOFT_RIGHT);
		// Action 8 stops vibration and sound. Whether a player loads depends on the machine's sound
		// lines, so the clip's name is cleared here to see the resume ask for it again.
		assertTrue(Game.vibrations.contains(new Integer(0)));
		BaseCanvas.sound.currentClipName = "";
		Game.keys(Game.DOWN, Game.FIRE);
		assertEquals("t1", BaseCanvas.sound.currentClipName);
		// A one-shot clip that has ended stands PREFETCHED: asked for again, it is played anew
		final Vector calls = new Vector();
		// The proxy records each call by name and answers getState with PREFETCHED; every other
		// call returns null.
		Player ended = (Player)Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] {Player.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				calls.addElement(m.getName());
				return m.getName().equals("getState") ? new Integer(Player.PREFETCHED) : null;
			}
		});
		BaseCanvas.sound.currentClipName = "co";
		BaseCanvas.sound.currentPlayer = ended;
		BaseCanvas.execute(0, "co", -1, -1);
		assertTrue(calls.contains("close"));
		// The ended player is closed and a new one takes its place.
		assertNotSame(ended, BaseCanvas.sound.currentPlayer);
	}
}
