/*
 * Serves a generated 4 × 3 PNG from an HttpServer on a free local port and loads it through
 * BitmapLoader. The listener must hear start and a finish on the main thread, and the bitmap must
 * land in the memory cache. A second load of a path the server answers with 404 must report
 * failure. waitFor links the loader's background work with the test thread by polling the event
 * list and idling the main looper.
 */
package com.lanvotec.util.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    /**
     * Started before and stopped after each test, so every test gets its own port.
     */
    HttpServer server;
    /**
     * The scheme, host and port of the running server; the tests add the paths.
     */
    String base;

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4 × 3 ARGB image encoded as PNG; the width 4 is checked after decoding.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
        final byte[] image = png.toByteArray();
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Only /avatar.png exists; every other path gets 404.
                boolean found = exchange.getRequestURI().getPath().equals("/avatar.png");
                // -1 tells HttpServer there is no body; otherwise the exact byte count is sent.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(image);
                }
                // Closing the body ends the exchange, even with nothing written.
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops with no wait for open exchanges.
        server.stop(0);
    }

    @Test
    public void aDownloadAnswersOnTheMainThreadAndIsCachedAndAMissingImageFails() throws Exception {
        BitmapLoader loader = new BitmapLoader();
        loader.setCache(new BitmapMemoryCache(1024));
        final List<String> heard = new ArrayList<String>();
        final Bitmap[] loaded = new Bitmap[1];
        BitmapLoadListener listener = new BitmapLoadListener() {
            @Override
            public void onLoadStarted(String url) {
                heard.add("started");
            }

            @Override
            public void onLoadFinished(String url, Bitmap bitmap) {
                // Records the thread, so the assertion proves the finish was posted back to the
                // main looper.
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? "finished on main" : "finished elsewhere");
                loaded[0] = bitmap;
            }

            @Override
            public void onLoadFailed(String url) {
                // Records only the last path segment, since the port changes from run to run.
                heard.add("failed " + url.substring(url.lastIndexOf('/')));
            }
        };

        loader.load(base + "/avatar.png", listener);
        // Two events are awaited: the start and the finish.
        waitFor(heard, 2);
        assertEquals("[started, finished on main]", heard.toString());
        assertEquals(4, loaded[0].getWidth());
        // A successful load must leave the bitmap in the memory cache.
        assertNotNull(loader.getCachedBitmap(base + "/avatar.png"));

        loader.load(base + "/gone.png", listener);
        waitFor(heard, 4);
        // The failed load adds started and failed, so the failure is the fourth entry.
        assertEquals("failed /gone.png", heard.get(3));
    }

    /**
     * Polls for up to 10 s and idles the main looper each pass so posted callbacks run. On timeout
     * it returns quietly and the assertions that follow report the failure.
     */
    static void waitFor(List<String> heard, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (heard.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
