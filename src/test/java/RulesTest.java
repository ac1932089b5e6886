/*
 * Calls the game object's rule methods directly through reflection: stat decay over time, the
 * random event bands and the save and load round trip. A single main menu and game are booted once
 * for the class in boot, with the save cleared first. The tests share that game object, so each
 * test sets every field it relies on before calling. The random source is replaced by script,
 * which feeds the game a fixed list of nextInt values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the objects of a started ZYBStar at its main menu. */
public class RulesTest
{
    /**
     * Set once by boot and shared by every test in the class.
     */
    static Object menu;
    static Object game;

    @BeforeClass
    public static void boot() throws Exception
    {
        Phone.clearSave();
        menu = Phone.start();
        game = Phone.get(Phone.midlet(), "logic");
    }

    /**
     * One hour in milliseconds; the decay cases are given as multiples of it.
     */
    static final long HOUR = 3600000L;

    /** Sets skill, fullness, mood and appearance, decays them, and returns them in that order. */
    static int[] decay(int[] stats, long millis, boolean resting, boolean sleeping) throws Exception
    {
        String[] names = {"skill", "fullness", "mood", "appearance"};
        for (int i = 0; i < 4; i++)
        {
            Phone.set(game, names[i], stats[i]);
        }
        // Phone.call matches by name and argument count, so the boxed long and booleans reach
        // decayStats(millis, resting, sleeping).
        Phone.call(game, "decayStats", millis, resting, sleeping);
        int[] after = new int[4];
        for (int i = 0; i < 4; i++)
        {
            after[i] = (Integer) Phone.get(game, names[i]);
        }
        return after;
    }

    @Test
    public void decayStatsAwakeAsleepRestingAndFloor() throws Exception
    {
        Phone.set(game, "ageMillis", 0L);
        // Awake for an hour from zero: skill -195, fullness -1365, mood -1820 and appearance -16,
        // while age grows five times as fast, 5 h.
        assertArrayEquals(new int[] {-195, -1365, -1820, -16}, decay(new int[4], HOUR, false, false));
        assertEquals(5 * HOUR, Phone.get(game, "ageMillis"));
        // Asleep for a week (168 h) skill stays at 0, fullness hits the floor of -65535, mood
        // falls to -38228 and appearance to -10922.
        assertArrayEquals(new int[] {0, -65535, -38228, -10922}, decay(new int[4], 168 * HOUR, false, true));
        // Resting lifts mood by 6553 an hour instead of lowering it, while appearance falls twice
        // as fast as awake, -32.
        assertArrayEquals(new int[] {-195, -1365, 6553, -32}, decay(new int[4], HOUR, true, false));
        // famished, the mood comes back at half the rate
        assertArrayEquals(new int[] {-195, -41365, 3276, -32}, decay(new int[] {0, -40000, 0, 0}, HOUR, true, false));
        // After 10000 hours every stat sits at its bound of ±65535: resting drives mood to the
        // top, and all else goes to the bottom.
        assertArrayEquals(new int[] {-65535, -65535, 65535, -65535}, decay(new int[] {0, 0, 65000, 0}, 10000 * HOUR, true, false));
        assertArrayEquals(new int[] {-65535, -65535, -65535, -65535}, decay(new int[4], 10000 * HOUR, false, false));
    }

    /** A generator that hands out these values, in order. */
    static Random script(int... values)
    {
        return new Random()
        {
            int next;

            public int nextInt()
            {
                // A case that draws more values than it was given fails with
                // ArrayIndexOutOfBoundsException.
                return values[next++];
            }
        };
    }

    static boolean roll(int... values) throws Exception
    {
        Phone.set(game, "random", script(values));
        // rollRandomEvent reports whether an event took place.
        return (Boolean) Phone.call(game, "rollRandomEvent");
    }

    @Test
    public void randomEventBands() throws Exception
    {
        boolean[] gear = (boolean[]) Phone.get(game, "gearOwned");
        Arrays.fill(gear, false);
        gear[1] = true;
        // Only the guitar is owned, and gearValue equals its 6241, so losing it brings the value
        // to 0.
        Phone.set(game, "gearValue", 6241);
        assertTrue(roll(5, 1, 60));
        assertEquals("The|guitar|died", Phone.get(game, "eventMessage"));
        assertFalse(gear[1]);
        assertEquals(0, Phone.get(game, "gearValue"));
        assertTrue(Arrays.asList((String[]) Phone.get(game, "shopNames")).contains("Guitar"));

        // without gear the same roll is the bus crash, which happens only when it can be paid
        Phone.set(game, "credits", 1000);
        // The bus crash costs 1500, so with 1000 credits the roll gives no event and charges
        // nothing; with 2000 it leaves 500.
        assertFalse(roll(5, 500));
        assertEquals(1000, Phone.get(game, "credits"));
        Phone.set(game, "credits", 2000);
        assertTrue(roll(5, 500));
        assertEquals("The tour bus|crashed.|Fix fee: 1500c", Phone.get(game, "eventMessage"));
        assertEquals(500, Phone.get(game, "credits"));

        Phone.set(game, "fame", 50);
        // A first draw of 13 gives +1000 credits and +5 fame here (50 to 55), and 21 falls outside
        // every band.
        assertTrue(roll(13, 0));
        assertEquals(1500, Phone.get(game, "credits"));
        assertEquals(55, Phone.get(game, "fame"));
        assertFalse(roll(21));
    }

    @Test
    public void saveThenLoadAndNoStore() throws Exception
    {
        Object store = Phone.get(game, "recordStore");
        Phone.clearSave();
        // With no record store, load returns -4.
        assertEquals(-4, Phone.call(store, "load", menu, game));

        // 123456789012 is beyond the int range, so the round trip must keep ageMillis as a full
        // long.
        Object[] values = {"7", "ZED", 321, 9, -5, 6, 7, 8, -9, 123456789012L};
        String[] names = {"idResponse", "playerName", "credits", "fame", "fullness", "mood", "appearance",
            "gearValue", "skill", "ageMillis"};
        for (int i = 0; i < names.length; i++)
        {
            Phone.set(game, names[i], values[i]);
        }
        boolean[] gear = {false, false, false, false, true, false};
        Phone.set(game, "gearOwned", gear.clone());
        Phone.call(game, "setFaces", null, new int[] {2, 0, 1}, 0);
        // save returns 0 when it succeeds.
        assertEquals(0, Phone.call(store, "save", game));

        Phone.set(game, "playerName", "OTHER");
        Phone.set(game, "credits", 0);
        Phone.set(game, "gearOwned", new boolean[6]);
        Phone.set(game, "ageMillis", 0L);
        // Every saved field is overwritten, so equal values after load must come from the record.
        Phone.set(menu, "genderIndex", 1);
        long before = System.currentTimeMillis();
        assertEquals(0, Phone.call(store, "load", menu, game));
        for (int i = 0; i < names.length; i++)
        {
            assertEquals(names[i], values[i], Phone.get(game, names[i]));
        }
        assertArrayEquals(gear, (boolean[]) Phone.get(game, "gearOwned"));
        // load writes the faces and gender into the menu screen, not the game.
        assertArrayEquals(new int[] {2, 0, 1}, (int[]) Phone.get(menu, "faceSelections"));
        assertEquals(0, Phone.get(menu, "genderIndex"));
        long saved = (Long) Phone.get(game, "lastSaveTime");
        // lastSaveTime is the moment of the save, within 5 s before the load, not the moment of
        // the load.
        assertTrue(saved <= before && saved > before - 5000);
    }
}
