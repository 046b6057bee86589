/*
 * Robolectric tests that drive AudioCacheService only through start intents, as the app would,
 * against a local HTTP server. The server answers .html paths with a text/html page and every
 * other path with "audio bytes" as audio/mpeg, so one test covers both a good download and a
 * rejected one. Each send builds the action and extra names from PREFIX, starts the service and
 * lets Host run it to completion before the assertions read the service's state.
 */
package com.garvario.aghanisyria2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * AudioCacheService: download and delete tracks, save and load the cache map.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String PREFIX = "com.garvario.aghanisyria2016.";

    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void serve() throws Exception
    {
        // Makes the service see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = (page ? "<html></html>" : "audio bytes").getBytes();
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value)
    {
        Host.app().startService(new Intent(PREFIX + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
        host.run();
    }

    @Test
    public void aDownloadLandsInTheCacheAndDeleteRemovesIt()
    {
        String song = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", song);
        File file = new File(host.cacheService.getFilePath(song));
        assertTrue(file.getPath().startsWith(host.cacheService.getCacheDirPath()));
        assertEquals("audio bytes".length(), file.length());
        assertTrue(host.cacheService.isCached(song));
        assertEquals(CacheState.DOWNLOADED, host.cacheService.getStatus(song));

        send("DELETE", "FROM_URI", song);
        // Deletion is awaited instead of asserted at once, since it may finish after the service
        // call returns.
        host.await(() -> !file.exists() && host.cacheService.getStatus(song) == CacheState.READY);
        assertFalse(host.cacheService.isCached(song));

        String page = url("/page.html");
        // An HTML reply must end as ERROR, with no file left at the cache path.
        send("DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheState.ERROR, host.cacheService.getStatus(page));
        assertFalse(new File(host.cacheService.getFilePath(page)).exists());
    }

    @Test
    public void aSavedCacheMapLoadsBack()
    {
        String song = url("/kept.mp3");
        send("DOWNLOAD", "FROM_URI", song);
        host.cacheService.setProgress(song, 1234);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        // Clearing the flag after the save means only LOAD_CACHE can make the song count as cached
        // again.
        host.cacheService.setDownloaded(song, false);
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", host.cacheService.loadedFileName);
        assertTrue(host.cacheService.isCached(song));
        assertEquals(CacheState.DOWNLOADED, host.cacheService.getStatus(song));
    }
}
