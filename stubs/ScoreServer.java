/*
 * Stand-in for the game's score server, which can't be had: a plain HTTP server on 127.0.0.1 that
 * keeps the stars and their scores in memory while it runs. Start it with
 * `java stubs/ScoreServer.java [port]` (default 8099) and point the phone's HTTP at it with the JVM
 * settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>: a proxy gets the full URL in the
 * request line, so the game's own addresses stay as they are.
 *
 *   .../register?OpenAgent&character=<gender and faces>&name=<name>  keeps the star, answers its new id
 *   .../submit?createdocument&id=<id>&score=<fame>&age=<age>       keeps the id's score, answers its rank
 *   .../getlist                                                    the best thirty: name, score, ... on CR LF lines
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Integer> scores = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("Score server stand-in on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException
    {
        ScoreServer scoreServer = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", scoreServer::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String answer = null;
        if (path.endsWith("/register"))
        {
            String id = Integer.toString(names.size() + 1);
            names.put(id, query.getOrDefault("name", ""));
            answer = id;
        }
        else if (path.endsWith("/submit") && names.containsKey(query.get("id")))
        {
            int score = Integer.parseInt(query.get("score"));
            scores.put(query.get("id"), score);
            int rank = 1;
            for (int other : scores.values())
            {
                if (other > score)
                {
                    rank++;
                }
            }
            answer = Integer.toString(rank);
        }
        else if (path.endsWith("/getlist"))
        {
            List<Map.Entry<String, Integer>> best = new ArrayList<>(scores.entrySet());
            best.sort((a, b) -> b.getValue() - a.getValue());
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, Integer> entry : best.subList(0, Math.min(30, best.size())))
            {
                list.append(names.get(entry.getKey())).append("\r\n").append(entry.getValue()).append("\r\n");
            }
            answer = list.toString();
        }

        byte[] body = (answer == null ? "Not found" : answer).getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** The query's name=value pairs; a part without '=' (OpenAgent, createdocument) is left out. */
    private static Map<String, String> parameters(String query) throws IOException
    {
        Map<String, String> values = new HashMap<>();
        for (String part : query == null ? new String[0] : query.split("&"))
        {
            int equals = part.indexOf('=');
            if (equals > 0)
            {
                values.put(part.substring(0, equals), URLDecoder.decode(part.substring(equals + 1), "ISO-8859-1"));
            }
        }
        return values;
    }
}
