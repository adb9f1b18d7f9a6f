/*
 * Stand-in for the internet radio stations, which can't be reached here: run it on this machine
 * with the JDK alone, `java stubs/StationServer.java PORT` (0 takes a free port; the port is
 * printed). Every path is a station: GET answers an endless 8 kHz mono 16-bit PCM WAV (RIFF and
 * data sizes 0xFFFFFFFF, as a live stream has no end) as fast as the listener reads and, asked with
 * `Icy-MetaData: 1`, ICY metadata whose StreamTitle names the station and a song number that
 * moves on every 5 s. What real stations do to a listener, on request: `?silent` sends the headers
 * and then no data, `?stall=N` stops sending N s after the station was first asked for (later
 * connections get no data); both hold the connection until the listener goes. A dead station is a
 * port where nothing listens.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StationServer {
    static final int RATE = 8000;
    static final int METAINT = 4000;
    static final Map<String, Long> firstAsked = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("StationServer listening on " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> stream(socket)).start();
        }
    }

    static void stream(Socket socket) {
        try (socket; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String target = in.readLine().split(" ")[1];
            boolean icy = false;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                icy |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            String station = target.replaceAll("^/|\\?.*$", "");
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            long start = System.currentTimeMillis();
            long end = query.equals("silent") ? start : query.startsWith("stall=")
                ? firstAsked.computeIfAbsent(target, t -> start) + Long.parseLong(query.substring(6)) * 1000
                : Long.MAX_VALUE;
            System.out.println("GET " + target + (icy ? " (icy)" : ""));
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n"
                + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long sample = 0;
            while (System.currentTimeMillis() < end) {
                // Each block is METAINT bytes: the first starts with the WAV header.
                ByteBuffer block = ByteBuffer.allocate(METAINT).order(ByteOrder.LITTLE_ENDIAN);
                if (sample == 0) {
                    block.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(-1);
                }
                while (block.hasRemaining()) {
                    block.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * sample++ / RATE)));
                }
                out.write(block.array());
                if (icy) out.write(metadata("Song " + ((System.currentTimeMillis() - start) / 5000 + 1) + " on " + station));
            }
            out.flush();
            while (in.read() >= 0) { }  // hold the connection until the listener closes it
        } catch (IOException e) {
            // the listener went away
        }
    }

    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
