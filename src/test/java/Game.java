import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet headless in the emulator with the keypad device and presses its keys.
 * Each test class runs in a fresh JVM (see the pom), so each starts the game anew.
 */
public class Game
{
	/**
	 * Keypad codes: the digits 2, 4, 5, 6 and 8 move and fire, and '#' is HASH; the soft keys have
	 * negative codes.
	 */
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7, HASH = 35;

	/** Durations the game asked the phone to vibrate, 0 for a stop */
	static final Vector vibrations = new Vector();

	static GameCanvas canvas;

	static GameCanvas start() throws Exception
	{
		Headless.main(new String[] {"--usesystemclassloader", "--device",
				"org/microemu/device/default/keypad.xml", "GameMIDlet"});
		final Device device = DeviceFactory.getDevice();
		// Must come after Headless.main has set the device; every vibrate call is logged, then
		// passed to the real device.
		DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] {Device.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("vibrate")) {
					vibrations.addElement(args[0]);
				}
				return m.invoke(device, args);
			}
		}));
		canvas = GameMIDlet.gameCanvas;
		waitFor(2);
		return canvas;
	}

	/** Starts the MIDlet again, as the phone does after an exit, with the options at their defaults */
	static GameCanvas restart() throws Exception
	{
		idle();
		GameMIDlet.gameCanvas = null;
		// These are the option defaults. State 0 makes waitFor(2) wait for the new start instead
		// of passing at once.
		BaseCanvas.flags = new byte[] {1, 1, 1, -1, 1};
		GameCanvas.state = 0;
		canvas.midlet.startApp();
		canvas = GameMIDlet.gameCanvas;
		waitFor(2);
		return canvas;
	}

	static void waitFor(int state) throws Exception
	{
		waitFor(state, 20000);
	}

	/** Waits until the game is in the state; for the menu, until its picture is loaded */
	static void waitFor(int state, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (GameCanvas.state != state || state == 2 && GameCanvas.backgroundImage == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + GameCanvas.state + ", not " + state);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the game has taken the last key and written its records */
	static void idle() throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		// -1000 means no key is pending, and in state 2 a pending key is not waited on. After 5 s
		// this returns without throwing, so a hang shows up as a failed assertion.
		while ((GameCanvas.pendingKey != -1000 && GameCanvas.state != 2 || GameCanvas.showSaving) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(30);
	}

	/** Presses the keys in turn, each once the game has taken the one before, and shows the screen */
	static void keys(int... codes) throws Exception
	{
		for (int i = 0; i < codes.length; i++) {
			canvas.keyPressed(codes[i]);
			idle();
			paint(1);
		}
	}

	/** From the main menu: Play, New game, until the clock runs */
	static void newGame() throws Exception
	{
		keys(FIRE, FIRE);
		waitFor(7);
		// State 7 comes before the clock starts, and bonusLeft stays 0 until it does.
		while (canvas.bonusLeft == 0) {
			Thread.sleep(10);
		}
	}

	/** Presses a key n times */
	static void repeat(int n, int code) throws Exception
	{
		for (int i = 0; i < n; i++) {
			keys(code);
		}
	}

	/** Paints the canvas n times, as the phone's display does */
	static void paint(int n)
	{
		for (int i = 0; i < n; i++) {
			// The paint code draws into a throwaway 128 by 128 image, and nothing reads its
			// pixels.
			canvas.paint(Image.createImage(128, 128).getGraphics());
		}
	}

	/** The dot's pair: the stack of the cell */
	static java.util.Stack stack(int x, int y)
	{
		// Each grid cell holds the index of its stack in canvas.stacks.
		return canvas.stacks[canvas.grid[x][y].stack];
	}
}
