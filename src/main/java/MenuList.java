/*
 * Draws a vertically centred list of up to five rows from items, with an optional right-aligned
 * number per row from values, and moves a selection through it by key code. drawList sets
 * visibleCount and handleKey depends on it, so Down moves nothing until the list has been drawn
 * once. Confirm and cancel go to owner with the absolute index selectedRow + scrollTop.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuList
{
	public static final int screenWidth = 176;
	public static final int originX = 0;
	public static final int originY = 0;
	public static final int offsetY = 0;
	/**
	 * selectedRow is the row within the visible window, not an index into items; adding scrollTop
	 * gives the item.
	 */
	public int selectedRow = 0;
	public int visibleCount;
	public int scrollTop;
	public String[] items;
	public int[] values;
	public PromptCanvas owner;
	public int yOffset;
	public Sprite arrowSprite;

	public MenuList(
			SpriteLoader spriteLoader,
			PromptCanvas owner,
			String[] items,
			int[] values,
			int yOffset)
	{
		this.owner = owner;
		this.items = items;
		this.values = values;
		// The stored offset is the passed value less 10, so 0 becomes -10 and 9 becomes -1.
		yOffset -= 10;
		this.yOffset = yOffset;
		arrowSprite = spriteLoader.getSprite("arrow2.kspr");
	}

	public void drawList(Graphics g)
	{
		Font font = g.getFont();
		int startY;	
		int lineHeight = font.getHeight() - 1;
		visibleCount = items.length;
		if (visibleCount > 5)
			visibleCount = 5;
		for (int i = 0; i < visibleCount; i++)
		{
			// rows are centred vertically in a 144 pixel area
			startY = 4 + lineHeight*i + (ZYBStar.SCREEN_HEIGHT-lineHeight*visibleCount)/2 + yOffset;

			if (values == null)
			{
				// The selected row blinks: it is drawn only while the low 9 bits of the clock are
				// under 256, so it shows for 256 ms and hides for 256 ms. Centring works because
				// subtraction binds tighter than the shift, giving (176 - width) / 2; a 60-pixel
				// item starts at x 58.
				if (i != selectedRow)
					g.drawString(items[i + scrollTop],  screenWidth - font.stringWidth(items[i + scrollTop]) >> 1, startY, 0);
				else if ((System.currentTimeMillis() & 0x1ff) < 256)
					g.drawString(items[i + scrollTop],  screenWidth - font.stringWidth(items[i + scrollTop]) >> 1, startY, 0);
			}
			else
			{
				if (i != selectedRow)
				{
					// Labels start at x 13 and values are right-aligned to end at x 168.
					g.drawString(items[i + scrollTop], 13, startY, 0);
					g.drawString("" + values[i + scrollTop], 168
							- font.stringWidth("" + values[i + scrollTop]), startY, 0);
				}
				else if ((System.currentTimeMillis() & 0x1ff) < 256)
				{
					g.drawString(items[i + scrollTop], 13, startY, 0);
					g.drawString("" + values[i + scrollTop], 168
							- font.stringWidth("" + values[i + scrollTop]), startY, 0);
				}
			}
		}
		// Frame 1 at y 108 is drawn while more items lie below, and frame 0 at y 10 while items
		// lie above; in the middle of the list both are drawn.
		if (items.length > 5)
		{
			if (scrollTop == 0)
			{
				arrowSprite.setPosition(142, 108);
				arrowSprite.setFrame(1);
				arrowSprite.draw(g);
			}
			else if (scrollTop == items.length - 5)
			{
				arrowSprite.setFrame(0);
				arrowSprite.setPosition(142, 10);
				arrowSprite.draw(g);
			}
			else
			{
				arrowSprite.setPosition(142, 108);
				arrowSprite.setFrame(1);
				arrowSprite.draw(g);
				arrowSprite.setFrame(0);
				arrowSprite.setPosition(142, 10);
				arrowSprite.draw(g);
			}
		}
	}

	public void handleKey(int keyCode)
	{
		if (keyCode == ZYBStar.KEY_LEFT_SOFT)
			owner.onConfirm(this, selectedRow + scrollTop, items[selectedRow + scrollTop]);
		if (keyCode == ZYBStar.KEY_RIGHT_SOFT)
			owner.onCancel(this, selectedRow + scrollTop, items[selectedRow + scrollTop]);
		if (keyCode == ZYBStar.KEY_UP)
		{
			if (selectedRow >= 1)
			{
				// As down does, only the second row scrolls, so the selection first walks up to it.
				if (scrollTop == 0 || selectedRow > 1)
					selectedRow--;
				else
					scrollTop--;
			}
			else if (selectedRow == 2)
				selectedRow--;
		}
		else if (keyCode == ZYBStar.KEY_DOWN)
		{
			// From row 0 the selection moves to row 1. After that, each Down scrolls until the
			// last item is in view, and then the selection moves. With 7 items, scrollTop goes
			// from 0 to 2, then selectedRow goes from 1 to 4.
			if (selectedRow < visibleCount - 1)
			{
				if (selectedRow >= 1)
				{
					if (scrollTop + visibleCount == items.length)
						selectedRow++;
					else
						scrollTop++;
				}
				else if (selectedRow == 0)
					selectedRow++;
			}
		}
	}
}
