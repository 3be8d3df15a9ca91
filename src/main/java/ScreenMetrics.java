import javax.microedition.lcdui.Font;

/**
 * Fixed layout values in pixels for a 128 x 128 panel.
 */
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

	public int getMenuOffset()
	{
		return 50;
	}

	public int getRowHeight()
	{
		return 12;
	}

	public int getButtonHeight()
	{
		return 12;
	}

	public int getPadding()
	{
		return 12;
	}

	public int getSmallFontSize()
	{
		return 14;
	}

	public int getLargeFontSize()
	{
		return 16;
	}

	public int getIconSize()
	{
		return 12;
	}

	public Font getMainFont()
	{
		// Font.getFont(32, 0, 0) asks for a proportional face, plain style, medium size.
		return Font.getFont(32, 0, 0);
	}
}
