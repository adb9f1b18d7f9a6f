/*
 * Stand-in for the statistics server, which can't be reached here: run it on this machine with
 * the JDK alone, `java stubs/EventServer.java PORT` (0 takes a free port; the port is printed),
 * and point the app at it with -Dmoodon.endpoint=http://127.0.0.1:PORT/api/event. POST /api/event
 * takes {"events":[...]}, keeps and prints every event and answers 204; GET /api/event answers
 * all the events kept, in the order they came, as {"events":[...]}. Other paths answer 404.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EventServer {
    static final List<String> events = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/event", ex -> {
            if (ex.getRequestMethod().equals("POST")) {
                for (String event : split(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
                    events.add(event);
                    System.out.println("event " + event);
                }
                ex.sendResponseHeaders(204, -1);
            } else {
                byte[] body = ("{\"events\":[" + String.join(",", events) + "]}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        System.out.println("EventServer listening on " + server.getAddress().getPort());
    }

    /** The objects of the body's "events" array; each event is a flat JSON object. */
    static List<String> split(String body) {
        List<String> out = new ArrayList<>();
        boolean inString = false;
        int depth = 0, from = 0;
        for (int i = body.indexOf('['); i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' && depth++ == 0) from = i;
            else if (c == '}' && --depth == 0) out.add(body.substring(from, i + 1));
        }
        return out;
    }
}
