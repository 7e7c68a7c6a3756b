package com.synevex.tripsnmiles;

/**
 * Constants for setting visibility of the widget.
 */
public class Constants
{
	// Same values as the android.view.View visibility flags: 0, 4, 8.
	public static final int VISIBLE = 0x00000000;
    public static final int INVISIBLE = 0x00000004;
    public static final int GONE = 0x00000008;
}
