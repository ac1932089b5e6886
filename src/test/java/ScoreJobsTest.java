/*
 * Checks the main menu's high-score list and the game's Sleep/Exit job against a local HTTP server
 * made by ScoreServer.start for each test. The JVM's HTTP proxy properties point at that server,
 * so the game's requests and the test's own ask calls all arrive there. submit registers a star
 * and posts a score the way another player would. sleep and acceptEnds drive Sleep/Exit until the
 * MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** High scores and Sleep/Exit, through the game against the score server's stand-in. */
public class ScoreJobsTest
{
    /**
     * A new server for each test, stopped in stop; some tests stop it early to make requests fail.
     */
    HttpServer server;

    @Before
    public void serve() throws Exception
    {
        server = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Every plain HTTP request from this JVM now goes through the server, whatever its host.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    /** Registers a star and submits its score straight to the stand-in, as another phone would. */
    static void submit(String name, int score) throws Exception
    {
        // The register reply body is the new id, which the submit call passes back.
        String id = ask(RANKING + "register?OpenAgent&character=1111&name=" + name);
        ask(RANKING + "submit?createdocument&id=" + id + "&score=" + score + "&age=18");
    }

    static final String RANKING = "http://www.ranking.example/Game/Game.nsf/";

    static String ask(String address) throws Exception
    {
        try (InputStream in = new URL(address).openStream())
        {
            // The whole body is read as ISO-8859-1 text.
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void highScoresRankedPagedAndUnreachable() throws Exception
    {
        for (int i = 0; i < 8; i++)
        {
            // Eight stars, S0 to S7, score 0 to 70.
            submit("S" + i, i * 10);
        }
        Phone.clearSave();
        Object menu = Phone.start();
        Phone.pick(Phone.get(menu, "mainList"), 1);
        // State 4 shows the list once it has loaded, or once loading has failed.
        Phone.waitFor(() -> Phone.state(menu) == 4, 5000);
        assertFalse((Boolean) Phone.get(menu, "loadFailed"));
        String[] rows = (String[]) Phone.get(menu, "highScores");
        assertEquals("1. S7", rows[0]);
        assertEquals("70", rows[1]);
        assertEquals("8. S0", rows[14]);
        assertEquals("0", rows[15]);
        // Each rank takes two rows, name then score, so rank 8 sits at rows 14 and 15, and rank 9,
        // with nobody in it, shows only its number.
        assertEquals("9. ", rows[16]);

        for (int i = 0; i < 6; i++)
        {
            Phone.key(Phone.DOWN);
        }
        // Each DOWN scrolls by 6 and stops at 24; UP goes back by 6.
        assertEquals(24, Phone.get(menu, "highScoreScroll"));
        Phone.key(Phone.UP);
        assertEquals(18, Phone.get(menu, "highScoreScroll"));
        Phone.back();
        assertEquals(1, Phone.state(menu));

        server.stop(0);
        // The main list still has row 1 selected, so accept asks again, now with no server, and
        // sets loadFailed.
        Phone.accept();
        Phone.waitFor(() -> Phone.state(menu) == 4, 5000);
        assertTrue((Boolean) Phone.get(menu, "loadFailed"));
        Phone.back();
        assertEquals(1, Phone.state(menu));
    }

    /** Picks Sleep/Exit, accepts the sleep message and waits for the server's answer. */
    static void sleep(Object game) throws Exception
    {
        Phone.pick(Phone.get(game, "mainMenu"), 4);
        assertEquals(4, Phone.state(game));
        Phone.accept();
        // State 6 is reached when the server's answer, or the failure, is in.
        Phone.waitFor(() -> Phone.state(game) == 6, 8000);
    }

    /** Accepts the answer; the MIDlet then ends. */
    static void acceptEnds(Object game) throws Exception
    {
        Object midlet = Phone.midlet();
        Phone.accept();
        // The MIDlet's static instance is cleared when it ends, and looping false shows the game
        // loop has stopped.
        Phone.waitFor(() -> Phone.get(midlet.getClass(), "instance") == null, 3000);
        assertFalse((Boolean) Phone.get(game, "looping"));
    }

    @Test
    public void sleepRegistersOnceSavesAndSubmits() throws Exception
    {
        Object game = Phone.play();
        // Fame is the score that Sleep/Exit submits.
        Phone.set(game, "fame", 42);
        sleep(game);
        String id = (String) Phone.get(game, "idResponse");
        // The first register on a fresh server returns id 1, and the star ranks 1st.
        assertEquals("1", id);
        assertEquals("1", Phone.get(game, "rankResponse"));
        assertFalse((Boolean) Phone.get(game, "requestFailed"));
        assertEquals(0, Phone.get(game, "saveStatus"));
        // The id is the first string of the record, and fame is saved at offset 28.
        assertEquals(id, Phone.savedString(0));
        assertEquals(42, Phone.savedInt(28));
        acceptEnds(game);

        submit("TOP", 100);
        Phone.start();
        Phone.accept();
        game = Phone.enterGame();
        sleep(game);
        // The second sleep keeps the saved id, registering once, and ranks 2nd behind TOP's 100.
        assertEquals(id, Phone.get(game, "idResponse"));
        assertEquals("2", Phone.get(game, "rankResponse"));
        // The list gives name and score on CRLF-ended lines in score order, with the name
        // unpadded.
        assertEquals("TOP\r\n100\r\nJ\r\n42\r\n", ask("http://highscores.example/scores/list.nsf/getlist"));
        acceptEnds(game);

        server.stop(0);
        Phone.start();
        Phone.accept();
        game = Phone.enterGame();
        Phone.set(game, "fame", 77);
        sleep(game);
        // With the server stopped the request fails, but the save still succeeds with fame 77.
        assertTrue((Boolean) Phone.get(game, "requestFailed"));
        assertEquals(0, Phone.get(game, "saveStatus"));
        assertEquals(77, Phone.savedInt(28));
        acceptEnds(game);
    }
}
