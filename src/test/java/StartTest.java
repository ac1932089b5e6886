/*
 * Checks the game's start sequence: with no save, starting takes at least 4500 ms and the menu has
 * no Continue. After the midlet's logic is saved, a second start adds Continue, and a pause then
 * resume must keep the same screen and game thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    @Test
    public void splashThenMenuWithContinueOnlyOnceSaved() throws Exception
    {
        // Clearing first means leftovers from earlier runs cannot add Continue.
        Phone.clearSave();
        long begun = System.currentTimeMillis();
        Object menu = Phone.start();
        assertEquals(true, System.currentTimeMillis() - begun >= 4500);
        assertArrayEquals(new String[] {"New game", "High scores", "Instructions", "Exit"},
                (String[]) Phone.get(menu, "menuItems"));

        Phone.save(Phone.get(Phone.midlet(), "logic"));

        menu = Phone.start();
        assertArrayEquals(new String[] {"New game", "Continue", "High scores", "Instructions", "Exit"},
                (String[]) Phone.get(menu, "menuItems"));
        // Row 1 is "Continue" in the five-item list, so the saved game is preselected.
        assertEquals(1, Phone.get(Phone.get(menu, "mainList"), "selectedRow"));

        // a pause and a resume keep the menu and its one game thread
        Object thread = Phone.get(Phone.midlet(), "gameThread");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(menu, Phone.current());
        assertSame(thread, Phone.get(Phone.midlet(), "gameThread"));
    }
}
