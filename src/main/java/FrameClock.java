/**
 * Paces the screens that redraw on their own: tick() waits until a frame's time has passed since
 * the previous tick.
 */
public class FrameClock
{
	private static final int FRAME = 50;
	/**
	 * Starting at 0 means the first tick never waits.
	 */
	private static long last = 0L;

	public static void tick()
	{
		// Only the rest of the frame is slept, so a late tick does not wait at all.
		long wait = last + FRAME - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException ex) {
			}
		}
		last = System.currentTimeMillis();
	}
}
