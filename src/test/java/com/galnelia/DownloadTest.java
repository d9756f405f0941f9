/*
 * Robolectric tests of the app's downloads, started by the activity's startDownload, by a hot
 * game's download button, or by GameThumbnail.downloadIcon. Each test then checks the install
 * intent, the saved file's name and size, the progress notification and activity.downloadPaths.
 * The serve helper starts a local HttpServer whose reply follows a script of pauses and byte
 * counts, so a test can stage a slow, unsized or cut-off transfer. stopFiles shuts that server
 * down after every test and before each new one is made.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelia.custom.GameThumbnail;
import com.galnelia.custom.HomeUiController;
import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.gamesapp.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadTest extends AppTest {

    @Before
    @Override
    public void startApp() {
        // The home page's data cached in HomeUiController statics is reset before the app starts,
        // so the hot game rows come from the service again and not from an earlier test in the
        // same JVM.
        resetStatics(HomeUiController.class, "cachedBannerData", "cachedNoticeData", "cachedHotGameData");
        super.startApp();
    }

    /**
     * The test's own file server; it stays null until serve is first called.
     */
    private HttpServer files;
    /**
     * Counts every request the handler has taken since the test began, across all serve calls. The
     * handler runs on the server's thread while the test thread reads the count, hence volatile.
     */
    private volatile int requests;

    @After
    public void stopFiles() {
        // Tests that never call serve have no server to stop.
        if (files != null) {
            // A delay of 0 stops at once, without waiting for open exchanges to finish.
            files.stop(0);
        }
    }

    /**
     * Serves name from a server of the test's own: the length (-1: none sent), then for each pair
     * of numbers a pause in milliseconds and that many bytes of the file (-1: the connection drops).
     */
    private String serve(String name, int length, int... pausesAndParts) throws IOException {
        // A second serve in the same test replaces the first server instead of leaving it running.
        stopFiles();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            requests++;
            // With HttpServer, a length of 0 means a chunked reply, so the client gets no
            // Content-Length; this is how the -1 case sends no length.
            exchange.sendResponseHeaders(200, length < 0 ? 0 : length);
            OutputStream out = exchange.getResponseBody();
            try {
                // The script is read two numbers at a time, for example (0, 99000, 1200, 600)
                // sends 99000 bytes at once, then 600 more after 1.2 s.
                for (int i = 0; i < pausesAndParts.length; i += 2) {
                    Thread.sleep(pausesAndParts[i]);
                    if (pausesAndParts[i + 1] < 0) {
                        throw new IOException("dropped"); // the server closes the connection unended
                    }
                    // The bytes are all zero, because only their count matters to the tests.
                    out.write(new byte[pausesAndParts[i + 1]]);
                    out.flush();
                }
                // Closing ends the body and, for a chunked reply, sends the final empty chunk that
                // marks the end.
                out.close();
            } catch (InterruptedException e) {
                // This restores the interrupt flag so the server's thread still sees it after the
                // sleep is cut short.
                Thread.currentThread().interrupt();
            }
        });
        files.start();
        // The URL path ends with the name, which the tests then expect as the saved file's name.
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/" + name;
    }

    @Test
    public void aDownloadInstallsOnlyWhenWholeWithOrWithoutALength() throws Exception {
        // The progress shown after the pause of more than a second is at 99.6%.
        activity.startDownload(serve("nearly.apk", 100000, 0, 99000, 1200, 600, 500, 400), "Nearly", "");
        // The three parts add up to 99000 + 600 + 400 = 100000 bytes, so the install must wait for
        // the last 400 and not fire early on a percentage that rounds near 100.
        File apk = new File(waitForInstall().getData().getPath());
        assertEquals("nearly.apk", apk.getName());
        assertEquals(100000, apk.length());

        // Without a length, the only sign that the download is complete is the end of the stream,
        // here after 30000 bytes.
        activity.startDownload(serve("unsized.apk", -1, 0, 30000), "Unsized", "");
        apk = new File(waitForInstall().getData().getPath());
        assertEquals("unsized.apk", apk.getName());
        assertEquals(30000, apk.length());
    }

    @Test
    public void anIconCutOffPartwayIsFetchedAgainNextTime() throws Exception {
        // The server sends 100 bytes and then drops the connection, with no length to compare
        // against.
        String icon = serve("cut.png", -1, 0, 100, 0, -1);
        GameThumbnail.downloadIcon(activity, icon);
        GameThumbnail.downloadIcon(activity, icon);
        // A second request shows that the cut-off icon was not kept as a cached copy; reusing it
        // would leave the count at 1.
        assertEquals(2, requests);
    }

    /** The download button of the home page's hot game row. */
    private View downloadButton(int row) {
        waitForPage(AppHomeFragment.class);
        ViewGroup rows = (ViewGroup) view(R.id.home_hot_game_layout);
        // Rows can be added before their text is filled, so this also waits for the fifth row's
        // title.
        waitUntil("five hot games", () -> rows.getChildCount() == 5
                && ((TextView) rows.getChildAt(4).findViewById(R.id.home_game_item_title)).length() > 0);
        return rows.getChildAt(row).findViewById(R.id.home_game_item_download);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent nextInstall() {
        // This drains the started-activity queue and skips any intent that is not ACTION_VIEW. It
        // returns null once the queue is empty, and the intents it reads are used up.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void downloadInstallsWhenDoneAndTheSameDownloadIsRefused() throws Exception {
        View button = downloadButton(0);
        button.performClick();
        Intent install = waitForInstall();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("pixel_harbor.apk", apk.getName());
        assertEquals(64 * 1024, apk.length());

        // The hint count is taken before the click so that waitForHint waits for the new hint, not
        // an older one.
        int hints = hintCount();
        button.performClick();
        assertEquals("Pixel Harbor正在下载列表中或已下载！", waitForHint(hints));
        // The pause and idle give a second download time to finish and post an install; null then
        // shows that the refused click started none.
        Thread.sleep(300);
        idle();
        assertNull(nextInstall());
        assertEquals(1, activity.downloadPaths.size());
    }

    @Test
    public void dismissingAProgressNotificationStopsItsDownloadWhileAnotherGoesOn() throws Exception {
        // Row 2's game is slow enough to serve that its notification shows a percentage before it
        // completes.
        downloadButton(2).performClick();
        // A one-element array lets the lambda hand back the view it inflated.
        View[] content = new View[1];
        // The notification's contentView is a RemoteViews; applying it inflates real views so that
        // the percentage text can be read.
        waitUntil("a progress notification", () -> notifications().size() == 1 && ((TextView) (content[0] =
                notifications().getAllNotifications().get(0).contentView.apply(activity, null))
                .findViewById(R.id.download_notification_percentage)).length() > 0);
        // One or two digits shows the download is still running, never 100%.
        assertTrue(((TextView) content[0].findViewById(R.id.download_notification_percentage)).getText().toString()
                .matches("\\d{1,2}%"));
        assertEquals("Iron Courier正在下载",
                ((TextView) content[0].findViewById(R.id.download_notification_title)).getText().toString());
        // The notification is kept so its deleteIntent can be fired later, as the system does when
        // the user dismisses it.
        Notification running = notifications().getAllNotifications().get(0);

        // The second download finishes while the first is still running.
        downloadButton(0).performClick();
        assertTrue(waitForInstall().getData().getPath().endsWith("/pixel_harbor.apk"));
        running.deleteIntent.send();
        // Stopping removes the stopped download's path, leaving only Pixel Harbor, and its partly
        // written file is gone.
        waitUntil("the download to stop", () -> activity.downloadPaths.size() == 1);
        assertTrue(activity.downloadPaths.get(0).endsWith("/pixel_harbor.apk"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "iron_courier.apk").exists());
        // This gives a late install of the stopped download time to appear; null means it never
        // did.
        Thread.sleep(300);
        idle();
        assertNull(nextInstall());
    }
}
