import javax.microedition.lcdui.Canvas;

/**
 * This is an abstract canvas which a real implementation must extend.
 */
public abstract class PromptCanvas extends Canvas
{
	/**
	 * Subclasses receive the list, the item index and that item's text.
	 */
	public abstract void onConfirm(MenuList view, int item, String itemText);
	
	public abstract void onCancel(MenuList view, int item, String itemText);
}
