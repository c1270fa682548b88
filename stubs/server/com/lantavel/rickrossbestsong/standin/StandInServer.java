package com.lantavel.rickrossbestsong.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * STAND-IN for the remote servers the playlists name (not part of the app): on localhost, it
 * serves generated WAV files (/audio/NAME.wav), .pls and .m3u playlists of them
 * (/playlists/NAME.pls, /playlists/NAME.m3u; a NAME starting with "radio" lists the live stream),
 * an endless live stream (/stream) and its SHOUTcast v1 status page (/7.html).
 */
public class StandInServer {
    /** The port that the screens' track arrays (res/values/playlists.xml) name. */
    public static final int PORT = 8089;
    private static final int RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final String[] SONGS = {"Opening Set", "Late Night Mix", "Closing Set"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long started = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<InetAddress> unique = ConcurrentHashMap.newKeySet();
    private final Semaphore held = new Semaphore(0);
    private volatile CountDownLatch gate = new CountDownLatch(0);

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/audio/", exchange -> send(exchange, "audio/wav", exchange.getRequestURI().getPath().endsWith(".wav")
                ? wav(exchange.getRequestURI().getPath(), 2 * RATE) : null));
        server.createContext("/playlists/", this::playlist);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", exchange -> send(exchange, "text/html", ("<html><body>" + listeners.get() + ",1,"
                + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + "," + RATE * 8 / 1000 + ","
                + SONGS[(int) ((System.currentTimeMillis() - started) / 60000 % SONGS.length)] + "</body></html>")
                .getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    /** Waits, for five minutes at most, while another test run on this machine holds the port. */
    public static StandInServer start() throws IOException {
        for (long deadline = System.currentTimeMillis() + 300000; ; LockSupport.parkNanos(500000000L)) {
            try {
                return new StandInServer(PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
            }
        }
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        gate.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /** From now on, playlist requests wait until release(). */
    public void hold() {
        gate = new CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    /** Waits for a playlist request that hold() keeps waiting; false if none came in time. */
    public boolean awaitHeld(long millis) throws InterruptedException {
        return held.tryAcquire(millis, TimeUnit.MILLISECONDS);
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1, Math.max(path.lastIndexOf('.'), path.lastIndexOf('/') + 1));
        boolean pls = path.endsWith(".pls");
        if (!pls && !path.endsWith(".m3u")) {
            send(exchange, "text/plain", null);
            return;
        }
        CountDownLatch waiting = gate;
        if (waiting.getCount() > 0) {
            held.release();
            try {
                waiting.await();
            } catch (InterruptedException e) {
                return;
            }
        }
        String[] urls = name.startsWith("radio") ? new String[] {url("/stream")}
                : new String[] {url("/audio/" + name + "-1.wav"), url("/audio/" + name + "-2.wav")};
        StringBuilder text = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
        for (int i = 0; i < urls.length; i++) {
            String title = name + " " + (i + 1);
            text.append(pls ? "File" + (i + 1) + "=" + urls[i] + "\nTitle" + (i + 1) + "=" + title + "\nLength" + (i + 1) + "=-1\n"
                    : "#EXTINF:-1," + title + "\n" + urls[i] + "\n");
        }
        if (pls)
            text.append("NumberOfEntries=").append(urls.length).append("\nVersion=2\n");
        send(exchange, pls ? "audio/x-scpls" : "audio/x-mpegurl", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A WAV header claiming a long stream, then a tone a quarter second at a time until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(RATE * 8 / 1000));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] tone = wav("/stream", RATE / 4);
            out.write(tone, 0, 44);
            while (!Thread.currentThread().isInterrupted()) {
                out.write(tone, 44, tone.length - 44);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** 8-bit mono PCM: a tone whose pitch comes from the name, and a header for a file of the given samples (or endless). */
    private static byte[] wav(String name, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = name.equals("/stream") ? Integer.MAX_VALUE - 36 : samples;
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + length, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, RATE, 4);
        writeInt(out, RATE, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, length, 4);
        double pitch = 220 + Math.floorMod(name.hashCode(), 440);
        for (int i = 0; i < samples; i++)
            out.write((int) (128 + 40 * Math.sin(2 * Math.PI * pitch * i / RATE)));
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >>> (8 * i));
    }

    /** A null body answers 404. */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server on its port until the process ends. */
    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in server at " + start().url("/"));
    }
}
