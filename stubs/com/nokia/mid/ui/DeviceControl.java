package com.nokia.mid.ui;

/**
 * Stand-in for the phone's DeviceControl (no served artifact holds it). It switches no light: it
 * keeps the last light number and level it was given, so a run can see the call.
 */
public class
	DeviceControl
{
	public static int
		lastLight = -1,
		lastLevel = -1;

	/**
	 * Set the backlight
	 */
	public static void
		setLights(int num, int level)
	{
		// Only records; Nokia's class sets the light.
		lastLight = num;
		lastLevel = level;
	}
}
