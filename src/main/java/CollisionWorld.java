/**
 * The blocking cells of the loaded map, and box tests against them in the map's pixels. Outside
 * the map nothing blocks: the game keeps the hero inside by itself.
 */
public class CollisionWorld
{
	private boolean[] blocked;
	private int width;
	private int height;
	private int tileWidth;
	private int tileHeight;
	private int slideX;
	private int slideY;

	/**
	 * A cell blocks when the tile of any layer there blocks: kinds holds a byte per tile number,
	 * non-zero for a blocking tile.
	 */
	public void load(byte[][] layers, int aWidth, int aHeight, int aTileWidth, int aTileHeight, byte[] kinds)
	{
		width = aWidth;
		height = aHeight;
		tileWidth = aTileWidth;
		tileHeight = aTileHeight;
		blocked = new boolean[width * height];
		// Layers are combined with OR: a non-blocking tile in a later layer never clears a cell
		// blocked by an earlier one.
		for (int l = 0; l < layers.length; l++) {
			for (int i = 0; i < blocked.length; i++) {
				// The mask reads the byte as 0 to 255. Tile numbers past the end of kinds never
				// block.
				int tile = layers[l][i] & 255;
				if (tile < kinds.length && kinds[tile] != 0)
					blocked[i] = true;
			}
		}
	}

	/**
	 * Whether the box, moved by (dx, dy), overlaps a blocking cell.
	 */
	public boolean isBlocked(int x, int y, int w, int h, int dx, int dy)
	{
		x += dx;
		y += dy;
		// The box covers pixels x to x + w - 1. With x 2 and w 6 it covers pixels 2 to 7, only
		// cell 0 with 12-pixel tiles.
		for (int row = cell(y, tileHeight); row <= cell(y + h - 1, tileHeight); row++) {
			for (int column = cell(x, tileWidth); column <= cell(x + w - 1, tileWidth); column++) {
				if (row >= 0 && row < height && column >= 0 && column < width && blocked[row * width + column])
					return true;
			}
		}
		return false;
	}

	/**
	 * Moves the box one pixel at a time towards (dx, dy): true when it is stopped before the end,
	 * and getSlideX() and getSlideY() then tell how far it went.
	 */
	public boolean sweep(int x, int y, int w, int h, int dx, int dy)
	{
		// With no motion, steps is 0, so the sweep returns false and both slides are 0.
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
		int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
		int done = 0;
		// Each offset is tested from the start position, one pixel further each time. The start
		// position itself is never tested.
		while (done < steps && !isBlocked(x, y, w, h, stepX * (done + 1), stepY * (done + 1)))
			done++;
		slideX = stepX * done;
		slideY = stepY * done;
		return done < steps;
	}

	public int getSlideX()
	{
		return slideX;
	}

	public int getSlideY()
	{
		return slideY;
	}

	// The cell of a pixel; every pixel left of or above the map falls in cell -1.
	private static int cell(int pixel, int size)
	{
		// Integer division truncates toward zero: -5 / 12 is 0, which would put a pixel left of
		// the map into column 0.
		return pixel < 0 ? -1 : pixel / size;
	}
}
