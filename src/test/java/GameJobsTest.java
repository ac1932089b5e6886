/*
 * Drives a whole ZYBStar game through Phone's reflection and key calls and checks each job on the
 * game's menu: touring, shopping, rehearsing and the stats pages. Each test starts from
 * Phone.play, which leaves a new game at its menu. Each then chooses a row with choose and reads
 * the results straight from the game's public fields and from the saved record. The tests treat
 * offset 28 of the saved ints as fame and offset 32 as credits. States are compared as the game's
 * own numbers, and -1 is the state of the game's menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The game's jobs from its menu: tour, shop, rehearse and stats. */
public class GameJobsTest
{
    /**
     * The field holds a boxed Integer, so the cast unboxes it; a missing field fails through
     * Phone.get's AssertionError.
     */
    static int credits(Object game)
    {
        return (Integer) Phone.get(game, "credits");
    }

    /** Picks the game menu's row and waits out the splash that follows. */
    static void choose(Object game, int row) throws Exception
    {
        // Phone.pick moves the selection and confirms with the left soft command; without the
        // wait, the next key or command would arrive while the game still ignores input.
        Phone.pick(Phone.get(game, "mainMenu"), row);
        Phone.waitOutSplash();
    }

    @Test
    public void tourBringsGuestsIncomeFameAndSaves() throws Exception
    {
        Object game = Phone.play();
        // Read before the tour so that the week's drain can be checked against it.
        int fullness = (Integer) Phone.get(game, "fullness");
        choose(game, 0);
        // Row 0 is the tour, and the game lands in state 0 with the gig already settled.
        assertEquals(0, Phone.state(game));
        // a fresh star plays well: fame 0 draws 50 to 89 guests at 6 credits and gains 1 fame
        int guests = (Integer) Phone.get(game, "guestCount");
        // The guest count comes from the game's random source, so only its range is fixed; at 6
        // credits each, 70 guests would bring 420.
        assertTrue(guests >= 50 && guests < 90);
        assertEquals(guests * 6, Phone.get(game, "ticketIncome"));
        // 500 is the starting credits of a new game, so the ticket income is simply added to it.
        assertEquals(500 + guests * 6, credits(game));
        assertEquals(1, Phone.get(game, "fame"));
        // Category 2 is the good gig; the bad gig in the next test gives 1.
        assertEquals(2, Phone.get(game, "gigCategory"));
        // a week on the road, asleep
        assertEquals(Math.max(fullness - 65535, -65535), Phone.get(game, "fullness"));
        // The tour has already saved: fame at offset 28 and credits at offset 32 match the fields.
        assertEquals(1, Phone.savedInt(28));
        assertEquals(credits(game), Phone.savedInt(32));

        // The first accept leads from the tour result to state 10; the second either returns to
        // the menu or shows a random event in state 11, which needs one more accept.
        Phone.accept();
        assertEquals(10, Phone.state(game));
        Phone.accept();
        // Whether an event comes up depends on the random source, so both paths are allowed.
        if (Phone.state(game) == 11)
        {
            assertTrue(Phone.get(game, "eventMessage") != null);
            Phone.accept();
        }
        assertEquals(-1, Phone.state(game));
    }

    @Test
    public void badGigCostsHalfTheFameAndIncomeByGuests() throws Exception
    {
        Object game = Phone.play();
        // Every nextInt() the game draws now returns 0, so guests and income are the same on each
        // run.
        Phone.set(game, "random", new Random()
        {
            public int nextInt()
            {
                return 0;
            }
        });
        String[] names = {"fame", "fullness", "mood", "appearance", "skill", "gearValue"};
        // Fame 3000 and fullness 39000, with mood, looks, skill and gear at zero, give the gig
        // quality of about 0.405 used below.
        int[] values = {3000, 39000, 0, 0, 0, 0};
        for (int i = 0; i < names.length; i++)
        {
            Phone.set(game, names[i], values[i]);
        }
        choose(game, 0);
        // quality about 0.405, times (40000 - 9050 guests) / 40000
        assertEquals(9050, Phone.get(game, "guestCount"));
        // A bad gig halves fame: 3000 becomes 1500.
        assertEquals(1500, Phone.get(game, "fame"));
        assertEquals(1, Phone.get(game, "gigCategory"));
        // 9050 × 29 × 0.405 gives 106292, and × 30950 / 40000 (0.77375) gives about 82244; the
        // delta of 1000 absorbs the rounding of the quality.
        assertEquals(9050 * 29 * 0.405 * 30950 / 40000, (Integer) Phone.get(game, "ticketIncome"), 1000);
    }

    @Test
    public void shopSellsMealsGearAndUpgrades() throws Exception
    {
        Object game = Phone.play();
        // Enough credits for every purchase below; appearance 50000 sets up the upgrade that hits
        // the ceiling.
        Phone.set(game, "credits", 20000);
        Phone.set(game, "appearance", 50000);
        int fullness = (Integer) Phone.get(game, "fullness");
        choose(game, 1);
        // Row 1 is the shop, state 1.
        assertEquals(1, Phone.state(game));
        Phone.pick(Phone.get(game, "shopMenu"), 0);
        // State 400 confirms a purchase and names it in purchaseNoun.
        assertEquals(400, Phone.state(game));
        assertEquals("a mini meal", Phone.get(game, "purchaseNoun"));
        // The mini meal costs 50 (20000 to 19950), adds 20000 fullness, and the new credits are
        // saved at once.
        assertEquals(19950, credits(game));
        assertEquals(fullness + 20000, Phone.get(game, "fullness"));
        assertEquals(19950, Phone.savedInt(32));
        Phone.accept();

        choose(game, 1);
        Object shop = Phone.get(game, "shopMenu");
        Phone.pick(shop, 5);
        // Row 5 lies below the first visible rows, so reaching it scrolled the list.
        assertTrue((Integer) Phone.get(shop, "scrollTop") > 0);
        assertEquals("a bass", Phone.get(game, "purchaseNoun"));
        assertTrue(((boolean[]) Phone.get(game, "gearOwned"))[2]);
        assertEquals(9360, Phone.get(game, "gearValue"));
        // The sixth row sets gearOwned[2] and a gear value of 9360 and costs 1180 (19950 to
        // 18770).
        assertEquals(18770, credits(game));
        assertArrayEquals(new String[] {"Mini meal", "Large meal", "Mega meal", "Headset", "Guitar", "Drums",
            "Keyboard", "Decks", "Makeup", "Stylist", "New Threads"}, (String[]) Phone.get(game, "shopNames"));
        Phone.accept();

        choose(game, 1);
        Object list = Phone.get(game, "shopMenu");
        // Keys sent before the list is laid out would not move its selection.
        Phone.waitFor(() -> (Integer) Phone.get(list, "visibleCount") > 0, 3000);
        // down to the last item, one up, and down again reaches it once more
        for (int i = 0; i < 10; i++)
        {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.UP);
        // Ten DOWNs reach row 10, the last of the eleven; UP then DOWN checks that the selection
        // and scroll move together both ways.
        assertEquals(9, Phone.index(list));
        Phone.key(Phone.DOWN);
        assertEquals(10, Phone.index(list));
        Phone.accept();
        // New Threads lifts appearance from 50000 but stops at 65535; it costs 680 (18770 to
        // 18090).
        assertEquals(65535, Phone.get(game, "appearance"));
        assertEquals(18090, credits(game));
        Phone.accept();

        choose(game, 1);
        // Ten credits are below the meal's 50, so the buy is refused in state 20 with nothing
        // charged; accept returns to the shop and back leaves to the game's menu.
        Phone.set(game, "credits", 10);
        Phone.pick(Phone.get(game, "shopMenu"), 0);
        assertEquals(20, Phone.state(game));
        assertEquals(10, credits(game));
        Phone.accept();
        assertEquals(1, Phone.state(game));
        Phone.back();
        assertEquals(-1, Phone.state(game));
    }

    @Test
    public void rehearsalRaisesSkillAndLooks() throws Exception
    {
        Object game = Phone.play();
        Phone.set(game, "credits", 2000);
        // Row 2 is rehearsal, state 2.
        choose(game, 2);
        assertEquals(2, Phone.state(game));
        Phone.pick(Phone.get(game, "rehearseMenu"), 2);
        // State 401 confirms a rehearsal, the counterpart of the shop's 400.
        assertEquals(401, Phone.state(game));
        assertEquals("your set", Phone.get(game, "purchaseNoun"));
        // Skill becomes 3 × 4369 = 13107 and the rehearsal costs 1080 (2000 to 920), which is
        // saved at once.
        assertEquals(3 * 4369, Phone.get(game, "skill"));
        assertEquals(2000, Phone.get(game, "appearance"));
        assertEquals(920, credits(game));
        assertEquals(920, Phone.savedInt(32));
        Phone.accept();

        choose(game, 2);
        Phone.pick(Phone.get(game, "rehearseMenu"), 4);
        // Row 4 with 920 credits is refused in state 21, the rehearsal counterpart of the shop's
        // state 20; accept returns to the rehearse menu.
        assertEquals(21, Phone.state(game));
        assertEquals(920, credits(game));
        Phone.accept();
        assertEquals(2, Phone.state(game));
    }

    @Test
    public void statsPagesShowLabelsAndGear() throws Exception
    {
        Object game = Phone.play();
        Phone.set(game, "mood", -60000);
        Phone.set(game, "fullness", 60000);
        Phone.set(game, "skill", 0);
        // The four extreme values pick the four word labels that head the stats lines.
        Phone.set(game, "appearance", -20000);
        boolean[] gear = (boolean[]) Phone.get(game, "gearOwned");
        gear[1] = true;
        // Owning items 1 and 5 lists Guitar and Decks after the Gear: line.
        gear[5] = true;
        choose(game, 3);
        assertEquals(3, Phone.state(game));
        assertArrayEquals(new String[] {"Knackered", "Satisfied", "Cocky", "Messy", " ", "Gear:", "Guitar", "Decks"},
                Arrays.copyOf((String[]) Phone.get(game, "statLines"), (Integer) Phone.get(game, "statLineCount")));
        assertEquals(4, Phone.get(game, "statPageCount"));
        for (int i = 0; i < 4; i++)
        {
            Phone.key(Phone.DOWN);
        }
        // From page 0, four DOWNs stop at page 3, the last of 4, and four UPs stop at 0, so paging
        // stops at both ends instead of wrapping.
        assertEquals(3, Phone.get(game, "statPage"));
        for (int i = 0; i < 4; i++)
        {
            Phone.key(Phone.UP);
        }
        assertEquals(0, Phone.get(game, "statPage"));
        Phone.back();
        assertEquals(-1, Phone.state(game));
    }
}
