package com.milavio;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

import static org.junit.Assert.assertEquals;

/**
 * Starts the stand-in server (stubs/server, a test source root) once per test JVM on the port of the
 * milavio.server.url setting, unless one already listens there.
 */
public final class TestServer {

    private TestServer() {
    }

    private static String url() {
        return System.getProperty("milavio.server.url", "http://127.0.0.1:8089");
    }

    public static synchronized void start() throws Exception {
        URI url = URI.create(url());
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 200);
            return;
        } catch (java.io.IOException notListening) {
            // start it below
        }
        Class.forName("StubServer", true, ClassLoader.getSystemClassLoader())
                .getMethod("main", String[].class).invoke(null, (Object) new String[]{String.valueOf(url.getPort())});
    }

    /** Sends one JSON call to the stand-in, as test set-up. */
    public static void call(String method, String path, String json) throws Exception {
        start();
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }
}
