/*
 * Robolectric tests of the home page: hot game rows, notices and banner ads from the service, two
 * more games loaded by a swipe past the bottom, pull-to-refresh, swiping the banner by touch,
 * notices opening a news dialog, the version update dialog, and the gift list with both ways back.
 * HomeUiController's cached statics, including updateChecked, are reset before each start so every
 * test loads fresh data and runs the update check again. Helpers read row text, count shown update
 * dialogs and end the refresh spinner's animation.
 */
package com.galnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnelia.custom.HomeUiController;
import com.galnelia.custom.ViewPagerAdapter;
import com.galnelia.dialog.NewsReadDialog;
import com.galnelia.dialog.VersionUpdateDialog;
import com.galnelia.fragment.AppHomeFragment;
import com.galnelia.fragment.GameGiftListFragment;
import com.galnelia.gamesapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

    @Before
    @Override
    public void startApp() {
        // Resetting updateChecked makes each test run the version check and possibly show the
        // update dialog again.
        resetStatics(HomeUiController.class, "cachedBannerData", "cachedNoticeData", "cachedHotGameData",
                "updateChecked");
        super.startApp();
    }

    private ViewGroup hotGames() {
        return (ViewGroup) view(R.id.home_hot_game_layout);
    }

    private String rowText(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Robolectric draws nothing, so the spinner's animation is ended as drawing would end it. */
    private static void finishSpinnerAnimation(SwipeRefreshLayout layout) {
        try {
            // This reads the private mRefreshListener field of the support SwipeRefreshLayout and
            // calls its onAnimationEnd as a finished animation would. A missing field fails the
            // test with an AssertionError.
            java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            field.setAccessible(true);
            ((Animation.AnimationListener) field.get(layout)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeShowsAdsNewsAndHotGamesAndPagesOnAndRefreshes() {
        waitForPage(AppHomeFragment.class);
        // Rows can be added before their text is filled, so the wait also needs the first title to
        // be set.
        waitUntil("five hot games", () -> hotGames().getChildCount() == 5
                && !rowText((ViewGroup) hotGames().getChildAt(0), R.id.home_game_item_title).isEmpty());
        ViewGroup first = (ViewGroup) hotGames().getChildAt(0);
        assertEquals("Pixel Harbor", rowText(first, R.id.home_game_item_title));
        assertEquals("角色扮演", rowText(first, R.id.home_game_item_type));
        // Size and download count share one text, joined by a tab.
        assertEquals("大小:35.2M\t下载次数:12356", rowText(first, R.id.home_game_item_size_count));
        // The icon must have been decoded into a real bitmap, not left as a placeholder.
        assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.home_game_item_icon)).getDrawable()).getBitmap());
        assertEquals("Cloud Keep", rowText((ViewGroup) hotGames().getChildAt(4), R.id.home_game_item_title));

        ViewGroup notices = (ViewGroup) view(R.id.home_game_notice_layout);
        waitUntil("four notices", () -> notices.getChildCount() == 4
                && !rowText((ViewGroup) notices.getChildAt(0), R.id.game_notice_item_title).isEmpty());
        assertEquals("新版本上线", rowText((ViewGroup) notices.getChildAt(0), R.id.game_notice_item_title));
        assertEquals("周末充值即送礼包。", rowText((ViewGroup) notices.getChildAt(1), R.id.game_notice_item_summary));
        // The expected date is today formatted in the same pattern, so the check holds on any day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                rowText((ViewGroup) notices.getChildAt(0), R.id.game_notice_time_view));

        ViewPager banner = (ViewPager) view(R.id.banner_view_pager);
        waitUntil("four ads", () -> banner.getAdapter().getCount() == 4);
        // The fourth ad page's background bitmap shows that its image was loaded.
        assertNotNull(((BitmapDrawable) ((ViewPagerAdapter) banner.getAdapter()).pages.get(3).getBackground()).getBitmap());

        ScrollView scroll = (ScrollView) view(R.id.app_home_bounce_scrollview);
        // The view scrolls to the bottom, and an upward swipe of 60 asks for more, taking the list
        // from five to seven games.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getHeight());
        swipe(scroll, -60);
        waitUntil("two more games", () -> hotGames().getChildCount() == 7);
        assertEquals("Ember Knights", rowText((ViewGroup) hotGames().getChildAt(5), R.id.home_game_item_title));

        scroll.scrollTo(0, 0);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.app_home_swiperefresh_layout);
        // From the top, a downward swipe of 600 pulls the refresh spinner.
        swipe(scroll, 600);
        assertTrue(refresh.isRefreshing());
        finishSpinnerAnimation(refresh);
        // A refresh drops the paged rows and reloads the first page of five.
        waitUntil("the first five again", () -> hotGames().getChildCount() == 5);
        waitUntil("the spinner to stop", () -> !refresh.isRefreshing());
    }

    @Test
    public void aFingerSwipesTheBannerOnToTheNextAd() {
        waitForPage(AppHomeFragment.class);
        ViewPager banner = (ViewPager) view(R.id.banner_view_pager);
        waitUntil("four ads", () -> banner.getAdapter().getCount() == 4);
        banner.setCurrentItem(0, false);
        // The drag starts at 90% of the width and moves left by 70% over ten steps 20 ms apart;
        // with a width of 1000 it goes from x 900 to 200.
        float y = banner.getHeight() / 2f, x = banner.getWidth() * 0.9f, dx = -banner.getWidth() * 0.7f;
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            banner.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Releasing after a drag that far moves the banner from ad 0 to ad 1.
        assertEquals(1, banner.getCurrentItem());
    }

    @Test
    public void noticeOpensNewsOfItsTypeAndCloses() {
        waitForPage(AppHomeFragment.class);
        ViewGroup notices = (ViewGroup) view(R.id.home_game_notice_layout);
        waitUntil("four notices", () -> notices.getChildCount() == 4
                && !rowText((ViewGroup) notices.getChildAt(0), R.id.game_notice_item_title).isEmpty());
        String[] types = {"最新资讯", "游戏新闻", "游戏公告", "行业资讯"};
        for (int i = 0; i < 4; i++) {
            // Even rows click the title and odd rows click the time, so both parts of a row open
            // the news.
            notices.getChildAt(i).findViewById(i % 2 == 0 ? R.id.game_notice_item_title : R.id.game_notice_time_view)
                    .performClick();
            idle();
            Dialog dialog = latest(NewsReadDialog.class);
            assertTrue(dialog.isShowing());
            assertEquals(types[i], ((TextView) dialog.findViewById(R.id.news_read_type)).getText().toString());
            WebView page = (WebView) dialog.findViewById(R.id.news_read_content);
            // Notices 0 to 3 load news ids 101 to 104.
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("NewsInfo.aspx?id=" + (101 + i)));
            dialog.findViewById(R.id.news_read_close).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
    }

    private VersionUpdateDialog waitForUpdateDialog() {
        waitUntil("the update dialog", () -> latest(VersionUpdateDialog.class) != null);
        return latest(VersionUpdateDialog.class);
    }

    /**
     * This counts every update dialog shown so far, not only the latest, so a second showing would
     * be caught.
     */
    private int updateDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog instanceof VersionUpdateDialog ? 1 : 0;
        }
        return count;
    }

    @Test
    public void updateDialogDownloadsTheNewVersion() {
        VersionUpdateDialog dialog = waitForUpdateDialog();
        dialog.findViewById(R.id.version_update_submit_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(waitForInstall().getData().getPath().endsWith("/gamecenter_v2.apk"));
    }

    @Test
    public void updateDialogCancelsShowsOnceAndNotForTheSameVersion() throws Exception {
        VersionUpdateDialog dialog = waitForUpdateDialog();
        dialog.findViewById(R.id.version_update_cancel_button).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // Leaving home and coming back must not show the dialog again, because the check has
        // already run.
        click(R.id.main_navigation_game);
        click(R.id.main_navigation_home);
        waitUntil("five hot games", () -> page() instanceof AppHomeFragment && hotGames().getChildCount() == 5);
        // The check is reset and the installed versionCode set to 2, so the check runs again
        // against that version.
        resetStatics(HomeUiController.class, "updateChecked");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        click(R.id.main_navigation_game);
        click(R.id.main_navigation_home);
        waitUntil("five hot games", () -> page() instanceof AppHomeFragment && hotGames().getChildCount() == 5);
        // The pause and idle give a late dialog time to appear before the dialogs are counted.
        Thread.sleep(300);
        idle();
        assertEquals(1, updateDialogs());
    }

    @Test
    public void giftButtonListsGiftsAndBothBacksReturnHome() {
        waitForPage(AppHomeFragment.class);
        // There are two passes, one for the title bar's back button and one for the phone's.
        for (int back = 0; back < 2; back++) {
            click(R.id.home_gift_image_button);
            waitForPage(GameGiftListFragment.class);
            ViewGroup gifts = (ViewGroup) view(R.id.game_gift_list_layout);
            waitUntil("two gifts", () -> gifts.getChildCount() == 2);
            assertEquals("Ember Knights", text(R.id.game_gift_item_name));
            assertEquals("新手礼包", text(R.id.game_gift_item_type));
            if (back == 0) {
                click(R.id.main_back_fragment_button);
            } else {
                activity.onBackPressed();
            }
            waitForPage(AppHomeFragment.class);
            // The sign-in button is shown again once the page is back on home.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.main_sign_in_button).getVisibility());
        }
    }
}
