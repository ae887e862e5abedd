package com.fensanex.holmi_tahatama_wa_khtafa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the stations' stream server, which can't be had here. Serves the audio files of
 * one folder (/name), a live stream that plays the folder's live.wav in a loop (/live), and the
 * station's statistics line (/7.html) from its own state: current listeners, stream status,
 * peak, max, unique listeners, bitrate, song title.
 * Start it with: java -cp target/classes com.fensanex.holmi_tahatama_wa_khtafa.StreamServer 8765 stubs/media
 */
public class StreamServer {

    private final HttpServer server;
    private final File folder;
    private final int bytesPerSecond;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private final int maxListeners = 32;
    private final int bitrate = 128;

    /**
     * @param bytesPerSecond Pace of every answer; 0 sends files as fast as possible.
     */
    public StreamServer(int port, File folder, int bytesPerSecond) throws IOException {
        this.folder = folder;
        this.bytesPerSecond = bytesPerSecond;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StreamServer(Integer.parseInt(args[0]), new File(args[1]), 0).start();
        System.out.println("Stream server on http://localhost:" + args[0] + "/");
    }

    private synchronized String statistics() {
        // In this stub the stream status is always 1, max listeners and bitrate are fixed at 32
        // and 128, and the song title is always the file name live.wav. A SHOUTCAST server's
        // 7.html reports its real status, its configured limits and the current song's metadata.
        return String.format("<html><body>%d,1,%d,%d,%d,%d,%s</body></html>", currentListeners,
                peakListeners, maxListeners, listenerAddresses.size(), bitrate, "live.wav");
    }

    private synchronized void listen(HttpExchange exchange, int change) {
        currentListeners += change;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, "text/html", statistics().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                listen(exchange, 1);
                try {
                    byte[] audio = Files.readAllBytes(new File(folder, "live.wav").toPath());
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        while (true) {
                            write(out, audio, bitrate * 1000 / 8);
                        }
                    }
                } finally {
                    listen(exchange, -1);
                }
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, path.endsWith(".mp3") ? "audio/mpeg" : "audio/wav", Files.readAllBytes(file.toPath()));
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            write(out, body, bytesPerSecond);
        }
    }

    private void write(OutputStream out, byte[] body, int bytesPerSecond) throws IOException {
        int step = bytesPerSecond > 0 ? Math.max(bytesPerSecond / 10, 1) : body.length;
        for (int offset = 0; offset < body.length; offset += step) {
            out.write(body, offset, Math.min(step, body.length - offset));
            out.flush();
            if (bytesPerSecond > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
