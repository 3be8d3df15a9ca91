/*
 * Fixed layout values for a 128 by 128 panel: 12-pixel tiles, 14 by 16 sprites and a tick interval
 * of 50, plus the plain, medium, monospace system font.
 */
import javax.microedition.lcdui.Font;

public class ScreenMetrics
{
	public int getPanelWidth()
	{
		return 128;
	}

	public int getPanelHeight()
	{
		return 128;
	}

	public int getTickInterval()
	{
		return 50;
	}

	public int getMapTileHeight()
	{
		return 12;
	}

	public int getMapTileWidth()
	{
		return 12;
	}

	public int getTileHeight()
	{
		return 12;
	}

	public int getSpriteWidth()
	{
		return 14;
	}

	public int getSpriteHeight()
	{
		return 16;
	}

	public int getTileWidth()
	{
		return 12;
	}

	public Font getMainFont()
	{
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
}
