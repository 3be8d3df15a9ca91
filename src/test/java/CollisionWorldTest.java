/*
 * Checks CollisionWorld on a 3 x 2 map: sweeps that stop short of the blocking tile and report how
 * far they went, and boxes off the map or across cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionWorldTest
{
	// A 3 x 2 map of 12-pixel tiles: tile 1 blocks, and stands in the middle of the top row.
	private CollisionWorld world()
	{
		CollisionWorld world = new CollisionWorld();
		world.load(new byte[][] {{0, 1, 0, 0, 0, 0}}, 3, 2, 12, 12, new byte[] {0, 1});
		return world;
	}

	@Test
	public void aSweepStopsAtABlockingCellAndTellsHowFarItWent()
	{
		CollisionWorld world = world();
		// The box spans x 2 to 7; after 5 steps its right edge x 12 would enter cell 1, so only 4
		// steps are taken.
		assertTrue(world.sweep(2, 2, 6, 4, 5, 0));
		assertEquals("up to the cell at x 12", 4, world.getSlideX());
		assertTrue(world.sweep(27, 2, 4, 4, -5, 0));
		// The box spans x 27 to 30; after 4 steps x 23 would be in cell 1, so it stops after 3.
		assertEquals(-3, world.getSlideX());
		assertFalse("the row below is open", world.sweep(2, 14, 6, 4, 5, 0));
		assertTrue(world.sweep(14, 14, 4, 4, 0, -5));
		assertEquals(-2, world.getSlideY());
	}

	@Test
	public void outsideTheMapNothingBlocksAndABoxSpanningCellsIsCaught()
	{
		CollisionWorld world = world();
		assertFalse(world.isBlocked(-20, -20, 6, 4, 0, 0));
		assertFalse(world.isBlocked(40, 0, 6, 4, 0, 0));
		// Moved up 10, the box covers x 8 to 13 and y 10 to 15, reaching cell (1, 0).
		assertTrue(world.isBlocked(8, 20, 6, 6, 0, -10));
		// x and y 0 to 11 stay within cell 0.
		assertFalse(world.isBlocked(0, 0, 12, 12, 0, 0));
	}
}
