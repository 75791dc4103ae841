/*
 * Stand-in for the podcast's web host, which can't be had: the server of the two on-demand
 * episode files and the SHOUTCAST v1 server of the live stream that the Podcast26839_track_*
 * arrays in src/main/res/values/arrays.xml point at. Everything it serves is generated here:
 *
 *   /episodes/episode1.wav, /episodes/episode2.wav  short WAV tones (byte ranges supported)
 *   /live                                            an endless WAV tone, paced in real time
 *   /7.html                                          the live stream's SHOUTCAST v1 status page:
 *       CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *       counted from this host's own /live connections
 *
 * Run: java stubs/podcast-host/PodcastHost.java [port]   (JDK 17; default port 26839, localhost)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastHost {
    static final int DEFAULT_PORT = 26839;
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Live test tone";
    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    static final Map<String, byte[]> EPISODES = Map.of(
            "/episodes/episode1.wav", wav(tone(440, 30 * SAMPLE_RATE, 0), 30 * SAMPLE_RATE * 2),
            "/episodes/episode2.wav", wav(tone(660, 45 * SAMPLE_RATE, 0), 45 * SAMPLE_RATE * 2));

    static final Map<String, Integer> listenersByAddress = new HashMap<>();
    static int currentListeners;
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/episodes/", PodcastHost::episode);
        server.createContext("/live", PodcastHost::live);
        server.createContext("/7.html", PodcastHost::status);
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found\n"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Podcast host on http://127.0.0.1:" + port + "/ (episodes, /live, /7.html)");
    }

    static void episode(HttpExchange exchange) throws IOException {
        byte[] file = EPISODES.get(exchange.getRequestURI().getPath());
        if (file == null) {
            send(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        int start = 0;
        int end = file.length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            if (matcher.group(1).isEmpty()) {
                start = Math.max(0, file.length - Integer.parseInt(matcher.group(2)));
            } else {
                start = Integer.parseInt(matcher.group(1));
                if (!matcher.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(matcher.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(exchange, 416, "text/plain", "Range not satisfiable\n");
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, start, end - start + 1);
        } catch (IOException clientGone) {
            // The player closed the connection early, e.g. to seek.
        }
    }

    static void live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (PodcastHost.class) {
            if (currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full\n");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            // This stub ignores any Icy-MetaData request header and never interleaves title
            // metadata into the audio, unlike a SHOUTCAST v1 server, which does when a client asks
            // for it.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Podcast live stream (stub)");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav(new byte[0], 0x7FFFFFF0));
            int chunk = SAMPLE_RATE / 10;
            long sample = 0;
            long started = System.nanoTime();
            while (true) {
                out.write(tone(330, chunk, sample));
                out.flush();
                sample += chunk;
                long aheadMillis = sample * 1000 / SAMPLE_RATE - (System.nanoTime() - started) / 1_000_000 - 1000;
                if (aheadMillis > 0) Thread.sleep(aheadMillis);
            }
        } catch (IOException | InterruptedException listenerGone) {
            // The listener disconnected.
        } finally {
            synchronized (PodcastHost.class) {
                currentListeners--;
                listenersByAddress.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
            exchange.close();
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (PodcastHost.class) {
            // STREAMSTATUS is always 1 and SONGTITLE always the same text in this stub; a
            // SHOUTCAST v1 server reports 0 when no source is connected and gives the title its
            // source sent.
            line = currentListeners + "," + 1 + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + BITRATE_KBPS + "," + SONG_TITLE;
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + line + "</body></html>");
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** 16-bit mono PCM samples of a sine tone, starting at sample index first. */
    static byte[] tone(double hz, int samples, long first) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (Math.sin(2 * Math.PI * hz * (first + i) / SAMPLE_RATE) * 8000));
        }
        return pcm.array();
    }

    /** A WAV file: a 44-byte header declaring dataBytes of PCM, followed by pcm. */
    static byte[] wav(byte[] pcm, int dataBytes) {
        ByteBuffer file = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        file.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        file.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        file.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return file.put(pcm).array();
    }
}
