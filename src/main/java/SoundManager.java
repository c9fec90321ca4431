/*
 * Plays named sound clips through the Mobile Media API, with one current player at a time.
 * register stores each clip as a five-slot array: source, content type, loop flag, iteration count
 * and the last player made for it. play builds a fresh player through loadPlayer, which applies
 * the shared volume, and stop or closeAll release players. enabled, volume and volumes are static,
 * so every instance shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Manages sounds
 */

public class SoundManager
		implements PlayerListener
{
	static byte enabled = 1;
	/**
	 * volume indexes this table: the default 2 gives level 48, and 0 is silence.
	 */
	static byte[] volumes = {0, 16, 48, 127};
	static byte volume = 2;

	Hashtable clips;
	String currentClipName;
	Player currentPlayer;
	boolean loopclip;
	static String lastError = "";

	/**
	 * Constructor
	 */

	public SoundManager()
	{
		clips = new Hashtable();
		currentClipName = "";
		currentPlayer = null;
		loopclip = true;
	}

	/**
	 * Close all
	 */	
	public final void
		closeAll()
	{
		Enumeration clipNames = clips.keys();
		while (clipNames.hasMoreElements()) {
			try {
				String clipName = (String)clipNames.nextElement();
				Object[] clipInfo = (Object[])clips.get(clipName);
				// Slot 4 holds the clip's last player, filled by loadPlayer; a clip never played has
				// none, and the catch skips it.
				Player player = (Player)clipInfo[4];
				player.stop();
				player.deallocate();
				player.close();
			} catch (Exception eo) {}
		}
	}

	/**
	 * Register a sound
	 */
	public final void 
		register(String name, String filePath, String fileType, boolean loop, int iterations)
	{
		Object[] clipInfo = new Object[5];
		clipInfo[0] = filePath;
		clipInfo[1] = fileType;
		clipInfo[2] = (new Boolean(loop));
		clipInfo[3] = (new Integer(iterations));
		clipInfo[4] = null;
		clips.put(name, clipInfo);
	}

	/**
	 * Play a sound
	 */
	public final void
		play(String name)
	{
		if (enabled == 1) {
			System.out.println("Sound on " + currentClipName
						+ " player " + currentPlayer + " name " + name);
			// A new clip name always restarts; the same name restarts only if there is no player
			// or it is not STARTED, as a clip that has ended. A clip already playing is left alone.
			if (!currentClipName.equals(name))
				try {
					if (currentPlayer != null) {
						currentPlayer.stop();
						currentPlayer.deallocate();
						currentPlayer.close();
						// The old player is released and a collection requested before the next
						// one is created.
						System.gc();
					}
					Player newPlayer = loadPlayer(name);
					currentClipName = name;
					currentPlayer = newPlayer;
					// Rewinding makes each play start from the beginning.
					currentPlayer.setMediaTime(0L);
					currentPlayer.start();
				} catch (Exception ex) {
					System.err.println("play (stop) " + ex);
				}
			else if (currentPlayer == null
						|| currentPlayer.getState() != Player.STARTED)
				try {
					if (currentPlayer != null) {
						currentPlayer.stop();
						currentPlayer.deallocate();
						currentPlayer.close();
						System.gc();
					}
					Player newPlayer = loadPlayer(name);
					currentClipName = name;
					currentPlayer = newPlayer;
					currentPlayer.setMediaTime(0L);
					currentPlayer.start();
				} catch (Exception ex) {
					System.err.println("play (stop) " + ex);
				}
		}
	}

	/**
	 * Set a volume
	 */
	public final void
		setVolume(byte level)
	{
		volume = level;
		// Level 0 stops and forgets the current clip, while a positive level adjusts the current
		// player; either way the value is kept for players loaded later.
		if (level == 0)
			stop();
		else if (currentPlayer != null && level >= 0)
			try {
				VolumeControl vc = (VolumeControl)((Controllable)currentPlayer)
					.getControl("VolumeControl");
				vc.setLevel(volumes[level]);
			} catch (Exception exception) {}
	}


	/**
	 * Load player
	 */
	public final Player
		loadPlayer(String name)
	{
		Player obj = null;

		try {
			Object[] clipInfo = (Object[])clips.get(name);
			InputStream is = null;
			// Relative names resolve against java.lang.String's package, so clip paths need a
			// leading slash to reach the jar root.
			if (clipInfo[0] instanceof java.lang.String)
				is = ("a".getClass()).getResourceAsStream((String)clipInfo[0]);
			else
				is = (ByteArrayInputStream)clipInfo[0];

			// When a step fails, the error is printed and obj is returned as it stands, null if
			// creation failed, and play's catch then absorbs the failure.
			obj = Manager.createPlayer(is, (String)clipInfo[1]);
			// The player is recorded before setup so closeAll can reach it even if a later step
			// fails.
			clipInfo[4] = obj;
			obj.realize();
			obj.prefetch();
			loopclip = ((Boolean)(clipInfo[2]));
			// The iteration count goes to setLoopCount, where -1 means loop indefinitely.
			obj.setLoopCount(((Integer)(clipInfo[3])));
			// The stored volume is applied to each new player.
			((VolumeControl)obj.getControl("VolumeControl")).setLevel(volumes[volume]);
		} catch (Exception ex) {
			System.err.println(name + "Add Sound " + ex);
		}
		return obj;
	}

	/**
	 * Stop sound
	 */
	public final void
		stop()
	{
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
				// Clearing the name sends the next play of any clip, this one included, down the
				// new-clip path.
				currentClipName = "";
			} catch (Exception ex) {
				System.err.println("stop " + ex);
			}
		}
	}

	/**
	 * Update player
	 */
	public final void
		playerUpdate(Player player, String event, Object eventData)
	{
		// Only a deviceUnavailable event has an effect, resetting loopclip to true.
		if (event.equals("deviceUnavailable")) {
			try {
				loopclip = true;
			} catch (Exception exception) {}

		}
	}
}
