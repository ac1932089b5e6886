import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashThenMenuWithContinueOnlyOnceSaved() throws Exception
    {
        Phone.clearSave();
        long begun = System.currentTimeMillis();
        Object menu = Phone.start();
        assertEquals(true, System.currentTimeMillis() - begun >= 4500);
        assertArrayEquals(new String[] {"New game", "High scores", "Instructions", "Exit"},
                (String[]) Phone.get(menu, "menuItems"));

        Object game = Phone.get(Phone.midlet(), "logic");
        Phone.set(game, "statValues", new int[3]);
        Phone.get(game, "recordStore").getClass().getMethod("save", game.getClass())
                .invoke(Phone.get(game, "recordStore"), game);

        menu = Phone.start();
        assertArrayEquals(new String[] {"New game", "Continue", "High scores", "Instructions", "Exit"},
                (String[]) Phone.get(menu, "menuItems"));
        assertEquals(1, Phone.get(Phone.get(menu, "mainList"), "selectedRow"));
    }
}
