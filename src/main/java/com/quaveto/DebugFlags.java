package com.quaveto;

/**
 * The default of -1 sets every bit, so all four log types stay enabled until flags is changed.
 */
public class DebugFlags
{
	/**
	 * `flags` is an integer, each bit enables one type of log output.
	 * 
	 * <ul>
	 * 
	 * <li>bit[0x1] = Info.
	 * 
	 * <li>bit[0x2] = Warning.
	 * 
	 * <li>bit[0x4] = Trace.
	 * 
	 * <li>bit[0x8] = Debug.
	 * 
	 * </ul>
	 */
	public static int flags = -1;

	public static boolean isInfoLoggable()
	{
		return (flags & 0x1) != 0;
	}

	public static boolean isWarnLoggable()
	{
		return (flags & 0x2) != 0;
	}

	public static boolean isTraceLoggable()
	{
		return (flags & 0x4) != 0;
	}

	public static boolean isDebugLoggable()
	{
		return (flags & 0x8) != 0;
	}

	public static int sizeLimit = 1024;
}
