/*
 * Stand-in for the app's server, which can't be had here: the station list (GET /list.php), each
 * station's radio stream (GET /stream/<frequency>) and the listening statistics (POST /stat.php).
 * It serves on 127.0.0.1 only. Run it with: java stubs/server/StationServer.java [port] [stations]
 *
 * The stations file has one station a line, "<frequency> <stereo|mono> <number> <0|1> <name>";
 * other lines go into the list as they are. A stream is ICY: MP3 frames of silence at 128 kbit/s
 * (mono or stereo as the file says), a StreamTitle metadata block every 8000 bytes for a client
 * that asks for them, a new title every 5 seconds, and an end after STREAM_SECONDS.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Executors;

public class StationServer {

    static final int META_INTERVAL = 8000;
    static final int FRAME_SIZE = 417; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
    static final int STREAM_SECONDS = 300;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path stations = Paths.get(args.length > 1 ? args[1] : "stubs/server/stations.txt");
        Path received = Paths.get(System.getProperty("java.io.tmpdir"), "tuned-statistics.txt");
        String base = "http://127.0.0.1:" + port;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/list.php", exchange -> {
            StringBuilder list = new StringBuilder();
            for (String line : Files.readAllLines(stations)) {
                String[] f = line.split(" ", 5);
                list.append(isStation(f) ? f[0] + " " + base + "/stream/" + f[0] + " " + f[2] + " " + f[3] + " " + f[4] + ";" : line)
                        .append('\n');
            }
            send(exchange, 200, list.toString());
        });
        server.createContext("/stream/", exchange -> {
            String frequency = exchange.getRequestURI().getPath().substring("/stream/".length());
            for (String line : Files.readAllLines(stations)) {
                String[] f = line.split(" ", 5);
                if (isStation(f) && f[0].equals(frequency)) {
                    stream(exchange, f[1].equals("stereo"), f[4]);
                    return;
                }
            }
            send(exchange, 404, "no station at " + frequency + "\n");
        });
        server.createContext("/stat.php", exchange -> {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Files.write(received, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("statistics received (kept in " + received + "):\n" + text);
            send(exchange, 200, "OK\n");
        });
        server.start();
        System.out.println("Station server on " + base + ", stations from " + stations);
    }

    static boolean isStation(String[] f) {
        return f.length == 5 && f[0].matches("\\d{4,5}") && f[1].matches("stereo|mono")
                && f[2].matches("\\d+") && f[3].matches("[01]");
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void stream(HttpExchange exchange, boolean stereo, String name) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", name);
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        exchange.sendResponseHeaders(200, 0);
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) (stereo ? 0x04 : 0xC4);
        long start = System.currentTimeMillis();
        int untilMeta = META_INTERVAL;
        long sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() - start < STREAM_SECONDS * 1000L) {
                for (int i = 0; i < FRAME_SIZE; ) {
                    int n = icy ? Math.min(FRAME_SIZE - i, untilMeta) : FRAME_SIZE - i;
                    out.write(frame, i, n);
                    i += n;
                    untilMeta -= n;
                    if (icy && untilMeta == 0) {
                        long song = (System.currentTimeMillis() - start) / 5000 + 1;
                        out.write(metadata("StreamTitle='" + name + " song " + song + "';"));
                        untilMeta = META_INTERVAL;
                    }
                }
                out.flush();
                sent += FRAME_SIZE;
                // Keeps to the stream's real rate: 16000 bytes a second.
                long ahead = sent * 1000 / 16000 - (System.currentTimeMillis() - start);
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        }
    }

    /** An ICY metadata block: its length in 16-byte units, then the text padded with zeros. */
    static byte[] metadata(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (bytes.length + 15) / 16 * 16];
        block[0] = (byte) ((bytes.length + 15) / 16);
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }
}
