/*
 * Drives the main menu screen through Phone and checks its jobs: paging the instructions, a new
 * game over an old save with gender, name and faces, continuing a saved game, and exiting. Tests
 * that need no save call Phone.clearSave first, because a save left by an earlier test changes the
 * menu's flow. The New Game choice, for example, then asks in state 5 whether to overwrite. States
 * are the menu's or the game's own numbers, and 1 is the main list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** The main menu's jobs: instructions, new game, continue and exit. */
public class MenuJobsTest
{
    /**
     * The name screen switches this label between Clear, while letters remain, and Back, once the
     * name is empty.
     */
    static String rightLabel(Object screen)
    {
        return ((Command) Phone.get(screen, "rightCommand")).getLabel();
    }

    @Test
    public void instructionsPageToTheLastAndBack() throws Exception
    {
        Phone.clearSave();
        Object menu = Phone.start();
        Phone.pick(Phone.get(menu, "mainList"), 2);
        assertEquals(10, Phone.state(menu));
        // Each DOWN scrolls the instructions by 6 until 24, where the fifth press leaves it; UP
        // goes back by 6.
        int[] scrolls = new int[5];
        for (int i = 0; i < 5; i++)
        {
            Phone.key(Phone.DOWN);
            scrolls[i] = (Integer) Phone.get(menu, "instructionScroll");
        }
        assertArrayEquals(new int[] {6, 12, 18, 24, 24}, scrolls);
        Phone.key(Phone.UP);
        assertEquals(18, Phone.get(menu, "instructionScroll"));
        Phone.back();
        assertEquals(1, Phone.state(menu));
    }

    @Test
    public void newGameOverOldSaveWithGenderNameAndLooks() throws Exception
    {
        Phone.clearSave();
        Object menu = Phone.start();
        Object game = Phone.get(Phone.midlet(), "logic");
        // Saving the game object creates a record, so New Game must first ask about overwriting
        // it.
        Phone.save(game);

        Object mainList = Phone.get(menu, "mainList");
        Phone.pick(mainList, 0);
        // Row 1 of the overwrite question declines and returns to the main list; row 0 goes on to
        // the gender list, state 6.
        assertEquals(5, Phone.state(menu));
        Phone.pick(Phone.get(menu, "overwriteList"), 1);
        assertEquals(1, Phone.state(menu));
        Phone.pick(mainList, 0);
        Phone.pick(Phone.get(menu, "overwriteList"), 0);
        assertEquals(6, Phone.state(menu));

        Phone.pick(Phone.get(menu, "genderList"), 1);
        // Gender rows and indices run opposite ways: row 1 gives index 0 with the bird faces, and
        // row 0 later gives index 1 with the lad faces.
        assertEquals(0, Phone.get(menu, "genderIndex"));
        assertSame(Phone.get(menu.getClass(), "birdFaces"), Phone.get(menu, "currentFaces"));
        assertEquals(7, Phone.state(menu));
        Phone.key('2');
        Phone.key('2');
        Phone.key('3');
        // Two presses of '2' give B, and a press of '3' commits it and starts D in the next of the
        // six space-padded slots.
        assertEquals("BD    ", new String((char[]) Phone.get(menu, "nameChars")));
        assertEquals("Clear", rightLabel(menu));
        // The cursor moves on to slot 2 only after the pending letter times out.
        Phone.waitFor(() -> (Integer) Phone.get(menu, "nameCursor") == 2, 2000);
        Phone.back();
        assertEquals("B     ", new String((char[]) Phone.get(menu, "nameChars")));
        Phone.back();
        // Each Clear removes the last letter; once the name is empty the label turns to Back, and
        // back then returns to the gender list.
        assertEquals("      ", new String((char[]) Phone.get(menu, "nameChars")));
        assertEquals("Back", rightLabel(menu));
        Phone.back();
        assertEquals(6, Phone.state(menu));

        Phone.pick(Phone.get(menu, "genderList"), 0);
        assertEquals(1, Phone.get(menu, "genderIndex"));
        assertSame(Phone.get(menu.getClass(), "ladFaces"), Phone.get(menu, "currentFaces"));
        // One press of '5' gives J; accept moves on to the face screen, state 8.
        Phone.key('5');
        Phone.accept();
        assertEquals(8, Phone.state(menu));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // Two RIGHTs on row 1 leave selection 0 and two LEFTs later leave 2, so the choices wrap
        // around.
        assertEquals(0, ((int[]) Phone.get(menu, "faceSelections"))[1]);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertArrayEquals(new int[] {2, 2, 1}, (int[]) Phone.get(menu, "faceSelections"));

        Phone.accept();
        // Accepting the faces hands over to the game canvas, which opens with its message in state
        // 100.
        Phone.waitFor(() -> Phone.current() == game && (Boolean) Phone.get(game, "started"), 3000);
        assertEquals(100, Phone.state(game));
        // The name keeps its six padded characters, and a new star starts with 500 credits.
        assertEquals("J     ", Phone.get(game, "playerName"));
        assertEquals(500, Phone.get(game, "credits"));
        assertArrayEquals(new int[] {2, 2, 1}, (int[]) Phone.get(game, "faceSelections"));
        assertEquals(1, Phone.get(game, "genderIndex"));
        assertTrue(Arrays.asList((String[]) Phone.get(game, "startMessages")).contains(Phone.get(game, "sleepMessage")));
    }

    @Test
    public void continueBringsBackTheAgedStar() throws Exception
    {
        Object game = Phone.play();
        Phone.set(game, "credits", 1234);
        Phone.set(game, "fame", 56);
        ((boolean[]) Phone.get(game, "gearOwned"))[3] = true;
        Phone.set(game, "mood", -20000);
        Phone.set(game, "fullness", 30000);
        Phone.set(game, "faceSelections", new int[] {2, 0, 1});
        Phone.set(game, "genderIndex", 0);
        // Distinct values are saved so that the continued game can be checked field by field.
        Phone.save(game);

        Phone.start();
        // With a save present, accepting at once continues it without the new-game screens.
        Phone.accept();
        Object continued = Phone.get(Phone.midlet(), "logic");
        Phone.waitFor(() -> Phone.current() == continued && (Boolean) Phone.get(continued, "started"), 3000);
        assertEquals(100, Phone.state(continued));
        assertEquals("J     ", Phone.get(continued, "playerName"));
        assertEquals(1234, Phone.get(continued, "credits"));
        assertEquals(56, Phone.get(continued, "fame"));
        assertArrayEquals(new boolean[] {false, false, false, true, false, false},
                (boolean[]) Phone.get(continued, "gearOwned"));
        assertArrayEquals(new int[] {2, 0, 1}, (int[]) Phone.get(continued, "faceSelections"));
        assertEquals(0, Phone.get(continued, "genderIndex"));
        // some seconds away, taken five times over and aged five times faster
        assertTrue((Long) Phone.get(continued, "ageMillis") >= 4500L * 25);
        int fullness = (Integer) Phone.get(continued, "fullness");
        // The time away lowers fullness, but by less than 1000.
        assertTrue(fullness < 30000 && fullness > 29000);
        assertTrue(Arrays.asList((String[]) Phone.get(continued, "badWakeMessages"))
                .contains(Phone.get(continued, "sleepMessage")));
    }

    @Test
    public void exitEndsTheMidletWithoutAGame() throws Exception
    {
        Phone.clearSave();
        Object menu = Phone.start();
        Object midlet = Phone.midlet();
        // Row 3 exits: the MIDlet's static instance is cleared and the game object never starts.
        Phone.pick(Phone.get(menu, "mainList"), 3);
        Phone.waitFor(() -> Phone.get(midlet.getClass(), "instance") == null, 3000);
        assertTrue((Boolean) Phone.get(menu, "exitRequested"));
        assertFalse((Boolean) Phone.get(Phone.get(midlet, "logic"), "started"));
    }
}
