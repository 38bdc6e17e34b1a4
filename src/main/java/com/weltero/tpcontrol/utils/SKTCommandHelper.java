package com.weltero.tpcontrol.utils;

/**
 * NetLinx command string helper.
 * 
 **/
public class SKTCommandHelper {

	/**
	 * Builds a press command for a Top event.
	 * 
	 * @param x
	 *            x coordinate where Top event was occurred.
	 * @param y
	 *            y coordinate where Top event was occurred.
	 * @return ascii command to send to NetLinx.
	 */
	public static String constructPressForTop(int x, int y) {
		// Top variants carry no trailing newline and do not touch the last-move state, unlike the
		// *Message builders.
		return PRESS + x + "," + y;
	}

	public static String constructReleaseForTop(int x, int y) {
		return RELEASE + x + "," + y;
	}

	public static int LAST_MOVE_X = -1;
	public static int LAST_MOVE_Y = -1;
	private static String PRESS = "Press,";

	private static String RELEASE = "Release,";

	private static String MOVE = "Move,";

	/**
	 * Records the press point as the last move, so a Move at the same point right after is
	 * suppressed.
	 */
	public static String constructPressMessage(int x, int y) {
		LAST_MOVE_X = x;
		LAST_MOVE_Y = y;
		return PRESS + x + "," + y + "\n";
	}

	public static String constructReleaseMessage(int x, int y) {
		return RELEASE + x + "," + y + "\n";
	}

	/**
	 * Returns null when neither coordinate changed since the last press or move. Otherwise returns
	 * "Move,x,y\n" and stores both coordinates. This state is static and shared by all callers.
	 */
	public static String constructMoveMessage(int x, int y) {
		String res = null;
		if (Math.abs(LAST_MOVE_X - x) > 0) {
			res = MOVE;
			LAST_MOVE_X = x;
		}
		if ((res != null) || (Math.abs(LAST_MOVE_Y - y) > 0)) {
			res = MOVE;
			LAST_MOVE_Y = y;
		}
		if (res != null)
			res += x + "," + y + "\n";
		return res;
	}
}
