import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map and its drawing. The map data: width and height in tiles (shorts), the number of
 * layers (a byte), then each layer's tile numbers, a byte each, row by row. A tile number with
 * no image (255) leaves the cell empty in that layer.
 */
public class MapRenderer
{
	private Image[] tiles;
	private int tileWidth;
	private int tileHeight;
	private int width;
	private int height;
	private byte[][] layers;

	public void setTiles(Image[] images, int aTileWidth, int aTileHeight)
	{
		this.tiles = images;
		this.tileWidth = aTileWidth;
		this.tileHeight = aTileHeight;
	}

	public void load(DataInputStream stream) throws IOException
	{
		width = stream.readShort();
		height = stream.readShort();
		// The count of layers is a byte, and each layer has width * height bytes. If the data is
		// short, readFully throws EOFException.
		layers = new byte[stream.readByte()][width * height];
		for (int i = 0; i < layers.length; i++)
			stream.readFully(layers[i]);
	}

	public byte[][] getLayers()
	{
		return layers;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Draws at (x, y) the map seen from its pixel (cameraX, cameraY): the given number of tile
	 * columns, and the rows that fill the given height in pixels; never past the map's edge.
	 */
	public void draw(Graphics g, int x, int y, int columns, int pixelHeight, int cameraX, int cameraY)
	{
		int firstColumn = cameraX / tileWidth;
		int firstRow = cameraY / tileHeight;
		// With camera x 30 and 12-pixel tiles, drawing starts at column 2, 6 pixels left of x.
		int left = x - cameraX % tileWidth;
		int top = y - cameraY % tileHeight;
		// The rows include the partly hidden top one. Camera y 30 and 128 pixels give (6 + 128 +
		// 11) / 12 = 12 rows.
		int rows = (cameraY % tileHeight + pixelHeight + tileHeight - 1) / tileHeight;
		// Layers are drawn in order, so a later layer lies on top.
		for (int l = 0; l < layers.length; l++) {
			for (int r = 0; r < rows && firstRow + r < height; r++) {
				for (int c = 0; c < columns && firstColumn + c < width; c++) {
					int tile = layers[l][(firstRow + r) * width + firstColumn + c] & 255;
					// A tile number past the images or with a null image draws nothing, and the
					// cell below shows through.
					if (tile < tiles.length && tiles[tile] != null)
						g.drawImage(tiles[tile], left + c * tileWidth, top + r * tileHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
