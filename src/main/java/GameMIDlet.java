/*
 * Runs the MIDlet lifecycle and supplies static helpers for record storage, image loading and line
 * reading. startApp reads language settings and builds the canvas once, then shows it, and later
 * starts reuse both. Record writes run on a RecordWriter thread while GameCanvas.showSaving is
 * set. destroyApp saves options and closes sounds before signalling the platform.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main MIDlet game
 */
public class
	GameMIDlet
		extends MIDlet
{
	static GameCanvas
		gameCanvas;

	static Display
		display;

	/**
	 * language holds the first two letters of the languages line, lowercased, so "DE,en" gives
	 * "de"; the defaults stand when nothing is read.
	 */
	String
		defaultLanguages = "en,de,fr,it,es,pt",
		languages = defaultLanguages,
		language = "en",
		encoding = "iso-8859-1";

	static Hashtable
		imageCache;

	/**
	 * Start
	 */
	protected final void 
		startApp()
	{
		if (display == null) {
			display = Display.getDisplay(this);
		}
		if (gameCanvas == null) {
			try {
				// Failures are ignored so the canvas is still built, keeping whatever values were
				// set before the error.
				loadLanguage();
			} catch (Exception eo) {}
			gameCanvas = new GameCanvas(this);
		}
		display.setCurrent(gameCanvas);
	}

	/**
	 * Load language
	 */
	protected final void
		loadLanguage()
	{
		// The first line is the language list and the second the encoding; a missing resource
		// makes readLine throw, and startApp's catch absorbs it.
		InputStream lang = getClass().getResourceAsStream("lang");
		char[] buf = new char[32];

		try {
			languages = readLine(lang, buf);
			language = languages.substring(0, 2).toLowerCase();
			encoding = readLine(lang, buf);
			lang.close();
		} catch (IOException eo) {}
	}

	/**
	 * Pause
	 */
	protected final void
		pauseApp()
	{
		if (gameCanvas != null) {
			BaseCanvas.execute(8, null, -1, -1);
			gameCanvas.pauseGame();	// Pause
		}
	}

	/**
	 * Exit
	 */
	protected final void
		destroyApp(boolean force)
	{
		if (gameCanvas != null)
		GameCanvas.saveOptions();

		BaseCanvas.sound.closeAll();
		notifyDestroyed();
	}

	/**
	 * Read a record
	 */
	public static final byte
		[] readRecord(String storeName, int recordId)
	{
		byte[] data = null;
		RecordStore store = null;

		try { store = RecordStore.openRecordStore(storeName, false); } 
		catch(RecordStoreException eo) { System.out.println(eo.getMessage()); }

		if(store != null) {
			try { data = store.getRecord(recordId); } 
			catch(Exception ex) {System.out.println(ex.getMessage()); }
			try { store.closeRecordStore(); } catch(Exception ex) {}
		}
		return data;
	}

	/**
	 * Write a record
	 */
	public static final void
		writeRecord(String storeName, byte[] data, int recordId)
	{
		// The caller returns before the data is stored; RecordWriter clears the flag once the
		// write succeeds.
		GameCanvas.showSaving=true;
		RecordWriter writer = new RecordWriter(storeName, recordId, data);
		(new Thread(writer)).start();
	}

	/**
	 * Load an image
	 */
	public static final Image
		loadImage(String name)
	{
		Image image = null;
		if(imageCache == null)
			imageCache = new Hashtable();

		try {
			image = (Image)imageCache.get(name);
			if(image == null) {
				// For name "title" the path is "/title.png"; any load failure gives null.
				String path = "/" + name + ".png";
				image = Image.createImage(path);
				System.out.println("Name is " + path + " Image is " + image);
				}
		} catch(Exception ex) {	image = null; }

		return image;
	}

	/**
	 * Extract a line
	 */
	public static final String
		readLine(InputStream stream, char[] buf)
	{
		// A backslash is stored, and if n follows, count steps back over it and a newline is
		// stored instead. Carriage returns are dropped, and a line longer than buf overflows it
		// and is rethrown unchecked.
		int val, count = 0;
		boolean cont = true;
		boolean escape = false;

		try {
			while (cont) {
				val = stream.read();

				if (val == -1 || val == '\n') {
					cont = false;
				} else if (val == '\\') {
					escape = true;
					buf[count++] = (char)val;
				} else if (val != '\r') {
					if (escape) {
						escape = false;
						if (val == 'n') {
							count--;
							val = '\n';
							System.out.println("Processing  \\ n");
						}
					}
					buf[count++] = (char)val;
				}
			}
			// An empty line and end of stream both give null.
			return (count == 0) ? null : new String(buf, 0, count);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Rethrow an exception without declaring it
	 */
	private static <T extends Throwable> RuntimeException
		rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so a checked exception passes
		// without a throws clause; the return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
