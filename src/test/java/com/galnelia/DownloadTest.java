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

import com.galnelia.custom.HomeUiController;
import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.gamesapp.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadTest extends AppTest {

    @Before
    @Override
    public void startApp() {
        resetStatics(HomeUiController.class, "cachedBannerData", "cachedNoticeData", "cachedHotGameData");
        super.startApp();
    }

    /** The download button of the home page's hot game row. */
    private View downloadButton(int row) {
        waitForPage(AppHomeFragment.class);
        ViewGroup rows = (ViewGroup) view(R.id.home_hot_game_layout);
        waitUntil("five hot games", () -> rows.getChildCount() == 5
                && ((TextView) rows.getChildAt(4).findViewById(R.id.home_game_item_title)).length() > 0);
        return rows.getChildAt(row).findViewById(R.id.home_game_item_download);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Intent nextInstall() {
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
        assertTrue(notifications().getAllNotifications().isEmpty());

        int hints = hintCount();
        button.performClick();
        assertEquals("Pixel Harbor正在下载列表中或已下载！", waitForHint(hints));
        Thread.sleep(300);
        idle();
        assertNull(nextInstall());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void dismissingTheProgressNotificationStopsTheDownload() throws Exception {
        downloadButton(2).performClick();
        TextView[] percentage = new TextView[1];
        waitUntil("a progress notification", () -> {
            List<Notification> shown = notifications().getAllNotifications();
            if (shown.isEmpty()) {
                return false;
            }
            View content = shown.get(0).contentView.apply(activity, null);
            percentage[0] = (TextView) content.findViewById(R.id.download_notification_percentage);
            return percentage[0].length() > 0;
        });
        assertTrue(percentage[0].getText().toString().matches("\\d{1,2}%"));
        Notification notification = notifications().getAllNotifications().get(0);
        View content = notification.contentView.apply(activity, null);
        assertEquals("Iron Courier正在下载",
                ((TextView) content.findViewById(R.id.download_notification_title)).getText().toString());

        notification.deleteIntent.send();
        waitUntil("the download to stop", () -> activity.downloadPaths.isEmpty());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "iron_courier.apk").exists());
        Thread.sleep(300);
        idle();
        assertNull(nextInstall());
    }
}
