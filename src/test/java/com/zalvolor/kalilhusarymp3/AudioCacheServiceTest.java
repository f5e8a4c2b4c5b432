/*
 * Tests AudioCacheService against a local HTTP server on a free port. The server serves a
 * 40000-byte body, a slow copy of it that pauses halfway until released, and an HTML page. A local
 * receiver collects the cache broadcasts into received. runServices hands started intents to the
 * one FileDownloader or to fresh intent services and then idles the main looper; await repeats
 * this until a broadcast matches. Every service made by bind is destroyed in tearDown.
 */
package com.zalvolor.kalilhusarymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache driven as the screens drive it: its intents, its binder, its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the cache's actions ("action.") and broadcasts ("broadcast.").
     */
    private static final String CACHE = "com.zalvolor.kalilhusarymp3.AudioCache.";
    private static final String EXTRA = "com.zalvolor.kalilhusarymp3.extra.";

    /**
     * setUp fills it with i mod 256, so a byte-for-byte comparison catches shifted or missing
     * data.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Counted down once the server has flushed the first half of any reply.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the slow reply halfway; tearDown counts it down too, so that reply does not wait out
     * its 10-second timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled from onReceive when the main looper runs, and read by await after each idle.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) i;
        // Port 0 lets the system choose a free port, and base is built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg", audio, false));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", audio, true));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Listens for every cache broadcast the tests wait on; adding the default category lets
        // broadcasts that carry it still match.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"})
            filter.addAction(CACHE + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // One FileDownloader instance receives every download intent that runServices finds.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Registers audio_cache.dat, the file that bind switches to.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        for (AudioCacheService service : services)
            service.onDestroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private void reply(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // Declares the full length, then writes half the body and flushes, so the client is
        // already reading before the second half is sent.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body, 0, body.length / 2);
        out.flush();
        halfSent.countDown();
        try {
            if (slow)
                release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        out.write(body, body.length / 2, body.length - body.length / 2);
        exchange.close();
    }

    /** A screen's binding: the service from the binder, then its playlist's cache file. */
    private AudioCacheService bind() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        // The binder holds the service in serviceRef, and the test takes it from there as a screen
        // would.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        AudioCacheService cache = (AudioCacheService) binder.serviceRef.get();
        // Switching files may start services, so they run at once, and their broadcasts are
        // cleared so each test sees only its own.
        cache.switchToFile("audio_cache.dat");
        runServices();
        received.clear();
        return cache;
    }

    private void send(AudioCacheService cache, String action, String url) {
        // The url always travels in the FROM_URI extra, with start id 1.
        cache.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", url), 0, 1);
    }

    /** Runs what the app started: the downloader on its own thread, the other services at once. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runServices() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class type = Class.forName(next.getComponent().getClassName());
                if (type == FileDownloader.class)
                    downloader.onStartCommand(next, 0, 1);
                else if (IntentService.class.isAssignableFrom(type))
                    Robolectric.buildIntentService(type, next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a cache broadcast of this action (and status, for STATUS_CHANGE). */
    private Intent await(String action, String status) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            runServices();
            // Scans every broadcast received so far, so a match from an earlier round is still
            // found; STATUS is compared only when status is given.
            for (Intent intent : received)
                if (intent.getAction().equals(CACHE + "broadcast." + action)
                        && (status == null || status.equals(intent.getStringExtra(EXTRA + "STATUS"))))
                    return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " " + status);
    }

    @Test
    public void downloadThenAgainThenDelete() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/a.mp3";
        send(cache, "DOWNLOAD", url);
        // DOWNLOADED names the url in FROM_URI, and the STATUS_CHANGE to DOWNLOADED names it in
        // FILE.
        assertEquals(url, await("DOWNLOADED", null).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(url, await("STATUS_CHANGE", "DOWNLOADED").getStringExtra(EXTRA + "FILE"));
        File file = new File(cache.getFilePath(url));
        // The cached file holds exactly the 40000 bytes that were served.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isInCache(url));
        // Foreground is stopped once no download remains.
        assertTrue(shadowOf(cache).isForegroundStopped());

        received.clear();
        // Asking again for a cached url answers ALREADY_IN_CACHE with its path and downloads
        // nothing.
        send(cache, "DOWNLOAD", url);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE", null).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        send(cache, "DELETE", url);
        assertEquals(url, await("DELETED", null).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/page";
        // Accepting the request returns true; the failure only arrives later as an ERROR
        // broadcast.
        assertTrue(cache.downloadFile(url, false));
        Intent error = await("ERROR", null);
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        // The error message names the text/html content type, and no file is left behind.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = bind();
        String url = base + "/slow.mp3";
        send(cache, "DOWNLOAD", url);
        // Waits until the download has started and the server has sent half, so the cancel lands
        // mid-transfer.
        await("DOWNLOADING", null);
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));
        cache.cancelDownload(url);
        runServices();
        // The rest of the body is released only after the cancel, so the downloader sees the
        // cancel before the body ends.
        release.countDown();
        await("STATUS_CHANGE", "CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
        // The partial file is removed, leaving the cache directory empty.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void aSavedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService first = bind();
        // A position with a status for one url and a status alone for another, saved and then read
        // back by a fresh service.
        first.setPositionStatus("http://host/1.mp3", 42000, CacheItem.CacheStatus.PAUSED);
        first.setStatus("http://host/2.mp3", CacheItem.CacheStatus.STOPPED);
        AudioCacheService.requestSave(first, first);
        await("SAVED", null);
        // The first service is destroyed here and dropped from services, so tearDown does not
        // destroy it a second time.
        first.onDestroy();
        services.remove(first);
        // The file is registered again, as setUp did, before the second service binds.
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService second = bind();
        assertEquals(CacheItem.CacheStatus.PAUSED, second.getStatus("http://host/1.mp3"));
        assertEquals(42000, second.getPosition("http://host/1.mp3"));
        assertEquals(CacheItem.CacheStatus.STOPPED, second.getStatus("http://host/2.mp3"));
    }
}
